/*
 * Shows one chart for a widget's query URL inside a Fragment and lets the user narrow it to a day,
 * week, month or custom date range and step through that range. onViewCreated reads the arguments,
 * wires the views and calls loadChart. loadChart builds the request URL through resolveUrl and
 * buildUrl, picks and clears the chart view, cancels any running load and pending refresh, and
 * submits a DataFetchTask on a worker thread. Worker results come back through postChartData or
 * postFieldData, which post a loader to the main looper. scheduleRefresh arms a delayed
 * ChartRefreshStarter for dynamic URLs. URL editing is handed to the host as a "channel_op"
 * fragment result, and the host's answer returns as a broadcast caught by the receiver registered
 * in onStart.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.elsarel.thingshow.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.channels.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Needs the arguments "widget", "num", "type", "title" and "subtitle", and a host activity that
 * implements WidgetHeaderListener. As the chart's value-selected listener it keeps a dot icon on
 * the last tapped point of a line chart.
 */
public class ChannelEditor extends Fragment implements OnChartValueSelectedListener {

    /**
     * Shares the value 0 with a "day" interval, so intervalDays alone cannot tell "no interval"
     * from "day". intervalType is what decides.
     */
    public static final int INTERVAL_NONE = 0;
    /**
     * Deserialized from the "widget" argument. Its url, savedUrl and apiKey feed resolveUrl and
     * buildUrl, and updateParameter replaces savedUrl.
     */
    public WidgetConfig widget;
    public int channelNum;
    public int channelType;
    public String title, subtitle;
    /**
     * Captured in onCreateOptionsMenu so the options broadcast receiver can rebuild the menu
     * later.
     */
    public Menu menu;
    public MenuInflater menuInflater;
    public WidgetHeaderListener listener;
    public BroadcastReceiver optionsReceiver;
    public ConfirmDialog dialog;
    public LinearLayout overlay;
    public LinearLayout mainFrame;
    public TextView titleLabel;
    public TextView xTitleLabel;
    public TextView yTitleLabel;
    public ProgressBar progressBar;
    public LineChart lineChart;
    public BarChart barChart;
    public HorizontalBarChart horBarChart;
    public ImageView bottomImage;
    public LinearLayout bottomPane;
    public ImageView dayView;
    public ImageView weekView;
    public ImageView monthView;
    public ImageView customView;
    public ImageView prevButton;
    public ImageView nextButton;
    public TextView intervalText;
    /**
     * Milliseconds added to each x value (in seconds) by the x-axis formatter. loadChart resets it
     * to 0, which makes x values read as seconds since the epoch until it is changed.
     */
    public long referenceTime;
    public String chartType;
    /**
     * Holds interval_start and interval_end as written by applyInterval, kept apart from the URL's
     * own query parameters. scheduleRefresh and loadChart check it for those keys.
     */
    public HashMap<String,String> params;
    /**
     * False while the options overlay is open. updateMenuItems only touches the menu when this is
     * true.
     */
    public boolean menuReady = false;
    /**
     * Empty when no interval is active, otherwise "day", "week", "month" or "custom". The prev and
     * next buttons ignore touches while it is empty.
     */
    public String intervalType = "";
    /**
     * Number of days the interval starts before anchorTime: 0 for day, 6 for week, 30 for month.
     */
    public int intervalDays;
    /**
     * End of the current interval in milliseconds. The prev and next buttons move it by whole
     * interval lengths.
     */
    public long anchorTime;
    public Entry selectedEntry;
    public ChartMarkerView markerView;
    public boolean useOffset;
    /**
     * Future of the fetch started by the latest loadChart. The next loadChart cancels it.
     */
    public Future<?> loadTask;
    /**
     * Holds the delayed refresh. Both scheduleRefresh and loadChart remove its callbacks, so at
     * most one refresh is pending.
     */
    public Handler refreshHandler;

    public ChannelEditor() {
        // The Fragment inflates this layout itself, and onViewCreated then looks up the views in
        // it.
        super(R.layout.fragment_view_multiple_chart);
    }

    // Hands fetched data to the UI thread unless the load was cancelled
    public static void postFieldData(ChannelEditor fragment, boolean loaded, int errorResId, String data, SimpleDateFormat format) {
        // A null context means the fragment is no longer attached, so the result is dropped.
        if (fragment.getContext() != null) {
            // Data from a load that has since been cancelled (superseded by a newer loadChart,
            // whose cancel(true) interrupts this worker) is dropped instead of overwriting the
            // current chart.
            if (!Thread.currentThread().isInterrupted()) {
                // Posting to the main looper is what lets ChartDataLoader touch views. The error
                // resource id travels with the data.
                new Handler(Looper.getMainLooper()).post(new ChartDataLoader(fragment, loaded, data, format, errorResId));
            }
        }
    }

    /**
     * Derives the refresh period in seconds from the built URL. dynamic=true with update=N gives
     * N, and dynamic=true without update gives 15. Anything else gives 0, meaning no refresh. Any
     * interval in params also forces 0. For example, dynamic=true&update=30 with no interval posts
     * a refresh 30000 ms later.
     */
    public static void scheduleRefresh(ChannelEditor fragment) {
        int update = 0;
        HashMap<String,String> params = AppUtils.parseQueryParams(fragment.buildUrl());
        if (params.containsKey("dynamic")) {
            String dynamicParam = params.get("dynamic");
            if ((dynamicParam != null) && dynamicParam.equals("true")) {
                String updateParam = params.get("update");
                if (updateParam != null) {
                    update = Integer.parseInt(updateParam);
                } else {
                    update = 15;
                }
            }
        }
        if (fragment.params.containsKey("interval_start") || fragment.params.containsKey("interval_end")) {
            update = 0;
        }
        // Pending callbacks are removed before any new post, so a second call replaces the earlier
        // refresh rather than adding one.
        if (fragment.refreshHandler != null) {
            fragment.refreshHandler.removeCallbacksAndMessages(null);
        }
        if (update != 0) {
            // A Handler built without a Looper binds to the calling thread, so this must run on a
            // thread that has one, such as the main thread.
            fragment.refreshHandler = new Handler();
            fragment.refreshHandler.postDelayed(new ChartRefreshStarter(fragment), 1000 * update);
        }
    }

    // Hands fetched data to the UI thread unless the load was cancelled
    public static void postChartData(ChannelEditor fragment, boolean loaded, String data, SimpleDateFormat format) {
        if (fragment.getContext() != null) {
            // Same guard as postFieldData: only a load that was not cancelled may update the chart.
            if (!Thread.currentThread().isInterrupted()) {
                new Handler(Looper.getMainLooper()).post(new ChartFeedLoader(fragment, loaded, data, format));
            }
        }
    }

    public static void resetInterval(ChannelEditor fragment) {
        // Must run before intervalType is cleared, because setIntervalButtonState uses the current
        // type to pick the button to un-highlight. Once the type is empty it does nothing.
        fragment.setIntervalButtonState(false);
        fragment.intervalType = "";
        fragment.intervalDays = INTERVAL_NONE;
        // Drops interval_start and interval_end, so the next scheduleRefresh may arm a refresh
        // again and loadChart no longer counts an interval.
        fragment.params.clear();
        fragment.intervalText.setText("");
    }

    /**
     * Turns anchorTime and intervalDays into the two interval parameters and the label text. Dates
     * come from formatDate in the default time zone. For a week ending on the 20th (intervalDays
     * 6), start is the 14th: interval_start becomes "...-14 00:00:00", interval_end becomes
     * "...-20 23:59:59", and the label shows both dates on two lines.
     */
    public static void applyInterval(ChannelEditor fragment) {
        long end = fragment.anchorTime;
        long start = end - fragment.intervalDays * 86400000L;
        // The label uses the locale's default date style, while the parameters use formatDate's
        // fixed year-month-day form.
        String startDate = DateFormat.getDateInstance().format(start);
        String endDate = DateFormat.getDateInstance().format(end);
        String text;
        // For a day, start equals end, so only one date is shown and both parameters use the end
        // date.
        if (fragment.intervalDays == 0) {
            text = endDate;
            fragment.params.put("interval_start", fragment.formatDate(end) + " 00:00:00");
        }
        else {
            text = startDate + "\n" + endDate;
            fragment.params.put("interval_start", fragment.formatDate(start) + " 00:00:00");
        }
        fragment.params.put("interval_end", fragment.formatDate(end) + " 23:59:59");
        fragment.intervalText.setText(text);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (WidgetHeaderListener) context;
        }
        catch (Exception exception) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        this.menuInflater = inflater;
        this.menuReady = true;
        this.menu.clear();
        this.menuInflater.inflate(R.menu.menu_view_chart, this.menu);
        updateMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        final Bundle bundle;
        if (id == R.id.action_save_discard) {
            final ResetDialogListener listener = new ResetDialogListener(this);
            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.title = getResources().getString(R.string.confirm_discard);
            confirmDialog.message = getResources().getString(R.string.discard_local_changes);
            confirmDialog.positiveText = getResources().getString(R.string.discard);
            confirmDialog.positiveListener = listener;
            confirmDialog.negativeText = getResources().getString(R.string.cancel);
            confirmDialog.negativeListener = listener;
            // Kept in a field so onConfigurationChanged can resize the dialog while it shows.
            dialog = confirmDialog;
            confirmDialog.show();
            return true;
        }
        else if (id == R.id.action_options) {
            // The menu stays hidden and the overlay swallows touches until the options_changed
            // broadcast arrives and the receiver undoes both.
            setHasOptionsMenu(false);
            this.menuReady = false;
            this.overlay.setVisibility(View.VISIBLE);
            bundle = new Bundle();
            bundle.putString("opcode", "change_url");
            bundle.putString("title", this.title);
            bundle.putString("subtitle", this.subtitle);
            bundle.putInt("type", this.channelType);
            // The host receives the stored user URL when one exists, otherwise the URL resolved
            // from the widget's own query parameters.
            String url = this.widget.savedUrl;
            if ((url == null) || url.isEmpty()) {
                url = resolveUrl(AppUtils.parseQueryParams(this.widget.url));
            }
            else {
                url = this.widget.savedUrl;
            }
            bundle.putString("url", url);
            getParentFragmentManager().setFragmentResult("channel_op", bundle);
            return true;
        }
        else if (menuItem.getItemId() == R.id.action_zoom_out) {
            BarLineChartBase chart = null;
            if (chartType.matches("line|step|spline")) {
                chart = lineChart;
            }
            else if (this.chartType.equals("column")) {
                chart = barChart;
            }
            else {
                chart = horBarChart;
            }
            chart.fitScreen();
        }
        return false;
    }

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        if (!chartType.matches("line|step|spline")) return;
        if (selectedEntry != null) selectedEntry.setIcon(null);
        selectedEntry = entry;
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.dot, null);
        entry.setIcon(drawable);
    }

    @Override
    public void onNothingSelected() {
        if (selectedEntry != null) selectedEntry.setIcon(null);
        selectedEntry = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        optionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if ((bundle != null) && (intent.getAction() != null)) {
                    setHasOptionsMenu(true);
                    menuReady = true;
                    menu.clear();
                    menuInflater.inflate(R.menu.menu_view_chart, menu);
                    updateMenuItems();
                    updateChannelIcon();
                    overlay.setVisibility(View.GONE);
                    updateParameter(intent.getAction(), bundle);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elsarel.thingshow.options_changed");
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(optionsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                getActivity().registerReceiver(optionsReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if ((optionsReceiver != null) && (getActivity() != null)) {
            try {
                getActivity().unregisterReceiver(optionsReceiver);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // WidgetConfig arrives serialized in the bundle, so it must be Serializable.
            widget = (WidgetConfig) arguments.getSerializable("widget");
            channelNum = arguments.getInt("num");
            channelType = arguments.getInt("type");
            title = arguments.getString("title");
            subtitle = arguments.getString("subtitle");
        }
        // Missing arguments or widget ask the host to close this view, and setup stops there.
        if ((arguments == null) || (widget == null)) {
            Toast.makeText(getContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            Bundle bundle = new Bundle();
            bundle.putString("opcode", "closed");
            getParentFragmentManager().setFragmentResult("channel_op", bundle);
            return;
        }
        // Runs after the arguments are read, so the header gets this channel's title, subtitle and
        // type.
        updateChannelIcon();
        TextView dimOverlay = (TextView) view.findViewById(R.id.dim_overlay);
        if (AppUtils.isAutoDimEnabled(getContext())) {
            dimOverlay.setVisibility(View.VISIBLE);
        }
        mainFrame = (LinearLayout) view.findViewById(R.id.main_frame);
        titleLabel = (TextView) view.findViewById(R.id.title);
        xTitleLabel = (TextView) view.findViewById(R.id.x_title);
        yTitleLabel = (TextView) view.findViewById(R.id.y_title);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        lineChart = (LineChart) view.findViewById(R.id.line_chart);
        barChart = (BarChart) view.findViewById(R.id.bar_chart);
        horBarChart = (HorizontalBarChart) view.findViewById(R.id.hor_bar_chart);
        bottomImage = (ImageView) view.findViewById(R.id.bottom_img);
        bottomImage.setVisibility(View.VISIBLE);
        // The listener uses bottomPane, which is assigned a few lines below. This works because
        // the click can only happen after onViewCreated returns.
        bottomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomImage.setVisibility(View.GONE);
                bottomPane.setVisibility(View.VISIBLE);
            }
        });
        bottomPane = (LinearLayout) view.findViewById(R.id.bottom_pane);
        bottomPane.setVisibility(View.GONE);
        // Created before any listener or loadChart can use it.
        params = new HashMap<>();
        ImageView closeButton = (ImageView) view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomImage.setVisibility(View.VISIBLE);
                bottomPane.setVisibility(View.GONE);
                // Checked before resetInterval clears the type. Closing the pane with no interval
                // active reloads nothing.
                boolean inProgress = ((intervalType != null) && (!intervalType.isEmpty()));
                resetInterval(ChannelEditor.this);
                if (inProgress) {
                    loadChart();
                }
            }
        });
        dayView = (ImageView) view.findViewById(R.id.day);
        dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Un-highlights the previous interval's button while intervalType still names it.
                // A second tap on the active button turns the interval off, and either way the
                // chart reloads.
                setIntervalButtonState(false);
                if (intervalType.equals("day")) {
                    resetInterval(ChannelEditor.this);
                }
                else {
                    intervalType = "day";
                    intervalDays = 0;
                    anchorTime = new Date().getTime();
                    setIntervalButtonState(true);
                    applyInterval(ChannelEditor.this);
                }
                loadChart();
            }
        });
        weekView = (ImageView) view.findViewById(R.id.week);
        weekView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                setIntervalButtonState(false);
                if (intervalType.equals("week")) {
                    resetInterval(ChannelEditor.this);
                }
                else {
                    intervalType = "week";
                    // Six days back from today gives a seven-day range including today.
                    intervalDays = 6;
                    anchorTime = new Date().getTime();
                    setIntervalButtonState(true);
                    applyInterval(ChannelEditor.this);
                }
                loadChart();
            }
        });
        monthView = (ImageView) view.findViewById(R.id.month);
        monthView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                setIntervalButtonState(false);
                if (intervalType.equals("month")) {
                    resetInterval(ChannelEditor.this);
                }
                else {
                    intervalType = "month";
                    // Thirty days back gives a range of 31 calendar days including today.
                    intervalDays = 30;
                    anchorTime = new Date().getTime();
                    setIntervalButtonState(true);
                    applyInterval(ChannelEditor.this);
                }
                loadChart();
            }
        });
        customView = (ImageView) view.findViewById(R.id.custom);
        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap clears the custom interval. Otherwise a date picker opens on today
                // with no later date allowed, and StartDatePickerListener receives the same "now".
                if (intervalType.equals("custom")) {
                    setIntervalButtonState(false);
                    resetInterval(ChannelEditor.this);
                    loadChart();
                }
                else {
                    final long now = new Date().getTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(now);
                    DatePickerDialog dialog = new DatePickerDialog(getContext(),
                            new StartDatePickerListener(ChannelEditor.this, now),
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    dialog.getDatePicker().setMaxDate(now);
                    dialog.setTitle(getString(R.string.start_date));
                    dialog.show();
                }
            }
        });
        prevButton = (ImageView) view.findViewById(R.id.prev);
        // A touch listener rather than a click listener lets the button show its pressed image on
        // ACTION_DOWN. With no interval, every touch is consumed and ignored.
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (intervalType.isEmpty()) {
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    prevButton.setImageResource(R.drawable.ic_interval_prev_sel);
                    return true;
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    prevButton.setImageResource(R.drawable.ic_interval_prev);
                    // Steps back by the interval length plus one day, so consecutive ranges meet
                    // without overlap. A week of the 14th to the 20th becomes the 7th to the 13th.
                    anchorTime -= (intervalDays + 1) * 86400000L;
                    applyInterval(ChannelEditor.this);
                    loadChart();
                    return true;
                }
                // Move and cancel events are not consumed.
                return false;
            }
        });
        nextButton = (ImageView) view.findViewById(R.id.next);
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (intervalType.isEmpty()) {
                    return true;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    nextButton.setImageResource(R.drawable.ic_interval_next_sel);
                    return true;
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    nextButton.setImageResource(R.drawable.ic_interval_next);
                    // Mirror of the prev button: a week of the 14th to the 20th becomes the 21st
                    // to the 27th.
                    anchorTime += (intervalDays + 1) * 86400000L;
                    applyInterval(ChannelEditor.this);
                    loadChart();
                    return true;
                }
                return false;
            }
        });
        intervalText = (TextView) view.findViewById(R.id.interval_text);
        overlay = (LinearLayout) view.findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        // Consumes every touch, so the chart and buttons underneath do not respond while the
        // options overlay is visible.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        setHasOptionsMenu(true);
        loadChart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the discard dialog to the new screen width in dp while it is showing.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.setDialogWidth(newConfig.screenWidthDp);
        }
    }

    /**
     * Picks the chart URL. The stored user URL wins first. Without a widget_type parameter the
     * widget's url is used as is. With widget_type, everything from "/fields/" onward is cut off
     * the url parameter and a chart path with default options is appended. For example,
     * ".../channels/9/fields/1.json" with field 1 becomes
     * ".../channels/9/charts/1?bgcolor=ffffff&...". If there is no url parameter, the result is
     * null.
     */
    public final String resolveUrl(HashMap<String,String> params) {
        String url;
        String widgetType = params.get("widget_type");
        // A user-edited URL stored in savedUrl always takes precedence over the widget's own URL.
        if ((widget.savedUrl != null) && (!widget.savedUrl.isEmpty())) {
            url = widget.savedUrl;
        }
        else if (widgetType == null) {
            url = widget.url;
        }
        else {
            String field = params.get("field");
            String widgetUrl = params.get("url");
            if (widgetUrl != null) {
                widgetUrl = widgetUrl.replaceAll("/fields/.*", "");
                url = widgetUrl + "/charts/" + field
                        + "?bgcolor=ffffff&color=d62020&dynamic=true&results=60&type=line&update=15";
            }
            else {
                url = widgetUrl;
            }
        }
        return url;
    }

    /**
     * Item positions follow the order in menu_view_chart. Nothing changes until the menu exists
     * and menuReady is true.
     */
    public final void updateMenuItems() {
        if ((this.menu != null) && this.menuReady) {
            // The second menu item is always shown. The first only appears when a user URL is
            // stored in savedUrl.
            this.menu.getItem(1).setVisible(true);
            this.menu.getItem(0).setVisible((this.widget.savedUrl != null) && !this.widget.savedUrl.isEmpty());
        }
    }

    public final void setIntervalButtonState(boolean on) {
        // Only the current interval's button changes. An empty or unknown type falls to default
        // and leaves every button as it is.
        switch (intervalType) {
            case "day":
                dayView.setImageResource(on ? R.drawable.ic_interval_day_sel : R.drawable.ic_interval_day);
                break;

            case "week":
                weekView.setImageResource(on ? R.drawable.ic_interval_week_sel : R.drawable.ic_interval_week);
                break;

            case "month":
                monthView.setImageResource(on ? R.drawable.ic_interval_month_sel : R.drawable.ic_interval_month);
                break;

            case "custom":
                customView.setImageResource(on ? R.drawable.ic_interval_custom_sel : R.drawable.ic_interval_custom);
                break;

            default:
                break;
        }
    }

    /**
     * Channel types 0, 1 and 2 get their own header icon, and any other value keeps the launcher
     * icon.
     */
    public final void updateChannelIcon() {
        if (listener != null) {
            int icon_id = R.drawable.ic_launcher;
            if (channelType == 0) {
                icon_id = R.drawable.ic_public_40dp;
            }
            else if (channelType == 1) {
                icon_id = R.drawable.ic_private_40dp;
            }
            else if (channelType == 2) {
                icon_id = R.drawable.ic_virtual_40dp;
            }
            listener.setHeader(title, subtitle, icon_id);
        }
    }

    /**
     * Builds the fetch URL from the chart URL. Any api_key in it is dropped, and the widget's
     * apiKey is added when it is non-empty. A leading "#" is stripped from the colors, and offset
     * is added when start or end is present. Then the path and query are rewritten for the JSON
     * feed. For example, ".../charts/1?bgcolor=#ffffff" becomes
     * ".../field/1.json?bgcolor=ffffff&...", with the order of other parameters set by
     * AppUtils.buildQueryUrl.
     */
    public final String buildUrl() {
        String baseUrl = resolveUrl(AppUtils.parseQueryParams(widget.url));
        HashMap<String,String> params = AppUtils.parseQueryParams(baseUrl);
        params.remove("api_key");
        if ((widget.apiKey != null) && !widget.apiKey.isEmpty()) {
            params.put("api_key", widget.apiKey);
        }
        String value;
        if (params.containsKey("color")) {
            value = params.get("color");
            if (value != null) {
                value = value.replace("#", "");
                params.put("color", value);
            }
        }
        if (params.containsKey("bgcolor")) {
            value = params.get("bgcolor");
            if (value != null) {
                value = value.replace("#", "");
                params.put("bgcolor", value);
            }
        }
        if (params.containsKey("start") || params.containsKey("end")) {
            // The zone's current offset, daylight saving included; +5:30 is sent as 5.5.
            params.put("offset", AppUtils.timeZoneOffsetHours());
        }
        String url = AppUtils.buildQueryUrl(baseUrl, params);
        // Every "/charts/" becomes "/field/", and every "?" gets ".json" in front of it.
        url = url.replaceAll("/charts/", "/field/");
        url = url.replaceAll("\\?", ".json\\?");
        return url;
    }

    /**
     * Formats the local-time date as year-month-day with two-digit month and day. Calendar.MONTH
     * counts from 0, so March 5 becomes "YYYY-03-05".
     */
    public final String formatDate(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        StringBuilder builder = new StringBuilder();
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        builder.append(calendar.get(Calendar.YEAR));
        builder.append("-");
        if (month < 10) {
            builder.append("0");
        }
        builder.append(month);
        builder.append("-");
        if (day < 10) {
            builder.append("0");
        }
        builder.append(day);
        return builder.toString();
    }

    /**
     * Reads the chart type from the built URL, defaulting to "line" when it is missing or empty.
     * Only the matching chart is made visible. Types other than line, step, spline, column and bar
     * leave all three hidden. It configures and clears that chart, resets the time state, cancels
     * older work and starts a new DataFetchTask.
     */
    public final void loadChart() {
        HashMap<String,String> params = AppUtils.parseQueryParams(buildUrl());
        String type = "line";
        if (params.containsKey("type")) {
            type = params.get("type");
            if ((type == null) || type.isEmpty()) type = "line";
        }
        this.chartType = type;
        this.lineChart.setVisibility(View.GONE);
        this.barChart.setVisibility(View.GONE);
        horBarChart.setVisibility(View.GONE);
        // A new marker is made on every load and is handed the widget further down.
        markerView = new ChartMarkerView(getContext(), R.layout.tooltip_marker_view);
        BarLineChartBase chart = null;
        if (chartType.matches("line|step|spline")) {
            lineChart.setVisibility(View.VISIBLE);
            chart = lineChart;
        }
        else if (this.chartType.equals("column")) {
            barChart.setVisibility(View.VISIBLE);
            chart = barChart;
        }
        else if (this.chartType.equals("bar")) {
            horBarChart.setVisibility(View.VISIBLE);
            chart = horBarChart;
        }

        if (chart != null) {
            // An empty no-data text keeps the cleared chart blank while data loads.
            chart.setNoDataText("");
            chart.getDescription().setEnabled(false);
            chart.setTouchEnabled(true);
            chart.setDrawGridBackground(false);
            chart.setOnChartValueSelectedListener(this);

            markerView.setChartView(chart);
            chart.setMarker(markerView);
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
        }

        if (chartType.matches("line|step|spline")) {
            lineChart.setPinchZoom(false);
            // Raises the entry count above which MPAndroidChart stops drawing value labels, so
            // labels are drawn for practically any data size.
            lineChart.setMaxVisibleValueCount(10000000);
            configureXAxis(chart.getXAxis());
            configureYAxis(chart.getAxisLeft());
            chart.getAxisRight().setEnabled(false);
        }
        else if (this.chartType.equals("column")) {
            barChart.setFitBars(true); // make the x-axis fit exactly all bars
            barChart.setPinchZoom(false);
            barChart.setMaxVisibleValueCount(10000000);
            configureXAxis(chart.getXAxis());
            configureYAxis(chart.getAxisLeft());
            chart.getAxisRight().setEnabled(false);
        }
        else if (this.chartType.equals("bar")) {
            horBarChart.setFitBars(true); // make the x-axis fit exactly all bars
            horBarChart.setPinchZoom(false);
            horBarChart.setMaxVisibleValueCount(10000000);
            configureXAxis(chart.getXAxis());
            configureYAxis(chart.getAxisLeft());
            chart.getAxisLeft().setEnabled(false);
            chart.getAxisRight().setEnabled(true);
        }

        markerView.widget = widget;

        if (chartType.matches("line|step|spline")) {
            chart = lineChart;
            lineChart.getLegend().setEnabled(false);
            // Old data is removed before the fetch, so the previous series does not stay on screen
            // under a new type or interval.
            lineChart.setData(null);
            lineChart.notifyDataSetChanged();
            lineChart.invalidate();
        }
        else if (this.chartType.equals("column")) {
            chart = barChart;
            barChart.getLegend().setEnabled(false);
            barChart.setData(null);
            barChart.notifyDataSetChanged();
            barChart.invalidate();
        }
        else {
            chart = horBarChart;
            horBarChart.getLegend().setEnabled(false);
            horBarChart.setData(null);
            horBarChart.notifyDataSetChanged();
            horBarChart.invalidate();
        }
        chart.fitScreen();
        // Reset on every load, since the x-axis formatter adds it to every label.
        referenceTime = 0;
        useOffset = false;
        // Rebuilt from the current widget state. useOffset turns on for a URL start parameter or
        // an active interval.
        params = AppUtils.parseQueryParams(buildUrl());
        if (params.containsKey("start") || this.params.containsKey("interval_start")) {
            useOffset = true;
        }
        // A running load is cancelled so that its results are discarded by postChartData and
        // postFieldData. A pending refresh is dropped so it cannot cancel this load; the loaded
        // chart schedules the next one.
        if ((loadTask != null) && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = null;
        // With an offset, "Z" parses a numeric zone such as "+0530". Without one, 'Z' is the
        // literal letter, as in "10:00:00Z".
        if (useOffset) {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        }
        else {
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        }
        // A UTC calendar makes timestamps ending in a literal Z parse as UTC.
        sdf.setCalendar(calendar);
        // Shows progress and clears the three titles so nothing from the previous chart remains
        // during the fetch.
        progressBar.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.GONE);
        titleLabel.setText("");
        xTitleLabel.setText("");
        yTitleLabel.setText("");
        // Each load gets its own single-thread pool for the fetch task, shut down once the task
        // is submitted so its thread ends with the task.
        ExecutorService executorService =  Executors.newFixedThreadPool(1);
        // The task receives this fragment and the chosen date format for parsing the feed's
        // timestamps.
        DataFetchTask task = new DataFetchTask(this, sdf);
        loadTask = executorService.submit(task);
        executorService.shutdown();
    }

    /**
     * Labels show only the time of day, in the default time zone. A value of 3600 with
     * referenceTime R is shown as the HH:mm of R + 3,600,000 ms. Granularity 1 keeps labels at
     * least one second apart.
     */
    public final void configureXAxis(XAxis axis) {
        axis.setPosition(XAxis.XAxisPosition.BOTTOM);
        axis.setGranularity(1f);
        axis.setDrawGridLines(false);
        axis.setAxisLineWidth(1f);
        axis.setAxisLineColor(Color.rgb(219,219,219));
        axis.setAvoidFirstLastClipping(true);
        axis.setValueFormatter(new ValueFormatter() {
            private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

            @Override
            public String getFormattedValue(float value) {
                long timestamp = ((long) value) * 1000 + referenceTime;
                Date date = new Date(timestamp);
                String ts = timeFormat.format(date);
                return ts;
            }
        });
    }

    /**
     * The label count is the screen height divided by the pixel size of 100 dp. For example, 2400
     * px at 300 px per 100 dp gives 8 labels, and forcing the count spreads them evenly. Needs an
     * attached activity for the display metrics.
     */
    public final void configureYAxis(YAxis axis) {
        axis.setGranularity(1f);
        axis.setDrawAxisLine(false);
        axis.setGridLineWidth(1f);
        axis.setGridColor(Color.rgb(219,219,219));
        axis.setSpaceTop(10f);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int numLabels = dm.heightPixels / AppUtils.dpToPx(100);
        axis.setLabelCount(numLabels, true);
    }

    /**
     * Needs data already set on the chart in use, since getData() is called on it. Any type other
     * than line, step, spline or column is treated as the horizontal bar chart. Animating over
     * 1000 ms on each axis redraws the chart, so invalidate is only needed without animation.
     */
    public final void refreshChartData(boolean animate) {
        if (chartType.matches("line|step|spline")) {
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
            if (animate) {
                lineChart.animateXY(1000, 1000);
            }
            else {
                lineChart.invalidate();
            }
        }
        else if (chartType.equals("column")) {
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();
            if (animate) {
                barChart.animateXY(1000, 1000);
            }
            else {
                barChart.invalidate();
            }
        }
        else {
            horBarChart.getData().notifyDataChanged();
            horBarChart.notifyDataSetChanged();
            if (animate) {
                horBarChart.animateXY(1000, 1000);
            }
            else {
                horBarChart.invalidate();
            }
        }
    }

    private void updateParameter(String action, Bundle bundle) {
        if (action.equals("com.elsarel.thingshow.options_changed")) {
            // A true "cancel" extra, or an empty URL, leaves the stored URL and chart as they are.
            if (!bundle.getBoolean("cancel", false)) {
                String url = bundle.getString("url");
                if (!url.isEmpty()) {
                    widget.savedUrl = url;
                    // The row is deleted by the widget's URL and reinserted, so the stored entry
                    // then carries the new saved URL.
                    ChannelDatabase.getInstance(getContext()).deleteWidgetByUrl(channelNum, widget.url);
                    ChannelDatabase.getInstance(getContext()).insertWidget(channelNum, widget);
                    // The reload goes through resolveUrl, which now returns the new saved URL.
                    loadChart();
                }
            }
        }
    }
}
