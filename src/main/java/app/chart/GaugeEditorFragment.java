/*
 * Shows an editor screen for a gauge widget, filling it from a stored widget configuration or from
 * defaults for a new one, and hands the finished configuration back to the app. onViewCreated
 * resolves the channel, wires every input, loads the stored query-string settings into the inputs
 * and starts a background task that later calls populateFields. Each edit calls updateMenu, which
 * compares the inputs against the settings map to decide whether the confirm action is visible. On
 * confirm, onOptionsItemSelected validates the inputs, writes them back into the settings map,
 * rebuilds widget.url from it and passes the widget to sendResult, which broadcasts it and closes
 * the editor.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;
import yuku.ambilwarna.AmbilWarnaDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Editor fragment for one gauge; the host activity is expected to implement WidgetHeaderListener
 * so the fragment can set the screen header.
 */
@SuppressWarnings("unchecked")
public class GaugeEditorFragment extends Fragment implements TextWatcher {
    public WidgetHeaderListener host;
    public ChannelData channel;
    public EditText apiKeyEdit;
    public EditText nameEdit;
    public EditText minEdit;
    public EditText maxEdit;
    public EditText roundEdit;
    public EditText ticksEdit;
    public CheckBox labelsCheck;
    public CheckBox dynamicColorCheck;
    public EditText colorHexEdit;
    public EditText bgColorHexEdit;
    public CardView colorCard;
    public CardView bgColorCard;
    public LinearLayout overlay;
    /**
     * Handle of the background field-loading task submitted at the end of onViewCreated.
     */
    public Future<?> loadTask;
    public ProgressBar progressBar;
    public ConfirmDialog dialog;
    public Spinner fieldSpinner;
    public ArrayAdapter<String> fieldAdapter;
    public EditText updateIntervalEdit;
    public Spinner gaugeTypeSpinner;
    public LinearLayout ticksLayout;
    public LinearLayout bgColorLayout;
    public LinearLayout regionsLayout;
    public LinearLayout colorLayout;
    public RegionAdapter regionAdapter;
    /**
     * Color regions shown by RegionAdapter; the list object never changes, only its contents, so
     * the adapter and validation always see the same instance.
     */
    public final List<ChartEntry> regions = new ArrayList<>();
    public RecyclerView regionsView;
    public WidgetConfig widget;
    /**
     * True when no widget came in the arguments; it makes the confirm action visible from the
     * start and lets populateFields pick the first field.
     */
    public boolean isNewWidget;
    public int channelNum;
    /**
     * Identifier stored under the uuid key; a new gauge gets a random one, an edited gauge keeps
     * the one from its settings.
     */
    public String uuid;
    /**
     * Query parameters of widget.url as a key-value map; it is the baseline updateMenu compares
     * against and the target onOptionsItemSelected writes into.
     */
    public HashMap<String, String> settings;
    /**
     * Options menu captured in onCreateOptionsMenu; while it is null, updateMenu returns without
     * doing anything.
     */
    public Menu menu;

    public GaugeEditorFragment() {
        super(R.layout.fragment_add_gauge);
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement WidgetHeaderListener leaves host null, and the
            // later header call checks for that.
            host = (WidgetHeaderListener) context;
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            channelNum = bundle.getInt("channel_num");
            // An argument bundle with a widget means editing an existing gauge; without one, a new
            // gauge is set up further below.
            widget = (WidgetConfig) bundle.getSerializable("widget");
            if (widget != null) {
                settings = AppUtils.parseQueryParams(widget.url);
                uuid = settings.get("uuid");
                String num = settings.get("channel_num");
                // A missing channel_num gives -1, which the check below treats as an error and
                // closes the editor.
                channelNum = num != null ? Integer.parseInt(num) : -1;
            }
            isNewWidget = widget == null;
        }
        channel = ChannelDatabase.getInstance(requireContext()).getChannelByNum(channelNum);
        if (channel == null && settings != null) {  //channel not found and widget has params
            // Rebuilds the channel from the values saved in the widget, so a gauge can still be
            // edited when the database has no channel with that number.
            channel = new ChannelData();
            if (widget.apiKey != null && !widget.apiKey.isEmpty()) {
                // A type of 1 marks private data, whose key travels in apiKey. A type
                // of 0 marks public data, which needs no key.
                channel.type = 1;
                channel.apiKey = widget.apiKey;
            } else
                channel.type = 0;
            // The label is stored as "[channelId] name", so the channel id is the text
            // after the leading bracket up to the closing bracket, and the channel name is whatever
            // follows "] ". For example "[1001] Weather" gives "1001" and "Weather".
            channel.channelId = widget.channelLabel.substring(1).replaceAll("].*", "");
            channel.name = widget.channelLabel.replaceAll(".*] ", "");
            Uri uri = Uri.parse(settings.get("url"));
            // Keeps only the scheme and authority of the stored url, dropping its path and query,
            // so a new url can be built on the confirm path.
            channel.baseUrl = uri.getScheme() + "://" + uri.getAuthority();
        }
        // Missing arguments, a negative channel number or an unresolved channel all end here:
        // sendResult(null) broadcasts a cancel and closes the editor before any view is wired.
        if (bundle == null || channelNum < 0 || channel == null) {
            Toast.makeText(requireContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            sendResult(null);
            return;
        }

        if (host != null) host.setHeader(
                getString(R.string.gauge),
                "[" + channel.channelId + "] " + channel.name,
                channel.type == 0 ? R.drawable.ic_public_40dp : R.drawable.ic_private_40dp
        );

        colorLayout = view.findViewById(R.id.color_layout);
        bgColorLayout = view.findViewById(R.id.bgcolor_layout);
        ticksLayout = view.findViewById(R.id.ticks_layout);
        regionsLayout = view.findViewById(R.id.regions_layout);
        regionsView = view.findViewById(R.id.regions_view);
        regionAdapter = new RegionAdapter();

        // set up the color regions list
        regionsView.setLayoutManager(new LinearLayoutManager(requireContext()));
        regionsView.setNestedScrollingEnabled(false);
        regionsView.setAdapter(regionAdapter);
        // Recycled rows of type 0 are discarded instead of reused, so watchers added to a row in
        // onBindViewHolder are not carried through the pool to another entry.
        regionsView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        // attach ItemTouchHelper
        ItemTouchHelper.Callback callback = new ReorderCallback(regionAdapter);
        new ItemTouchHelper(callback).attachToRecyclerView(regionsView);

        nameEdit = view.findViewById(R.id.name);
        // The fragment itself is the watcher here; its afterTextChanged only refreshes the menu.
        nameEdit.addTextChangedListener(this);
        nameEdit.requestFocus();

        apiKeyEdit = view.findViewById(R.id.api_key);
        apiKeyEdit.addTextChangedListener(this);
        // The AllCaps filter upper-cases any key typed or pasted.
        apiKeyEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        LinearLayout apiKeyLayout = view.findViewById(R.id.apikey_layout);
        // The key input is only relevant for private data, type 1.
        if (channel.type != 1)  //not private
            apiKeyLayout.setVisibility(View.GONE);

        minEdit = view.findViewById(R.id.min);
        // Allows a sign and a decimal point, so values such as -2.5 can be typed.
        minEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
        minEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Both range inputs share this refresh, since a change to either one can make the
                // pair valid or invalid.
                updateRangeColors(requireContext(), minEdit, maxEdit);
                updateMenu();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        maxEdit = view.findViewById(R.id.max);
        maxEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
        maxEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateRangeColors(requireContext(), minEdit, maxEdit);
                updateMenu();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        roundEdit = view.findViewById(R.id.round);
        roundEdit.addTextChangedListener(this);
        updateIntervalEdit = view.findViewById(R.id.update_interval);
        // The input filter is given the bounds 1 and 3600 for the update interval in seconds.
        updateIntervalEdit.setFilters(new InputFilter[]{ new ChartOptionsFragment.RangeInputFilter("1", "3600") });
        updateIntervalEdit.addTextChangedListener(this);
        dynamicColorCheck = view.findViewById(R.id.dynamic_scale_color);
        dynamicColorCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            updateMenu();
            // The spinner shows the gauge_type array but the code indexes gauge_type_eng with the
            // same position, so both arrays must list the types in the same order.
            updateVisibility(getResources().getStringArray(R.array.gauge_type_eng)[gaugeTypeSpinner.getSelectedItemPosition()]);
        });
        // A caller can hide both the update interval and the dynamic color option through the
        // hide_update_interval argument.
        if (bundle.getBoolean("hide_update_interval", false)) {
            view.findViewById(R.id.update_interval_layout).setVisibility(View.GONE);
            dynamicColorCheck.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.update_interval_layout).setVisibility(View.VISIBLE);
            dynamicColorCheck.setVisibility(View.VISIBLE);
        }

        colorCard = view.findViewById(R.id.color_img);
        colorHexEdit = view.findViewById(R.id.hex_color);
        colorCard.setOnClickListener(v -> {
            // The picker starts from white unless the input holds exactly six characters.
            String sColor = colorHexEdit.getText().toString().length() == 6 ? colorHexEdit.getText().toString() : "ffffff";
            AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(requireContext(), Integer.parseInt(sColor, 16),
                    new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            // Masking with 0xffffff drops the alpha byte and the result is
                            // left-padded to six digits; for example 0xff00ff00 gives "ff00",
                            // padded to "00ff00".
                            StringBuilder strColor = new StringBuilder(Integer.toString(color & 0xffffff, 16));
                            while (strColor.length() < 6)
                                strColor.insert(0, "0");
                            colorHexEdit.setText(strColor);
                            updateMenu();
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                        }
                    });
            colorPicker.show();
        });
        colorHexEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (colorHexEdit.getText().length() == 6) {
                    int color = Integer.parseInt(colorHexEdit.getText().toString(), 16);
                    // The parsed value is at most 0xffffff, so adding 0xff000000 sets a fully
                    // opaque alpha; "e56000" becomes 0xffe56000.
                    colorCard.setCardBackgroundColor(color + 0xff000000);
                } else
                    colorCard.setCardBackgroundColor(0xffffff);

                updateMenu();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        bgColorCard = view.findViewById(R.id.bgcolor_img);
        bgColorHexEdit = view.findViewById(R.id.hex_bgcolor);
        bgColorCard.setOnClickListener(v -> {
            String sColor = bgColorHexEdit.getText().toString().length() == 6 ? bgColorHexEdit.getText().toString() : "ffffff";
            AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(requireContext(), Integer.parseInt(sColor, 16),
                    new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            StringBuilder strColor = new StringBuilder(Integer.toString(color & 0xffffff, 16));
                            while (strColor.length() < 6)
                                strColor.insert(0, "0");
                            bgColorHexEdit.setText(strColor);
                            updateMenu();
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                        }
                    });
            colorPicker.show();
        });
        bgColorHexEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (bgColorHexEdit.getText().length() == 6) {
                    int color = Integer.parseInt(bgColorHexEdit.getText().toString(), 16);
                    bgColorCard.setCardBackgroundColor(color + 0xff000000);
                } else
                    bgColorCard.setCardBackgroundColor(0xffffff);

                updateMenu();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Filled with one blank placeholder below and replaced by populateFields once the fields
        // have loaded.
        fieldAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item);
        fieldSpinner = view.findViewById(R.id.field);
        fieldSpinner.setAdapter(fieldAdapter);
        fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                updateMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.gauge_type));
        gaugeTypeSpinner = view.findViewById(R.id.gauge_type);
        gaugeTypeSpinner.setAdapter(typeAdapter);
        // Switching type changes which inputs apply and may change the stored type, so both
        // visibility and menu are refreshed.
        gaugeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                String[] gaugeTypes = getResources().getStringArray(R.array.gauge_type_eng);
                updateVisibility(gaugeTypes[position]);
                updateMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        labelsCheck = view.findViewById(R.id.labels);
        labelsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updateMenu());

        ticksEdit = view.findViewById(R.id.ticks);
        ticksEdit.setFilters(new InputFilter[]{ new ChartOptionsFragment.RangeInputFilter("1", "50") });
        ticksEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // disable labels checkbox if no ticks value
                labelsCheck.setEnabled(!ticksEdit.getText().toString().isEmpty());
                updateMenu();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        overlay = view.findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        // Returning true consumes every touch, so while the overlay is visible the inputs
        // underneath cannot be used.
        overlay.setOnTouchListener((touchedView, motionEvent) -> true);

        // A new gauge gets a fresh identifier, a default size and the local gauge page as its base
        // url, and its settings start from the defaults below.
        if (widget == null) {  //new chart
            uuid = UUID.randomUUID().toString();
            widget = new WidgetConfig();
            widget.sourceType = channel.type;
            widget.width = 450;
            widget.height = 260;
            widget.url = "file:///android_asset/gauge.html";
            if (channel.type == 1)
                widget.apiKey = channel.apiKey;

            settings = AppUtils.parseQueryParams(widget.url);

            //set default gauge parameters
            settings.put("channel_num", String.valueOf(channelNum));
            settings.put("widget_type", String.valueOf(1));  //gauge
            settings.put("update_interval", "60");  // update every 60 seconds
            settings.put("min", "0");
            settings.put("max", "100");
            settings.put("round", "");
            settings.put("type", "circular");
            settings.put("text_color", "000000");
            settings.put("gauge_bgcolor", "ffffff");
            settings.put("color", "e56000");
            settings.put("bgcolor", "e0e0e0");
            settings.put("ticks", "10");
            settings.put("labels", "true");
            settings.put("dynamic_color", "false");
            // Two default regions, separated by ";"; each piece is handed to the ChartEntry
            // constructor when the list is rebuilt below.
            settings.put("regions", "0,0,90,00ff00;1,90,100,ff0000");

            settings.put("name", getString(R.string.gauge));  // name
        }

        // Setting texts fires the watchers wired above; if the menu has not been set yet, their
        // updateMenu calls return at once.
        nameEdit.setText(settings.get("name"));  // name
        updateIntervalEdit.setText(settings.get("update_interval"));  // update_interval
        minEdit.setText(settings.get("min"));  // min
        maxEdit.setText(settings.get("max"));  // max
        roundEdit.setText(settings.get("round"));  // round

        String[] gaugeTypes = getResources().getStringArray(R.array.gauge_type_eng);
        // Selects the spinner entry whose internal name equals the stored type; if none matches,
        // the spinner keeps its default position.
        for (int i = 0; i < gaugeTypes.length; i++) {
            if (gaugeTypes[i].equals(settings.get("type"))) {
                gaugeTypeSpinner.setSelection(i);
                break;
            }
        }

        colorHexEdit.setText(settings.get("color"));  // color
        bgColorHexEdit.setText(settings.get("bgcolor"));  // bgcolor
        ticksEdit.setText(settings.get("ticks"));  // ticks
        labelsCheck.setEnabled(!ticksEdit.getText().toString().isEmpty());  // disable checkbox if no ticks value
        // Stored settings must carry the labels and dynamic_color keys, since their values are
        // compared directly.
        labelsCheck.setChecked(settings.get("labels").equals("true"));  // labels
        dynamicColorCheck.setChecked(settings.get("dynamic_color").equals("true"));  // dynamic_color

        String dataRegions = settings.get("regions");  // regions
        if (dataRegions != null) {
            String[] regionTexts = dataRegions.split(";");
            // The list is emptied before refilling, so creating the view again on the same
            // fragment does not duplicate the regions.
            while (regions.size() > 0)
                regions.remove(0);
            for (String regionText : regionTexts) {
                ChartEntry entry = new ChartEntry(regionText);
                regions.add(entry);
            }
        }
        regionAdapter.notifyDataSetChanged();

        // The blank placeholder gives the spinner a selectable item before loading ends; the
        // confirm path rejects it and updateMenu ignores it.
        fieldAdapter.add(" ");
        fieldAdapter.notifyDataSetChanged();
        if (widget.sourceType == 1)
            apiKeyEdit.setText(widget.apiKey);

        setHasOptionsMenu(true);
        // The overlay and progress bar cover the form until the field list arrives.
        overlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Field loading runs off the main thread. The returned Future is kept so the task can be
        // referenced later; the pool is shut down once the task is submitted, so its thread ends
        // with it.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        loadTask = executor.submit(
                new FieldsFetchTask(this));
        executor.shutdown();
    }

    /**
     * Fills the field spinner with the loaded fields; a new gauge takes the first one, an edited
     * gauge selects its stored field, or the first one with a toast when it is gone.
     */
    public final void populateFields(List<String> fields) {
        fieldAdapter.clear();
        fieldAdapter.addAll(fields);
        fieldAdapter.notifyDataSetChanged();
        if (isNewWidget)
            widget.fieldNumber = Integer.parseInt(fields.get(0).substring(0, 1));
        int selected = -1;
        for (int i = 0; i < fields.size(); i++) {
            // The loop does not stop at a match, so the last field starting with the stored number
            // is selected.
            if (fields.get(i).startsWith(String.valueOf(widget.fieldNumber)))
                selected = i;
        }
        if (selected == -1) {
            fieldSpinner.setSelection(0);
            Toast.makeText(requireContext(), getString(R.string.cannot_find_field) + " " + widget.fieldNumber, Toast.LENGTH_LONG).show();
        } else
            fieldSpinner.setSelection(selected);
        updateMenu();
    }

    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a dialog that is currently showing is resized, to the new screen width in dp.
        if (dialog != null && dialog.isShowing())
            dialog.setDialogWidth(newConfig.screenWidthDp);
    }

    /**
     * Marks the min and max inputs red when the pair is not a valid range and restores the theme's
     * edit text color otherwise.
     */
    public static void updateRangeColors(Context context, EditText chartMin, EditText chartMax) {
        // With both inputs empty the colors are left as they were.
        if (chartMin.getText().toString().isEmpty() && chartMax.getText().toString().isEmpty()) return;
        float min = 0.0f, max = 0.0f;
        String sMin = "";
        String sMax = "";
        try {
            min = chartMin.getText().toString().isEmpty() ? 0.0f : Float.parseFloat(chartMin.getText().toString());
            // The strings are stored only after each parse succeeds, so text that cannot be
            // parsed, such as a lone "-", leaves them empty and counts as invalid.
            sMin = chartMin.getText().toString();
            max = chartMax.getText().toString().isEmpty() ? 0.0f : Float.parseFloat(chartMax.getText().toString());
            sMax = chartMax.getText().toString();
        } catch (Exception ignored) {
        }
        // Equal bounds are invalid too: min 5 and max 5 turns both red, while min 0 and max 100
        // restores the normal color.
        if (sMin.isEmpty() || sMax.isEmpty() || min >= max) {
            chartMin.setTextColor(Color.RED);
            chartMax.setTextColor(Color.RED);
        } else {
            chartMin.setTextColor(AppUtils.resolveThemeAttribute(context, R.attr.editTextColor));
            chartMax.setTextColor(AppUtils.resolveThemeAttribute(context, R.attr.editTextColor));
        }
    }

    /**
     * Shows only the inputs that apply to the chosen gauge type, region list and dynamic color
     * choice.
     */
    public final void updateVisibility(String gaugeType) {
        // A donut gauge uses a fill and a background color and has no ticks or regions.
        if (gaugeType.equals("donut")) {
            colorLayout.setVisibility(View.VISIBLE);
            bgColorLayout.setVisibility(View.VISIBLE);
            ticksLayout.setVisibility(View.GONE);
            regionsLayout.setVisibility(View.GONE);
            regionsView.setVisibility(View.GONE);
        } else {
            // Without regions the fill color is the only one the gauge has, so both color inputs
            // stay visible.
            if (regions.size() == 0) {
                colorLayout.setVisibility(View.VISIBLE);
                bgColorLayout.setVisibility(View.VISIBLE);  // always show gauge BG color
            } else {
                // With regions, the region colors replace the fill color; the background color is
                // shown only when dynamic color is on.
                if (!dynamicColorCheck.isChecked()) {
                    colorLayout.setVisibility(View.GONE);
                    bgColorLayout.setVisibility(View.GONE);
                } else {
                    colorLayout.setVisibility(View.GONE);
                    bgColorLayout.setVisibility(View.VISIBLE);
                }
            }
            ticksLayout.setVisibility(View.VISIBLE);
            regionsLayout.setVisibility(View.VISIBLE);
            regionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when every region has numeric from and to values with from not greater than to; an
     * empty list is valid.
     */
    public final boolean isValid() {
        for (int i = 0; i < regions.size(); i++) {
            ChartEntry region = regions.get(i);
            if (region.xValue.isEmpty() || region.yValue.isEmpty())
                return false;
            try {
                float xValue = Float.parseFloat(region.xValue);
                float yValue = Float.parseFloat(region.yValue);
                // Equal bounds pass, so a region from 90 to 90 is accepted, while one from 100 to
                // 90 is not.
                if (yValue < xValue)
                    return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins the regions with ";", the same separator used when the stored regions string is split
     * in onViewCreated.
     */
    public final String regionsToString() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < regions.size(); i++) {
            ChartEntry region = regions.get(i);
            if (i != 0)
                str.append(";");
            str.append(region.toString());
        }
        return str.toString();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The new region takes the current list size as its first value and spans 0 to 0 in
            // the default orange; updateMenu hides this action once there are ten regions.
            regions.add(new ChartEntry(String.valueOf(regions.size()), "0", "0", "e56000"));
            updateMenu();
            regionAdapter.notifyDataSetChanged();
            updateVisibility(getResources().getStringArray(R.array.gauge_type_eng)[
                    gaugeTypeSpinner.getSelectedItemPosition()]);
        } else if (item.getItemId() == R.id.action_ok) {

            // check min-max values
            float min;
            float max;
            try {
                min = Float.parseFloat(minEdit.getText().toString());
                max = Float.parseFloat(maxEdit.getText().toString());
                // Throwing here sends min >= max into the same catch as a parse failure, so both
                // show one message.
                if (min >= max) throw new CancellationException("");
            } catch (Exception e) {
                Toast.makeText(requireContext(), R.string.invalid_min_max, Toast.LENGTH_LONG).show();
                return true;
            }

            if (!isValid()) {
                Toast.makeText(requireContext(), R.string.fix_color_regions, Toast.LENGTH_LONG).show();
                return true;
            }

            // The blank placeholder stands until the field list has loaded.
            if (fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).equals(" ")) {
                Toast.makeText(requireContext(), R.string.choose_field, Toast.LENGTH_LONG).show();
                return true;
            }

            widget.sourceType = channel.type;
            widget.fieldNumber = Integer.parseInt(
                    fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).substring(0, 1));
            settings.put("uuid", uuid);  // internal
            settings.put("update_interval",
                    updateIntervalEdit.getText().toString().isEmpty() ? "60" :
                            updateIntervalEdit.getText().toString());  // update_interval
            // Float formatting adds ".0" to whole numbers and may produce "-0.0", so 5.0 becomes
            // "5", -0.0 becomes "0" and 2.5 stays "2.5".
            settings.put("min", String.valueOf(min)
                    .replaceAll("\\.0$", "")
                    .replaceAll("^-0$", "0"));
            settings.put("max", String.valueOf(max)
                    .replaceAll("\\.0$", "")
                    .replaceAll("^-0$", "0"));
            settings.put("round", roundEdit.getText().toString());  // round
            settings.put("type", getResources().getStringArray(R.array.gauge_type_eng)[
                    gaugeTypeSpinner.getSelectedItemPosition()]);  // type
            // A color input that is not exactly six characters falls back to the default color.
            settings.put("color", colorHexEdit.getText().toString().length() == 6 ?
                    colorHexEdit.getText().toString() : "e56000");  // color
            settings.put("bgcolor", bgColorHexEdit.getText().toString().length() == 6 ?
                    bgColorHexEdit.getText().toString() : "e0e0e0");  // bgcolor
            settings.put("ticks", ticksEdit.getText().toString());  // ticks
            settings.put("labels", String.valueOf(labelsCheck.isChecked()));  // labels
            settings.put("dynamic_color", String.valueOf(dynamicColorCheck.isChecked()));  // dynamic_color
            settings.put("regions", regionsToString());  // regions

            // The data url is built from the channel's base url, channel id and chosen field
            // number.
            String url = channel.baseUrl + "/channels/" + channel.channelId
                    + "/fields/" + widget.fieldNumber + "/last.json";
            settings.put("url", url);
            settings.put("field", String.valueOf(widget.fieldNumber));  // field number
            String name = nameEdit.getText().toString().isEmpty() ? getString(R.string.gauge) :
                    nameEdit.getText().toString();
            settings.put("name", name);
            widget.title = settings.get("name");
            widget.channelLabel = "[" + channel.channelId + "] " + channel.name;

            // The url is rebuilt from the updated settings map, so every value written above ends
            // up in its query string.
            widget.url = AppUtils.buildQueryUrl(widget.url, settings);
            if (widget.sourceType == 1)  //private data? add api key to widget
                widget.apiKey = apiKeyEdit.getText().toString();
            sendResult(widget);
        }
        return false;
    }

    /**
     * Hides the confirm action, broadcasts either the finished widget or a cancel flag, then tells
     * the parent fragment manager that the editor closed.
     */
    public final void sendResult(WidgetConfig widget) {
        if (menu != null) {
            MenuItem item = menu.getItem(1);
            if (item != null) item.setVisible(false);
        }
        Intent changedIntent = new Intent("com.elsarel.thingshow.widget_changed");
        // A null widget means the editor was abandoned; receivers get a cancel flag instead of a
        // widget.
        if (widget == null)
            changedIntent.putExtra("cancel", true);
        else
            changedIntent.putExtra("widget", widget);
        if (getActivity() != null)
            getActivity().sendBroadcast(changedIntent.setPackage(getActivity().getPackageName()));
        Bundle result = new Bundle();
        result.putString("opcode", "closed");
        // The parent listens for the channel_op result; the closed opcode tells it the editor is
        // done.
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    /**
     * A key missing from settings counts as changed only when the new value is non-empty; for
     * example, old "60" and new "60" gives false, and no old value with an empty new one also
     * gives false.
     */
    public final boolean hasChanged(String key, String newValue) {
        String oldValue = settings.get(key);
        return (oldValue == null && !newValue.isEmpty()) || (oldValue != null && !oldValue.equals(newValue));
    }

    /**
     * Recomputes which menu actions are visible from the current inputs; every input watcher ends
     * up here.
     */
    public final void updateMenu() {
        if (menu == null) return;
        boolean visible = isNewWidget;
        visible = hasChanged("name", nameEdit.getText().toString()) || visible;
        // The && binds tighter than ||, so a differing field number counts only when a real field,
        // not the placeholder, is selected.
        visible = !fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).equals(" ") &&
                (widget.fieldNumber !=
                        Integer.parseInt(fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).substring(0, 1))) ||
                visible;
        visible = hasChanged("update_interval", updateIntervalEdit.getText().toString()) ||
                visible;
        visible = hasChanged("min", minEdit.getText().toString()) ||
                visible;
        visible = hasChanged("max", maxEdit.getText().toString()) ||
                visible;
        visible = hasChanged("round", roundEdit.getText().toString()) ||
                visible;
        visible = hasChanged("type",
                getResources().getStringArray(R.array.gauge_type_eng)[gaugeTypeSpinner.getSelectedItemPosition()]) ||
                visible;
        visible = hasChanged("color", colorHexEdit.getText().toString()) ||
                visible;
        visible = hasChanged("bgcolor", bgColorHexEdit.getText().toString()) ||
                visible;
        visible = hasChanged("ticks", ticksEdit.getText().toString()) ||
                visible;
        visible = hasChanged("labels", String.valueOf(labelsCheck.isChecked())) ||
                visible;
        visible = hasChanged("dynamic_color", String.valueOf(dynamicColorCheck.isChecked())) ||
                visible;
        // Invalid regions also make the confirm action visible, so confirming shows the region
        // error.
        visible = !isValid() || hasChanged("regions", regionsToString()) ||
                visible;
        // For private data, any difference between the typed key and the stored key counts as a
        // change.
        if (widget.sourceType == 1 && !apiKeyEdit.getText().toString().equals(widget.apiKey))
            visible = true;
        MenuItem item = menu.getItem(1);
        if (item != null)
            item.setVisible(visible);
        item = menu.getItem(0);
        if (item != null)
            item.setVisible(!getResources().getStringArray(R.array.gauge_type_eng)[gaugeTypeSpinner.getSelectedItemPosition()]
                    .equals("donut") && regions.size() < 10);
        // Dynamic color relies on regions, so it can only be toggled while at least one region
        // exists.
        dynamicColorCheck.setEnabled(regions.size() > 0);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        this.menu = menu;
        menu.clear();
        inflater.inflate(R.menu.menu_add_ok_gauge, menu);
        // Both actions start hidden; updateMenu decides their visibility from then on.
        this.menu.getItem(0).setVisible(false);
        this.menu.getItem(1).setVisible(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Shared by the name, key, rounding and update interval inputs; any change to them only
        // needs a menu refresh.
        updateMenu();
    }

    /**
     * Binds each entry of the fragment's regions list to a row with from and to inputs and a color
     * swatch, and serves as the reorder target for ReorderCallback.
     */
    public class RegionAdapter extends RecyclerView.Adapter implements ReorderCallback.ReorderTarget {
        public Context context;
        /**
         * Reference to the enclosing fragment, kept as a field of the adapter.
         */
        public final GaugeEditorFragment fragment = GaugeEditorFragment.this;

        // A cancelled swipe redraws the row, which brings it back into view.
        public void restoreItem(int position) {
            notifyItemChanged(position);
        }

        public class RegionViewHolder extends RecyclerView.ViewHolder {
            public EditText fromEdit;
            public EditText toEdit;
            public CardView colorCard;
            public CardView widgetCard;
            public RegionViewHolder(View itemView) {
                super(itemView);
                fromEdit = itemView.findViewById(R.id.from);
                toEdit = itemView.findViewById(R.id.to);
                colorCard = itemView.findViewById(R.id.color);
                widgetCard = itemView.findViewById(R.id.widget_card);
            }
        }

        @Override
        public int getItemCount() {
            return regions.size();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The context is taken from the parent view when rows are created.
            context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.gauge_color_region, parent, false);
            return new RegionViewHolder(itemView);
        }
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final RegionViewHolder viewHolder = (RegionViewHolder) holder;
            final ChartEntry entry = regions.get(position);
            //handle edits
            viewHolder.fromEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
            viewHolder.fromEdit.addTextChangedListener(new ItemTextWatcher(this, viewHolder, entry));
            viewHolder.toEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
            viewHolder.toEdit.addTextChangedListener(new TitleTextWatcher(this, viewHolder, entry));
            viewHolder.colorCard.setOnClickListener(new HolderColorClickListener(this, entry, viewHolder));
            viewHolder.fromEdit.setText(entry.xValue);
            viewHolder.toEdit.setText(entry.yValue);
            viewHolder.fromEdit.setText(entry.xValue);
            // The entry's extra value is read as a six-digit hex color and made opaque by adding
            // 0xff000000, as for the main swatches.
            int color = Integer.parseInt(entry.extra, 16);
            viewHolder.colorCard.setCardBackgroundColor(color + 0xff000000);
        }
    }
}
