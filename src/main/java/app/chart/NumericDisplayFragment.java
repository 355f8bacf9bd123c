/*
 * Screen that creates or edits a numeric display widget for one channel field. onViewCreated reads
 * the channel number and any saved widget from the arguments, finds or rebuilds the channel, fills
 * the inputs, and runs ChannelFieldsLoader on a one-thread pool while an overlay and progress bar
 * cover the form. Every text input and the spinner call updateOkVisibility, which shows the OK
 * item only while something differs from widgetSettings. OK writes the inputs into widgetSettings,
 * encodes them into widget.url, and finishWithResult broadcasts the widget and reports the screen
 * closed; bad setup reports with null instead.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.channels.AppUtils;

import com.elsarel.thingshow.R;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NumericDisplayFragment extends Fragment implements TextWatcher {
	public WidgetHeaderListener listener;
	/**
	 * Channel number; for a saved widget it is replaced by the widget's channel_num setting, or -1
	 * when that setting is absent.
	 */
	public int channelNum;
	public WidgetConfig widget;
    public ProgressBar progressBar;
    public LinearLayout apiKeyLayout, overlay;
    public ArrayAdapter<String> fieldAdapter;
	public ChannelData channel;
	public EditText nameInput, updateIntervalInput, unitsInput, roundInput, apiKeyInput;
	public Spinner fieldSpinner;
	public ConfirmDialog confirmDialog;
	/**
	 * Pending field-name load; ChannelFieldsLoader posts nothing once this is null or cancelled.
	 */
	public Future<?> loadTask;
	/**
	 * Options menu; item 1 is the OK button, and updateOkVisibility does nothing until the menu
	 * exists.
	 */
	public Menu menu;
	/**
	 * True when no widget was passed in; a new widget always counts as changed.
	 */
	public boolean isNew;
	/**
	 * Query parameters of widget.url; the inputs are compared against these values to decide
	 * whether OK shows.
	 */
	public HashMap<String, String> widgetSettings;
	/**
	 * Written back on OK so an edited widget keeps its uuid, while a new one gets a random UUID.
	 */
	public String uuid;

	public NumericDisplayFragment() {
        super(R.layout.fragment_add_numeric_display);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			channelNum = bundle.getInt("channel_num");
			widget = (WidgetConfig)bundle.getSerializable("widget");
			if (widget != null) {
				widgetSettings = AppUtils.parseQueryParams(widget.url);
				uuid = widgetSettings.get("uuid");
				String channelNumber = widgetSettings.get("channel_num");
				// A saved widget's own channel_num wins over the bundle's; a missing one gives -1,
				// which stops setup below.
				channelNum = channelNumber != null ? Integer.parseInt(channelNumber) : -1;
			}
			isNew = widget == null;
		}

		ChannelDatabase database = ChannelDatabase.getInstance(getContext());
		// Null when the channel is not in the database; the rebuild below runs only for an edited
		// widget.
		channel = database.getChannelByNum(channelNum);
		// An edited widget whose channel is no longer in the database gets a Channel rebuilt from
		// the saved label "[id] name" and the saved URL.
		if (channel == null && widgetSettings != null) {
			channel = new ChannelData();
			if (widget.apiKey != null && !widget.apiKey.isEmpty()) {
				// A non-empty apiKey marks the channel as private (type 1) and is kept in apiKey;
				// otherwise it is public (type 0).
				channel.type = 1;
				channel.apiKey = widget.apiKey;
			}
			else {
				channel.type = 0;
			}
			// Label "[abc] Temp" gives the channel id "abc" after the leading '[' is dropped and
			// everything from ']' on is cut, and the channel name "Temp".
			String channelId = widget.channelLabel.substring(1);
			channelId = channelId.replaceAll("].*", "");
			channel.channelId = channelId;
			String channelName = widget.channelLabel.replaceAll(".*] ", "");
			channel.name = channelName;
			Uri uri = Uri.parse(widgetSettings.get("url"));
			// Only scheme and authority are kept, so the path and query of the saved URL never
			// reach baseUrl.
			String baseUrl = uri.getScheme() + "://" + uri.getAuthority();
			channel.baseUrl = baseUrl;
		}

		// On bad input the result is sent and setup stops.
		if (bundle == null || channelNum < 0 || channel == null) {
			Toast.makeText(getContext(), getString(R.string.internal_error),
					Toast.LENGTH_SHORT).show();
			finishWithResult(null);
			return;
		}

		// The header is skipped when the host does not implement WidgetHeaderListener or the
		// fragment has been detached.
		if (listener != null) {
			String header = getString(R.string.numeric_display);
			listener.setHeader(header, "[" + channel.channelId + "] "
					+ channel.name,
					channel.type == 0 ? R.drawable.ic_public_40dp
							: R.drawable.ic_private_40dp);
		}

        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        overlay = view.findViewById(R.id.overlay);
		overlay.setVisibility(View.GONE);
		overlay.setOnTouchListener(new View.OnTouchListener() {
			// Prevent touches in overlay from being passed below it
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

        nameInput = view.findViewById(R.id.name);
		nameInput.addTextChangedListener(this);

        apiKeyInput = view.findViewById(R.id.api_key);
        apiKeyInput.addTextChangedListener(this);
        // API key text is forced to upper case as it is typed.
        apiKeyInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        apiKeyLayout = view.findViewById(R.id.apikey_layout);
        // The key input is shown only for private channels (type 1).
        if (channel.type != 1) apiKeyLayout.setVisibility(View.GONE);

        updateIntervalInput = view.findViewById(R.id.update_interval);
		// The interval input accepts only values in the 1 to 3600 range given to the filter.
		updateIntervalInput.setFilters(new InputFilter[]{ new ChartOptionsFragment.RangeInputFilter("1", "3600") });
		updateIntervalInput.addTextChangedListener(this);

		fieldAdapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_dropdown_item);
        fieldSpinner = view.findViewById(R.id.field);
		fieldSpinner.setAdapter(fieldAdapter);
		// Spinner changes go through the same change check as text edits.
		fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateOkVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		unitsInput = view.findViewById(R.id.units);
		unitsInput.addTextChangedListener(this);
		roundInput = view.findViewById(R.id.round);
		roundInput.addTextChangedListener(this);

		if (widget == null) {
			// Defaults for a new widget: 450 wide by 260 high, widget_type 2, a 60 update interval
			// and empty units and round, starting from the local numeric.html asset URL.
			uuid = UUID.randomUUID().toString();
			widget = new WidgetConfig();
			widget.sourceType = channel.type;
			widget.height = 260;
			widget.width = 450;
			widget.url = "file:///android_asset/numeric.html";
			if (widget.sourceType == 1) widget.apiKey = channel.apiKey;
			widgetSettings = AppUtils.parseQueryParams("file:///android_asset/numeric.html");
			widgetSettings.put("channel_num", String.valueOf(channelNum));
			widgetSettings.put("widget_type", String.valueOf(2));
			widgetSettings.put("update_interval", "60");
			widgetSettings.put("units", "");
			widgetSettings.put("round", "");
			widgetSettings.put("name", getString(R.string.numeric_display));
		}

		nameInput.setText(widgetSettings.get("name"));
		updateIntervalInput.setText(widgetSettings.get("update_interval"));
		// A single blank item stands in the spinner until the loader posts the real field names.
		fieldAdapter.add(" ");
		fieldAdapter.notifyDataSetChanged();
		unitsInput.setText(widgetSettings.get("units"));
		roundInput.setText(widgetSettings.get("round"));
		if (widget.sourceType == 1) apiKeyInput.setText(widget.apiKey);

		// Overlay and progress stay up during the field load, and the overlay's touch listener
		// swallows every touch meanwhile.
		overlay.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		// The field names are loaded off the UI thread; loadTask is kept so the loader can see
		// whether it was cancelled. The pool is shut down once the task is submitted, so its
		// thread ends with it.
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		loadTask = executorService.submit(new ChannelFieldsLoader(this));
		executorService.shutdown();
		// While menu is still null, the updateOkVisibility calls triggered by the setText lines
		// above return at once.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		menu.clear();
		inflater.inflate(R.menu.menu_add_ok_gauge, menu);
		// Both items start hidden; updateOkVisibility later shows item 1 when there are changes.
		this.menu.getItem(0).setVisible(false);
		this.menu.getItem(1).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			// The blank placeholder stands until the field list has loaded.
			if (fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).equals(" ")) {
				Toast.makeText(getContext(), R.string.choose_field, Toast.LENGTH_LONG).show();
				return true;
			}
			widget.sourceType = channel.type;
			// The first character of the chosen item is read as the field number, e.g. an item
			// starting with "3" gives 3.
			widget.fieldNumber = Integer.parseInt(fieldAdapter.getItem(
					fieldSpinner.getSelectedItemPosition()).substring(0,1));
			widgetSettings.put("uuid", uuid);
			// An empty interval is saved as 60.
			widgetSettings.put("update_interval", updateIntervalInput.getText().toString().isEmpty()
					? "60" : updateIntervalInput.getText().toString());
			// E.g. channel id abc and field 3 give baseUrl followed by
			// /channels/abc/fields/3/last.json.
			String url = channel.baseUrl + "/channels/"
					+ channel.channelId + "/fields/" + widget.fieldNumber + "/last.json";
			widgetSettings.put("url", url);
			widgetSettings.put("field", String.valueOf(widget.fieldNumber));
			// An empty name becomes the field string, the field number and the numeric display
			// string.
			widgetSettings.put("name", nameInput.getText().toString().isEmpty() ?
					getString(R.string.field) + " " + widget.fieldNumber + " "
							+ getString(R.string.numeric_display) :
					nameInput.getText().toString());
			widgetSettings.put("units", unitsInput.getText().toString());
			widgetSettings.put("round", roundInput.getText().toString());
			widget.title = widgetSettings.get("name");
			widget.channelLabel = "[" + channel.channelId + "] " + channel.name;
			// Every setting, including url and uuid, is encoded into the widget's URL query.
			widget.url = AppUtils.buildQueryUrl(widget.url, widgetSettings);

			// For a private channel the key typed in the form replaces the stored one.
			if (widget.sourceType == 1) widget.apiKey = apiKeyInput.getText().toString();
			finishWithResult(widget);
		}

		// OK and every other item return false; only the blank-field case returns true.
		return false;
	}

    /**
     * A null config broadcasts cancel=true, otherwise the widget. The broadcast is limited to this
     * app's package and is skipped when there is no activity, while the "closed" opcode goes to
     * the parent manager's channel_op result in both cases.
     */
    public void finishWithResult(WidgetConfig config) {
		// Hide Ok button while exiting
		if (menu != null) menu.getItem(1).setVisible(false);
        Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
        if (config == null) {
			intent.putExtra("cancel", true);
		}
        else {
			intent.putExtra("widget", config);
		}

        // Get calling activity
        Activity activity = getActivity();
        if (activity != null) {
            activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        }
        Bundle result = new Bundle();
        result.putString("opcode", "closed");

        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

	/**
	 * Unchanged when the stored value is missing and the text is empty, or when the two are equal;
	 * e.g. stored "60" with text "60" gives false, and stored null with text "" also gives false.
	 */
	private boolean isFieldChanged(String field, String text) {
    	String current = widgetSettings.get(field);
    	return (current == null && !text.isEmpty())
				|| (current != null && !current.equals(text));
	}

	public void updateOkVisibility() {
    	if (menu == null) return; // Not in an active state

    	// Flags are ORed so any one difference shows OK; the field comparison is skipped while the
    	// blank placeholder is selected.
    	boolean isChanged = isNew;
    	isChanged |= isFieldChanged("name", nameInput.getText().toString());
		isChanged |= isFieldChanged("update_interval", updateIntervalInput.getText().toString());
    	if (!fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).equals(" "))
    		isChanged |= widget.fieldNumber != Integer.parseInt(
    				fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).substring(0,1));
    	isChanged |= isFieldChanged("units", unitsInput.getText().toString());
    	isChanged |= isFieldChanged("round", roundInput.getText().toString());
    	if (widget.sourceType == 1) {
			// For a private widget the key counts as changed unless it equals widget.apiKey
			// exactly.
			isChanged |= !apiKeyInput.getText().toString().equals(widget.apiKey);
		}
		menu.getItem(1).setVisible(isChanged);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that is not a WidgetHeaderListener throws here; the toast shows and listener
			// stays null, so no header is set.
			listener = (WidgetHeaderListener)context;
		} catch (Exception ex) {
			Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateOkVisibility();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A confirm dialog that is open is resized to the new screen width in dp.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.setDialogWidth(newConfig.screenWidthDp);
		}
	}
}
