/*
 * Edits a chart that groups several widgets, each one a channel view described by a query URL.
 * onViewCreated loads the chart record named by the "num" argument or creates a new type-4 record,
 * loads its widgets from ChannelDatabase and binds them through ChartAdapter. The text fields and
 * checkboxes feed updateMenu, which shows menu item 2 only when something differs from the stored
 * record. Editing options posts a "change_url" result to the parent, disables the menu and shows a
 * touch-blocking overlay until optionsReceiver gets an "options_changed" broadcast and merges the
 * returned URL into one widget or into all of them. Saving writes the chart, replaces its stored
 * widgets and posts a "channel_op" result.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarel.thingshow.R;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import app.channels.AppUtils;

/**
 * Acts as the TextWatcher of both the name and description inputs, so every edit to either one
 * re-evaluates the menu.
 */
public class MultipleChartFragment extends Fragment implements TextWatcher {

    /**
     * Passed as the icon argument of setHeader in updateTitle.
     */
    private final static int NO_ICON = -1;

    /**
     * Created and registered with the activity in onStart and unregistered in onStop, so it only
     * receives broadcasts while the fragment is started.
     */
    public BroadcastReceiver optionsReceiver;

    public CheckBox intervalCheckBox;
    public CheckBox legendCheckBox;
    public CheckBox yAxesCheckBox;
    public TextInputEditText nameInput;
    public TextInputEditText descInput;
    public ProgressBar progressBar;
    public RecyclerView widgetList;
    public LinearLayout overlay;

    /**
     * Candidate channels for the add dialog. The list is filled in place in onViewCreated, after
     * which types 2 and 4 are removed from it.
     */
    public final List<ChannelData> channels;
    /**
     * Replaced in onViewCreated by the list read from the database. The list order is the display
     * order and the order in which widgets are saved, and each widget's order field is read back
     * as its list index.
     */
    public List<WidgetConfig> widgets;

    /**
     * The chart record being edited. Its refresh, transparency and lastUpdate fields hold the
     * interval, legend and y-axes checkbox flags as 1 or 0.
     */
    public ChannelData channel;

    public ChartAdapter adapter;

    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenu, handleDiscard and sendResult
     * check it first.
     */
    public Menu menu;
    public MenuInflater menuInflater;

    public ConfirmDialog confirmDialog;
    public ListDialog channelPickerDialog;

    /**
     * True when no "num" argument was given. It makes updateMenu always report changes, and it
     * makes saving insert the channel instead of updating it.
     */
    public boolean newChart;
    public boolean openedFromNotification;

    /**
     * Set by edits that are not compared field by field in updateMenu: interval and y-axes
     * toggles, and options replies that alter a widget URL.
     */
    public boolean changed = false;

    public WidgetHeaderListener callbacks;

    public Future<?> loadTask;

    /**
     * Kept false while an options screen is open, which makes updateMenu a no-op until
     * optionsReceiver turns it back on.
     */
    public boolean menuEnabled = false;

    public MultipleChartFragment() {
        // Required empty public constructor
        super(R.layout.fragment_add_multiple_chart);
        // Both lists start empty, so they are non-null before onViewCreated fills or replaces
        // them.
        channels = new ArrayList<>();
        widgets = new ArrayList<>();
    }

    /**
     * Builds today's local date as year-MM-dd and pads the month and day to two digits. For
     * example, day 5 of calendar month index 2 gives month 3, so the result ends in "-03-05".
     * Calendar.MONTH counts from 0, hence the +1.
     */
    public static String formatToday(MultipleChartFragment fragment) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        String monthPrefix = month < 10 ? "0" : "";
        String dayPrefix = day < 10 ? "0" : "";
        return year + "-" + monthPrefix + month + "-" + dayPrefix + day;
    }

    /**
     * Asks before deleting the widget at position. The message joins its title and channel label
     * with a space, and one RemoveItemListener serves both buttons. The dialog is kept in
     * confirmDialog so onConfigurationChanged can resize it while it is open.
     */
    public static void confirmDelete(MultipleChartFragment chartFragment, int position) {
        WidgetConfig widget = chartFragment.widgets.get(position);
        RemoveItemListener listener = new RemoveItemListener(chartFragment, position);
        ConfirmDialog dialog = new ConfirmDialog(chartFragment.getActivity());
        dialog.title = chartFragment.getString(R.string.confirm_delete);
        dialog.message = String.format("%s %s", widget.title, widget.channelLabel);
        dialog.positiveText = chartFragment.getResources().getString(R.string.delete);
        dialog.positiveListener = listener;
        dialog.negativeText = chartFragment.getResources().getString(R.string.cancel);
        dialog.negativeListener = listener;
        chartFragment.confirmDialog = dialog;
        dialog.show();
    }

    /**
     * Returns true when unsaved changes exist, which is taken to mean menu item 2 is visible; in
     * that case a confirm dialog now decides, and DiscardListener carries the opcode. Returns
     * false when nothing is pending, after broadcasting a cancel so any listener for widget
     * changes is told that the edit ended.
     */
    public boolean handleDiscard(String opcode) {
        if (menu != null && menu.getItem(2) != null && menu.getItem(2).isVisible()) {
            DiscardListener listener = new DiscardListener(this, opcode);
            ConfirmDialog dialog = new ConfirmDialog(this.getActivity());
            dialog.title = getResources().getString(R.string.confirm_discard);
            dialog.message = getResources().getString(R.string.changes_lost);
            dialog.positiveText = getResources().getString(R.string.discard);
            dialog.positiveListener = listener;
            dialog.negativeText = getResources().getString(R.string.cancel);
            dialog.negativeListener = listener;
            confirmDialog = dialog;
            dialog.show();
            return true;
        } else {
            Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
            intent.putExtra("cancel", true);
            if (this.getActivity() != null)
                getActivity().sendBroadcast(intent);
            return false;
        }
    }

    public final void sendResult(String opcode) {
        // Hiding item 2 first means a later handleDiscard no longer sees unsaved changes once a
        // result has been sent.
        if (menu != null)
            menu.getItem(2).setVisible(false);
        Bundle bundle = new Bundle();
        // A chart opened from a notification always reports "view_channel" with its type and its
        // number as a string, ignoring opcode. Otherwise a null opcode, as passed after saving,
        // becomes "closed".
        if (openedFromNotification) {
            bundle.putString("opcode", "view_channel");
            bundle.putInt("type", channel.type);
            bundle.putString("num", String.valueOf(channel.num));
        } else {
            bundle.putString("opcode", opcode == null ? "closed" : opcode);
        }
        getParentFragmentManager().setFragmentResult("channel_op", bundle);
    }

    public void updateMenu() {
        // Does nothing before the menu exists or while an options screen has it disabled.
        if (menu != null && menuEnabled) {
            menu.getItem(0).setVisible(!widgets.isEmpty());
            // Item 1 shows only while there are fewer than 8 widgets: with 7 it is visible, and
            // with 8 it is hidden.
            menu.getItem(1).setVisible(widgets.size() < 8);
            // item 2 is shown only while there are unsaved changes
            Editable name = nameInput.getText();
            Editable desc = descInput.getText();
            // name holds the chart name and description its description. The interval and
            // legend checkboxes are compared as 1/0 flags. The y-axes flag is not compared here
            // because its listener already sets changed.
            boolean hasChanges = newChart ||
                    !channel.name.equals(name.toString()) ||
                    !channel.description.equals(desc.toString()) ||
                    channel.refresh != (intervalCheckBox.isChecked() ? 1 : 0) ||
                    channel.transparency != (legendCheckBox.isChecked() ? 1 : 0) ||
                    changed;
            menu.getItem(2).setVisible(hasChanges);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        // The menu and inflater are kept so optionsReceiver can rebuild the menu after an options
        // screen closes.
        this.menu = menu;
        this.menuInflater = menuInflater;
        menuEnabled = true;
        // Clearing before inflating stops repeated calls from adding the items twice.
        menu.clear();
        menuInflater.inflate(R.menu.menu_multiple_chart, menu);
        updateMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment is no longer attached to it.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_ok) {
            String chartName = nameInput.getText().toString();
            // Only the name is required; an empty description is saved as is.
            if (chartName.isEmpty()) {
                Toast toast = Toast.makeText(getContext(), R.string.enter_name, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // Checkbox states are stored as 1/0 in the channel's refresh, transparency and
                // lastUpdate fields.
                channel.refresh = intervalCheckBox.isChecked() ? 1 : 0;
                channel.transparency = legendCheckBox.isChecked() ? 1 : 0;
                channel.lastUpdate = yAxesCheckBox.isChecked() ? 1 : 0;
                if (nameInput.getText() != null)
                    channel.name = nameInput.getText().toString();
                if (descInput.getText() != null)
                    channel.description = descInput.getText().toString();
                if (newChart)
                    ChannelDatabase.getInstance(getContext()).insertChannel(channel);
                else
                    ChannelDatabase.getInstance(getContext()).updateChannel(channel);
                // Stored widgets are replaced wholesale. All rows for the chart are deleted, then
                // each list entry is inserted in current list order, so removals and reorders are
                // kept.
                ChannelDatabase.getInstance(getContext()).deleteWidgets(channel.num);
                for (WidgetConfig widget : widgets) {
                    ChannelDatabase.getInstance(getContext()).insertWidget(channel.num, widget);
                }
                // Passing null makes the result opcode "closed", unless the chart was opened from
                // a notification.
                sendResult(null);
            }
        } else if (id == R.id.action_add) {
            // The add action only offers the channels left after filtering in onViewCreated. If none remain,
            // a hint is shown instead.
            if (channels.size() == 0) {
                Toast.makeText(getContext(), R.string.create_public_private_channel, Toast.LENGTH_LONG).show();
            } else {
                //open channel menu
                ChannelPickerListener listener = new ChannelPickerListener(this);
                ListDialog dialog = new ListDialog(this.getActivity());
                dialog.title = getString(R.string.select_channel);
                for (ChannelData channelItem : channels) {
                    @SuppressLint("InflateParams")
                    View itemLayout = LayoutInflater.from(this.getContext()).inflate(R.layout.channel_dialog_item, null);
                    ImageView imageView = itemLayout.findViewById(R.id.add_dialog_img);
                    CardView imgHolder = itemLayout.findViewById(R.id.img_holder);
                    TextView textView = itemLayout.findViewById(R.id.add_dialog_text);
                    // Type 0 is drawn as public, and every other type as private.
                    if (channelItem.type == 0) {
                        // getColor(int) without a theme is the older Resources call; it still
                        // returns the colour resource as an int.
                        imgHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_public));
                        imageView.setContentDescription(getString(R.string.public_channel));
                        imageView.setImageResource(R.drawable.ic_public);
                    } else {
                        imgHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_private));
                        imageView.setContentDescription(getString(R.string.private_channel));
                        imageView.setImageResource(R.drawable.ic_private);
                    }
                    // Each row reads as "[channelId] name".
                    textView.setText(String.format("[%s] %s", channelItem.channelId, channelItem.name));
                    dialog.listener = listener;
                    dialog.items.add(itemLayout);
                }
                // Kept so onConfigurationChanged can resize the dialog while it is open.
                channelPickerDialog = dialog;
                dialog.show();
            }
            return true;
        } else if (id == R.id.action_options) {
            // Locks the screen the same way openOptions does: the menu is removed and the overlay
            // swallows touches until optionsReceiver gets a reply.
            setHasOptionsMenu(false);
            menuEnabled = false;
            overlay.setVisibility(View.VISIBLE);

            // The first widget's URL serves as the template for the common options, so this needs
            // at least one widget.
            WidgetConfig widget = widgets.get(0);
            Bundle bundle = new Bundle();
            bundle.putString("opcode", "change_url");
            bundle.putString("url", widget.url);
            bundle.putString("title", getString(R.string.common_options));
            bundle.putString("subtitle", "");
            // No idx is sent with the group request; a reply without idx is read as -1 by
            // optionsReceiver, which then applies the options to every widget.
            bundle.putInt("type", 4);
            bundle.putBoolean("group", true);
            bundle.putBoolean("sameinterval", intervalCheckBox.isChecked());
            getParentFragmentManager().setFragmentResult("channel_op", bundle);
            return true;
        }
        return false;
    }

    /**
     * Non-static, so it reads the fragment's widgets and channel directly. As
     * ItemTouchCallback.AdapterHost it is the target of drag reordering.
     */
    public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> implements ItemTouchCallback.AdapterHost {

        /**
         * Set in onCreateViewHolder; ItemClickListener uses it to theme its popup, so it is
         * non-null once any row exists.
         */
        public Context context;
        /**
         * The same object that outer() returns, exposed for the static listener classes.
         */
        public final MultipleChartFragment fragment = MultipleChartFragment.this;

        /**
         * Opens options for a single widget. idx carries the widget's order, which the receiver
         * reads back as its list index.
         */
        public void
        openOptions(ChartAdapter chartAdapter, WidgetConfig widget, String title) {
            // Same lock as the common options action: the menu is off and the overlay is shown
            // until optionsReceiver handles the reply.
            chartAdapter.outer().setHasOptionsMenu(false);
            chartAdapter.outer().menuEnabled = false;
            chartAdapter.outer().overlay.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putString("opcode", "change_url");
            bundle.putString("url", widget.url);
            bundle.putString("title", widget.channelLabel);
            bundle.putString("subtitle", title);
            bundle.putInt("type", widget.sourceType);
            bundle.putInt("idx", widget.order);
            bundle.putBoolean("single", true);
            bundle.putBoolean("sameinterval", chartAdapter.outer().intervalCheckBox.isChecked());
            bundle.putString("name", title);
            // Only widgets with source type 1 send their API key, which a reply may replace.
            if (widget.sourceType == 1)
                bundle.putString("api_key", widget.apiKey);

            chartAdapter.outer().getParentFragmentManager().setFragmentResult("channel_op", bundle);
        }

        private MultipleChartFragment outer() {
            return MultipleChartFragment.this;
        }

        @Override
        public int getItemCount() {
            return widgets.size();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(ChartViewHolder holder, int position) {
            // All per-row settings come from the query parameters of the widget URL; short_title,
            // when present, replaces the stored title.
            WidgetConfig widget = widgets.get(position);

            // Default card colour, used when the URL has no colour or it fails to parse.
            int cardColor = -2744288;
            HashMap<String, String> queryMap = AppUtils.parseQueryParams(widget.url);

            String title = queryMap.get("short_title");

            if (queryMap.containsKey("color")) {
                String hex = queryMap.get("color");
                // A colour that does not parse, e.g. eight digits with alpha, keeps the default.
                try {
                    if (hex != null)
                        cardColor = 0xFF000000 + Integer.parseInt(hex, 16);
                } catch (NumberFormatException ignored) {
                }
            }

            // Tapping the row opens this widget's options. The short title, which may be null,
            // goes along as its subtitle and name.
            holder.widgetLayout.setOnClickListener(new OpenOptionsListener(this, widget, title));

            // position is captured at bind time and is used later by the delete action.
            holder.optionsButton.setOnClickListener(new ItemClickListener(this, widget, title, position));

            boolean isPublic = widget.sourceType == 0;

            // Extended mode follows the y-axes flag, which that checkbox's listener writes into
            // channel.lastUpdate before refreshing the list.
            boolean extended = channel.lastUpdate == 1;

            if (isPublic) {
                holder.widgetImage.setContentDescription(outer().getString(R.string.public_channel));
                holder.imageHolder.setCardBackgroundColor(outer().getResources().getColor(R.color.ic_public));
                if (!extended) {
                    holder.widgetImage.setImageResource(R.drawable.ic_public);
                    // Holders are recycled, so the listener is cleared to drop any toggle left by
                    // an earlier extended bind.
                    holder.widgetImage.setOnClickListener(null);
                } else {
                    // In extended mode the icon variant shows the widget's visible flag, and a tap
                    // toggles it.
                    holder.widgetImage.setImageResource(widget.visible ? R.drawable.ic_public_left : R.drawable.ic_public_right);
                    holder.widgetImage.setOnClickListener(new PublicToggleListener(this, widget, position));
                }
            } else {
                holder.widgetImage.setContentDescription(outer().getString(R.string.private_channel));
                holder.imageHolder.setCardBackgroundColor(outer().getResources().getColor(R.color.ic_private));
                if (!extended) {
                    holder.widgetImage.setImageResource(R.drawable.ic_private);
                    holder.widgetImage.setOnClickListener(null);
                } else {
                    holder.widgetImage.setImageResource(widget.visible ? R.drawable.ic_private_left : R.drawable.ic_private_right);
                    holder.widgetImage.setOnClickListener(new PrivateToggleListener(this, widget, position));
                }
            }
            holder.channelNameText.setText(widget.channelLabel);
            // Falls back to the stored title when the URL has no short_title.
            holder.nameText.setText(title == null ? widget.title : title);

            // Only widgets with a fixed start show a date, formatted in the device's default date
            // style. Otherwise the view is hidden, because a recycled holder may still show an old
            // date.
            if (queryMap.containsKey("start")) {
                holder.dateText.setVisibility(View.VISIBLE);
                String startDate = queryMap.get("start");
                Calendar calendar = ChartOptionsFragment.parseDate(startDate);
                DateFormat dateFormat = DateFormat.getDateInstance();
                String dateString = dateFormat.format(calendar.getTime());
                holder.dateText.setText(dateString);
                holder.dateText.setOnClickListener(new DatePickerClickListener(this, startDate, widget));
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            holder.widgetCard.setCardBackgroundColor(cardColor);
        }

        @Override
        public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stores the context that ItemClickListener later uses for its popup.
            context = parent.getContext();

            int layoutId;
            // Picks the full or the short row layout according to the app's channel-list setting.
            if (AppUtils.isRegularChannelList(outer().getContext()))
                layoutId = R.layout.item_multiple_chart;
            else
                layoutId = R.layout.item_multiple_chart_short;

            // The parent is passed for layout parameters, but attachment is left to RecyclerView.
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new ChartViewHolder(view);
        }

        /**
         * Looks up each row view once so binds reuse the references.
         */
        public class ChartViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout widgetLayout;
            public ImageView widgetImage;
            public TextView channelNameText;
            public TextView nameText;
            public TextView dateText;
            public CardView imageHolder;
            public CardView widgetCard;
            public TextView optionsButton;

            public ChartViewHolder(View itemView) {
                super(itemView);
                widgetLayout = itemView.findViewById(R.id.widget_layout);
                widgetImage = itemView.findViewById(R.id.widget_image);
                channelNameText = itemView.findViewById(R.id.channel_name);
                nameText = itemView.findViewById(R.id.name);
                dateText = itemView.findViewById(R.id.field_date);
                imageHolder = itemView.findViewById(R.id.image_holder);
                widgetCard = itemView.findViewById(R.id.widget_card);
                optionsButton = itemView.findViewById(R.id.options);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement WidgetHeaderListener, a toast is shown and callbacks
            // stays null. A later updateTitle call would then fail.
            callbacks = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is recreated on every start and registered below, and onStop unregisters
        // it.
        optionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // Any reply with extras and an action first restores the menu, title and touch
                // input, even a cancel, which releases the lock taken when an options screen
                // opened.
                if (bundle != null && intent.getAction() != null) {
                    setHasOptionsMenu(true);
                    menuEnabled = true;
                    menu.clear();
                    menuInflater.inflate(R.menu.menu_multiple_chart, menu);
                    updateMenu();
                    updateTitle();
                    overlay.setVisibility(View.GONE);
                    if (intent.getAction().equals("com.elsarel.thingshow.options_changed")) {
                        // A cancelled reply changes no widget.
                        if (!bundle.getBoolean("cancel", false)) {
                            HashMap<String, String> newOptions = AppUtils.parseQueryParams(bundle.getString("url"));

                            // -1 means common options; any other index must be a valid list
                            // position and is otherwise ignored.
                            int idx = bundle.getInt("idx", -1);
                            boolean groupDateChanged = bundle.getBoolean("groupDateChanged", false);
                            //no index: common options are copied into every widget
                            if (idx == -1) {
                                // Shared display keys are always copied to each widget. The
                                // interval keys are copied only while the shared-interval box is
                                // checked, and start and end only when it is unchecked and the
                                // group date changed. For example, with the box unchecked and no
                                // date change, each widget keeps its own start and end.
                                for (WidgetConfig widget : widgets) {
                                    HashMap<String, String> widgetOptions = AppUtils.parseQueryParams(widget.url);

                                    copyOption(newOptions, widgetOptions, "title");
                                    copyOption(newOptions, widgetOptions, "xaxis");
                                    copyOption(newOptions, widgetOptions, "yaxis");
                                    copyOption(newOptions, widgetOptions, "type");
                                    copyOption(newOptions, widgetOptions, "bgcolor");
                                    copyOption(newOptions, widgetOptions, "timescale");
                                    copyOption(newOptions, widgetOptions, "average");
                                    copyOption(newOptions, widgetOptions, "median");
                                    copyOption(newOptions, widgetOptions, "sum");
                                    if (intervalCheckBox.isChecked()) {
                                        copyOption(newOptions, widgetOptions, "dynamic");
                                        copyOption(newOptions, widgetOptions, "update");
                                        copyOption(newOptions, widgetOptions, "days");
                                        copyOption(newOptions, widgetOptions, "results");
                                    } else if (groupDateChanged) {
                                        copyOption(newOptions, widgetOptions, "start");
                                        copyOption(newOptions, widgetOptions, "end");
                                    }
                                    String newUrl = AppUtils.buildQueryUrl(widget.url, widgetOptions);
                                    // changed is set only when the rebuilt URL text differs from
                                    // the stored one.
                                    if (!widget.url.equals(newUrl)) {
                                        widget.url = newUrl;
                                        changed = true;
                                    }
                                }
                            } else if (idx >= 0 && idx < widgets.size()) {
                                WidgetConfig widget = widgets.get(idx);
                                String title = bundle.getString("name", null);
                                String key = bundle.getString("api_key", null);
                                // A name in the reply sets short_title, falling back to the
                                // widget's own title when the name is empty, and marks the chart
                                // changed.
                                if (title != null) {
                                    newOptions.put("short_title", title.isEmpty() ? widget.title : title);
                                    changed = true;
                                }
                                if (key != null) {
                                    widget.apiKey = key;
                                    changed = true;
                                }
                                // The single widget's URL is rebuilt from the options the reply
                                // returned.
                                String newUrl = AppUtils.buildQueryUrl(widget.url, newOptions);
                                if (!widget.url.equals(newUrl)) {
                                    widget.url = newUrl;
                                    changed = true;
                                }
                            }
                            if (changed) {
                                updateMenu();
                                                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elsarel.thingshow.options_changed");
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getActivity().registerReceiver(optionsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                getActivity().registerReceiver(optionsReceiver, intentFilter);
        }
    }

    /**
     * Makes options[key] match newOptions[key], treating a missing value and "" as equal. An empty
     * new value removes the key from options.
     */
    public final void copyOption(HashMap<String, String> newOptions, HashMap<String, String> options, String key) {
        String newValue = newOptions.get(key);
        String oldValue = options.get(key);
        if (newValue == null)
            newValue = "";
        if (oldValue == null)
            oldValue = "";
        // Examples: new "" and old "5" removes the key; new "7" with the key missing puts "7";
        // both missing leaves options untouched.
        if (!newValue.equals(oldValue)) {
            options.remove(key);
            if (newValue.length() > 0)
                options.put(key, newValue);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (optionsReceiver != null && getActivity() != null)
            try {
                // unregisterReceiver throws if the receiver is not registered; that is printed
                // instead of propagated.
                getActivity().unregisterReceiver(optionsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String num = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            num = bundle.getString("num");
            openedFromNotification = bundle.getBoolean("notify", false);
        }
        if (num != null) {
            // num arrives as a string and is parsed here, so a non-numeric value would throw
            // NumberFormatException.
            channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(Integer.parseInt(num));
            newChart = false;
        } else {
            // New chart defaults: interval on (refresh 1), legend on (transparency 1), separate y
            // axes off (lastUpdate 0), matching how the checkboxes read these fields.
            channel = new ChannelData();
            channel.type = 4;
            channel.refresh = 1;
            channel.transparency = 1;
            channel.lastUpdate = 0;
            newChart = true;
        }
        // Replaces the empty list created in the constructor.
        widgets = ChannelDatabase.getInstance(getContext()).getWidgets(channel.num, null);
        // Needs callbacks, which onAttach sets before this runs.
        updateTitle();
        nameInput = view.findViewById(R.id.chart_name);
        // Text is set before the watcher is added, so filling the fields does not call updateMenu.
        nameInput.setText(channel.name);
        nameInput.addTextChangedListener(this);
        descInput = view.findViewById(R.id.chart_desc);
        descInput.setText(channel.description);
        descInput.addTextChangedListener(this);
        intervalCheckBox = view.findViewById(R.id.interval_checkbox);
        // The state is set before the listener is attached, so restoring it does not rewrite any
        // widget URL.
        intervalCheckBox.setChecked(channel.refresh == 1);
        intervalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (WidgetConfig widget : widgets) {
                    HashMap<String, String> options = AppUtils.parseQueryParams(widget.url);
                    //stop at the first widget that already uses the requested interval mode
                    boolean fixedRange = options.containsKey("start");
                    // && binds before ||, so this is true when a widget already has the mode just
                    // chosen. For example, checking the box when the first widget has no start
                    // stops at once and leaves every widget unchanged.
                    if (fixedRange && !isChecked || !fixedRange && isChecked)
                        break;
                    // Every interval key of either mode is removed first, so a switch leaves no
                    // keys of the old mode behind.
                    options.remove("dynamic");
                    options.remove("update");
                    options.remove("start");
                    options.remove("end");
                    options.remove("days");
                    options.remove("results");
                    if (isChecked) {
                        // Switching on sets a dynamic range updating every 15 with 60 results.
                        options.put("dynamic", "true");
                        options.put("update", "15");
                        options.put("results", "60");
                    } else {
                        // Switching off fixes the range to today, so a day ending in "-03-05"
                        // gives start "…-03-05 00:00:00" and end "…-03-05 23:59:59".
                        String date = formatToday(MultipleChartFragment.this);
                        options.put("dynamic", "false");
                        options.put("start", date + " 00:00:00");
                        options.put("end", date + " 23:59:59");
                    }
                    widget.url = AppUtils.buildQueryUrl(widget.url, options);
                    changed = true;
                }
                adapter.notifyDataSetChanged();
                updateMenu();
            }
        });
        legendCheckBox = view.findViewById(R.id.legent_checkbox);
        legendCheckBox.setChecked(channel.transparency == 1);
        legendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The legend state is compared in updateMenu, so re-evaluating the menu is all
                // that is needed.
                updateMenu();
            }
        });

        yAxesCheckBox = view.findViewById(R.id.y_axes_checkbox);
        yAxesCheckBox.setChecked(channel.lastUpdate == 1);
        yAxesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    Toast.makeText(getContext(), R.string.click_to_change_axis, Toast.LENGTH_SHORT).show();
                for (WidgetConfig widget : widgets) {
                    // Every widget's visible flag goes back to true, so the icons start from the
                    // same state in either mode.
                    widget.visible = true;
                }
                changed = true;
                // Written at once so onBindViewHolder, which reads channel.lastUpdate, shows the
                // extended icons right away.
                channel.lastUpdate = isChecked ? 1 : 0;
                adapter.notifyDataSetChanged();
                updateMenu();
            }
        });
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        adapter = new ChartAdapter();
        widgetList = view.findViewById(R.id.widget_view);
        // Drag reordering goes through ItemTouchCallback, attached via ItemTouchHelper.
        widgetList.setHasFixedSize(true);
        widgetList.setLayoutManager(new LinearLayoutManager(getContext()));
        widgetList.setNestedScrollingEnabled(false);
        widgetList.setAdapter(adapter);
        // The adapter is passed as the callback's AdapterHost, which is how drag moves reach the
        // widget list.
        ItemTouchCallback touchCallback = new ItemTouchCallback(adapter);
        ItemTouchHelper dragHelper = new ItemTouchHelper(touchCallback);
        dragHelper.attachToRecyclerView(widgetList);
        // Fills channels in place, which is why that field is a final list.
        ChannelDatabase.getInstance(getContext()).loadChannels(channels, false);
        
        // Removes channel types 2 and 4; 4 is the type given to new charts here, so a chart cannot
        // add another chart. i-- rechecks the slot after a removal, so for types [2, 4, 0] both
        // leading entries are removed and the 0 is kept.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).type == 2 ||
                    channels.get(i).type == 4)
                channels.remove(i--);
        }

        overlay = view.findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps the list and inputs unusable while an options screen
                // is open.
                return true;
            }
        });
        // Asks for the options menu, which leads to onCreateOptionsMenu and the first updateMenu.
        setHasOptionsMenu(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Open dialogs are resized to the new screen width.
        if (channelPickerDialog != null && channelPickerDialog.isShowing()) {
            channelPickerDialog.setDialogWidth(newConfig.screenWidthDp);
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.setDialogWidth(newConfig.screenWidthDp);
        }
    }

    public final void updateTitle() {
        int id = R.string.editing_channel;
        if (newChart)
            id = R.string.adding_channel;
        // Requires callbacks to be set, which happens in onAttach.
        callbacks.setHeader(getString(id), null, NO_ICON);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both text inputs share this watcher, so an edit to either one re-checks the menu.
        updateMenu();
    }

    /**
     * The options button of a row: a popup menu whose edit item opens the widget's options and
     * whose delete item asks to remove the row.
     */
    public static class ItemClickListener implements View.OnClickListener {
        public final ChartAdapter adapter;
        public final WidgetConfig widget;
        public final String title;
        public final int position;

        public ItemClickListener(ChartAdapter adapter, WidgetConfig widget, String title, int position) {
            this.adapter = adapter;
            this.widget = widget;
            this.title = title;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The popup uses the adapter's context wrapped in the popup theme, anchored at the
            // tapped button.
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(adapter.context, R.style.AppTheme_PopupMenu), v);
            popup.inflate(R.menu.popup_menu);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_edit) {
                        adapter.openOptions(adapter, widget, title);
                    } else if (item.getItemId() == R.id.action_delete) {
                        // Deletes by the position captured when the row was bound.
                        confirmDelete(adapter.fragment, position);
                    }
                    return false;
                }
            });
            popup.show();
        }
    }
}
