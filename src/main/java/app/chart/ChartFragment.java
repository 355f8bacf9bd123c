package app.chart;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.elsarel.thingshow.R;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.channels.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A fragment drawing several fields of a channel on one chart.
 */
public class ChartFragment extends Fragment implements OnChartValueSelectedListener {

    /**
     * Only baseTimes[0] is read by the X axis labels, as an epoch millisecond offset.
     */
    public long[] baseTimes;
    public boolean hasStartTime;

    public MenuInflater menuInflater;
    public Menu menu;

    public int channelNum;
    public ChannelData channel;
    public List<WidgetConfig> fields;

    public TextView titleView, xTitleView, yTitleView;
    public LineChart lineChart;
    public CombinedChart combinedChart;

    public boolean isCombined;
    public String chartType;
    public BroadcastReceiver receiver;
    public long earliestTime;

    public ProgressBar progressBar;

    public LinearLayout mainFrame, overlay;

    public Handler handler;

    public Future<?> loadTask;

    public ChartMarkerView markerView;
    public Entry selectedEntry;

    public WidgetHeaderListener listener;

    /**
     * The layout id is set in the constructor so the base class inflates it for this fragment.
     */
    public ChartFragment() {
        super(R.layout.fragment_view_multiple_chart);
        fields = new ArrayList<>();
        isCombined = false;
    }

    /**
     * Schedules the next refresh of the chart when its URL
     * marks it as dynamic.
     * @param fragment The ChartFragment tied to this view.
     */
    public static void scheduleUpdates(ChartFragment fragment) {
        int updateSeconds = 0;
        // Only the first field's URL decides the refresh interval, so an empty field list throws
        // here.
        HashMap<String, String> params =
                AppUtils.parseQueryParams(fragment.fields.get(0).url);
        if (params.containsKey("dynamic")) {
            String dynamic = params.get("dynamic");
            if (dynamic != null && dynamic.equals("true")) {
                String update = params.get("update");
                if (update != null) {
                    // A non-numeric update value throws NumberFormatException, for example
                    // "update=30" gives 30 s.
                    updateSeconds = Integer.parseInt(update);
                } else {
                    updateSeconds = 15;
                }
            }
        }
        // Pending refreshes are cleared first, so at most one timer stays active.
        if (fragment.handler != null) {
            fragment.handler.removeCallbacksAndMessages(null);
        }
        if (updateSeconds != 0) {
            fragment.handler = new Handler();
            // Seconds are turned into milliseconds, for example the default 15 gives 15000.
            fragment.handler.postDelayed(new StartFeedFetch(fragment), updateSeconds*1000);
        }
    }

    /**
     * Posts the result of the background load to the main
     * thread, unless the fragment is detached or the load
     * was cancelled.
     * @param fragment The ChartFragment tied to this thread.
     * @param success Whether the load succeeded.
     * @param responses The loaded data.
     * @param dateFormat The date format of the feed.
     */
    public static void postResult(ChartFragment fragment, boolean success,
                                  String[] responses, SimpleDateFormat dateFormat) {

        // Results from a detached fragment or a cancelled load are dropped, so stale data never
        // reaches the chart. A superseded load is told by its own interrupted thread, since
        // loadTask already holds the newer load.
        if (fragment.getContext() == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        // The chart views may only be touched on the main thread, so the result is posted to the
        // main looper.
        new Handler(Looper.getMainLooper()).post(
                new FeedParseTask(
                        fragment, success, responses, dateFormat));
    }

    /**
     * Posts the result of the first load to the main thread, unless the
     * fragment is detached or the load was cancelled.
     * @param fragment The ChartFragment tied to this thread.
     * @param success Whether the load succeeded.
     * @param errorResId Passed on to the posted task.
     * @param field The loaded field.
     * @param responses The loaded data.
     * @param dateFormat The date format of the feed.
     */
    public static void postLoadResult(ChartFragment fragment, boolean success,
                                 int errorResId, WidgetConfig field,
                                 String[] responses, SimpleDateFormat dateFormat) {

        if (fragment.getContext() == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                new ChartLoadTask(
                        fragment, success, responses, dateFormat,
                        field, errorResId
                ));
    }

    /**
     * Updates the chart configuration and redraws it on the
     * screen.
     */
    public final void reloadChart() {
        String type;

        // The channel and fields are read again, so edits saved elsewhere are shown.
        channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(channelNum);
        fields = ChannelDatabase.getInstance(
                getContext()).getWidgets(channelNum, null);
        // The chart type comes from the first field's URL and defaults to "line" when missing or
        // empty.
        if (fields.size() > 0) {
            HashMap<String, String> params = AppUtils.parseQueryParams(fields.get(0).url);
            if (params.containsKey("type")) {
                type = params.get("type");
                if (type == null || type.isEmpty()) {
                    // If the value is empty, use the default
                    type = "line";
                }
            } else {
                // Otherwise use the default
                type = "line";
            }
        } else {
            type = "line";
        }


        chartType = type;
        // A lastUpdate of 1 selects the combined chart, and any other value selects the line
        // chart.
        isCombined = channel.lastUpdate == 1L;
        // Both charts are hidden first, so only the chosen one shows afterwards.
        lineChart.setVisibility(View.GONE);
        combinedChart.setVisibility(View.GONE);
        markerView = new ChartMarkerView(getContext(), R.layout.tooltip_marker_view);
        Legend legend;
        if (isCombined) {
            combinedChart.setVisibility(View.VISIBLE);
            combinedChart.setNoDataText("");
            combinedChart.getDescription().setEnabled(false);
            combinedChart.setTouchEnabled(true);

            combinedChart.setDrawGridBackground(false);
            combinedChart.setOnChartValueSelectedListener(this);
            markerView.setChartView(combinedChart);
            combinedChart.setMarker(markerView);

            // Enable dragging and scaling, without pinch zoom
            combinedChart.setDragEnabled(true);
            combinedChart.setScaleEnabled(true);
            combinedChart.setPinchZoom(false);

            // A very large limit keeps value labels from being turned off by count.
            combinedChart.setMaxVisibleValueCount(10000000);

            styleXAxis(combinedChart.getXAxis());
            styleLeftAxis(combinedChart.getAxisLeft(), false, false);
            styleRightAxis(combinedChart.getAxisRight(), false, false);
            combinedChart.getAxisRight().setEnabled(true);
            legend = combinedChart.getLegend();
        } else {
            lineChart.setVisibility(View.VISIBLE);
            lineChart.setNoDataText("");
            lineChart.getDescription().setEnabled(false);
            lineChart.setTouchEnabled(true);

            lineChart.setDrawGridBackground(false);
            lineChart.setOnChartValueSelectedListener(this);
            markerView.setChartView(lineChart);
            lineChart.setMarker(markerView);

            // Enable dragging and scaling, without pinch zoom
            lineChart.setDragEnabled(true);
            lineChart.setScaleEnabled(true);
            lineChart.setPinchZoom(false);

            lineChart.setMaxVisibleValueCount(10000000);

            styleXAxis(lineChart.getXAxis());
            styleLeftAxis(lineChart.getAxisLeft(), false, false);
            lineChart.getAxisRight().setEnabled(false);
            legend = lineChart.getLegend();
        }
        styleLegend(legend);

        markerView.widgets = fields;

        // The legend shows only when transparency is not zero.
        combinedChart.getLegend().setEnabled(channel.transparency != 0);

        if (combinedChart.getData() != null) {
            CombinedData combinedData = combinedChart.getData();
            ChartData lineData = combinedData.getLineData();
            // Data sets are removed from the end, so each removal leaves the earlier indices
            // unchanged.
            while (lineData != null && lineData.getDataSets().size() > 0) {
                IDataSet dataSet =
                        (IDataSet) lineData.getDataSets().get(lineData.getDataSets().size() -1);
                if (dataSet == null) {
                    // A null last set is never removed, so this continue keeps looping without
                    // end.
                    continue;
                }
                if (lineData.getDataSets().remove(dataSet)) {
                    lineData.notifyDataChanged();
                }
            }
        }
        combinedChart.notifyDataSetChanged();
        combinedChart.invalidate();
        combinedChart.fitScreen();

        lineChart.getLegend().setEnabled(channel.transparency != 0);
        lineChart.setData(null);
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();
        lineChart.fitScreen();

        earliestTime = 0;
        hasStartTime = false;
        if (fields.size() > 0) {
            HashMap<String, String> params = AppUtils.parseQueryParams(fields.get(0).url);
            if (params.containsKey("start")) {
                hasStartTime = true;
            }
            // A running load is cancelled, which interrupts its thread, so its late results fail
            // the checks in postResult and postLoadResult.
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            String[] responses = new String[fields.size()];

            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat dateFormat;
            // With a start time the offset is parsed as a zone, and otherwise a literal 'Z' is
            // expected.
            if (hasStartTime) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
                        Locale.getDefault());
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                        Locale.getDefault());
            }
            // The UTC calendar makes parsed and formatted times use UTC.
            dateFormat.setCalendar(utcCalendar);

            progressBar.setVisibility(View.VISIBLE);
            titleView.setText("");
            xTitleView.setText("");

            yTitleView.setText("");
            if (menu != null) {
                // The third menu item stays hidden while loading.
                menu.getItem(2).setVisible(false);
            }
            // One thread per load keeps the fetch off the main thread; the pool is shut down once
            // the load is submitted, so the thread ends with it.
            ExecutorService service = Executors.newFixedThreadPool(1);
            loadTask = service.submit(
                    new FeedFetchTask(this, dateFormat, responses));
            service.shutdown();
        } else {
            titleView.setText("");
            xTitleView.setText("");

            yTitleView.setText("");
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), R.string.no_fields, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Styles the chart legend.
     * @param legend The legend instance of the chart.
     */
    public final void styleLegend(Legend legend) {
        legend.setEnabled(true);
        legend.setForm(Legend.LegendForm.LINE);
        // The legend sizes are given in dp and converted by the library.
        legend.setTextSize(12f);
        legend.setWordWrapEnabled(true);

        // Landscape uses a different legend placement and offset than portrait.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            legend.setYOffset(0f);
            legend.setDirection(Legend.LegendDirection.RIGHT_TO_LEFT);
            legend.setOrientation(Legend.LegendOrientation.VERTICAL);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        } else {
            legend.setYOffset(20f);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        }
    }

    /**
     * Styles the axis of the chart.
     * @param xAxis The axis instance of the chart.
     */
    public final void styleXAxis(XAxis xAxis) {
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(-2368549);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setValueFormatter(new ValueFormatter() {
            public final SimpleDateFormat formatter =
                    new SimpleDateFormat("HH:mm",
                            Locale.getDefault());
            @Override
            public String getFormattedValue(float value) {
                // Values are seconds after baseTimes[0], for example 90 gives the time 1 min 30 s
                // later.
                Date time = new Date(baseTimes[0] + ((long) value *1000L));
                return formatter.format(time);
            }
        });
    }

    /**
     * Styles the axis of the chart.
     * @param left The axis instance of the chart.
     * @param forceLabelCount Passed on as the second label count argument.
     * @param visible Whether the UI should show the axis.
     */
    public final void styleLeftAxis(YAxis left,
                                    boolean forceLabelCount, boolean visible) {

        left.setEnabled(visible);
        // A hidden axis skips all styling below.
        if (!visible) return;
        left.setGranularity(1f);
        left.setDrawAxisLine(false);
        left.setGridLineWidth(1f);
        left.setGridColor(-2368549);
        float topSpacePercent = 10f;
        left.setSpaceTop(topSpacePercent);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // One label is shown for every 120 dp of screen height, for example 1920 px at a 120 px
        // step gives 16.
        int yLabelCount = metrics.heightPixels / AppUtils.dpToPx(120);
        left.setLabelCount(yLabelCount, forceLabelCount);
    }

    /**
     * Styles the axis of the chart.
     * @param right The axis instance of the chart.
     * @param forceLabelCount Passed on as the second label count argument.
     * @param visible Whether the UI should show the axis.
     */
    public final void styleRightAxis(YAxis right,
                                     boolean forceLabelCount, boolean visible) {
        right.setEnabled(visible);
        if (!visible) return;
        right.setGranularity(1f);
        right.setDrawAxisLine(false);
        right.setGridLineWidth(1f);
        right.setGridColor(-2368549);
        float topSpacePercent = 10f;
        right.setSpaceTop(topSpacePercent);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The same count rule as the left axis applies.
        int yLabelCount = metrics.heightPixels / AppUtils.dpToPx(120);
        right.setLabelCount(yLabelCount, forceLabelCount);
    }

    /**
     * Refreshes the chart to reflect data set updates.
     * @param animate Whether to animate the refresh.
     */
    public final void refreshChart(boolean animate) {
        // The animation runs for 1000 ms on both axes.
        int animation = 1000;
        if (isCombined) {
            CombinedData data = combinedChart.getData();
            // Recomputing the data before the chart refresh keeps axis ranges in line with new
            // entries.
            data.notifyDataChanged();
            combinedChart.notifyDataSetChanged();
            if (animate) {
                combinedChart.animateXY(animation, animation);
            } else {
                combinedChart.invalidate();
            }
        } else {
            LineData data = lineChart.getData();
            data.notifyDataChanged();
            lineChart.notifyDataSetChanged();
            if (animate) {
                lineChart.animateXY(animation, animation);
            } else {
                lineChart.invalidate();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The dot marker is drawn only for line-like types, and other types keep no selection.
        if (chartType.matches("line|step|spline")) {
            if (selectedEntry != null) {
                selectedEntry.setIcon(null);
            }
            selectedEntry = e;
            // The previous selection's icon is cleared above, so only one entry shows the dot.
            selectedEntry.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.dot, null));
        }
    }

    @Override
    public void onNothingSelected() {
        if (selectedEntry != null) {
            selectedEntry.setIcon(null);
        }
        selectedEntry = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered on resume and removed on pause, so it fires only while
        // visible.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (intent.getAction() != null) {
                        setHasOptionsMenu(true);
                        refreshMenu();
                        if (listener != null) {
                            listener.setHeader(channel.name,
                                    channel.description,
                                    R.drawable.ic_multiple_40dp);
                        }

                        overlay.setVisibility(View.GONE);
                        if (intent.getAction().equals(
                                "com.elsarel.thingshow.options_changed")) {
                            // Only an options change without cancel reloads, and other actions
                            // only refresh the header.
                            if (!extras.getBoolean(
                                    "cancel", false)) {
                                reloadChart();
                            }
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elsarel.thingshow.options_changed");
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(receiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            if (getActivity() != null) {
                try {
                    // Unregistering is wrapped in a try because it throws if the receiver is not
                    // registered.
                    getActivity().unregisterReceiver(receiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds the views of the chart screen and loads the chart.
     * @param view The parent view.
     * @param savedInstanceState Unused state.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (this.getArguments() != null) {
            // The "num" argument must be a numeric string, or parseInt throws.
            channelNum = Integer.parseInt(
                    this.getArguments().getString("num"));
            channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(channelNum);
            fields = ChannelDatabase.getInstance(getContext()).getWidgets(channelNum, null);
        }

        if (channel != null) {
            if (listener != null) {
                listener.setHeader(channel.name, channel.description,
                        R.drawable.ic_multiple_40dp);
            }
        } else {
            // Without a channel the screen closes with a "closed" result instead of drawing.
            Toast.makeText(getContext(),
                    getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            Bundle result = new Bundle();
            result.putString("opcode", "closed");
            getParentFragmentManager().setFragmentResult("channel_op", result);
            return;
        }

        TextView dimOverlay = view.findViewById(R.id.dim_overlay);
        if (AppUtils.isAutoDimEnabled(getContext())) {
            dimOverlay.setVisibility(View.VISIBLE);
        }

        mainFrame = view.findViewById(R.id.main_frame);
        titleView = view.findViewById(R.id.title);
        xTitleView = view.findViewById(R.id.x_title);
        yTitleView = view.findViewById(R.id.y_title);

        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        lineChart = view.findViewById(R.id.line_chart);
        combinedChart = view.findViewById(R.id.combined_chart);

        overlay = view.findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        // The overlay consumes every touch, so the chart cannot be touched while it shows.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        setHasOptionsMenu(true);
        reloadChart();
    }

    /**
     * Updates the menu for the screen.
     */
    public final void refreshMenu() {
        // The menu is rebuilt from the resource, and the first two items are always hidden.
        menu.clear();
        menuInflater.inflate(R.menu.menu_view_chart,
                menu);
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement WidgetHeaderListener, or the header is never set.
            listener = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        this.menuInflater = inflater;
        refreshMenu();
    }

    /**
     * Resets the zoom of the chart when the zoom out
     * button in the toolbar is pressed.
     * @param item The clicked button in the toolbar.
     * @return Whether the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        if (action == R.id.action_zoom_out) {
            if (isCombined) {
                combinedChart.fitScreen();
            } else {
                lineChart.fitScreen();
            }
        }
        // Returning false lets other handlers also see the item, even zoom out.
        return false;
    }
}
