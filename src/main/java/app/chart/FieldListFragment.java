/*
 * Lets the user set up one home-screen app widget, chosen by the widget id in the fragment's
 * arguments. The settings are the refresh interval, text size, text and background colors,
 * transparency, rounding, control direction and time format, plus an ordered list of widget
 * entries; the add actions hide once eight entries exist. onViewCreated loads the stored channel
 * record for that id, or builds a new one, and fills the controls. Every control listener calls
 * markChanges, which compares the controls with the record, turns differing labels red and shows
 * the save action only when something differs. Adding or editing an entry goes to the parent
 * through the "channel_op" fragment result and comes back as a broadcast, caught by the receiver
 * registered between onStart and onStop. Saving writes the record and the whole list to
 * ChannelDatabase, then asks AppWidget to refresh the home-screen widget.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.AppUtils;
import com.elsarel.thingshow.AppWidget;
import com.elsarel.thingshow.R;
import yuku.ambilwarna.AmbilWarnaDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Passes its layout id to Fragment, so Fragment inflates the view and onViewCreated only looks up
 * and wires the controls.
 */
public class FieldListFragment extends Fragment {
    /**
     * Set once the entry list is added to, edited or reordered; markChanges counts it as a pending
     * change so the save action shows even when every control matches.
     */
    public boolean widgetChanged;
    /**
     * Index of the entry being edited, or -1 while adding; openWidgetEditor sets it,
     * showChannelPicker resets it, and the widget_changed branch of the receiver uses it to choose
     * between replacing and appending.
     */
    public int editIndex;
    /**
     * Parallel to widgetIcons, widgetTitles and the R.array.widget_type strings: index i in each
     * describes the same widget type, here type 1 with the gauge icon and type 3 with the lamp
     * icon.
     */
    public final int[] widgetTypes;
    public final int[] widgetIcons;
    public final int[] widgetTitles;

    /**
     * Entries in display and save order, with each entry's order field kept equal to its index;
     * for an existing record onViewCreated replaces this list with the stored one.
     */
    public List<WidgetConfig> widgets;
    /**
     * Channels offered in the picker, only types 0 and 1 after onViewCreated filters them; the
     * picker's row index is used as an index into this list, so the list must not change while a
     * picker is open.
     */
    public final List<ChannelData> channels;
    /**
     * Stored settings for this app widget; markChanges compares the controls against it and the
     * save action copies the controls into it.
     */
    public ChannelData channel;
    /**
     * True when no stored record exists for the widget id; it keeps the save action visible and
     * makes save insert rather than update.
     */
    public boolean isNewWidget;
    /**
     * Home-screen widget id from the arguments; 0 equals AppWidgetManager.INVALID_APPWIDGET_ID.
     */
    public int appWidgetId;

    /**
     * Kept from onCreateOptionsMenu so rebuildMenu and markChanges can change it later; items are
     * addressed by position, with 0 and 1 the add actions and 2 the save action.
     */
    public Menu menu;
    public MenuInflater menuInflater;
    public BroadcastReceiver widgetReceiver;

    public WidgetListAdapter widgetAdapter;
    /**
     * Future of the background load that the channel picker submits.
     */
    public Future<?> fetchFuture;

    /**
     * Host activity as a header callback; it is null if the activity does not implement it and
     * after onDetach, so each use checks for null.
     */
    public WidgetHeaderListener host;

    public TextView refreshLabel;
    public TextView sizeLabel;
    public TextView colorLabel;
    public TextView bgColorLabel;
    public TextView transparencyLabel;
    public TextView roundLabel;
    public TextView controlsLabel;
    public TextView timeLabel;
    public TextView refreshValue;
    public TextView textSizeValue;
    public TextView transparencyValue;
    public TextView preview;
    public EditText colorHex;
    public EditText bgColorHex;
    public EditText roundInput;
    public CardView colorSwatch;
    public CardView bgColorSwatch;
    public RadioButton rightRadio;
    public LinearLayout overlay;
    public ProgressBar progressBar;
    public Spinner timeTypeSpinner;
    /**
     * Keys of the time formats from R.array.time_type_eng; the spinner position is matched against
     * indexes in this array when comparing and saving.
     */
    public String[] timeTypeKeys;

    /**
     * The last dialog of each kind is kept so onConfigurationChanged can resize it while it is
     * still showing.
     */
    public ListDialog pickerDialog;
    public ConfirmDialog deleteDialog;
    public ThresholdDialog thresholdDialog;

    public FieldListFragment() {
        super(R.layout.fragment_app_widget_config);

        channels = new ArrayList<>();
        widgets = new ArrayList<>();

        isNewWidget = false;
        widgetChanged = false;
        editIndex = -1;

        widgetTypes = new int[]{1, 3};
        widgetIcons = new int[]{R.drawable.ic_gauge,
                R.drawable.ic_lamp};
        widgetTitles = new int[]{R.string.gauge,
                R.string.lamp_indicator};

        appWidgetId = 0;

        // activity result registration; the picked ringtone goes to the threshold dialog
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Registering in the constructor meets the Activity Result API rule that launchers
                // are registered before the fragment is created; only RESULT_OK is handled, so a
                // cancelled picker leaves the sound as it was.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // The ringtone picker returns a null URI when silence is chosen; that is
                    // passed on as null rather than as a string.
                    Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    thresholdDialog.setSoundUri(uri != null ? uri.toString() : null);
                }
        });
    }

    /**
     * Whoever launches it must set thresholdDialog first, because the result callback writes to
     * thresholdDialog without a null check.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must provide WidgetHeaderListener. If it does not, host stays null and
            // header updates are skipped.
            host = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-inflates the menu from scratch and then lets markChanges set visibility; it needs menu
     * and menuInflater from onCreateOptionsMenu. The receiver calls it after an editor returns,
     * because opening an editor turned the options menu off.
     */
    public final void rebuildMenu() {
        menu.clear();
        menuInflater.inflate(R.menu.menu_add_ok_compat, menu);
        // Item 0 starts a field pick and item 1 the widget type list; markChanges below may hide
        // both again.
        menu.getItem(0).setVisible(true);
        menu.getItem(0).setTitle(R.string.add_channel_field);
        menu.getItem(1).setVisible(true);
        menu.getItem(1).setTitle(R.string.add_widget);
        markChanges();
    }

    /**
     * Recomputes whether the controls differ from channel and updates the menu and the label
     * colors; while menu is null, that is until onCreateOptionsMenu has run, it does nothing.
     */
    public final void markChanges() {
        if (menu == null) {
            return;
        }

        // Both add actions hide once eight entries exist: with 7 entries they show, with 8 they
        // hide.
        menu.getItem(0).setVisible(widgets.size() < 8);
        menu.getItem(1).setVisible(widgets.size() < 8);

        String controls;
        int round;
        controls = rightRadio.isChecked() ? "right" : "down";
        // An empty round field stands for -1, matching a stored negative value, which
        // onViewCreated shows as an empty field; any other text must parse as an int.
        round = roundInput.getText().toString().isEmpty() ? -1 : Integer.parseInt(roundInput.getText().toString());
        boolean changed = false;
        // Each test is ORed into changed so every field is checked; the numbers are read back from
        // the text views that the seek bar listeners fill with plain integers.
        changed = channel.refresh != Integer.parseInt(refreshValue.getText().toString()) || changed;
        changed = channel.fontSize != Integer.parseInt(textSizeValue.getText().toString()) || changed;
        changed = !channel.textColor.equals(colorHex.getText().toString()) || changed;
        changed = !channel.backgroundColor.equals(bgColorHex.getText().toString()) || changed;
        changed = channel.transparency != Integer.parseInt(transparencyValue.getText().toString()) || changed;
        changed = channel.round != round || changed;
        changed = !channel.controls.equals(controls) || changed;
        // Compares positions rather than keys: the stored key's index in timeTypeKeys against the
        // spinner's selected position.
        changed = Arrays.asList(timeTypeKeys).indexOf(channel.timeType) != timeTypeSpinner.getSelectedItemPosition() || changed;
        // Edits to the entry list and a not-yet-stored record count as changes even if every
        // control matches.
        changed = widgetChanged || changed;
        changed = isNewWidget || changed;

        // Each label turns red when its control differs, for example a stored refresh of 5 with
        // the bar showing 7; round is compared as text, so an empty field against a stored -1
        // gives "-1" on both sides and the label stays normal.
        setValueColor(refreshLabel, String.valueOf(channel.refresh), refreshValue.getText().toString());
        setValueColor(sizeLabel, String.valueOf(channel.fontSize), textSizeValue.getText().toString());
        setValueColor(colorLabel, channel.textColor, colorHex.getText().toString());
        setValueColor(bgColorLabel, channel.backgroundColor, bgColorHex.getText().toString());
        setValueColor(transparencyLabel, String.valueOf(channel.transparency), transparencyValue.getText().toString());
        setValueColor(roundLabel, String.valueOf(channel.round), String.valueOf(round));
        setValueColor(controlsLabel, channel.controls, controls);
        setValueColor(timeLabel, channel.timeType, timeTypeKeys[timeTypeSpinner.getSelectedItemPosition()]);

        // the save action is shown only when something differs from the stored settings
        menu.getItem(2).setVisible(changed);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        this.menu = menu;
        menuInflater = inflater;
        rebuildMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Save copies every control into channel, stores it with the full entry list, refreshes
        // the home-screen widget and reports back to the parent.
        if (item.getItemId() == R.id.action_ok) {
            channel.refresh = Integer.parseInt(refreshValue.getText().toString());
            channel.fontSize = Integer.parseInt(textSizeValue.getText().toString());
            channel.textColor = colorHex.getText().toString();
            // Short hex text is padded on the right, so "ff" is saved as "ff0000"; longer text is
            // kept as typed.
            while (channel.textColor.length() < 6) {
                channel.textColor = channel.textColor + "0";
            }
            channel.backgroundColor = bgColorHex.getText().toString();
            while (channel.backgroundColor.length() < 6) {
                channel.backgroundColor = channel.backgroundColor + "0";
            }
            channel.transparency = Integer.parseInt(transparencyValue.getText().toString());
            channel.controls = rightRadio.isChecked() ? "right" : "down";
            channel.timeType = timeTypeKeys[timeTypeSpinner.getSelectedItemPosition()];
            channel.round = roundInput.getText().toString().isEmpty() ? -1 : Integer.parseInt(roundInput.getText().toString());

            // Whether onViewCreated found a stored record decides between insert and update.
            if (isNewWidget) {
                ChannelDatabase.getInstance(getContext()).insertChannel(channel);
            } else {
                ChannelDatabase.getInstance(getContext()).updateChannel(channel);
            }

            // All stored entries for this channel number are removed and the current list is
            // inserted in list order, so deletions and reorders are saved too.
            ChannelDatabase.getInstance(getContext()).deleteWidgets(channel.num);
            for (WidgetConfig widget : widgets) {
                ChannelDatabase.getInstance(getContext()).insertWidget(channel.num, widget);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());

            // Schedules the periodic refresh for this widget id and redraws the widget right away
            // with the new settings.
            AppWidget.scheduleRefresh(getContext(), appWidgetId);
            AppWidget.updateWidget(getContext(), appWidgetManager, appWidgetId, true, true);

            if (menu != null) {
                menu.getItem(2).setVisible(false);
            }

            Toast.makeText(getContext(), R.string.resize_widget, Toast.LENGTH_LONG).show();

            // The parent gets opcode add_app_widget with the widget id under the channel_op
            // request key.
            Bundle result = new Bundle();
            result.putString("opcode", "add_app_widget");
            result.putInt("id", appWidgetId);
            getParentFragmentManager().setFragmentResult("channel_op", result);

            return true;
        } else {

            // Both add actions need a channel to pick from; with none loaded only a toast is
            // shown.
            if (channels.size() == 0) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_channels), Toast.LENGTH_SHORT).show();
            } else {

                // action_add goes straight to the channel picker with type 0; any other item opens
                // a list of widget types to pick from first.
                if (item.getItemId() == R.id.action_add) {
                    showChannelPicker(0);
                } else {
                    OptionSelectListener listener = new OptionSelectListener(this);

                    ListDialog dialog = new ListDialog(getActivity());

                    dialog.title = getString(R.string.select_type);

                    View view;
                    TextView text;
                    ImageView imgView;
                    CardView cardView;

                    // types is read with the same index as widgetTypes, so R.array.widget_type
                    // needs at least as many entries.
                    String[] types = getResources().getStringArray(R.array.widget_type);
                    for (int i = 0; i < widgetTypes.length; ++i) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.channel_dialog_item, null);

                        imgView = view.findViewById(R.id.add_dialog_img);
                        cardView = view.findViewById(R.id.img_holder);

                        text = view.findViewById(R.id.add_dialog_text);

                        // The card color is chosen by the icon resource, each icon with its own
                        // color.
                        if (widgetIcons[i] == R.drawable.ic_gauge) {
                            cardView.setCardBackgroundColor(getResources().getColor(R.color.ic_gauge));
                        } else if (widgetIcons[i] == R.drawable.ic_lamp) {
                            cardView.setCardBackgroundColor(getResources().getColor(R.color.ic_lamp));
                        } else if (widgetIcons[i] == R.drawable.ic_numeric) {
                            cardView.setCardBackgroundColor(getResources().getColor(R.color.ic_numeric));
                        } else if (widgetIcons[i] == R.drawable.ic_status) {
                            cardView.setCardBackgroundColor(getResources().getColor(R.color.ic_status));
                        }

                        imgView.setContentDescription(getString(widgetTitles[i]));
                        imgView.setImageResource(widgetIcons[i]);

                        text.setText(types[i]);

                        // All rows share one OptionSelectListener built on this fragment.
                        dialog.listener = listener;
                        dialog.items.add(view);
                    }

                    pickerDialog = dialog;
                    dialog.show();
                }
            }
        }
        // Every path except save returns false, so the item is reported as not consumed here.
        return false;
    }

    /**
     * Colors a label by whether a stored and a displayed value match as strings; null on either
     * side counts as empty, so null against "" matches. Equal values use the theme's editTextColor
     * and different ones dark red.
     */
    public final void setValueColor(TextView view, String oldValue, String newValue) {
        if (oldValue == null) {
            oldValue = "";
        }

        if (newValue == null) {
            newValue = "";
        }

        if (oldValue.equals(newValue)) {
            view.setTextColor(AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor));
        } else {
            view.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is built on each start and onStop unregisters it, so one is registered
        // per started period.
        widgetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();

                // Broadcasts without extras or action are ignored and leave the menu and overlay
                // as they are.
                if (extras == null
                        || intent.getAction() == null) {
                    return;
                }

                // Any broadcast with extras, even a cancelled one, brings back the options menu
                // and hides the overlay that showChannelPicker or openWidgetEditor turned on.
                setHasOptionsMenu(true);
                rebuildMenu();

                String title = getString(R.string.monitor);
                if (host != null) {
                    host.setHeader(title, "", -1);
                }
                overlay.setVisibility(View.GONE);

                String action = intent.getAction();
                WidgetConfig widget = null;

                switch (action) {
                    case "com.elsarel.thingshow.widget_added": {
                        // A cancelled add changes nothing else.
                        if (extras.getBoolean("cancel", false)) {
                            return;
                        }

                        widget = (WidgetConfig) extras.getSerializable("widget");
                        // This lookup only checks that the number names a stored channel; the
                        // local variable shadows the field channel, which stays unchanged.
                        ChannelData channel = ChannelDatabase.getInstance(getContext()).getChannelByNum(extras.getInt("num"));
                        if (channel != null
                                && widget != null) {
                            // order holds the widget's index in the list, so a later edit can
                            // replace it in place.
                            widget.order = widgets.size();
                            widgets.add(widget);
                            widgetChanged = true;

                            markChanges();
                            widgetAdapter.notifyDataSetChanged();
                            return;
                        }
                        // A missing channel or widget falls through to the internal error toast.
                        break;
                    }
                    case "com.elsarel.thingshow.widget_changed": {
                        if (extras.getBoolean("cancel", false)) {
                            return;
                        }

                        widget = (WidgetConfig) extras.getSerializable("widget");
                        if (widget != null) {
                            // While editing, the returned entry replaces the slot named by its own
                            // order, which equals the list index it had when it was sent to the
                            // editor; while adding it is appended as in widget_added.
                            if (editIndex != -1) {
                                widgets.set(widget.order, widget);
                            } else {
                                widget.order = widgets.size();
                                widgets.add(widget);
                            }
                            widgetChanged = true;

                            markChanges();
                            widgetAdapter.notifyDataSetChanged();
                            return;
                        }
                        break;
                    }
                    // Other actions do not pass the filter below, so they are simply ignored.
                    default:
                        return;
                }

                Toast.makeText(getContext(), getResources().getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            }
        };
        // Only the two actions handled above are registered.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elsarel.thingshow.widget_added");
        intentFilter.addAction("com.elsarel.thingshow.widget_changed");
        if (getActivity() != null) {
            // From Android 13 a registered receiver must state whether other apps may send to it;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(widgetReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(widgetReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch keeps onStop from failing in that case.
        if (widgetReceiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(widgetReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A missing argument leaves appWidgetId at INVALID_APPWIDGET_ID.
        if (getArguments() != null) {
            appWidgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid id the parent is told the screen closed, while the setup below still
        // runs with id 0.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            sendClosedOp();
        }

        // Looks up the record stored for this widget id; the entry list is loaded only when one
        // exists, and otherwise a new record is built from the id and stored only on save.
        channel = ChannelDatabase.getInstance(getContext()).getChannelByIdAndType(appWidgetId, true);
        if (channel == null) {
            channel = new ChannelData(3, "" + appWidgetId, "", "", "https://thingspeak.com");
            isNewWidget = true;
        } else {
            widgets = ChannelDatabase.getInstance(getContext()).getWidgets(channel.num, null);
        }

        // An empty controls value is set to "down" in the record itself, so the radio preset below
        // matches it and markChanges sees no difference.
        if (channel.controls.isEmpty()) {
            channel.controls = "down";
        }

        String title = getString(R.string.monitor);
        if (host != null) {
            host.setHeader(title, "", -1);
        }

        // The progress bar stays hidden until a channel load starts.
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        // Labels whose color markChanges switches, one beside each control it compares.
        refreshLabel = view.findViewById(R.id.text_refresh);
        sizeLabel = view.findViewById(R.id.text_size);
        colorLabel = view.findViewById(R.id.text_color);
        bgColorLabel = view.findViewById(R.id.text_bgcolor);
        transparencyLabel = view.findViewById(R.id.text_transparency);
        roundLabel = view.findViewById(R.id.text_round);
        controlsLabel = view.findViewById(R.id.text_controls);
        timeLabel = view.findViewById(R.id.text_time);

        refreshValue = view.findViewById(R.id.refresh_text);
        refreshValue.setText(String.valueOf(channel.refresh));
        SeekBar refreshBar = view.findViewById(R.id.refresh_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            refreshBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null));
        }
        refreshBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..100 onto 1..60 with integer division: 0 gives 1, 50 gives
                // 2950/100+1 = 30, 100 gives 60.
                progress = (progress * (60 - 1) / 100) + 1;
                refreshValue.setText(String.valueOf(progress));

                markChanges();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // A stored value v goes to the smallest progress that the listener maps back onto v,
        // (100*(v-1)+58)/59: 1 gives 0, 30 gives 50, 59 gives 99 and 60 gives 100.
        int refresh = channel.refresh - 1;
        // Setting progress fires the listener, which rewrites refreshValue with the same value.
        refreshBar.setProgress((100 * refresh + 58) / 59);

        // The preview letter shows text size, text color, background color and transparency while
        // they are being set.
        preview = view.findViewById(R.id.preview);
        preview.bringToFront();
        preview.setText("T");
        textSizeValue = view.findViewById(R.id.textsize_txt);
        textSizeValue.setText(String.valueOf(channel.fontSize));
        SeekBar textSizeBar = view.findViewById(R.id.textsize_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textSizeBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null));
        }
        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..100 onto sizes 10..60 sp: 50 gives 50*50/100+10 = 35.
                progress = (progress * (60 - 10) / 100) + 10;
                textSizeValue.setText(String.valueOf(progress));
                preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress);

                markChanges();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Reverse of the mapping above at two steps per size: a stored 35 gives 100*25/50 = 50,
        // which maps back to exactly 35, and this holds for every size from 10 to 60.
        textSizeBar.setProgress(100 * (channel.fontSize - 10) / 50);
        colorSwatch = view.findViewById(R.id.color_img);
        colorHex = view.findViewById(R.id.hex_color);
        colorSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts from the typed color when it has exactly six characters,
                // otherwise from white.
                String color = colorHex.getText().toString();
                if (color.length() != 6) {
                    color = "ffffff";
                }

                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), Integer.parseInt(color, 16), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // The picked color is masked to its RGB bits and padded on the left, so
                        // 0xff00ff00 becomes "ff00" and then "00ff00"; setting the text runs the
                        // watcher, which repaints swatch and preview.
                        StringBuilder hex = new StringBuilder(Integer.toString(color & 0xffffff, 16));
                        while (hex.length() < 6) {
                            hex.insert(0, "0");
                        }
                        colorHex.setText(hex);

                        markChanges();
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }
                });
                dialog.show();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            colorHex.setBackgroundResource(R.drawable.textview_white_background);
        }
        colorHex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is not six characters shows white; six characters are parsed as hex
                // and given full alpha, so "336699" paints 0xff336699.
                int color = 0xffffff;

                if (colorHex.getText().length() == 6) {
                    color = Integer.parseInt(colorHex.getText().toString(), 16);
                }

                colorSwatch.setCardBackgroundColor(0xff000000 + color);

                preview.setTextColor(0xff000000 + color);

                markChanges();
            }
        });
        // Setting the stored color after the watcher is attached paints swatch and preview for the
        // initial value.
        colorHex.setText(channel.textColor);

        // transparencyValue must hold a number before bgColorHex is set below, because that
        // watcher parses it.
        transparencyValue = view.findViewById(R.id.trans_txt);
        transparencyValue.setText(String.valueOf(channel.transparency));

        bgColorSwatch = view.findViewById(R.id.bg_img);
        bgColorHex = view.findViewById(R.id.hex_bg_color);
        bgColorSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String color = bgColorHex.getText().toString();
                if (color.length() != 6) {
                    color = "ffffff";
                }

                AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), Integer.parseInt(color, 16), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Same masking and left padding as the text color picker; the watcher
                        // below repaints the background swatch and preview.
                        StringBuilder hex = new StringBuilder(Integer.toString(color & 0xffffff, 16));
                        while (hex.length() < 6) {
                            hex.insert(0, "0");
                        }
                        bgColorHex.setText(hex);

                        markChanges();
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }
                });
                dialog.show();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bgColorHex.setBackgroundResource(R.drawable.textview_white_background);
        }
        bgColorHex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Turns the transparency percent into an alpha byte in the top eight bits: 40
                // gives 60*255/100 = 153, alpha 0x99; 0 gives 255, opaque, and 100 gives 0, fully
                // transparent.
                int transparency = (100 - Integer.parseInt(transparencyValue.getText().toString())) * 255 / 100;
                transparency <<= 24;
                int color = 0xffffff;

                if (bgColorHex.getText().length() == 6) {
                    color = Integer.parseInt(bgColorHex.getText().toString(), 16);
                }

                // The swatch always shows the color opaque; only the preview background gets the
                // alpha.
                bgColorSwatch.setCardBackgroundColor(0xff000000 + color);

                preview.setBackgroundColor(transparency + color);

                markChanges();
            }
        });
        // As with the text color, this paints the initial swatch and preview once the watcher is
        // in place.
        bgColorHex.setText(channel.backgroundColor);

        SeekBar transBar = view.findViewById(R.id.trans_bar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null));
        }
        transBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the transparency percent with no scaling; the preview alpha uses the
                // same formula as the background watcher.
                transparencyValue.setText(String.valueOf(progress));

                int transparency = (100 - progress) * 255 / 100;
                transparency <<= 24;
                int color = 0xffffff;

                if (bgColorHex.getText().length() == 6) {
                    color = Integer.parseInt(bgColorHex.getText().toString(), 16);
                }

                preview.setBackgroundColor(transparency + color);

                markChanges();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        transBar.setProgress(channel.transparency);

        roundInput = view.findViewById(R.id.round);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            roundInput.setBackgroundResource(R.drawable.textview_white_background);
        }
        roundInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                markChanges();
            }
        });
        // A negative stored round shows as an empty field, the same encoding markChanges and save
        // use.
        if (channel.round < 0) {
            roundInput.setText("");
        } else {
            roundInput.setText(String.valueOf(channel.round));
        }

        RadioButton downRadio = view.findViewById(R.id.ctl_down);
        rightRadio = view.findViewById(R.id.ctl_right);
        // Both radios report to markChanges; only rightRadio is read, and anything but right
        // counts as down.
        downRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markChanges();
            }
        });
        rightRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markChanges();
            }
        });
        // Any stored value other than "right" presets the down button.
        if (channel.controls.equals("right")) {
            rightRadio.toggle();
        } else {
            downRadio.toggle();
        }

        timeTypeKeys = getResources().getStringArray(R.array.time_type_eng);

        timeTypeSpinner = view.findViewById(R.id.time_type);
        // Each spinner row shows the current date or time in its key's format, so the user sees an
        // example rather than a key.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        Date now = new Date();
        for (String key : timeTypeKeys) {
            String label = "";
            switch (key) {
                case "short_short": {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    label = df.format(now);
                    break;
                }
                case "since": {
                    label = getString(R.string.since_last_update);
                    break;
                }
                case "time_short": {
                    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                    label = df.format(now);
                    break;
                }
                case "time_medium": {
                    DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                    label = df.format(now);
                    break;
                }
                case "date_short": {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    label = df.format(now);
                    break;
                }
                case "date_medium": {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    label = df.format(now);
                    break;
                }
                case "medium_short": {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    label = df.format(now);
                    break;
                }
                case "medium_medium": {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                    label = df.format(now);
                    break;
                }
                case "short_medium": {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                    label = df.format(now);
                    break;
                }
                default:
                    // unknown keys get no entry
                    continue;
            }
            typeAdapter.add(label);
        }
        timeTypeSpinner.setAdapter(typeAdapter);
        // The stored key's index becomes the selection, the same index markChanges compares.
        timeTypeSpinner.setSelection(Arrays.asList(timeTypeKeys).indexOf(channel.timeType));
        timeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                markChanges();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                markChanges();
            }
        });

        // The adapter is handed to ItemTouchHelperCallback as its DragHost, whose onItemMove and
        // onItemDismiss handle reordering and swipe deletion.
        widgetAdapter = new WidgetListAdapter();
        RecyclerView widgetView = view.findViewById(R.id.widget_view);
        widgetView.setHasFixedSize(true);
        widgetView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With nested scrolling off the list does not scroll on its own inside its parent.
        widgetView.setNestedScrollingEnabled(false);
        widgetView.setAdapter(widgetAdapter);
        ItemTouchHelperCallback widgetItemTouchHelperCallback = new ItemTouchHelperCallback(widgetAdapter);
        ItemTouchHelper widgetItemTouchHelper = new ItemTouchHelper(widgetItemTouchHelperCallback);
        widgetItemTouchHelper.attachToRecyclerView(widgetView);

        // Loads all channels into the list, then drops those of other types.
        ChannelDatabase.getInstance(getContext()).loadChannels(channels, false);
        // only public (0) and private (1) channels can be picked
        for (int i = 0; i < channels.size(); ++i) {
            if (channels.get(i).type != 1
                    && channels.get(i).type != 0) {
                // After a removal the next channel shifts into slot i, so i steps back to check
                // it: with types 0, 3, 3, 1 both 3s go and the list ends as 0, 1.
                channels.remove(i);
                --i;
            }
        }

        overlay = view.findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        // The overlay swallows every touch, blocking the controls beneath while a load or an
        // editor is in progress.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
                return true;
            }
        });
        // Turning the options menu on last leads to onCreateOptionsMenu, after which markChanges
        // starts acting.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host so no header call reaches a detached activity.
        host = null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each dialog still showing is resized to the new screen width in dp.
        if (pickerDialog != null
                && pickerDialog.isShowing()) {
            pickerDialog.setDialogWidth(newConfig.screenWidthDp);
        }

        if (deleteDialog != null
                && deleteDialog.isShowing()) {
            deleteDialog.setDialogWidth(newConfig.screenWidthDp);
        }

        if (thresholdDialog != null
                && thresholdDialog.isShowing()) {
            thresholdDialog.applyWidth(newConfig.screenWidthDp);
        }
    }

    @SuppressLint("SetTextI18n")
    public final void showChannelPicker(int type) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == 0) {
                    // which is the picked row, and rows are added in channels order, so it indexes
                    // channels directly.
                    ChannelData channel = channels.get(which);

                    // Overlay and progress bar block input while the load runs.
                    overlay.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    // A single-thread pool per pick, shut down once the load is submitted so its
                    // thread ends with the load.
                    ExecutorService threadPool = Executors.newFixedThreadPool(1);
                    fetchFuture = threadPool.submit(new FieldListLoader(FieldListFragment.this, channel));
                    threadPool.shutdown();
                } else {
                    // Asks the parent to open the widget editor for a new entry; editIndex is -1
                    // so the returning broadcast appends, and the menu stays hidden with the
                    // overlay up until the receiver gets that broadcast.
                    Bundle result = new Bundle();
                    result.putString("opcode", "add_widget");
                    result.putInt("type", type);
                    result.putInt("channel_num", channels.get(which).num);
                    result.putBoolean("hide_update_interval", true);

                    editIndex = -1;

                    setHasOptionsMenu(false);
                    overlay.setVisibility(View.VISIBLE);
                    getParentFragmentManager().setFragmentResult("channel_op", result);
                }
            }

        };
        ListDialog dialog = new ListDialog(getActivity());

        dialog.title = getString(R.string.select_channel);

        View view;
        TextView text;
        ImageView imgView;
        CardView cardView;

        for (ChannelData channel : channels) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.channel_dialog_item, null);

            imgView = view.findViewById(R.id.add_dialog_img);
            cardView = view.findViewById(R.id.img_holder);

            text = view.findViewById(R.id.add_dialog_text);

            // Only type 0 counts as public. Every other kept channel is shown as private.
            if (channel.type == 0) {
                cardView.setCardBackgroundColor(getResources().getColor(R.color.ic_public));

                imgView.setContentDescription(getString(R.string.public_channel));
                imgView.setImageResource(R.drawable.ic_public);
            } else {
                cardView.setCardBackgroundColor(getResources().getColor(R.color.ic_private));

                imgView.setContentDescription(getString(R.string.private_channel));
                imgView.setImageResource(R.drawable.ic_private);
            }

            // Rows read "[channelId] name".
            text.setText("[" + channel.channelId + "] " + channel.name);

            dialog.listener = listener;
            dialog.items.add(view);
        }

        pickerDialog = dialog;
        dialog.show();
    }

    /**
     * Asks before removing the entry at position; both buttons share one DeleteItemListener built
     * with the fragment and position, and the dialog is kept in deleteDialog so it can be resized.
     */
    public static void confirmDelete(FieldListFragment fragment, int position) {
        Resources resources;
        WidgetConfig widget = fragment.widgets.get(position);

        DeleteItemListener listener = new DeleteItemListener(fragment, position);

        ConfirmDialog dialog = new ConfirmDialog(fragment.getActivity());

        resources = fragment.getContext().getResources();
        dialog.title = resources.getString(R.string.confirm_delete);

        // The message names the entry by its title and channel label.
        dialog.message = widget.title + " " + widget.channelLabel;

        dialog.positiveText = fragment.getResources().getString(R.string.delete);
        dialog.positiveListener = listener;

        dialog.negativeText = fragment.getResources().getString(R.string.cancel);
        dialog.negativeListener = listener;

        fragment.deleteDialog = dialog;
        dialog.show();
    }

    /**
     * Hides the save action and reports opcode closed to the parent.
     */
    public final void sendClosedOp() {
        if (menu != null) {
            menu.getItem(2).setVisible(false);
        }
        Bundle result = new Bundle();
        result.putString("opcode", "closed");
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    /**
     * Shows the entries as cards and, as drag host, handles reorder and swipe-to-delete; as an
     * inner class it reads the fragment's widgets list directly, so adapter positions are list
     * indexes.
     */
    public class WidgetListAdapter extends RecyclerView.Adapter<WidgetListAdapter.WidgetViewHolder> implements ItemTouchHelperCallback.DragHost {

        /**
         * Set from the parent each time a holder is created.
         */
        public Context context;
        public final FieldListFragment fragment = FieldListFragment.this;

        public class WidgetViewHolder extends RecyclerView.ViewHolder {

            public FrameLayout widgetLayout;
            public FrameLayout notificationLayout;
            public ImageView icon;
            public TextView fieldNum;
            public ImageView bellOff;
            public ImageView bellDis;
            public ImageView bellEn;
            public TextView channelName;
            public TextView shortTitle;
            public TextView options;
            public CardView widgetCard;
            public CardView imageHolder;

            public WidgetViewHolder(@NonNull View view) {
                super(view);
                icon = view.findViewById(R.id.widget_image);
                fieldNum = view.findViewById(R.id.field_num);
                shortTitle = view.findViewById(R.id.short_title);
                channelName = view.findViewById(R.id.channel_name);
                options = view.findViewById(R.id.options);
                widgetCard = view.findViewById(R.id.widget_card);
                imageHolder = view.findViewById(R.id.image_holder);
                widgetLayout = view.findViewById(R.id.widget_layout);
                bellOff = view.findViewById(R.id.bell_off);
                bellEn = view.findViewById(R.id.bell_en);
                bellDis = view.findViewById(R.id.bell_dis);
                notificationLayout = view.findViewById(R.id.notification_layout);
            }

        }

        @NonNull
        @Override
        public WidgetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            // AppUtils.isRegularChannelList picks the row layout: item_app_widget when true,
            // item_app_widget_short otherwise.
            int layout = AppUtils.isRegularChannelList(FieldListFragment.this.getContext()) ? R.layout.item_app_widget : R.layout.item_app_widget_short;

            View view = LayoutInflater.from(context).inflate(layout, parent, false);

            return new WidgetViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull WidgetViewHolder holder, int position) {
            WidgetConfig widget = widgets.get(position);

            // Per-entry options live in the query of widget.url; widget_type marks a typed widget,
            // and without it the row shows the channel's public or private icon.
            HashMap<String, String> options = AppUtils.parseQueryParams(widget.url);
            String widgetType = options.get("widget_type");

            // A tap opens the editor and the options view a popup; both listeners capture the
            // position at bind time.
            holder.widgetLayout.setOnClickListener(new ChartOpenClickListener(this, widget, widgetType, position));

            holder.options.setOnClickListener(new ItemPopupListener(this, widget, widgetType, position));

            // Untyped entries get a public or private icon by sourceType with 1dp padding; typed
            // ones get their type icon with 5dp padding.
            if (widgetType == null) {
                holder.icon.setPadding(AppUtils.dpToPx(1), AppUtils.dpToPx(1),
                        AppUtils.dpToPx(1), AppUtils.dpToPx(1));

                if (widget.sourceType == 0) {
                    holder.icon.setImageResource(R.drawable.ic_public);
                    holder.icon.setContentDescription(getString(R.string.public_channel));
                    holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_public));
                } else {
                    holder.icon.setImageResource(R.drawable.ic_private);
                    holder.icon.setContentDescription(getString(R.string.private_channel));
                    holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_private));
                }
            } else {
                // widget_type must be an integer; 1 gauge, 2 numeric, 3 lamp and 4 status each set
                // icon, description and card color.
                int type = Integer.parseInt(widgetType);

                holder.icon.setPadding(AppUtils.dpToPx(5), AppUtils.dpToPx(5),
                        AppUtils.dpToPx(5), AppUtils.dpToPx(5));

                if (type == 3) {
                    holder.icon.setImageResource(R.drawable.ic_lamp);
                    holder.icon.setContentDescription(getString(R.string.lamp_indicator));
                    holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_lamp));
                } else if (type == 1) {
                    holder.icon.setImageResource(R.drawable.ic_gauge);
                    holder.icon.setContentDescription(getString(R.string.gauge));
                    holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_gauge));
                } else if (type == 2) {
                    holder.icon.setImageResource(R.drawable.ic_numeric);
                    holder.icon.setContentDescription(getString(R.string.numeric_display));
                    holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_numeric));
                } else if (type == 4) {
                    holder.icon.setImageResource(R.drawable.ic_status);
                    holder.icon.setContentDescription(getString(R.string.status_updates));
                    holder.imageHolder.setCardBackgroundColor(getResources().getColor(R.color.ic_status));
                }
            }

            // An empty title hides the title view.
            holder.shortTitle.setVisibility(widget.title.isEmpty() ? View.GONE : View.VISIBLE);
            holder.shortTitle.setText(widget.title);
            holder.channelName.setText(widget.channelLabel);
            // The field number is shown with a trailing dot, as in "3.".
            holder.fieldNum.setText(widget.fieldNumber + ".");

            String upperValue = options.get("upper_value");
            String lowerValue = options.get("lower_value");
            String notifyEnabledControl = options.get("notify_enabled");
            // Either threshold makes the entry alert-capable; a missing notify_enabled counts as
            // enabled.
            boolean hasThresholds = upperValue != null || lowerValue != null;
            boolean notifyEnabled = notifyEnabledControl == null || Boolean.parseBoolean(notifyEnabledControl);
            // All three bells are hidden first because holders are reused, then exactly one is
            // shown: no thresholds gives bellOff, thresholds with notify_enabled=false give
            // bellDis, otherwise bellEn, so upper_value=50 alone gives bellEn.
            holder.bellOff.setVisibility(View.GONE);
            holder.bellEn.setVisibility(View.GONE);
            holder.bellDis.setVisibility(View.GONE);

            ImageView bellDisplay;
            if (!hasThresholds) {
                bellDisplay = holder.bellOff;
            } else if (!notifyEnabled) {
                bellDisplay = holder.bellDis;
            } else {
                bellDisplay = holder.bellEn;
            }
            bellDisplay.setVisibility(View.VISIBLE);

            holder.notificationLayout.setOnClickListener(new EditAlertClickListener(this, widget));

            // A long press hands the raw threshold and notify values and the parsed options to
            // NotifyToggleLongClickListener.
            holder.notificationLayout.setOnLongClickListener(new NotifyToggleLongClickListener(this, upperValue, lowerValue, notifyEnabledControl, options, widget));
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so code changing widgets must notify the adapter
            // afterwards.
            return widgets.size();
        }

        /**
         * Lets the static openWidgetEditor reach the enclosing fragment through an adapter.
         */
        private FieldListFragment fragment() {
            return FieldListFragment.this;
        }

        // A drag moves the widget step by step; order is the list index, so every entry is
        // renumbered.
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Adjacent swaps carry the entry step by step: moving 1 to 3 swaps (1,2) then (2,3),
            // so the entries at 2 and 3 shift up one.
            for (int i = fromPosition; i != toPosition; i += fromPosition < toPosition ? 1 : -1) {
                Collections.swap(widgets, i, fromPosition < toPosition ? i + 1 : i - 1);
            }
            // order is rewritten for every entry, since a move shifts all entries between the two
            // positions.
            for (int i = 0; i < widgets.size(); i++) {
                widgets.get(i).order = i;
            }
            widgetChanged = true;
            markChanges();
            // Marks the list changed so save appears, then animates the move.
            notifyItemMoved(fromPosition, toPosition);
        }

        // A swipe asks before deleting; cancelling redraws the row.
        @Override
        public void onItemDismiss(int pos) {
            confirmDelete(FieldListFragment.this, pos);
        }

        public void changeShadow(WidgetViewHolder holder, boolean raised) {
            // Card elevation is 4dp while raised and 2dp otherwise.
            holder.widgetCard.setCardElevation(AppUtils.dpToPx(raised ? 4 : 2));
        }

        /**
         * Opens the editor for an existing entry: untyped entries go to the field editor
         * (change_widget, with units shown), typed ones to the widget editor for their type on
         * this fragment's channel. editIndex is set to the position so the returning
         * widget_changed broadcast replaces the entry instead of appending, and the menu stays
         * hidden with the overlay up until the receiver gets that broadcast.
         */
        public static void openWidgetEditor(WidgetListAdapter adapter, WidgetConfig widget, String widgetType, int position) {
            Bundle result = new Bundle();
            if (widgetType == null) {
                result.putString("opcode", "change_widget");
                result.putBoolean("show_units", true);
            } else {
                result.putString("opcode", "add_widget");
                result.putInt("type", Integer.parseInt(widgetType));
                result.putInt("channel_num", adapter.fragment().channel.num);
                result.putBoolean("hide_update_interval", true);
            }
            result.putSerializable("widget", widget);

            adapter.fragment().editIndex = position;

            adapter.fragment().setHasOptionsMenu(false);
            adapter.fragment().overlay.setVisibility(View.VISIBLE);
            adapter.fragment().getParentFragmentManager().setFragmentResult("channel_op", result);
        }

    }

}
