package app.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

// Parse the JSON from a thingspeak api response and insert it to the chart
public class FeedParseTask implements Runnable {
    public final ChartFragment owner;
    public final boolean success;
    public final String[] feedJson;
    public final SimpleDateFormat dateFormat;

    public FeedParseTask(ChartFragment owner, boolean success, String[] feedJson, SimpleDateFormat dateFormat) {
        this.owner = owner;
        this.success = success;
        this.feedJson = feedJson;
        this.dateFormat = dateFormat;
    }

    @Override
    public void run() {
        // A failed load is not parsed here; updates are still scheduled below.
        if (success) {

            // Walks one data set per field; after the last one the chart is refreshed once.
            for (int i = 0; ; i++) {
                if (i >= owner.fields.size()) {
                    owner.refreshChart(false);
                    break;
                }
                ILineDataSet dataSet;
                float latestTime = 0;
                WidgetConfig widget = owner.fields.get(i);

                if (owner.isCombined) {
                    dataSet = owner.combinedChart.getLineData().getDataSetByIndex(i);
                } else {
                    dataSet = owner.lineChart.getData().getDataSetByIndex(i);
                }
                // Only points newer than the last one already in the set are appended, so repeated
                // fetches do not duplicate entries.
                if (dataSet.getEntryCount() > 0) {
                    latestTime = dataSet.getEntryForIndex(dataSet.getEntryCount() - 1).getX();
                }

                try {
                    String url = widget.url;
                    // Takes the single character after the last slash of the URL as the field
                    // number, e.g. ".../3" gives "field3"; numbers above 9 would be cut to their
                    // first digit.
                    String fieldString = "field" + url.charAt(url.lastIndexOf('/') + 1);
                    JSONObject json = new JSONObject(feedJson[i]);
                    JSONArray feeds = json.getJSONArray("feeds");

                    for (int k = 0; k < feeds.length(); k++) {
                        float sec;
                        JSONObject feed = feeds.getJSONObject(k);
                        String timestamp = feed.getString("created_at");
                        // The API sends missing readings as the string "null"; those entries are
                        // skipped.
                        if (!feed.getString(fieldString).equals("null")) {
                            float val = Float.parseFloat(feed.getString(fieldString));
                            Date date = dateFormat.parse(timestamp);
                            if (date != null) {
                                // Seconds since this field's base time, e.g. 90000 ms after it
                                // gives 90.0.
                                sec = (date.getTime() - owner.baseTimes[i]) / 1000F;
                            } else {
                                // An unparsed date ends this field's parsing through the catch
                                // below; the other fields are still parsed and drawn.
                                throw new CancellationException();
                            }
                            if (sec <= latestTime) {
                                continue;
                            }
                            dataSet.removeEntry(0);
                            dataSet.addEntry(new Entry(sec, val));
                        }
                    }
                } catch (Exception e) {
                    // A malformed feed ends this field only; the loop goes on to the next one and
                    // the refresh after the last.
                    continue;
                }
            }
        }

        ChartFragment.scheduleUpdates(owner);
    }
}
