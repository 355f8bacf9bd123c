/*
 * Runs on the main thread once a chart's feeds are fetched, turning each field's JSON response
 * into a styled line data set and then finishing the chart. On a successful fetch it walks
 * ChartFragment.fields in order, pairing field i with responses[i] and baseTimes[i], adds one data
 * set per field to the shared LineData, and in combined mode routes each set to the left or right
 * axis. When every field succeeds it styles the axes, sets the titles, refreshes the chart, shows
 * menu item 2 and schedules updates; otherwise it shows one error toast.
 */
package app.chart;

import android.view.View;
import android.widget.Toast;

import com.elsarel.thingshow.R;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import app.channels.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartLoadTask implements Runnable {
    public final ChartFragment chartFragment;
    public final boolean success;
    public final String[] responses;
    public final SimpleDateFormat dateFormat;
    /**
     * Read only when success is false, to name the failed field in the toast next to errorResId.
     */
    public final WidgetConfig failedField;
    public final int errorResId;

    public ChartLoadTask(ChartFragment chartFragment, boolean success, String[] responses, SimpleDateFormat dateFormat, WidgetConfig failedField, int errorResId) {
        this.chartFragment = chartFragment;
        this.success = success;
        this.responses = responses;
        this.dateFormat = dateFormat;
        this.failedField = failedField;
        this.errorResId = errorResId;
    }

    @Override
    public void run() {
        chartFragment.progressBar.setVisibility(View.GONE);
        Toast toast;
        // this.success is the fetch result; the local success below shadows it and tracks the
        // parsing of the responses.
        if (this.success) {

            // With refresh 1 every series is measured from the shared earliestTime found during
            // the fetch; otherwise each series gets its own base from its first plotted entry.
            boolean groupByDay = chartFragment.channel.refresh == 1;
            Calendar calendar = Calendar.getInstance();
            boolean success = true;
            boolean leftDecimal = false;
            boolean leftValid = false;
            boolean rightDecimal = false;
            boolean rightValid = false;
            for (int setIdx = 0; setIdx < chartFragment.fields.size(); setIdx++) {
                WidgetConfig field = chartFragment.fields.get(setIdx);
                ArrayList<Entry> entries = new ArrayList<>();
                try {
                    int slashIdx = field.url.lastIndexOf('/');
                    // The field name is "field" plus the single character after the URL's last
                    // slash, so a URL ending in /fields/3.json reads field3 from each feed entry.
                    String fieldName = "field" + field.url.charAt(slashIdx + 1);
                    final JSONObject json = new JSONObject(responses[setIdx]);
                    final JSONArray feeds = json.getJSONArray("feeds");
                    boolean hasStartTime = false;
                    for (int i = 0; i < feeds.length(); i++) {
                        JSONObject entry = feeds.getJSONObject(i);
                        String createdAt = entry.getString("created_at");
                        String fieldValue = entry.getString(fieldName);
                        // Entries whose value reads as "null" are skipped, so they add no point
                        // and do not set the base time.
                        boolean isNull = fieldValue.equals("null");
                        if (!isNull) {
                            float value = Float.parseFloat(entry.getString(fieldName));
                            Date date = dateFormat.parse(createdAt);
                            // A null parse result is turned into an exception so it reaches the
                            // catch below like any other bad entry.
                            if (date == null) {
                                throw new CancellationException();
                            }
                            if (!hasStartTime) {
                                if (groupByDay) {
                                    chartFragment.baseTimes[setIdx] = chartFragment.earliestTime;
                                } else {
                                    calendar.setTime(date);
                                    // The Calendar fields cleared here are HOUR, MINUTE and
                                    // SECOND. Milliseconds and AM/PM are kept, so the base is the
                                    // start of the half-day with the millisecond part kept; for
                                    // 14:35:20.250 the base is 12:00:00.250.
                                    calendar.set(Calendar.HOUR, 0);
                                    calendar.set(Calendar.MINUTE, 0);
                                    calendar.set(Calendar.SECOND, 0);
                                    long trunc = date.getTime() - calendar.getTimeInMillis();
                                    chartFragment.baseTimes[setIdx] = date.getTime() - trunc;
                                }
                                hasStartTime = true;
                            }
                            // x is seconds after the base: with a base of 12:00:00.250 and an
                            // entry at 14:35:20.250, x is 9320.
                            float x = (date.getTime() - chartFragment.baseTimes[setIdx]) / 1000.0f;
                            entries.add(new Entry(x, value));
                            // A value that differs from its rounded form, e.g. 3.5 against 4,
                            // marks its axis as needing decimals; 3.0 does not.
                            int roundVal = Math.round(value);
                            if (value != roundVal) {
                                // In combined mode a field with visible false is plotted on the
                                // right axis, so its decimal flag goes right; every other field
                                // counts for the left.
                                if (chartFragment.isCombined && !field.visible) {
                                    rightDecimal = true;
                                } else {
                                    leftDecimal = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    success = false;
                    break;
                }
                String label = field.title;
                // A non-empty short_title query parameter replaces the field title as the legend
                // label.
                HashMap<String, String> params = AppUtils.parseQueryParams(field.url);
                if (params.containsKey("short_title")) {
                    String shortTitle = params.get("short_title");
                    if (shortTitle != null && !shortTitle.isEmpty()) {
                        label = shortTitle;
                    }
                }
                LineDataSet dataSet = new LineDataSet(entries, label);
                LineDataSet.Mode lineInterp;
                // chartType picks the line shape: "step" and "spline" are mapped, and anything
                // else, "bar" included, draws straight segments.
                if (chartFragment.chartType.equals("step")) {
                    lineInterp = LineDataSet.Mode.STEPPED;
                } else if (chartFragment.chartType.equals("spline")) {
                    lineInterp = LineDataSet.Mode.HORIZONTAL_BEZIER;
                } else {
                    lineInterp = LineDataSet.Mode.LINEAR;
                }
                dataSet.setMode(lineInterp);
                dataSet.setDrawIcons(true);
                dataSet.setDrawValues(false);
                dataSet.setDrawFilled(false);
                dataSet.setDrawCircleHole(false);
                dataSet.setHighlightEnabled(true);
                // A highlight color of 0 is fully transparent, so selection still works but no
                // highlight line is visible.
                dataSet.setHighLightColor(0);
                String url = field.url;
                int bgColor;
                if (url.contains("bgcolor=")) {
                    String bgColor16 = url.substring(url.indexOf("bgcolor=") + 8);
                    bgColor16 = bgColor16.split("&")[0];
                    // Colors are six-digit hex values from the URL; full alpha is added by adding
                    // 0xFF << 24. A value that does not parse, e.g. eight digits with alpha, fails
                    // the load with its error toast.
                    try {
                        bgColor = Integer.parseInt(bgColor16, 16);
                    } catch (NumberFormatException e) {
                        success = false;
                        break;
                    }
                } else {
                    // White is used when the URL has no bgcolor parameter.
                    bgColor = 0xFFFFFF;
                }
                // The background is set once per field, so with several fields the last field's
                // color is the one that stays.
                chartFragment.mainFrame.setBackgroundColor(bgColor + (0xFF << 24));
                String maskedUrl;
                // hide "bgcolor=" so that only the line "color=" parameter matches
                maskedUrl = url.replaceAll("bgcolor", "bgbgbg");
                int lineColor;
                if (maskedUrl.contains("color=")) {
                    String lineColor16 = maskedUrl.substring(maskedUrl.indexOf("color=") + 6);
                    lineColor16 = lineColor16.split("&")[0];
                    try {
                        lineColor = Integer.parseInt(lineColor16, 16);
                    } catch (NumberFormatException e) {
                        success = false;
                        break;
                    }
                } else {
                    // Used when the URL has no line color parameter.
                    lineColor = 0xD62020;
                }
                // Adding 0xFF << 24 sets the alpha byte, turning e.g. 0x123456 into 0xFF123456;
                // the same opaque value colors both the line and its circles.
                dataSet.setColor(lineColor + (0xFF << 24));
                dataSet.setCircleColor(lineColor + (0xFF << 24));
                dataSet.setLineWidth(2f);
                dataSet.setCircleRadius(3f);
                dataSet.setFormLineWidth(2f);
                dataSet.setFormSize(15f);
                LineData lineData;
                // The first field creates the LineData and attaches it to lineChart; later fields
                // append their sets to the same object.
                if (chartFragment.lineChart.getData() == null) {
                    lineData = new LineData();
                    chartFragment.lineChart.setData(lineData);
                } else {
                    lineData = chartFragment.lineChart.getData();
                }
                lineData.addDataSet(dataSet);
                // In combined mode the shared LineData is also placed into the combined chart's
                // data, created on first use; notifyDataChanged recalculates it after each added
                // set.
                if (chartFragment.isCombined) {
                    YAxis.AxisDependency axisDependency;
                    if (field.visible) {
                        axisDependency = YAxis.AxisDependency.LEFT;
                    } else {
                        axisDependency = YAxis.AxisDependency.RIGHT;
                    }
                    dataSet.setAxisDependency(axisDependency);
                    CombinedData data = chartFragment.combinedChart.getData();
                    if (data == null) {
                        data = new CombinedData();
                    }
                    data.setData(lineData);
                    data.notifyDataChanged();
                    chartFragment.combinedChart.setData(data);
                }
                // leftValid and rightValid record whether any field reached each axis, and are
                // passed on to the axis styling below.
                if (chartFragment.isCombined && !field.visible) {
                    rightValid = true;
                } else {
                    leftValid = true;
                }
            }
            if (success) {
                if (chartFragment.isCombined) {
                    // Only the combined chart has its right axis styled; the plain line chart gets
                    // only its left axis.
                    chartFragment.styleLeftAxis(chartFragment.combinedChart.getAxisLeft(), leftDecimal, leftValid);
                    chartFragment.styleRightAxis(chartFragment.combinedChart.getAxisRight(), rightDecimal, rightValid);
                } else {
                    chartFragment.styleLeftAxis(chartFragment.lineChart.getAxisLeft(), leftDecimal, leftValid);
                }
                // The marker gets the baseTimes array itself, so it sees the same per-series bases
                // used to compute x.
                chartFragment.markerView.timestamps = chartFragment.baseTimes;
                // Window and axis titles come from the first field's URL parameters, falling back
                // to the channel name, the date label and an empty y title.
                HashMap<String, String> map = AppUtils.parseQueryParams(chartFragment.fields.get(0).url);
                String windowTitle = map.containsKey("title") ? map.get("title") : chartFragment.channel.name;
                chartFragment.titleView.setText(windowTitle);
                // For "bar" the x and y title texts go to the opposite views from the other chart
                // types.
                if (chartFragment.chartType.equals("bar")) {
                    String title = map.containsKey("xaxis") ? map.get("xaxis") : chartFragment.getString(R.string.date);
                    chartFragment.yTitleView.setText(title);
                    title = map.containsKey("yaxis") ? map.get("yaxis") : "";
                    chartFragment.xTitleView.setText(title);
                } else {
                    String title = map.containsKey("xaxis") ? map.get("xaxis") : chartFragment.getString(R.string.date);
                    chartFragment.xTitleView.setText(title);
                    title = map.containsKey("yaxis") ? map.get("yaxis") : "";
                    chartFragment.yTitleView.setText(title);
                }
                chartFragment.refreshChart(true);
                if (chartFragment.menu != null) {
                    chartFragment.menu.getItem(2).setVisible(true);
                }
                // Updates are scheduled only after a full success; the return skips the toast
                // below.
                ChartFragment.scheduleUpdates(chartFragment);
                return;
            }
            toast = Toast.makeText(chartFragment.getContext(), chartFragment.getString(R.string.cannot_load_data), Toast.LENGTH_LONG);
        } else {
            // For a failed fetch the toast reads as error text, the field's channel label and its
            // short_title or title, joined by " - ".
            HashMap<String, String> params = AppUtils.parseQueryParams(failedField.url);
            String label = failedField.title;
            String shortTitle = params.get("short_title");
            if (shortTitle != null && !shortTitle.isEmpty()) {
                label = shortTitle;
            }
            String message = chartFragment.getString(errorResId) + " - " + failedField.channelLabel + " - " + label;
            toast = Toast.makeText(chartFragment.getContext(), message, Toast.LENGTH_LONG);
        }
        toast.show();
    }
}
