/*
 * Runs on a worker thread. It merges the editor's URL query with the read key, the time zone
 * offset and any custom interval, then downloads the feed. It records the first entry's time as
 * fragment.referenceTime and hands the raw text, a success flag and a message id to
 * ChannelEditor.postFieldData. A missing response, bad JSON, an empty feeds array or an unparsable
 * date each end as success false with R.string.cannot_load_data, and the text is still passed on.
 */
package app.chart;

import com.elsarel.thingshow.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import app.channels.AppUtils;

import org.json.JSONObject;

/**
 * Background task of the first chart load: builds the feed request as FeedCheckTask does, takes
 * the first point's time as the chart's reference time and posts the feed to the chart loader.
 */
public class DataFetchTask implements Runnable {
    public final ChannelEditor fragment;
    public final SimpleDateFormat dateFormat;

    public DataFetchTask(ChannelEditor channelEditor, SimpleDateFormat simpleDateFormat) {
        this.fragment = channelEditor;
        this.dateFormat = simpleDateFormat;
    }

    @Override
    public void run() {
        HashMap<String, String> params = AppUtils.parseQueryParams(fragment.buildUrl());
        if (fragment.widget.apiKey != null && fragment.widget.apiKey.length() > 0) {
            params.put("api_key", fragment.widget.apiKey);
        }
        // The offset is computed even when useOffset is false, because the interval branch below
        // always sends it.
        String offset = AppUtils.timeZoneOffsetHours();
        if (fragment.useOffset) {
            params.put("offset", offset);
        }
        // A set interval_start or interval_end replaces the day and result counts with a fixed
        // start and end, turns off dynamic and sends the offset whatever useOffset says.
        if (fragment.params.containsKey("interval_start") || fragment.params.containsKey("interval_end")) {
            params.put("start", fragment.params.get("interval_start"));
            params.put("end", fragment.params.get("interval_end"));
            params.put("offset", offset);
            params.put("dynamic", "false");
            params.remove("days");
            params.remove("results");
        }
        String data = AppUtils.readUrlContent(AppUtils.buildQueryUrl(fragment.buildUrl(), params));
        boolean success = true;
        try {
            if (data == null) {
                throw new CancellationException();
            }
            // Only the first feed entry is read, so an empty feeds array throws a JSONException,
            // which is caught below like the other failures.
            Date first = dateFormat.parse(new JSONObject(data).getJSONArray("feeds").getJSONObject(0).getString("created_at"));
            if (first == null) {
                throw new CancellationException();
            }
            // A cancelled (superseded) load leaves the current chart's reference time alone.
            if (!Thread.currentThread().isInterrupted()) {
                fragment.referenceTime = first.getTime();
            }
        } catch (Exception ex) {
            success = false;
        }
        // On success the message id is 0. On failure it is R.string.cannot_load_data.
        ChannelEditor.postFieldData(fragment, success, success ? 0 : R.string.cannot_load_data, data, dateFormat);
    }
}
