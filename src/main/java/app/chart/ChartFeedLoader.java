/*
 * Adds feed points newer than the last one shown to the first data set of the chart that matches
 * the fragment's chart type, then has ChannelEditor schedule the next pass. The field key comes
 * from the fragment's built URL, and each item's created_at becomes seconds after the fragment's
 * reference time. The data set is trimmed so it never holds more entries than the feed had items.
 * JSON, number or date failures show a cannot-load toast, and the next pass is scheduled in every
 * case.
 */
package app.chart;

import android.widget.Toast;

import com.elsarel.thingshow.R;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appends newer feed points to the chart's first data set and reschedules itself, so it runs once
 * per refresh cycle whether or not the feed loaded.
 */
public class ChartFeedLoader implements Runnable {
    public final ChannelEditor fragment;

    /**
     * False when the feed could not be fetched; then nothing is parsed and only the next refresh
     * is scheduled.
     */
    public final boolean loaded;

    /**
     * Raw JSON holding a "feeds" array whose items carry created_at and fieldN strings.
     */
    public final String feedJson;

    /**
     * Parses each created_at value; a null result aborts the whole pass.
     */
    public final SimpleDateFormat dateParser;

    public ChartFeedLoader(ChannelEditor fragment, boolean loaded, String feedJson, SimpleDateFormat dateParser) {
        this.fragment = fragment;


        this.loaded = loaded;
        this.feedJson = feedJson;
        this.dateParser = dateParser;
    }

    @Override
    public void run() {
        if (loaded) {
            try {
                // Starting at 0 means an empty data set accepts only points later than the
                // reference time.
                float currentTimeStamp = 0;

                // Line, step and spline share lineChart, column uses barChart, and any other type
                // falls to horBarChart; the same split is repeated when entries are added.
                if (fragment.chartType.matches("line|step|spline")) {
                    ILineDataSet dataSet = fragment.lineChart.getData().getDataSetByIndex(0);
                    if (dataSet.getEntryCount() > 0) {
                        currentTimeStamp = dataSet.getEntryForIndex(dataSet.getEntryCount() - 1).getX();
                    }
                } else {
                    if (fragment.chartType.equals("column")) {
                        IBarDataSet dataSet = fragment.barChart.getData().getDataSetByIndex(0);
                        if (dataSet.getEntryCount() > 0) {
                            currentTimeStamp = dataSet.getEntryForIndex(dataSet.getEntryCount() - 1).getX();
                        }
                    } else {
                        IBarDataSet dataSet = fragment.horBarChart.getData().getDataSetByIndex(0);
                        if (dataSet.getEntryCount() > 0) {
                            currentTimeStamp = dataSet.getEntryForIndex(dataSet.getEntryCount() - 1).getX();
                        }
                    }
                }

                String url = fragment.buildUrl();
                // Only the single character after the last '/' is read, so a URL whose last
                // segment starts with 4 gives the key "field4".
                String field = "field" + url.charAt(url.lastIndexOf('/') + 1);

                JSONArray feeds = new JSONObject(feedJson).getJSONArray("feeds");
                for (int i = 0; i < feeds.length(); i++) {
                    JSONObject dataItem = feeds.getJSONObject(i);
                    String dateString = dataItem.getString("created_at");
                    String valueString = dataItem.getString(field);

                    // Empty dates, empty values and the literal "null" are skipped; a value that
                    // is not a number throws and ends the whole pass in the catch.
                    if ((!dateString.isEmpty() && !valueString.isEmpty()) && !valueString.equals("null")) {
                        float value = Float.parseFloat(valueString);

                        // Seconds since the reference time
                        Date date = dateParser.parse(dateString);
                        // A null date is turned into an exception so the catch below shows the
                        // toast.
                        if (date == null) throw new CancellationException();
                        // Milliseconds become float seconds, e.g. a point 90,000 ms after
                        // referenceTime lands at x = 90.0.
                        float timestamp = (float) (date.getTime() - fragment.referenceTime) / 1000;

                        // Points at or before the last x shown are already on the chart, so a
                        // re-fetched feed adds only what is new.
                        if (timestamp <= currentTimeStamp) continue;
                        if (fragment.chartType.matches("line|step|spline")) {
                            fragment.lineChart.getData().getDataSetByIndex(0).addEntry(new Entry(timestamp, value));
                            // Once the set holds more entries than the feed had items the oldest
                            // goes, e.g. with a 100-item feed a 101st entry removes index 0.
                            if (fragment.lineChart.getData().getDataSetByIndex(0).getEntryCount() > feeds.length())
                                fragment.lineChart.getData().getDataSetByIndex(0).removeEntry(0);
                        } else {
                            if (fragment.chartType.equals("column")) {
                                fragment.barChart.getData().getDataSetByIndex(0).addEntry(new BarEntry(timestamp, value));
                                if (fragment.barChart.getData().getDataSetByIndex(0).getEntryCount() > feeds.length())
                                    fragment.barChart.getData().getDataSetByIndex(0).removeEntry(0);
                            } else {
                                fragment.horBarChart.getData().getDataSetByIndex(0).addEntry(new BarEntry(timestamp, value));
                                if (fragment.horBarChart.getData().getDataSetByIndex(0).getEntryCount() > feeds.length())
                                    fragment.horBarChart.getData().getDataSetByIndex(0).removeEntry(0);
                            }
                        }
                    }
                }
                // Called once per pass after the loop, even when no point was new.
                fragment.refreshChartData(false);
            } catch (Exception ex) { // Invalid JSON or data
                // Catches JSON, number and date failures alike; scheduling below still runs.
                Toast.makeText(fragment.getContext(),
                        fragment.getString(R.string.cannot_load_data), Toast.LENGTH_SHORT).show();
            }
        }
        // Schedule next refresh
        ChannelEditor.scheduleRefresh(fragment);
    }
}
