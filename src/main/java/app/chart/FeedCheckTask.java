/*
 * Fetches a channel's feed with the editor's chart URL plus extra query parameters, checks that
 * the first feed entry has a parseable created_at date, and hands the body to
 * ChannelEditor.postChartData with a loaded flag. It makes a network call, so it runs off the main
 * thread. When an interval is set in the fragment's params it turns the request into a fixed range
 * in the device's zone and flags the fragment to use offsets from then on.
 */
package app.chart;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import app.channels.AppUtils;

import org.json.JSONObject;

public class FeedCheckTask implements Runnable {
    public final SimpleDateFormat dateFormat;
    public final ChannelEditor fragment;

    public FeedCheckTask(ChannelEditor channelEditor, SimpleDateFormat simpleDateFormat) {
        this.fragment = channelEditor;
        this.dateFormat = simpleDateFormat;
    }

    @Override
    public void run() {
        HashMap<String, String> params = AppUtils.parseQueryParams(this.fragment.buildUrl());
        // An api_key is added only when the widget has a non-empty key.
        if (!(this.fragment.widget.apiKey == null || this.fragment.widget.apiKey.length() <= 0)) {
            params.put("api_key", this.fragment.widget.apiKey);
        }
        if (this.fragment.useOffset) {
            // Offset is the device zone's current offset in hours, daylight saving included, e.g.
            // +5:30 gives 5.5.
            params.put("offset", AppUtils.timeZoneOffsetHours());
        }
        // Either interval bound alone is enough; a missing one is put as null. days and results
        // are removed so they cannot override the explicit range, and dynamic=false is set.
        if (this.fragment.params.containsKey("interval_start") || this.fragment.params.containsKey("interval_end")) {
            params.put("start", this.fragment.params.get("interval_start"));
            params.put("end", this.fragment.params.get("interval_end"));
            params.put("offset", AppUtils.timeZoneOffsetHours());
            // Setting useOffset here makes later runs send the offset even without an interval.
            this.fragment.useOffset = true;
            params.put("dynamic", "false");
            params.remove("days");
            params.remove("results");
        }
        String data = AppUtils.readUrlContent(AppUtils.buildQueryUrl(this.fragment.buildUrl(), params));
        boolean success = true;
        try {
            if (data == null) {
                throw new CancellationException();
            }
            // Only the first entry is checked, so an empty feeds array throws and counts as
            // failure, as does a null body.
            if (this.dateFormat.parse(new JSONObject(data).getJSONArray("feeds").getJSONObject(0).getString("created_at")) == null) {
                throw new CancellationException();
            }
        } catch (Exception ex) {
            success = false;
        }
        if (!success) {
            // On failure the body, possibly null, is still passed along with loaded false, which
            // leads to the error toast.
            ChannelEditor.postChartData(this.fragment, false, data, this.dateFormat);
        } else {
            ChannelEditor.postChartData(this.fragment, true, data, this.dateFormat);
        }
    }
}
