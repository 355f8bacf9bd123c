package app.chart;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import b.s.AppUtils;

import com.elsarel.thingshow.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the parsed feed into the chart, or shows an error toast when loading or parsing failed.
 */
public class ChartDataLoader implements Runnable {
    public final String body;
    public final SimpleDateFormat dateFormat;
    public final int errorResId;
    public final ChannelEditor fragment;
    public final boolean useJsonFeed;

    public ChartDataLoader(ChannelEditor channelEditor, boolean useJsonFeed, String body, SimpleDateFormat simpleDateFormat, int errorResId) {
        this.fragment = channelEditor;
        this.useJsonFeed = useJsonFeed;
        this.body = body;
        this.dateFormat = simpleDateFormat;
        this.errorResId = errorResId;
    }

    @Override
    public void run() {
        // 8 is View.GONE; the spinner hides before any result handling.
        this.fragment.progressBar.setVisibility(8);
        this.fragment.updateMenuItems();
        Context context;
        String message;
        if (this.useJsonFeed) {
            ArrayList<c.c.a.a.e.m> lineEntries = new ArrayList<>();
            ArrayList<c.c.a.a.e.c_2> barEntries = new ArrayList<>();
            boolean dataLoaded = false;
            parse: {
                try {
                    String fieldUrl = this.fragment.buildUrl();
                    // The field key comes from the character after the last '/' (47) in the URL,
                    // so ".../charts/3?..." gives "field3"; only single-digit fields work.
                    String fieldKey = "field" + fieldUrl.charAt(fieldUrl.lastIndexOf(47) + 1);
                    JSONArray feeds = new JSONObject(this.body).getJSONArray("feeds");
                    for (int i = 0; i < feeds.length(); i++) {
                        JSONObject feed = feeds.getJSONObject(i);
                        String createdAt = feed.getString("created_at");
                        String value = feed.getString(fieldKey);
                        // Entries with an empty time or a missing or "null" value are skipped, not
                        // treated as errors.
                        if (!createdAt.isEmpty() && !value.isEmpty() && !value.equals("null")) {
                            float parsedValue = Float.parseFloat(value);
                            Date date = this.dateFormat.parse(createdAt);
                            if (date == null) {
                                // A null date is turned into an exception so the whole feed falls
                                // through to the error toast.
                                throw new CancellationException();
                            }
                            // X values are seconds relative to the editor's referenceTime, e.g.
                            // 90000 ms later gives 90.0.
                            float seconds = (date.getTime() - this.fragment.referenceTime) / 1000.0F;
                            // Line, step and spline share line entries; every other chart type
                            // uses bar entries.
                            if (this.fragment.chartType.matches("line|step|spline")) {
                                lineEntries.add(new c.c.a.a.e.m(seconds, parsedValue));
                            } else {
                                barEntries.add(new c.c.a.a.e.c_2(seconds, parsedValue));
                            }
                        }
                    }
                } catch (Exception ex) {
                    // a feed that cannot be parsed ends in the error toast
                    break parse;
                }
                boolean isLineChart = this.fragment.chartType.matches("line|step|spline");
                // white
                int backgroundColor = 16777215;
                // red
                int dataColor = 14032928;
                if (isLineChart) {
                    c.c.a.a.e.o dataSet = new c.c.a.a.e.o(lineEntries, this.fragment.widget.channelLabel);
                    // Mode 2 for step, 4 for spline and 1 for a plain line.
                    dataSet.B = this.fragment.chartType.equals("step") ? 2 : this.fragment.chartType.equals("spline") ? 4 : 1;
                    dataSet.k = true;
                    dataSet.j_2 = false;
                    dataSet.A = false;
                    dataSet.J = false;
                    dataSet.e = true;
                    dataSet.t = 0;
                    String url = this.fragment.buildUrl();
                    if (url.contains("bgcolor=")) {
                        try {
                            // bgcolor is read as hex up to the next '&'; an unparsable value keeps
                            // the white default.
                            backgroundColor = Integer.parseInt(url.substring(url.indexOf("bgcolor=") + 8).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    // Subtracting 16777216 (0x1000000) from a 24-bit RGB value sets the alpha byte
                    // to 0xFF, e.g. 0xFFFFFF becomes opaque white.
                    this.fragment.chartContainer.setBackgroundColor(backgroundColor - 16777216);
                    // Renaming bgcolor first keeps the following "color=" search from matching
                    // inside "bgcolor=".
                    String colorUrl = url.replaceAll("bgcolor", "bgbgbg");
                    if (colorUrl.contains("color=")) {
                        try {
                            dataColor = Integer.parseInt(colorUrl.substring(colorUrl.indexOf("color=") + 6).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    int color = dataColor - 16777216;
                    dataSet.o0(color);
                    dataSet.v0(color);
                    dataSet.u0(2.0F);
                    dataSet.w0(3.0F);
                    dataSet.i = 2.0F;
                    dataSet.h_3 = 15.0F;
                    c.c.a.a.e.n lineData;
                    // An existing chart data object is reused so the new set is added to it
                    // instead of replacing it.
                    if (this.fragment.lineChart.getData() == null) {
                        lineData = new c.c.a.a.e.n();
                        this.fragment.lineChart.setData(lineData);
                    } else {
                        lineData = (c.c.a.a.e.n) this.fragment.lineChart.getData();
                    }
                    lineData.a(dataSet);
                } else {
                    c.c.a.a.e.b_2 dataSet = new c.c.a.a.e.b_2(barEntries, this.fragment.widget.channelLabel);
                    dataSet.k = true;
                    dataSet.j_2 = false;
                    dataSet.e = true;
                    dataSet.t = 0;
                    String url = this.fragment.buildUrl();
                    if (url.contains("bgcolor=")) {
                        try {
                            backgroundColor = Integer.parseInt(url.substring(url.indexOf("bgcolor=") + 8).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    this.fragment.chartContainer.setBackgroundColor(backgroundColor - 16777216);
                    String colorUrl = url.replaceAll("bgcolor", "bgbgbg");
                    if (colorUrl.contains("color=")) {
                        try {
                            dataColor = Integer.parseInt(colorUrl.substring(colorUrl.indexOf("color=") + 6).split("&")[0], 16);
                        } catch (Exception ex) {
                        }
                    }
                    dataSet.o0(dataColor - 16777216);
                    dataSet.i = 2.0F;
                    dataSet.h_3 = 15.0F;
                    c.c.a.a.e.a_2 barData;
                    // Column charts and other bar types keep separate chart views, each with its
                    // own data.
                    if (this.fragment.chartType.equals("column")) {
                        if (this.fragment.columnChart.getData() != null) {
                            barData = (c.c.a.a.e.a_2) this.fragment.columnChart.getData();
                        } else {
                            barData = new c.c.a.a.e.a_2();
                            this.fragment.columnChart.setData(barData);
                        }
                    } else if (this.fragment.barChart.getData() != null) {
                        barData = (c.c.a.a.e.a_2) this.fragment.barChart.getData();
                    } else {
                        barData = new c.c.a.a.e.a_2();
                        this.fragment.barChart.setData(barData);
                    }
                    barData.a(dataSet);
                    barData.j = 30.0F;
                }
                dataLoaded = true;
            }
            if (dataLoaded) {
                this.fragment.markerView.baseTime = this.fragment.referenceTime;
                this.fragment.markerView.metadata = this.fragment.buildUrl();
                HashMap<String, String> urlParams = AppUtils.x(this.fragment.buildUrl());
                this.fragment.titleLabel.setText(urlParams.containsKey("title") ? urlParams.get("title") : this.fragment.title);
                // For horizontal bar charts the axes are swapped, so the x-axis label is written
                // to the y title and vice versa.
                if (this.fragment.chartType.equals("bar")) {
                    this.fragment.yTitleLabel.setText(urlParams.containsKey("xaxis") ? urlParams.get("xaxis") : this.fragment.F(R.string.date));
                    this.fragment.xTitleLabel.setText(urlParams.containsKey("yaxis") ? urlParams.get("yaxis") : this.fragment.widget.title.isEmpty() ? this.fragment.widget.channelLabel : this.fragment.widget.title);
                } else {
                    this.fragment.xTitleLabel.setText(urlParams.containsKey("xaxis") ? urlParams.get("xaxis") : this.fragment.F(R.string.date));
                    this.fragment.yTitleLabel.setText(urlParams.containsKey("yaxis") ? urlParams.get("yaxis") : this.fragment.widget.title.isEmpty() ? this.fragment.widget.channelLabel : this.fragment.widget.title);
                }
                this.fragment.refreshChartData(true);
                Menu menu = this.fragment.menu;
                if (menu != null) {
                    // Item 2 is revealed only once data has loaded; the menu may not exist yet.
                    menu.getItem(2).setVisible(true);
                }
                // The next refresh is scheduled only after a successful load.
                ChannelEditor.scheduleRefresh(this.fragment);
                return;
            }
            context = this.fragment.n();
            message = this.fragment.F(R.string.cannot_load_data);
        } else {
            context = this.fragment.n();
            // When the feed was not fetched, the passed error resource is shown together with the
            // channel label.
            message = this.fragment.F(this.errorResId) + " - " + this.fragment.widget.channelLabel;
        }
        Toast.makeText(context, message, 1).show();
    }
}
