/*
 * Shows one channel widget's chart as a web page inside a pull-to-refresh WebView, with a bottom
 * pane for choosing a day, week, month or custom time range. Setup reads the widget config and
 * channel info from the fragment arguments. Every load waits for a layout pass that reports the
 * view size; buildChartUrl then turns the config into a url sized in dp, and loadChart adds
 * interval parameters and loads it. The interval buttons set interval, intervalDays and
 * intervalEndMillis, applyIntervalRange turns these into queryParams, and loadChart merges them
 * into the url. Options editing goes to the parent as a "channel_op" fragment result, and the
 * edited url comes back by broadcast, which saves it into the widget row and reloads.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Fields are public and are read by the static helpers resetInterval and applyIntervalRange and by
 * listener classes that receive this fragment, such as the date picker and clear-dialog listeners.
 * interval, intervalDays and intervalEndMillis together describe the selected range, and
 * queryParams holds it in api format.
 */
public class WebChartFragment extends Fragment {

    /**
     * Key for the url entry in the "channel_op" bundle and for the url query parameter read from
     * the widget url in buildChartUrl.
     */
    private static final String URL_KEY = "url";

    /**
     * Swipe refresh layout for chart display.
     */
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Web view containing chart itself.
     */
    public WebView webView;

    /**
     * Confirmation dialog for discarding local changes.
     */
    public ConfirmDialog confirmDialog;

    /**
     * Top-most overlay layout.
     */
    public LinearLayout overlay;

    /**
     * Bottom pane.
     */
    public LinearLayout bottomPane;

    /**
     * Bottom image that opens the bottom pane.
     */
    public ImageView bottomImage;

    /**
     * Day interval button.
     */
    public ImageView dayButton;

    /**
     * Week interval button.
     */
    public ImageView weekButton;

    /**
     * Month interval button.
     */
    public ImageView monthButton;

    /**
     * Custom interval button.
     */
    public ImageView customButton;

    /**
     * Previous interval button.
     */
    public ImageView prevButton;

    /**
     * Next interval button.
     */
    public ImageView nextButton;

    /**
     * Interval text inside bottom pane.
     */
    public TextView intervalText;

    /**
     * Main layout frame.
     */
    public LinearLayout mainFrame;

    /**
     * Pointer to host that receives header info.
     */
    public WidgetHeaderListener host;

    /**
     * Menu inflater, set when the options menu is created.
     */
    public MenuInflater menuInflater;

    /**
     * Options menu.
     */
    public Menu menu;

    /**
     * True if menu is inflated.
     */
    public boolean menuInflated;

    /**
     * Options dialog broadcast receiver.
     */
    public BroadcastReceiver optionsReceiver;

    /**
     * Selected interval parameters.
     */
    public HashMap<String, String> queryParams;

    /**
     * Chart title in header.
     */
    public String title = "";

    /**
     * Chart subtitle in header.
     */
    public String subtitle;

    /**
     * Chart configuration.
     */
    public WidgetConfig widget;

    /**
     * Row key (num) of the chart's channel in the database.
     */
    public int channelNum;

    /**
     * Public, private or virtual channel type.
     */
    public int channelType;

    /**
     * Last known view width.
     */
    public int viewWidth;

    /**
     * Last known view height.
     */
    public int viewHeight;

    /**
     * Interval type. Can be "day", "week", "month", "custom" or empty.
     */
    public String interval = "";

    /**
     * Interval range in days.
     */
    public int intervalDays;

    /**
     * Interval end time in milliseconds relative to Unix epoch.
     */
    public long intervalEndMillis;

    public WebChartFragment() {
        // layout inflated by the base fragment
        super(R.layout.fragment_view_chart);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflater and menu are kept because updateMenu reuses them later, also from the
        // options broadcast, and it needs both to be set before it runs.
        menuInflater = inflater;
        this.menu = menu;
        updateMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement WidgetHeaderListener the cast throws, a toast is shown
        // and host stays null, so notifyHostInfo then does nothing.
        try {
            host = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The widget config, channel row key, channel type and header texts all come from the
        // arguments.
        Bundle args = getArguments();
        if (args != null) {
            widget = (WidgetConfig) args.getSerializable("widget");
            channelNum = args.getInt("num");
            channelType = args.getInt("type");
            title = args.getString("title");
            subtitle = args.getString("subtitle");
        }
        // On missing args or config the host is told to close, and setup stops there.
        if (args == null || widget == null) {
            Toast.makeText(getContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            Bundle opFail = new Bundle();
            opFail.putString("opcode", "closed");
            getParentFragmentManager().setFragmentResult("channel_op", opFail);
            return;
        }
        notifyHostInfo();

        mainFrame = view.findViewById(R.id.main_frame);
        webView = view.findViewById(R.id.browser_id);
        // Each layout change of the web view, such as a rotation or the bottom pane opening, shows
        // the spinner and schedules a new measure and load, because the chart url carries the view
        // size.
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                swipeRefresh.setRefreshing(true);
                reloadOnLayout();
            }
        });

        swipeRefresh = view.findViewById(R.id.swipe_layout);
        // Pull to refresh reloads with the size and interval already known, without measuring
        // again.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadChart();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorGreen, R.color.colorRed);
        // With auto-dim on, the spinner background is grey and the dim overlay below is shown.
        if (AppUtils.isAutoDimEnabled(getContext()))
            swipeRefresh.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.gray_500));
        // The spinner runs until the first page load finishes or fails, when loadChart's client
        // stops it.
        swipeRefresh.setRefreshing(true);

        // compute swipe refresh trigger offset
        DisplayMetrics metrics = new DisplayMetrics();
        // Without an activity the default trigger distance stays in place.
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Pull distance is three quarters of the screen height in pixels, e.g. 1440 px of a
            // 1920 px screen.
            swipeRefresh.setDistanceToTriggerSync(metrics.heightPixels * 3 / 4);
        }

        TextView dimOverlay = view.findViewById(R.id.dim_overlay);
        if (AppUtils.isAutoDimEnabled(getContext()))
            dimOverlay.setVisibility(View.VISIBLE);

        // The bottom image and the bottom pane alternate: one is visible while the other is gone.
        bottomImage = view.findViewById(R.id.bottom_img);
        bottomImage.setVisibility(View.VISIBLE);
        bottomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomImage.setVisibility(View.GONE);
                bottomPane.setVisibility(View.VISIBLE);
                // Opening the pane shrinks the chart area, so the size is read again after layout
                // and then the chart reloads.
                reloadOnLayout();
            }
        });

        bottomPane = view.findViewById(R.id.bottom_pane);
        bottomPane.setVisibility(View.GONE);

        queryParams = new HashMap<>();

        ImageView close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomImage.setVisibility(View.VISIBLE);
                bottomPane.setVisibility(View.GONE);
                // Closing the pane drops any selected interval, and reloadOnLayout then loads the
                // chart without interval parameters once the new size is known.
                resetInterval(WebChartFragment.this);
                reloadOnLayout();
            }
        });

        dayButton = view.findViewById(R.id.day);
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old button is unselected before interval changes, because
                // setIntervalSelected picks the button from the current interval value.
                setIntervalSelected(false); // unselect old
                if (interval.equals("day")) {
                    // was already selected
                    resetInterval(WebChartFragment.this);
                } else {
                    // A day interval has zero extra days and ends now, so applyIntervalRange gives
                    // today 00:00:00 to today 23:59:59.
                    interval = "day";
                    intervalDays = 0;
                    intervalEndMillis = new Date().getTime();
                    setIntervalSelected(true);
                    applyIntervalRange(WebChartFragment.this);
                }
                loadChart();
            }
        });

        weekButton = view.findViewById(R.id.week);
        weekButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                setIntervalSelected(false); // unselect old
                // Pressing the selected button again clears the interval; otherwise a week ends
                // now with intervalDays 6, which is seven calendar days including today.
                if (interval.equals("week")) {
                    // was already selected
                    resetInterval(WebChartFragment.this);
                } else {
                    interval = "week";
                    intervalDays = 6;
                    intervalEndMillis = new Date().getTime();
                    setIntervalSelected(true);
                    applyIntervalRange(WebChartFragment.this);
                }
                loadChart();
            }
        });

        monthButton = view.findViewById(R.id.month);
        monthButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                setIntervalSelected(false); // unselect old
                if (interval.equals("month")) {
                    // was already selected
                    resetInterval(WebChartFragment.this);
                } else {
                    interval = "month";
                    // Month uses 30 extra days, so the range covers 31 calendar days ending today
                    // and prev/next step by 31 days.
                    intervalDays = 30;
                    intervalEndMillis = new Date().getTime();
                    setIntervalSelected(true);
                    applyIntervalRange(WebChartFragment.this);
                }
                loadChart();
            }
        });

        customButton = view.findViewById(R.id.custom);
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second press on custom clears it. Otherwise a date picker for the start date
                // opens at today, with today as the latest date that can be picked, and its
                // listener gets the fragment and the current time.
                if (interval.equals("custom")) {
                    // unselect custom interval
                    setIntervalSelected(false); // unselect old
                    resetInterval(WebChartFragment.this);
                    loadChart();
                } else {
                    final long currentMillis = new Date().getTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(currentMillis);
                    EndDatePickerListener endDatePicker = new EndDatePickerListener(WebChartFragment.this, currentMillis);
                    DatePickerDialog picker = new DatePickerDialog(getContext(), endDatePicker,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    picker.getDatePicker().setMaxDate(currentMillis);
                    picker.setTitle(getString(R.string.start_date));
                    picker.show();
                }
            }
        });

        prevButton = view.findViewById(R.id.prev);
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // With no interval selected, touches are consumed, so nothing moves and no pressed
                // image is shown.
                if (interval.isEmpty())
                    return true;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    prevButton.setImageResource(R.drawable.ic_interval_prev_sel);
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    prevButton.setImageResource(R.drawable.ic_interval_prev);
                    // Steps back by the whole range length, intervalDays + 1 days: a week moves 7
                    // days and a day moves 1 day, so successive ranges meet without overlap.
                    long difference = TimeUnit.MILLISECONDS.convert(intervalDays + 1, TimeUnit.DAYS);
                    intervalEndMillis = intervalEndMillis - difference;
                    applyIntervalRange(WebChartFragment.this);
                    loadChart();
                    return true;
                } else {
                    // Other actions, such as moves, are not consumed.
                    return false;
                }
            }
        });

        nextButton = view.findViewById(R.id.next);
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (interval.isEmpty())
                    return true;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    nextButton.setImageResource(R.drawable.ic_interval_next_sel);
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    nextButton.setImageResource(R.drawable.ic_interval_next);
                    long difference = TimeUnit.MILLISECONDS.convert(intervalDays + 1, TimeUnit.DAYS);
                    // The end moves forward by the same range length, e.g. 86,400,000 ms for a day
                    // interval.
                    intervalEndMillis = intervalEndMillis + difference;
                    applyIntervalRange(WebChartFragment.this);
                    loadChart();
                    return true;
                } else {
                    return false;
                }
            }
        });

        intervalText = view.findViewById(R.id.interval_text);

        // The overlay is shown while the options edit runs and hidden again when the options
        // broadcast arrives.
        overlay = view.findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // hack: disable possible touch events from underlying views
                return true;
            }
        });

        setHasOptionsMenu(true);

        // First load: waits for the first layout so width and height are known.
        reloadOnLayout();
    }

    @Override
    public void onStart() {
        super.onStart();

        // listen for advanced options dialog
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.elsarel.thingshow.options_changed");
        // The receiver undoes what the options action did: the menu is shown again, the header is
        // refreshed and the overlay is hidden. Broadcasts without extras or an action are ignored.
        optionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle bundle = intent.getExtras();
                if (bundle != null && intent.getAction() != null) {
                    setHasOptionsMenu(true);
                    updateMenu();
                    notifyHostInfo();
                    overlay.setVisibility(View.GONE);
                    if (intent.getAction().equals("com.elsarel.thingshow.options_changed")) {
                        // update url, this will reload chart if not cancelled
                        final boolean cancel = bundle.getBoolean("cancel", false);
                        if (!cancel) {
                            String url = bundle.getString("url");
                            if (!url.isEmpty()) {
                                widget.savedUrl = url;
                                // Config row is deleted and inserted again under the same index to
                                // store the new saved url.
                                ChannelDatabase.getInstance(getContext()).deleteWidgetByUrl(channelNum, widget.url);
                                ChannelDatabase.getInstance(getContext()).insertWidget(channelNum, widget);
                                swipeRefresh.setRefreshing(true);
                                loadChart();
                            }
                        }
                        // The view is measured and loaded again in every options_changed case,
                        // also when cancelled, so the spinner started by the options action ends
                        // after that load.
                        reloadOnLayout();
                    }
                }
            }
        };
        if (getActivity() != null) {
            // From Android 13 the receiver is registered as not exported, so it only gets
            // broadcasts sent from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getActivity().registerReceiver(optionsReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                getActivity().registerReceiver(optionsReceiver, iFilter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // viewWidth stays 0 until the first layout has been read, so a resume before that leaves
        // loading to reloadOnLayout.
        if (viewWidth != 0)
            loadChart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // JavaScript is off while paused, and loadChart turns it on again for each load.
        if (webView != null)
            webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (optionsReceiver != null && getActivity() != null) {
            // Unregistering throws if the receiver is not registered, for example when onStart had
            // no activity, and the error is only logged.
            try {
                getActivity().unregisterReceiver(optionsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, notifyHostInfo no longer calls the host.
        host = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // pass configuration to dialog as well
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.setDialogWidth(newConfig.screenWidthDp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save_discard) {
            // One listener serves both buttons of the discard dialog, and confirmDialog is kept so
            // onConfigurationChanged can resize it while it shows.
            final ClearDialogListener clearListener = new ClearDialogListener(this);
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.title = getResources().getString(R.string.confirm_discard);
            confirmDialog.message = getResources().getString(R.string.discard_local_changes);
            confirmDialog.positiveText = getResources().getString(R.string.discard);
            confirmDialog.positiveListener = clearListener;
            confirmDialog.negativeText = getResources().getString(R.string.cancel);
            confirmDialog.negativeListener = clearListener;
            confirmDialog.show();
            return true;
        } else if (id == R.id.action_options) {
            // hide menu items
            setHasOptionsMenu(false);
            // With menuInflated false, updateMenuItems does nothing until updateMenu runs again
            // from the options broadcast.
            menuInflated = false;
            overlay.setVisibility(View.VISIBLE);

            // notify about options edit start
            Bundle opStartBundle = new Bundle();
            opStartBundle.putString("opcode", "change_url");
            opStartBundle.putString("title", title);
            opStartBundle.putString("subtitle", subtitle);
            opStartBundle.putInt("type", channelType);
            if (widget.savedUrl != null && !widget.savedUrl.isEmpty()) {
                opStartBundle.putString(URL_KEY, widget.savedUrl);
            } else {
                opStartBundle.putString(URL_KEY, buildChartUrl());
            }
            // Opcode "change_url" starts the options edit; the url sent is the saved url if
            // present, otherwise one built from the config.
            getParentFragmentManager().setFragmentResult("channel_op", opStartBundle);
            // The spinner stays on until the chart loads again after the options flow.
            swipeRefresh.setRefreshing(true);
            reloadOnLayout();
            return true;
        }
        // Other items are left to the default handling.
        return false;
    }

    /**
     * Rebuilds the top action bar menu.
     */
    public final void updateMenu() {
        menuInflated = true;
        // The menu is cleared and inflated again from menu_view_chart on each call; items 0 and 1
        // are addressed by position here and in updateMenuItems, so the resource needs at least
        // two items.
        menu.clear();
        menuInflater.inflate(R.menu.menu_view_chart, menu);
        if (viewWidth == 0) {
            // hide menu items until dimensions are known
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        } else {
            updateMenuItems();
        }
    }

    /**
     * Update top menu items based on current state.
     */
    public final void updateMenuItems() {
        if (menu != null && menuInflated) {
            // Item 1 is always shown; item 0 only when a url is saved.
            menu.getItem(1).setVisible(true);

            menu.getItem(0).setVisible(widget.savedUrl != null && !widget.savedUrl.isEmpty());
        }
    }

    /**
     * Reloads chart view on next layout, apply correct height and initiate load.
     */
    public final void reloadOnLayout() {
        // wait for layout, then read dimensions and initiate chart view load
        final ViewTreeObserver vto = swipeRefresh.getViewTreeObserver();
        // The listener removes itself first, so it runs once; each call to reloadOnLayout adds one
        // new listener for the next global layout.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Width and height are kept in pixels; buildChartUrl converts them to dp for the
                // url.
                viewWidth = swipeRefresh.getWidth();
                viewHeight = swipeRefresh.getHeight();
                buildChartUrl();
                loadChart();
            }
        });
    }

    /**
     * Notify host about header info.
     */
    public final void notifyHostInfo() {
        if (host != null) {
            int resId = R.drawable.ic_launcher;
            // Types 0, 1 and 2 pick the public, private and virtual icons; any other value keeps
            // the launcher icon.
            if (channelType == 0) {
                resId = R.drawable.ic_public_40dp;
            } else if (channelType == 1) {
                resId = R.drawable.ic_private_40dp;
            } else if (channelType == 2) {
                resId = R.drawable.ic_virtual_40dp;
            }
            host.setHeader(title, subtitle, resId);
        }
    }

    /**
     * Clears the selected image, the interval state, queryParams and the pane text, but does not
     * reload, so callers follow it with loadChart or reloadOnLayout. intervalEndMillis is left as
     * is, since the day, week and month buttons set it again before use.
     */
    public static void resetInterval(WebChartFragment fragment) {
        fragment.setIntervalSelected(false); // reset old
        fragment.interval = "";
        fragment.intervalDays = 0;
        fragment.queryParams.clear();
        fragment.intervalText.setText("");
    }

    /**
     * Turns intervalEndMillis and intervalDays into queryParams and the pane text. For example, a
     * week ending on day 10 gives interval_start day 4 00:00:00 and interval_end day 10 23:59:59,
     * with both localized dates shown on two lines; a day interval shows one date.
     */
    public static void applyIntervalRange(WebChartFragment fragment) {
        final long endMillis = fragment.intervalEndMillis;
        // The start is exactly intervalDays times 24 hours before the end, and formatDate then
        // cuts it down to its local calendar date.
        final long startMillis = endMillis - TimeUnit.MILLISECONDS.convert(fragment.intervalDays, TimeUnit.DAYS);
        String startDate = DateFormat.getDateInstance().format(startMillis);
        String endDate = DateFormat.getDateInstance().format(endMillis);
        if (fragment.intervalDays == 0) {
            fragment.queryParams.put("interval_start", fragment.formatDate(endMillis) + " 00:00:00");
        } else {
            fragment.queryParams.put("interval_start", fragment.formatDate(startMillis) + " 00:00:00");
            endDate = startDate + "\n" + endDate;
        }
        fragment.queryParams.put("interval_end", fragment.formatDate(endMillis) + " 23:59:59");
        fragment.intervalText.setText(endDate);
    }

    /**
     * Builds the chart URL from the widget config, with api_key and width/height added.
     *
     * @return processed url
     */
    public final String buildChartUrl() {
        // Source order: the saved url first; otherwise a url derived from the widget params when
        // widget_type is present; otherwise widget.url unchanged.
        String tempUrl = widget.url;
        HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
        String widgetType = params.get("widget_type");

        // use existing saved url or attempt to create one from widget.url
        if (widget.savedUrl != null && !widget.savedUrl.isEmpty()) {
            tempUrl = widget.savedUrl;
        } else if (widgetType != null) {
            String field = params.get("field");
            String url = params.get(URL_KEY);
            // The widget's url parameter is cut from its first "/fields/" to the end, and a charts
            // path for the field is added with default line chart settings, e.g. a url parameter
            // ending in /channels/9/fields/1.json with field 1 becomes
            // .../channels/9/charts/1?bgcolor=ffffff&color=d62020&....
            tempUrl = url;
            if (url != null)
                tempUrl = url.replaceAll("/fields/.*", "") + "/charts/" + field +
                        "?bgcolor=ffffff&color=d62020&dynamic=true&results=60&type=line&update=15";
        }

        // init parameters
        HashMap<String, String> tempParams = AppUtils.parseQueryParams(tempUrl);
        // The old size and key are removed first, so the values put below replace any that came
        // with the url; width and height are the view size in dp.
        tempParams.remove("width");
        tempParams.remove("height");
        tempParams.remove("api_key");
        tempParams.put("width", String.valueOf(toDp(viewWidth)));
        tempParams.put("height", String.valueOf(toDp(viewHeight)));
        // A null or empty apiKey leaves the url with no api_key at all.
        if (widget.apiKey != null && !widget.apiKey.isEmpty())
            tempParams.put("api_key", widget.apiKey);

        // Colors go out as bare hex: "#d62020" becomes "d62020".
        if (tempParams.containsKey("color")) {
            String color = tempParams.get("color");
            if (color != null)
                tempParams.put("color", color.replace("#", ""));
        }
        if (tempParams.containsKey("bgcolor")) {
            String bgcolor = tempParams.get("bgcolor");
            if (bgcolor != null)
                tempParams.put("bgcolor", bgcolor.replace("#", ""));
        }
        return AppUtils.buildQueryUrl(tempUrl, tempParams);
    }

    /**
     * Update webView content using internal widget content. Must be called from main thread.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void loadChart() {
        // Without a measured size nothing loads, but menu item visibility is still refreshed.
        if (viewWidth == 0 || viewHeight == 0) {
            updateMenuItems();
            return;
        }
        updateMenuItems();

        // set real background
        HashMap<String, String> urlParams = AppUtils.parseQueryParams(buildChartUrl());
        // White is the fallback when bgcolor is absent or not valid hex, and only the text before
        // any '&' is parsed.
        int bgColor = 0xFFFFFF;
        try {
            final String bg = urlParams.get("bgcolor");
            if (bg != null)
                bgColor = Integer.parseInt(bg.split("&")[0], 16);
        } catch (Exception ignored) {
        }
        // Subtracting 0x1000000 from a 24-bit color wraps into the alpha byte and gives an opaque
        // ARGB int: 0xFFFFFF becomes 0xFFFFFFFF and 0xD62020 becomes 0xFFD62020.
        mainFrame.setBackgroundColor(bgColor - 0x1000000);

        // Any load still running is stopped, and the page is fetched without the cache and without
        // saving form data.
        webView.stopLoading();
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // A new client is set for each load; on finish or error it removes itself and stops the
        // spinner, and an error also sets the frame back to white.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setWebViewClient(null);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                mainFrame.setBackgroundColor(Color.WHITE);
                webView.setWebViewClient(null);
                swipeRefresh.setRefreshing(false);
            }
        });

        // add time zone offset when the url has its own range
        if (urlParams.containsKey("start") || urlParams.containsKey("end")) {
            // The zone's current offset, daylight saving included; a +5:30 zone sends "5.5".
            urlParams.put("offset", AppUtils.timeZoneOffsetHours());
        }

        // set chart interval parameters
        if (queryParams.containsKey("interval_start") || queryParams.containsKey("interval_end")) {
            // A selected interval overrides the url's own range: a fixed start and end with the
            // zone offset, dynamic updates off, and days and results removed so the range alone
            // limits the data.
            urlParams.put("start", queryParams.get("interval_start"));
            urlParams.put("end", queryParams.get("interval_end"));
            urlParams.put("offset", AppUtils.timeZoneOffsetHours());
            urlParams.put("dynamic", "false");
            urlParams.remove("days");
            urlParams.remove("results");
        }

        // we fetch url, this may be updated using chart's time interval parameters
        final String finalUrl = AppUtils.buildQueryUrl(buildChartUrl(), urlParams);

        // load chart
        webView.loadUrl(finalUrl);
    }

    /**
     * Sets the button that matches the current interval to its selected or normal image; an empty
     * interval matches no case and changes nothing.
     */
    public final void setIntervalSelected(boolean setSelected) {
        switch (interval) {
            case "day":
                if (setSelected)
                    dayButton.setImageResource(R.drawable.ic_interval_day_sel);
                else
                    dayButton.setImageResource(R.drawable.ic_interval_day);
                break;
            case "week":
                if (setSelected)
                    weekButton.setImageResource(R.drawable.ic_interval_week_sel);
                else
                    weekButton.setImageResource(R.drawable.ic_interval_week);
                break;
            case "month":
                if (setSelected)
                    monthButton.setImageResource(R.drawable.ic_interval_month_sel);
                else
                    monthButton.setImageResource(R.drawable.ic_interval_month);
                break;
            case "custom":
                if (setSelected)
                    customButton.setImageResource(R.drawable.ic_interval_custom_sel);
                else
                    customButton.setImageResource(R.drawable.ic_interval_custom);
                break;
        }
    }

    /**
     * Formats specified millis epoch to api format.
     */
    public final String formatDate(long millis) {
        // Uses the default time zone, so the result is a local calendar date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0, so 1 is added; month and day get a leading zero, so the
        // seventh of March gives year-03-07.
        int month = (calendar.get(Calendar.MONTH) + 1);
        int year = calendar.get(Calendar.YEAR);
        return year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
    }

    /**
     * Converts pixels to dp units, truncated
     *
     * @param pixels pixels to convert
     * @return converted value in dp
     */
    public static int toDp(int pixels) {
        // Uses the system display density and truncates: 1080 px at density 2.75 is 392.7 dp and
        // is returned as 392.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float dp = pixels / (displayMetrics.density);
        return (int) dp;
    }
}
