/*
 * Shows one channel's widgets as a grid of WebViews, each of which can be reloaded, hidden or
 * shown, and stores per-widget state in ChannelDatabase. onViewCreated reads the channel from the
 * arguments and sets needsReload, so the first onResume runs reloadChannel. reloadChannel empties
 * the list and submits WidgetListLoadTask on a one-thread executor while the refresh spinner runs.
 * reloadWidgets merges saved rows into widgets by URL, builds visibleWidgets and sets four menu
 * items by index. WidgetAdapter binds each shown widget either by filling a bundled HTML asset
 * from the widget's query parameters or by loading its URL, and WidgetWebViewClient swaps the
 * progress bar for the reload button. Edit mode keeps copies in widgetsBackup so back can undo it,
 * and onPause stores edit-mode visibility in preferences so reloadWidgets can resume the edit.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

public class WidgetListFragment extends Fragment {
    /**
     * Bound in onViewCreated; they stay null when that method returns early because arguments or
     * the channel are missing.
     */
    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public TextView emptyView;

    /**
     * Looked up by the "num" argument. Its num keys every database read and write here, and its
     * type picks the header icon, the api_key source and which widgets get stored.
     */
    public ChannelData channel;
    /**
     * Filled when edit mode starts with a new WidgetConfig built from each widget, in order;
     * leaving edit mode through setEditing(false) makes these the live widgets again.
     */
    public final List<WidgetConfig> widgetsBackup = new ArrayList<>();
    /**
     * Every widget of the channel in display order; reloadChannel clears it before the load task
     * runs. Its order must match the digit list kept in the "visibles" preference.
     */
    public List<WidgetConfig> widgets = new ArrayList<>();
    /**
     * What the adapter shows: all of widgets while editing or choosing, otherwise only the visible
     * ones. It is rebuilt as a new list each time, so adapter positions index this list, not
     * widgets.
     */
    public List<WidgetConfig> visibleWidgets = new ArrayList<>();
    public WidgetAdapter adapter;
    public SharedPreferences prefs;
    /**
     * Grid span count, cycled by the columns action through 1 to 3 in portrait and 1 to 4 in
     * landscape; onBindViewHolder divides the recycler width by it.
     */
    public int columns;
    /**
     * True only in landscape on a device whose isTablet resource is true; together with chooseMode
     * it forces a single column.
     */
    public boolean tablet;
    /**
     * While true every widget is listed with its show/hide button, and menu item 3 is the only
     * item shown.
     */
    public boolean editing = false;
    /**
     * Set by onViewCreated for the first start and by onPause when a load is interrupted; onResume
     * consumes it to run reloadChannel instead of reloadWidgets.
     */
    public boolean needsReload = false;
    /**
     * Read from the "choose_mode" argument; it lists hidden widgets too, keeps the other menu
     * items hidden and makes back broadcast a cancel.
     */
    public boolean chooseMode;
    public WidgetHeaderListener host;
    /**
     * The pending WidgetListLoadTask; it is cancelled with interruption when a new load starts,
     * when the fragment pauses mid-load, and when back leaves the fragment.
     */
    public Future<?> loadTask;
    /**
     * Set by onCreateOptionsMenu; menu updates are skipped while it is null, except in
     * setEditing(true), which needs it.
     */
    public Menu menu = null;

    public WidgetListFragment() {
        super(R.layout.fragment_channel_view);
    }

    /**
     * All saved rows for the channel are rewritten. A null widget clears savedUrl on every widget,
     * and otherwise only on the given one. Only hidden widgets, widgets that keep a savedUrl, or every
     * widget on virtual channels (type 2), are stored, so the cleared savedUrl is not persisted.
     */
    public static void resetWidgets(WidgetListFragment fragment, WidgetConfig widget) {
        // All rows are deleted first so that a widget now back at its defaults has no row left
        // behind.
        ChannelDatabase.getInstance(fragment.getContext()).deleteWidgets(fragment.channel.num);
        boolean hasSavedUrl = false;
        for (WidgetConfig w : fragment.widgets) {
            if (widget == null || widget == w) {
                // With widget null on a type 0 channel holding one hidden and one visible widget,
                // both lose their savedUrl and only the hidden one is written back below.
                w.savedUrl = "";
            }
            if (!w.visible || !w.savedUrl.isEmpty() || fragment.channel.type == 2) {
                ChannelDatabase.getInstance(fragment.getContext()).insertWidget(fragment.channel.num, w);
            }
            // The first menu item stays visible while any widget still has a savedUrl.
            if (w.savedUrl != null && ! w.savedUrl.isEmpty()) {
                hasSavedUrl = true;
            }
        }
        for (int i = 0; i < fragment.visibleWidgets.size(); i++) {
            // Setting reload forces the next bind to reload the page.
            fragment.visibleWidgets.get(i).reload = true;
        }
        // Every shown holder is rebound, and with reload set each cleared widget is built again
        // from its url, since its savedUrl is now empty.
        fragment.adapter.notifyDataSetChanged();
        if (fragment.menu != null) {
            fragment.menu.getItem(0).setVisible(hasSavedUrl && ! fragment.chooseMode);
        }
    }

    /**
     * Applies saved per-widget state and any interrupted edit to widgets, then rebuilds
     * visibleWidgets and the menu. It only reads widgets as they stand, so while reloadChannel's
     * load is pending it works on an empty list.
     */
    public void reloadWidgets() {
        List<WidgetConfig> savedWidgets = ChannelDatabase.getInstance(getContext()).getWidgets(channel.num, null);
        boolean hidden = false;
        boolean hasSavedUrl = false;
        // Saved rows are matched to widgets by URL equality, and a widget with no matching row
        // keeps its current state. A row can only hide a widget or give it a savedUrl; it never
        // makes one visible again, and an empty saved savedUrl leaves the widget's own value.
        for (WidgetConfig w : widgets) {
            for (WidgetConfig savedWidget : savedWidgets) {
                if (w.url.equals(savedWidget.url)) {
                    if (! savedWidget.visible) {
                        // hidden notes that at least one widget is hidden, and it selects the icon
                        // of menu item 1 below.
                        hidden = true;
                        w.visible = false;
                    }
                    // savedWidget.savedUrl must be non-null here.
                    if (! savedWidget.savedUrl.isEmpty()) {
                        hasSavedUrl = true;
                        w.savedUrl = savedWidget.savedUrl;
                    }
                }
            }
        }
        // restore the visibility states saved while editing
        if (! prefs.getString("visibles", "").isEmpty()) {
            // Finding the key puts the fragment back in edit mode, which is how an edit survives
            // onPause and the following onResume.
            editing = true;
            String visibleStates = prefs.getString("visibles", "");
            if (editing && ! visibleStates.isEmpty()) {
                // The tokenizer skips the empty token after the trailing comma. Tokens are
                // assigned to widgets by position, so widgets must hold the same widgets in the
                // same order as when onPause wrote the string.
                StringTokenizer tokenizer = new StringTokenizer(visibleStates, ",");
                for (WidgetConfig widget : widgets) {
                    widget.visible = Integer.parseInt(tokenizer.nextToken()) == 1;
                }
                SharedPreferences.Editor editor = prefs.edit();
                // The key is removed once applied, so the next reloadWidgets does not enter edit
                // mode again.
                editor.remove("visibles");
                editor.apply();
            }
        }
        // A new list is built rather than filtering widgets in place, so widgets keeps every
        // entry.
        visibleWidgets = new ArrayList<>(widgets);
        for (int i = 0; i < visibleWidgets.size(); i++) {
            visibleWidgets.get(i).reload = true;
            // Outside edit and choose modes hidden widgets are dropped, and i steps back after a
            // removal so the element that moved into slot i is checked too. Every entry gets
            // reload set first, so each shown page loads again on its next bind.
            if (! editing && ! chooseMode && ! visibleWidgets.get(i).visible) {
                visibleWidgets.remove(i);
                i--;
            }
        }
        // Each position is its own view type, since getItemViewType returns the position, so this
        // sets the pool size of each shown type to zero and no holder that leaves the screen is
        // kept for reuse.
        for (int i = 0; i < visibleWidgets.size(); i++) {
            recyclerView.getRecycledViewPool().setMaxRecycledViews(i, 0);
        }
        adapter.notifyDataSetChanged();
        // While a load runs the items are left as reloadChannel hid them. In edit mode only item 3
        // is shown, and with no widgets all four stay hidden.
        if (menu != null && ! refreshLayout.isRefreshing()) {
            hideMenuItems();
            if (editing) {
                menu.getItem(3).setVisible(true);
            } else if (widgets.size() > 0) {
                menu.getItem(3).setVisible(false);
                menu.getItem(1).setIcon(hidden ? R.drawable.ic_hidden : R.drawable.ic_show);
                menu.getItem(1).setVisible(! chooseMode);
                menu.getItem(0).setVisible(hasSavedUrl && ! chooseMode);
                menu.getItem(2).setVisible(! chooseMode);
            }
        }
    }

    /**
     * Starts a full reload: it sets up the grid, cancels the earlier load, empties the lists and
     * submits a new WidgetListLoadTask with the spinner on.
     */
    public final void reloadChannel() {
        // The count comes from the preference for the current orientation, defaulting to 1 in
        // portrait and 2 in landscape; a landscape tablet in choose mode uses 1.
        if (chooseMode && tablet) {
            columns = 1;
        } else {
            columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                    prefs.getInt("portrait_columns", 1) :
                    prefs.getInt("landscape_columns", 2);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // The previous load is cancelled with interruption before the new one is submitted.
        if (loadTask != null && ! loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        // JavaScript is switched off in every attached WebView so scripts of pages about to be
        // removed stop running; onBindViewHolder switches it on again for each page it loads.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            WidgetAdapter.WidgetViewHolder holder = (WidgetAdapter.WidgetViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            holder.webView.getSettings().setJavaScriptEnabled(false);
        }
        // Both lists are emptied and the adapter is told, so the grid stays blank until the load
        // task supplies widgets.
        widgets.clear();
        visibleWidgets = new ArrayList<>(widgets);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        hideMenuItems();
        // Each call makes a new single-thread pool, shut down once the load is submitted.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        loadTask = executor.submit(new WidgetListLoadTask(this));
        executor.shutdown();
    }

    /**
     * The menu is kept so later state changes can show and hide items by index, and indices 0 to 3
     * follow the item order in menu_view_channel. reloadWidgets is skipped while a load is
     * running.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        menu.clear();
        inflater.inflate(R.menu.menu_view_channel, menu);
        if (! refreshLayout.isRefreshing()) {
            reloadWidgets();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach.
        host = null;
    }

    /**
     * Handles the four actions by id and returns false for any other id, so the activity can
     * handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_discard) {
            // The dialog only asks for confirmation; any reset is left to the
            // ResetAllDialogListener, which receives this fragment.
            ResetAllDialogListener listener = new ResetAllDialogListener(this);
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.title = getResources().getString(R.string.confirm_discard);
            dialog.message = getResources().getString(R.string.discard_all_chart_changes);
            dialog.positiveText = getResources().getString(R.string.discard);
            dialog.positiveListener = listener;
            dialog.negativeText = getResources().getString(R.string.cancel);
            dialog.negativeListener = listener;
            dialog.show();
            return true;
        } else if (item.getItemId() == R.id.action_show) {
            setEditing(true);
            return true;
        } else if (item.getItemId() == R.id.action_ok) {
            // Only widgets that differ from the defaults are stored: hidden ones, ones with a savedUrl,
            // or every widget on virtual channels (type 2).
            ChannelDatabase.getInstance(getContext()).deleteWidgets(channel.num);
            for (WidgetConfig widget : widgets) {
                if (! widget.visible || ! widget.savedUrl.isEmpty() || channel.type == 2) {
                    ChannelDatabase.getInstance(getContext()).insertWidget(channel.num, widget);
                }
            }
            // editing is cleared directly rather than through setEditing(false), so widgets keeps
            // the edited visibility instead of the backup copies.
            editing = false;
            reloadWidgets();
            return true;
        } else if (item.getItemId() == R.id.action_columns) {
            // Cycles and stores the count for the current orientation: portrait goes 1, 2, 3, 1
            // and landscape 1, 2, 3, 4, 1. For example a portrait count of 3 becomes 4, which
            // wraps to 1.
            columns++;
            SharedPreferences.Editor editor = prefs.edit();
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (columns == 4) {
                    columns = 1;
                }
                editor.putInt("portrait_columns", columns);
            } else {
                if (columns == 5) {
                    columns = 1;
                }
                editor.putInt("landscape_columns", columns);
            }
            editor.apply();
            // The span count of the existing layout manager is changed in place, and reloadWidgets
            // rebinds so each page is sized for the new column width.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (gridLayoutManager != null) {
                gridLayoutManager.setSpanCount(columns);
            }
            reloadWidgets();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scripts in the visible pages are stopped while the fragment is paused.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            WidgetAdapter.WidgetViewHolder viewHolder = (WidgetAdapter.WidgetViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            viewHolder.webView.getSettings().setJavaScriptEnabled(false);
        }
        if (editing) {
            // Stored as one digit per widget, each followed by a comma; visible, hidden, visible
            // gives "1,0,1,", which reloadWidgets parses back.
            StringBuilder visibleStates = new StringBuilder();
            SharedPreferences.Editor editor = prefs.edit();
            for (WidgetConfig widget : widgets) {
                visibleStates.append(widget.visible ? 1 : 0);
                visibleStates.append(",");
            }
            editor.putString("visibles", visibleStates.toString());
            editor.apply();
        }
        // An interrupted load is cancelled and marked, so onResume starts it again from the
        // beginning.
        if (refreshLayout.isRefreshing()) {
            if (loadTask != null && ! loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            needsReload = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            needsReload = false;
            reloadChannel();
        } else {
            reloadWidgets();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without arguments or a context, opcode "closed" is posted under "channel_op" to the
        // parent fragment manager and the method returns before any view is set up.
        if (getArguments() == null || getContext() == null) {
            Bundle result = new Bundle();
            result.putString("opcode", "closed");
            getParentFragmentManager().setFragmentResult("channel_op", result);
            return;
        }
        chooseMode = getArguments().getBoolean("choose_mode", false);
        prefs = getContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // num arrives as a string and is parsed with Integer.parseInt before the lookup; a missing
        // or unknown channel ends the setup the same way as missing arguments.
        String num = getArguments().getString("num");
        if (num != null) {
            channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(Integer.parseInt(num));
        }
        if (channel == null) {
            Bundle result = new Bundle();
            result.putString("opcode", "closed");
            getParentFragmentManager().setFragmentResult("channel_op", result);
            return;
        }

        // In choose mode the title is the select prompt and the subtitle is the channel name,
        // preceded by "[id] " when channelId is set; otherwise the name is the title and the
        // bracketed id, or an empty string, is the subtitle.
        String channelTitle;
        String channelSubtitle;
        int iconId;
        if (chooseMode) {
            channelTitle = getResources().getString(R.string.select_widget);
            if (channel.channelId != null && ! channel.channelId.isEmpty()) {
                channelSubtitle = "[" + channel.channelId + "] " + channel.name;
            } else {
                channelSubtitle = channel.name;
            }
        } else {
            channelTitle = channel.name;
            if (channel.channelId != null && ! channel.channelId.isEmpty()) {
                channelSubtitle = "[" + channel.channelId + "]";
            } else {
                channelSubtitle = "";
            }
        }
        // Types 0, 1 and 2 each have an icon; any other type gets the multiple icon.
        if (channel.type == 0) {
            iconId = R.drawable.ic_public_40dp;
        } else if (channel.type == 1) {
            iconId = R.drawable.ic_private_40dp;
        } else if (channel.type == 2) {
            iconId = R.drawable.ic_virtual_40dp;
        } else {
            iconId = R.drawable.ic_multiple_40dp;
        }
        // host is null when the activity does not implement WidgetHeaderListener, and then no
        // header is set.
        if (host != null) {
            host.setHeader(channelTitle, channelSubtitle, iconId);
        }

        adapter = new WidgetAdapter();

        emptyView = view.findViewById(R.id.no_widgets);

        recyclerView = view.findViewById(R.id.widget_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        refreshLayout = view.findViewById(R.id.swipe_layout);
        // A swipe runs a full reloadChannel, not just reloadWidgets.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadChannel();
            }
        });
        int[] colorScheme = {R.color.colorPrimary, R.color.colorGreen, R.color.colorRed};
        // With auto dim on, the spinner is drawn on a gray background.
        if (AppUtils.isAutoDimEnabled(getContext())) {
            refreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.gray_500));
        }
        refreshLayout.setColorSchemeResources(colorScheme);
        DisplayMetrics metrics = new DisplayMetrics();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // A swipe must cover three quarters of the screen height, converted by AppUtils.pxToDp, before
            // it refreshes.
            refreshLayout.setDistanceToTriggerSync(AppUtils.pxToDp(3 * metrics.heightPixels / 4));
        }
        // This makes the onResume that follows view creation run reloadChannel, which performs the
        // first load.
        needsReload = true;
        tablet = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getBoolean(R.bool.isTablet);
        // Requests the options menu, so onCreateOptionsMenu runs and stores menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // tablet is recomputed for the new orientation, and the reload picks the column count
        // stored for that orientation.
        tablet = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getBoolean(R.bool.isTablet);
        reloadChannel();
    }

    /**
     * Hides all four items; callers then show the ones their state allows. It does nothing before
     * the menu exists.
     */
    public void hideMenuItems() {
        if (menu != null) {
            menu.getItem(3).setVisible(false);
            menu.getItem(1).setVisible(false);
            menu.getItem(0).setVisible(false);
            menu.getItem(2).setVisible(false);
        }
    }

    /**
     * Returns true when back only left edit mode, which restores widgets from widgetsBackup.
     * Otherwise it broadcasts a cancel in choose mode, cancels a running load and returns false so
     * the caller goes on with the back press.
     */
    public boolean handleBack() {
        if (editing) {
            setEditing(false);
            return true;
        } else {
            if (chooseMode) {
                Intent intent = new Intent("com.elsarel.thingshow.widget_added");
                intent.putExtra("cancel", true);
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
            }
            if (loadTask != null && ! loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement WidgetHeaderListener. Otherwise a toast is shown and
            // the title is never updated.
            host = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entering edit mode needs menu to be set, since item 3 is shown through it directly. Leaving
     * it here restores the copies taken on entry.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        if (editing) {
            hideMenuItems();
            menu.getItem(3).setVisible(true);
            // Every widget, hidden ones included, is shown so each can be toggled.
            visibleWidgets = new ArrayList<>(widgets);
            // The final backup list is emptied from the front and refilled with a new WidgetConfig
            // built from each widget, in the same order.
            while (widgetsBackup.size() > 0) {
                widgetsBackup.remove(0);
            }
            for (WidgetConfig w : widgets) {
                widgetsBackup.add(new WidgetConfig(w));
            }
        } else {
            // The backup objects themselves become the live widgets, and the next entry into edit
            // mode builds new copies.
            widgets = new ArrayList<>(widgetsBackup);
        }
        reloadWidgets();
    }

    /**
     * Adapter over visibleWidgets in which every position is its own view type, so a holder is
     * never shared between positions.
     */
    public class WidgetAdapter extends RecyclerView.Adapter {
        final WidgetListFragment fragment = WidgetListFragment.this;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_channel_widget, viewGroup, false);
            final WidgetViewHolder viewHolder = new WidgetViewHolder(view);
            viewHolder.discardButton.setOnClickListener(new DiscardClickListener(this, position));
            viewHolder.visibleButton.setOnClickListener(new ShowHideListener(this, position, viewHolder));
            viewHolder.webView.setOnTouchListener(new WidgetTouchListener(this, position));
            // Allows one recycled holder for this position's type; reloadWidgets later sets that
            // limit to zero for each shown position.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(position, 1);
            return viewHolder;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            WidgetViewHolder holder = (WidgetViewHolder) viewHolder;
            // This is the per-column pixel width minus half of the side margin, converted by
            // AppUtils.dpToPx. A recycler that has not been laid out has width 0, which yields a zero or
            // negative width.
            int columnWidth = recyclerView.getWidth() / columns;
            float margin = getResources().getDimension(R.dimen.left_right_margin);
            columnWidth -= AppUtils.dpToPx((int) margin / 2);
            WidgetConfig widget = visibleWidgets.get(position);
            // A width of zero would divide by zero in the height and the scale below, so the bind
            // stops with a toast whose text ends with the position.
            if (widget.width == 0) {
                String infoMsg = getResources().getString(R.string.invalid_widget_size) + position;
                Toast.makeText(getContext(), infoMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            // The height keeps the widget's aspect ratio at the column width; column width 520
            // with a 400 by 300 widget gives 520 * 300 / 400 = 390 pixels.
            int height = columnWidth * widget.height / widget.width;

            // The show/hide button appears only in edit mode, and its icon and description follow
            // the widget's visible flag.
            holder.visibleButton.setVisibility(editing ? View.VISIBLE : View.GONE);
            holder.visibleButton.setImageResource(widget.visible ? R.drawable.ic_show_blue :
                    R.drawable.ic_hide);
            holder.visibleButton.setContentDescription(getString(widget.visible ? R.string.show : R.string.hide));

            // An empty title shows only the channel label; otherwise the text is title, " - ",
            // then the label.
            holder.titleView.setText(widget.title.isEmpty() ? widget.channelLabel : widget.title + " - " + widget.channelLabel);
            if (widget.savedUrl != null && ! widget.savedUrl.isEmpty()) {
                holder.titleView.setTextColor(AppUtils.resolveThemeAttribute(getContext(),
                    R.attr.colorSecondary));
            } else {
                holder.titleView.setTextColor(AppUtils.resolveThemeAttribute(getContext(),
                    android.R.attr.textColorPrimary));
            }
            // The discard button shows only for a widget with a savedUrl outside edit and choose
            // modes; savedUrl must be non-null here.
            if (! widget.savedUrl.isEmpty() && ! editing && ! chooseMode) {
                holder.discardButton.setVisibility(View.VISIBLE);
            } else {
                holder.discardButton.setVisibility(View.GONE);
            }
            // The height is set on the existing layout params and takes effect on the next layout
            // pass.
            holder.webView.getLayoutParams().height = height;
            if (AppUtils.isAutoDimEnabled(getContext())) {
                holder.dimOverlay.setVisibility(View.VISIBLE);
            }
            String currentUrl = holder.webView.getUrl();
            // The page is reloaded only when the URL changed or reload was set. reload is
            // cleared below once a load starts, so rebinding the same widget skips the reload
            // until reloadWidgets sets it again.
            if (currentUrl != null && currentUrl.equals(widget.url) && ! widget.reload) {
                return;
            }

            HashMap<String, String> query;
            // Parameters come from savedUrl when one is set, else from url; the later branches add
            // entries to this map or override them.
            if (widget.savedUrl.isEmpty()) {
                query = AppUtils.parseQueryParams(widget.url);
            } else {
                query = AppUtils.parseQueryParams(widget.savedUrl);
            }
            // The reload button is hidden and loses its listener during a load; resetViewHolder
            // shows it again when the page finishes or fails.
            holder.reloadButton.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.reloadButton.setOnClickListener(null);
            widget.reload = false;
            holder.webView.stopLoading();
            // The initial scale is a percentage that fits the widget width into the column; 520
            // pixels for a 400 wide widget gives 100 * 520 / 400 = 130.
            holder.webView.setInitialScale(100 * columnWidth / widget.width);
            // JavaScript is switched on again after reloadChannel or onPause switched it off, and
            // each bind sets a new WidgetWebViewClient tied to this holder and position.
            holder.webView.getSettings().setJavaScriptEnabled(true);
            holder.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            holder.webView.setWebViewClient(new WidgetWebViewClient(this, holder, position));
            // This is the zone's current offset in hours, daylight saving included, so +5:30 gives
            // 5.5.
            if (query.containsKey("start") || query.containsKey("end")) {
                String offset = AppUtils.timeZoneOffsetHours();
                query.put("offset", offset);
            }
            // Private channels (type 1) use the channel's apiKey as the key. Otherwise the
            // widget's own key is used, but only for sourceType 1 and only when it is non-empty.
            if (channel.type == 1) {
                query.put("api_key", channel.apiKey);
            } else if (widget.sourceType == 1 &&
                    widget.apiKey != null && ! widget.apiKey.isEmpty()) {
                query.put("api_key", widget.apiKey);
            }
            // A widget_type parameter selects a bundled asset named by the last path segment of
            // widget.url, even when savedUrl is set; a url path ending in /g.html opens asset
            // g.html.
            if (query.containsKey("widget_type")) {
                String html = "";
                Uri uri = Uri.parse(widget.url);
                String assetName = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
                try {
                    InputStream input = getResources().getAssets().open(assetName);
                    // available() is treated as the full length of the asset. Each read fills the
                    // buffer after what is already read, and the end of the stream stops the loop.
                    int size = input.available();
                    byte[] buffer = new byte[size];
                    for (int i = 0, n = 0; i < size && n != -1; i += n) {
                        n = input.read(buffer, i, size - i);
                    }
                    input.close();
                    // The bytes are decoded with the platform default charset, which on Android is
                    // UTF-8.
                    html = new String(buffer);
                } catch (Exception e) {
                    // an unreadable asset shows the reload button instead of an empty page
                    WidgetAdapter.resetViewHolder(this, holder, position);
                    return;
                }

                String widgetTypeString = query.get("widget_type");
                // Type 1 writes the parameters into the asset's variable lines; min and max are
                // also parsed as floats for labels and zones, so both must be present and numeric.
                if (widgetTypeString != null && Integer.parseInt(widgetTypeString) == 1) {
                    float minValue = Float.parseFloat(query.get("min"));
                    float maxValue = Float.parseFloat(query.get("max"));
                    // Numbers go through jsNumber, so "5" is written as 5.0 and text that is not a
                    // number as null.
                    html = replaceVariable(html, "var fieldNumber", jsNumber(query.get("field")));
                    html = replaceVariable(html, "var updateInterval", jsNumber(query.get("update_interval")));
                    html = replaceVariable(html, "var minValue", jsNumber(query.get("min")));
                    html = replaceVariable(html, "var maxValue", jsNumber(query.get("max")));
                    if (query.containsKey("round")) {
                        html = replaceVariable(html, "var round", jsString(query.get("round")));
                    }
                    html = replaceVariable(html, "var type", jsString(query.get("type")));
                    if (query.containsKey("api_key")) {
                        html = replaceVariable(html, "var apiKey", jsString(query.get("api_key")));
                    }
                    html = replaceVariable(html, "var url", jsString(query.get("url")));
                    html = replaceVariable(html, "var color", jsString("#" + query.get("color")));
                    html = replaceVariable(html, "var bgColor", jsString("#" + query.get("bgcolor")));

                    // Ticks, labels and zones are only set when type is not donut, and type must
                    // be present.
                    if (! query.get("type").equals("donut")) {
                        if (query.containsKey("ticks")) {
                            html = replaceVariable(html, "var tickSectors", jsNumber(query.get("ticks")));
                            if (query.containsKey("labels") && query.get("labels").equals("true")) {
                                // Labels run from min to max in ticks equal steps, ticks + 1
                                // values in all; min 0, max 100 and ticks 4 give
                                // [0.0,25.0,50.0,75.0,100.0].
                                int ticks = Integer.parseInt(query.get("ticks"));
                                StringBuilder newLabels = new StringBuilder();
                                newLabels.append("[");
                                for (int i = 0; i <= ticks; i++) {
                                    if (i == 0) {
                                        newLabels.append(minValue);
                                    } else {
                                        newLabels.append(",");
                                        newLabels.append(minValue + (maxValue - minValue) / ticks * i);
                                    }
                                }
                                newLabels.append("]");
                                html = replaceVariable(html, "var labels", newLabels.toString());
                                html = replaceVariable(html, "var staticLabels", "true");
                            }
                        }

                        if (query.containsKey("regions")) {
                            // Regions are separated by ";" and each is comma separated, with start
                            // at index 1, end at index 2 and color at index 3; index 0 is not
                            // read. A region whose start or end lies outside min..max is skipped.
                            String[] regions = query.get("regions").split(";");
                            if (regions.length > 0) {
                                boolean dynamicColor = query.containsKey("dynamic_color") && query.get("dynamic_color").equals("true");
                                StringBuilder zones = new StringBuilder();
                                zones.append("[");
                                for (String regionDef : regions) {
                                    String[] region = regionDef.split(",");
                                    float zoneStart = Float.parseFloat(region[1]);
                                    float zoneEnd = Float.parseFloat(region[2]);
                                    if (zoneStart < minValue || zoneStart > maxValue || zoneEnd < minValue || zoneEnd > maxValue) {
                                        continue;
                                    }
                                    // Anything after the opening bracket means an earlier zone was
                                    // written, so a comma goes before the next one.
                                    if (zones.toString().length() > 1) {
                                        zones.append(",");
                                    }
                                    if (dynamicColor) {
                                        zones.append("[");
                                        // The fraction is counted from min. For example, start
                                        // 25 with range 0..100 gives 0.25, and start 45 with range
                                        // 20..120 also gives 0.25.
                                        zones.append((zoneStart - minValue) / (maxValue - minValue));
                                        zones.append(",");
                                        zones.append(jsString(region[3]));
                                        zones.append("]");
                                    } else {
                                        // A static zone is an object with a "#" color and the raw
                                        // bounds; region x,10,40,ff0000 gives
                                        // {strokeStyle:"#ff0000",min:10.0,max:40.0}.
                                        zones.append("{strokeStyle:");
                                        zones.append(jsString("#" + region[3]));
                                        zones.append(",min:");
                                        zones.append(jsNumber(region[1]));
                                        zones.append(",max:");
                                        zones.append(jsNumber(region[2]));
                                        zones.append("}");
                                    }
                                }
                                zones.append("]");
                                // Dynamic zones set colZones and percentColors, static ones
                                // staticZones and zones; the pair not chosen keeps the asset's own
                                // values.
                                if (dynamicColor) {
                                    html = replaceVariable(html, "var colZones", "true");
                                    html = replaceVariable(html, "var percentColors", zones.toString());
                                } else {
                                    html = replaceVariable(html, "var staticZones", "true");
                                    html = replaceVariable(html, "var zones", zones.toString());
                                }
                            }
                        }
                    }
                    html = fillPlaceholders(html);
                } else if (widgetTypeString != null && Integer.parseInt(widgetTypeString) == 3) {
                    // parseInt around the literal gives the page an integer, since jsNumber writes
                    // 60 as 60.0.
                    html = replaceVariable(html, "var updateInterval", "parseInt(" + jsNumber(query.get("update_interval")) + ")");
                    html = replaceVariable(html, "var fieldNumber", "parseInt(" + jsNumber(query.get("field")) + ")");
                    if (query.containsKey("api_key")) {
                        html = replaceVariable(html, "var apiKey", jsString(query.get("api_key")));
                    }
                    html = replaceVariable(html, "var url", jsString(query.get("url")));
                    html = replaceVariable(html, "var color", jsString("#" + query.get("color")));
                    html = replaceVariable(html, "var condition", jsNumber(query.get("condition")));
                    // value is parsed with Float.valueOf, so it must be present and numeric; "5"
                    // is written as 5.0.
                    html = replaceVariable(html, "var value", String.valueOf(Float.valueOf(query.get("value"))));
                    if (query.containsKey("regions")) {
                        String[] regions = query.get("regions").split(";");
                        if (regions.length > 0) {
                            StringBuilder conditions = new StringBuilder();
                            StringBuilder values = new StringBuilder();
                            StringBuilder colors = new StringBuilder();
                            conditions.append("[");
                            values.append("[");
                            colors.append("[");
                            // Unlike type 1, every region is kept without a range check, and the
                            // three arrays stay aligned by index: conditions from index 1, values
                            // from index 2 and "#" colors from index 3.
                            for (String regionDef : regions) {
                                String[] region = regionDef.split(",");
                                if (conditions.length() > 1) {
                                    conditions.append(",");
                                    values.append(",");
                                    colors.append(",");
                                }
                                conditions.append(jsNumber(region[1]));
                                values.append(jsNumber(region[2]));
                                colors.append(jsString("#" + region[3]));
                            }
                            conditions.append("]");
                            values.append("]");
                            colors.append("]");
                            html = replaceVariable(html, "var moreConditions", conditions.toString());
                            html = replaceVariable(html, "var moreValues", values.toString());
                            html = replaceVariable(html, "var moreColors", colors.toString());
                        }
                    }
                    html = fillPlaceholders(html);
                } else if (widgetTypeString != null && Integer.parseInt(widgetTypeString) == 2) {
                    html = replaceVariable(html, "var updateInterval", "parseInt(" + jsNumber(query.get("update_interval")) + ")");
                    html = replaceVariable(html, "var fieldNumber", "parseInt(" + jsNumber(query.get("field")) + ")");
                    if (query.containsKey("api_key")) {
                        html = replaceVariable(html, "var apiKey", jsString(query.get("api_key")));
                    }
                    html = replaceVariable(html, "var url", jsString(query.get("url")));
                    if (query.containsKey("units")) {
                        html = replaceVariable(html, "var units", jsString(query.get("units")));
                    }
                    if (query.containsKey("round")) {
                        html = replaceVariable(html, "var round", jsString(query.get("round")));
                    }
                    html = fillPlaceholders(html);
                } else if (widgetTypeString != null && Integer.parseInt(widgetTypeString) == 4) {
                    // Placeholders are filled first, so the later unavailable line replaces the
                    // text fillPlaceholders wrote with the cannot-load message.
                    html = fillPlaceholders(html);
                    if (query.containsKey("api_key")) {
                        html = replaceVariable(html, "var apiKey", jsString(query.get("api_key")));
                    }
                    html = replaceVariable(html, "var url", jsString(query.get("url")));
                    html = replaceVariable(html, "var unavailable", "\"" + getString(R.string.cannot_load_data) + "\"");
                    html = replaceVariable(html, "var updateInterval", "parseInt(" + jsNumber(query.get("update_interval")) + ")");
                }
                // The base URL makes relative references in the asset resolve inside the app's
                // assets. A widget_type other than 1 to 4 loads the asset unchanged.
                holder.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            } else {
                // When savedUrl is set, it is treated as an alternate URL that replaces widget.url.
                // Every "%23" (an encoded "#") is removed from the built URL.
                String url = AppUtils.buildQueryUrl(widget.savedUrl.isEmpty() ? widget.url : widget.savedUrl, query)
                        .replace("%23", "");
                holder.webView.loadUrl(url);
            }
        }

        @Override
        public int getItemCount() {
            return visibleWidgets.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One view type per position, as onCreateViewHolder and reloadWidgets rely on.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Sets the six message variables shared by the asset pages to localized strings, wrapped
         * in double quotes directly rather than through jsString.
         */
        public final String fillPlaceholders(String html) {
            html = replaceVariable(html, "var unavailable", "\"" + getString(R.string.field_value_unavailable) + "\"");
            html = replaceVariable(html, "var invalid", "\"" + getString(R.string.field_value_invalid) + "\"");
            html = replaceVariable(html, "var now", "\"" + getString(R.string.now) + "\"");
            html = replaceVariable(html, "var minutes", "\"" + getString(R.string.minutes_ago) + "\"");
            html = replaceVariable(html, "var hours", "\"" + getString(R.string.hours_ago) + "\"");
            html = replaceVariable(html, "var days", "\"" + getString(R.string.days_ago) + "\"");
            return html;
        }

        // replaces the rest of the line that declares the variable with the given value
        public final String replaceVariable(String html, String variableName, String value) {
            // The name is used as a regex and ".*" stops at the line end, so every line containing
            // the name is rewritten from the name on; "var round = 2;" with value "0" in quotes
            // becomes var round= "0"; and text before the name stays. quoteReplacement keeps "$"
            // and "\" in the value literal.
            return html.replaceAll(variableName + ".*", Matcher.quoteReplacement(variableName + "= " + value + ";"));
        }

        // writes a value as a JavaScript string literal
        private String jsString(String value) {
            String text = String.valueOf(value);
            StringBuilder literal = new StringBuilder("\"");
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"' || c == '\\' || c == '\'') {
                    literal.append('\\').append(c);
                } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                    literal.append(String.format("\\u%04x", (int) c));
                } else {
                    literal.append(c);
                }
            }
            return literal.append("\"").toString();
        }

        // writes a value as a JavaScript number literal
        private String jsNumber(String value) {
            // Returns the literal null for a missing value or for text Double.parseDouble rejects,
            // otherwise the double's string form, so "7" gives 7.0.
            if (value == null) {
                return "null";
            }
            try {
                return String.valueOf(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                return "null";
            }
        }

        /**
         * Created on each bind for one holder and position; resetViewHolder detaches it from the
         * WebView once the page finishes or fails.
         */
        public class WidgetWebViewClient extends WebViewClient {
            public final WidgetAdapter adapter;
            public final WidgetViewHolder holder;
            public final int position;

            public WidgetWebViewClient(WidgetAdapter adapter, WidgetViewHolder holder, int position) {
                super();
                this.adapter = adapter;
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After 500 ms on the current thread's looper, all three update functions are
                // called on every page regardless of widget type, through evaluateJavascript from
                // API 19 on and through javascript: URLs before that.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            holder.webView.evaluateJavascript("setLampIndicatorWidget();", null);
                            holder.webView.evaluateJavascript("setGaugeValue();", null);
                            holder.webView.evaluateJavascript("setNumericDisplayWidget();", null);
                        } else {
                            holder.webView.loadUrl("javascript:setLampIndicatorWidget();");
                            holder.webView.loadUrl("javascript:setGaugeValue();");
                            holder.webView.loadUrl("javascript:setNumericDisplayWidget();");
                        }
                        // The holder then shows the reload button in place of the progress bar.
                        WidgetAdapter.resetViewHolder(adapter, holder, position);
                    }
                }, 500);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed page ends the load; a failed subresource lets the page finish.
                if (request.isForMainFrame()) {
                    WidgetAdapter.resetViewHolder(adapter, holder, position);
                }
            }
        }

        public class WidgetViewHolder extends RecyclerView.ViewHolder {
            public WebView webView;
            public TextView titleView;
            public ImageView discardButton;
            public ImageView visibleButton;
            public ImageView reloadButton;
            public ProgressBar progressBar;
            public TextView dimOverlay;

            public WidgetViewHolder(View itemView) {
                super(itemView);
                webView = itemView.findViewById(R.id.web_view);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                // Pages are never served from the cache, so each load requests current data.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                titleView = itemView.findViewById(R.id.widget_title);
                discardButton = itemView.findViewById(R.id.widget_discard);
                visibleButton = itemView.findViewById(R.id.widget_visible_id);
                reloadButton = itemView.findViewById(R.id.reload);
                progressBar = itemView.findViewById(R.id.progress);
                dimOverlay = itemView.findViewById(R.id.dim_overlay);
            }
        }

        /**
         * Ends a load for the holder: shows the reload button, hides the progress bar, gives the
         * button a MarkRemovedListener for this position and clears the WebViewClient, so the old
         * client gets no further callbacks.
         */
        public static void resetViewHolder(WidgetAdapter adapter, WidgetViewHolder holder, int position) {
            holder.reloadButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.reloadButton.setOnClickListener(new MarkRemovedListener(adapter, position));
            holder.webView.setWebViewClient(null);
        }
    }
}
