/*
 * Turns a channel's downloaded feed JSON into a line or bar data set, styles it from the chart
 * URL's query parameters, and attaches it to the editor fragment's matching chart. It runs as a
 * Runnable and touches views directly, so it must run on the main thread. The fragment supplies
 * the chart URL, chart type, reference time, charts and labels. On success it sets titles,
 * refreshes the chart and calls ChannelEditor.scheduleRefresh; on any failure it shows a long
 * toast.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import app.channels.AppUtils;

import com.elsarel.thingshow.R;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartDataLoader implements Runnable {
    public final String body;
    public final SimpleDateFormat dateFormat;
    public final int errorResId;
    public final ChannelEditor fragment;
    /**
     * True when the feed request gave usable data; false sends run straight to the errorResId
     * toast without parsing body.
     */
    public final boolean loaded;

    public ChartDataLoader(ChannelEditor channelEditor, boolean loaded, String body, SimpleDateFormat simpleDateFormat, int errorResId) {
        this.fragment = channelEditor;
        this.loaded = loaded;
        this.body = body;
        this.dateFormat = simpleDateFormat;
        this.errorResId = errorResId;
    }

    @Override
    public void run() {
        // The spinner hides before any result handling.
        this.fragment.progressBar.setVisibility(View.GONE);
        // Runs before the branch below, so the menu is refreshed whether the load succeeded or
        // not.
        this.fragment.updateMenuItems();
        Context context;
        String message;
        if (this.loaded) {
            ArrayList<Entry> lineEntries = new ArrayList<>();
            ArrayList<BarEntry> barEntries = new ArrayList<>();
            boolean dataLoaded = false;
            parse: {
                try {
                    // The same chart URL is read again further down for colours and titles, so all
                    // of them come from one fragment state.
                    String fieldUrl = this.fragment.buildUrl();
                    // The field key comes from the character after the last '/' in the URL,
                    // so ".../charts/3?..." gives "field3"; only single-digit fields work.
                    String fieldKey = "field" + fieldUrl.charAt(fieldUrl.lastIndexOf('/') + 1);
                    // A body without a "feeds" array throws here and ends in the error toast, not
                    // in an empty chart.
                    JSONArray feeds = new JSONObject(this.body).getJSONArray("feeds");
                    for (int i = 0; i < feeds.length(); i++) {
                        JSONObject feed = feeds.getJSONObject(i);
                        String createdAt = feed.getString("created_at");
                        // A feed lacking the key throws, so one malformed entry fails the whole
                        // load rather than being skipped.
                        String value = feed.getString(fieldKey);
                        // Entries with an empty date, an empty value or the literal text "null"
                        // are skipped, leaving gaps instead of zero points.
                        if (!createdAt.isEmpty() && !value.isEmpty() && !value.equals("null")) {
                            float parsedValue = Float.parseFloat(value);
                            Date date = this.dateFormat.parse(createdAt);
                            // A null date is treated like any other parse failure: it jumps out of
                            // the loop to the error toast.
                            if (date == null) {
                                throw new CancellationException();
                            }
                            // X values are seconds from the fragment's reference time, e.g. a
                            // timestamp 90,500 ms after it gives 90.5F.
                            float seconds = (date.getTime() - this.fragment.referenceTime) / 1000.0F;
                            // Only the list matching the chart type is filled; the other stays
                            // empty and is unused.
                            if (this.fragment.chartType.matches("line|step|spline")) {
                                lineEntries.add(new Entry(seconds, parsedValue));
                            } else {
                                barEntries.add(new BarEntry(seconds, parsedValue));
                            }
                        }
                    }
                } catch (Exception ex) {
                    // a feed that cannot be parsed ends in the error toast
                    break parse;
                }
                // dataLoaded is reached only when the whole loop finished, since the catch breaks
                // out of the labelled block.
                boolean isLineChart = this.fragment.chartType.matches("line|step|spline");
                // white
                int backgroundColor = 16777215;
                // red
                int dataColor = 14032928;
                if (isLineChart) {
                    LineDataSet dataSet = new LineDataSet(lineEntries, this.fragment.widget.channelLabel);
                    // STEPPED for step, HORIZONTAL_BEZIER for spline and LINEAR for a plain line.
                    dataSet.setMode(this.fragment.chartType.equals("step") ? LineDataSet.Mode.STEPPED : this.fragment.chartType.equals("spline") ? LineDataSet.Mode.HORIZONTAL_BEZIER : LineDataSet.Mode.LINEAR);
                    dataSet.setDrawIcons(true);
                    dataSet.setDrawValues(false);
                    dataSet.setDrawFilled(false);
                    dataSet.setDrawCircleHole(false);
                    dataSet.setHighlightEnabled(true);
                    dataSet.setHighLightColor(Color.TRANSPARENT);
                    String url = this.fragment.buildUrl();
                    if (url.contains("bgcolor=")) {
                        try {
                            // The hex text runs up to the next '&', e.g.
                            // "bgcolor=ffffff&color=d62020" yields "ffffff", parsed as 16777215;
                            // bad hex keeps the white default.
                            backgroundColor = Integer.parseInt(url.substring(url.indexOf("bgcolor=") + 8).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    // Subtracting 0x1000000 from an RGB value in 0..0xFFFFFF sets the alpha byte
                    // to FF, e.g. 16777215 becomes -1, opaque white.
                    this.fragment.mainFrame.setBackgroundColor(backgroundColor - 16777216);
                    // Renaming bgcolor first stops the "color=" search from matching inside
                    // "bgcolor=", so only the data colour is found.
                    String colorUrl = url.replaceAll("bgcolor", "bgbgbg");
                    if (colorUrl.contains("color=")) {
                        try {
                            dataColor = Integer.parseInt(colorUrl.substring(colorUrl.indexOf("color=") + 6).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    // Same alpha step, e.g. 0xD62020 (14032928) becomes 0xFFD62020, opaque red.
                    int color = dataColor - 16777216;
                    dataSet.setColor(color);
                    dataSet.setCircleColor(color);
                    dataSet.setLineWidth(2.0F);
                    dataSet.setCircleRadius(3.0F);
                    dataSet.setFormLineWidth(2.0F);
                    dataSet.setFormSize(15.0F);
                    LineData lineData;
                    // The chart's existing LineData is reused when present, and the new set is
                    // appended to it.
                    if (this.fragment.lineChart.getData() == null) {
                        lineData = new LineData();
                        this.fragment.lineChart.setData(lineData);
                    } else {
                        lineData = this.fragment.lineChart.getData();
                    }
                    lineData.addDataSet(dataSet);
                } else {
                    BarDataSet dataSet = new BarDataSet(barEntries, this.fragment.widget.channelLabel);
                    dataSet.setDrawIcons(true);
                    dataSet.setDrawValues(false);
                    dataSet.setHighlightEnabled(true);
                    dataSet.setHighLightColor(Color.TRANSPARENT);
                    String url = this.fragment.buildUrl();
                    if (url.contains("bgcolor=")) {
                        try {
                            backgroundColor = Integer.parseInt(url.substring(url.indexOf("bgcolor=") + 8).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    this.fragment.mainFrame.setBackgroundColor(backgroundColor - 16777216);
                    String colorUrl = url.replaceAll("bgcolor", "bgbgbg");
                    if (colorUrl.contains("color=")) {
                        try {
                            dataColor = Integer.parseInt(colorUrl.substring(colorUrl.indexOf("color=") + 6).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    dataSet.setColor(dataColor - 16777216);
                    dataSet.setFormLineWidth(2.0F);
                    dataSet.setFormSize(15.0F);
                    BarData barData;
                    // "column" goes to the vertical bar chart; any other non-line type goes to the
                    // horizontal bar chart.
                    if (this.fragment.chartType.equals("column")) {
                        if (this.fragment.barChart.getData() != null) {
                            barData = this.fragment.barChart.getData();
                        } else {
                            barData = new BarData();
                            this.fragment.barChart.setData(barData);
                        }
                    } else if (this.fragment.horBarChart.getData() != null) {
                        barData = this.fragment.horBarChart.getData();
                    } else {
                        barData = new BarData();
                        this.fragment.horBarChart.setData(barData);
                    }
                    barData.addDataSet(dataSet);
                    // Bar width is in x-axis units, which here are seconds from the reference
                    // time.
                    barData.setBarWidth(30.0F);
                }
                dataLoaded = true;
            }
            if (dataLoaded) {
                // The marker view gets the same reference time and URL so its labels match the x
                // values built above.
                this.fragment.markerView.baseTime = this.fragment.referenceTime;
                this.fragment.markerView.chartUrl = this.fragment.buildUrl();
                HashMap<String, String> urlParams = AppUtils.parseQueryParams(this.fragment.buildUrl());
                this.fragment.titleLabel.setText(urlParams.containsKey("title") ? urlParams.get("title") : this.fragment.title);
                // For "bar" the xaxis and yaxis texts are swapped onto the opposite labels; absent
                // params fall back to the date string and to the widget title, or to the channel
                // label when the title is empty.
                if (this.fragment.chartType.equals("bar")) {
                    this.fragment.yTitleLabel.setText(urlParams.containsKey("xaxis") ? urlParams.get("xaxis") : this.fragment.getString(R.string.date));
                    this.fragment.xTitleLabel.setText(urlParams.containsKey("yaxis") ? urlParams.get("yaxis") : this.fragment.widget.title.isEmpty() ? this.fragment.widget.channelLabel : this.fragment.widget.title);
                } else {
                    this.fragment.xTitleLabel.setText(urlParams.containsKey("xaxis") ? urlParams.get("xaxis") : this.fragment.getString(R.string.date));
                    this.fragment.yTitleLabel.setText(urlParams.containsKey("yaxis") ? urlParams.get("yaxis") : this.fragment.widget.title.isEmpty() ? this.fragment.widget.channelLabel : this.fragment.widget.title);
                }
                this.fragment.refreshChartData(true);
                if (this.fragment.menu != null) {
                    // Menu item at index 2 is shown only after a successful load; a null menu is
                    // skipped.
                    this.fragment.menu.getItem(2).setVisible(true);
                }
                ChannelEditor.scheduleRefresh(this.fragment);
                // Returning here is what keeps a successful load from reaching the toast below.
                return;
            }
            context = this.fragment.getContext();
            message = this.fragment.getString(R.string.cannot_load_data);
        } else {
            context = this.fragment.getContext();
            // The not-loaded message is the caller's error string plus " - " and the channel
            // label.
            message = this.fragment.getString(this.errorResId) + " - " + this.fragment.widget.channelLabel;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
