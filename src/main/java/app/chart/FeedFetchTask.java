package app.chart;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs off the main thread and fetches one feed per chart field, in order; stops at the first
 * failure and reports it through postLoadResult, otherwise posts all responses in one success call.
 */
public class FeedFetchTask implements Runnable {
    public final ChartFragment chartFragment;
    public final String[] results;
    public final SimpleDateFormat dateFormat;

    public FeedFetchTask(ChartFragment chartFragment, SimpleDateFormat dateFormat, String[] results) {
        this.chartFragment = chartFragment;
        this.dateFormat = dateFormat;
        this.results = results;
    }

    @Override
    public void run() {
        // A refresh of 1 turns on day grouping, where every series shares the earliest
        // first-entry time as its base.
        boolean groupByDay = chartFragment.channel.refresh == 1;
        // One base time per field, filled later by ChartLoadTask; it is recreated on each run so
        // its length always matches the field count.
        chartFragment.baseTimes = new long[chartFragment.fields.size()];
        for (int i = 0; i < chartFragment.fields.size(); i++) {
            WidgetConfig field = chartFragment.fields.get(i);
            String baseUrl = field.url;
            HashMap<String, String> queryParams = AppUtils.parseQueryParams(baseUrl);
            // The key is added only when it is non-empty, so a null or blank key leaves the query
            // unchanged.
            if (field.apiKey != null && field.apiKey.length() > 0) {
                queryParams.put("api_key", field.apiKey);
            }
            baseUrl = AppUtils.buildQueryUrl(field.url, queryParams);
            // The zone's current offset in hours, daylight saving included, so a +5:30 zone sends
            // offset=5.5.
            if (chartFragment.hasStartTime) {
                baseUrl += "&offset=" + AppUtils.timeZoneOffsetHours();
            }
            String response = AppUtils.readUrlContent(baseUrl);
            try {
                // A null body counts as a failure and goes to the shared catch path.
                if (response == null) {
                    throw new CancellationException();
                }
                final JSONObject json = new JSONObject(response);
                final JSONArray feeds = json.getJSONArray("feeds");
                if (feeds.length() > 0) {
                    // Only the first entry of each feed is checked; earliestTime keeps the smallest
                    // such time across fields, with 0 meaning not set yet.
                    JSONObject firstEntry = feeds.getJSONObject(0);
                    String createdAt = firstEntry.getString("created_at");
                    Date createdAtDate = dateFormat.parse(createdAt);
                    if (createdAtDate == null) {
                        throw new CancellationException();
                    }
                    long time = createdAtDate.getTime();
                    if (groupByDay) {
                        if (chartFragment.earliestTime == 0 || time < chartFragment.earliestTime) {
                            chartFragment.earliestTime = time;
                        }
                    }
                }
                // Stored only after parsing succeeds, so every slot is filled when the success
                // callback runs.
                results[i] = response;
            } catch (Exception ignored) {
                // One failing field cancels the whole load, and the message names that field.
                ChartFragment.postLoadResult(chartFragment, false, R.string.cannot_load_data, field, results, dateFormat);
                return;
            }
        }
        ChartFragment.postLoadResult(chartFragment, true, 0, null, results, dateFormat);
    }
}
