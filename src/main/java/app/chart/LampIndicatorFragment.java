/*
 * Edits or creates a lamp indicator widget for one channel. The form holds a name, update
 * interval, lamp colour, field, condition with a threshold value, and a list of extra colour
 * regions. Starting values come from the query parameters of the saved widget url, or from
 * defaults for a new widget. They stay in params as the baseline that updateMenuState compares
 * every edit against to show or hide the OK item. On OK the form is validated, written into params
 * and the widget url, and the widget is broadcast; an unusable channel broadcasts a cancel
 * instead. The field list itself is filled by a background LampFieldListLoader.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;
import yuku.ambilwarna.AmbilWarnaDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The fragment itself is the text watcher for the name and API key fields, so any change there
 * re-evaluates the menu.
 */
public class LampIndicatorFragment extends Fragment implements TextWatcher {
	/**
	 * Read from the arguments, then replaced by the channel_num parameter of a saved widget, or -1
	 * when that parameter is missing.
	 */
	public int channelNum;
	public WidgetConfig widget;
	public ChannelData channelInfo;
	/**
	 * True only when no widget was passed in; then updateMenuState always offers OK.
	 */
	public boolean isNew;
	/**
	 * Holds the saved widget's uuid, or a fresh random one for a new widget, and is written into
	 * params on OK.
	 */
	public String uuid;
	public CardView colorPreview;
	public RecyclerView regionsView;
	public RegionAdapter regionAdapter;
	public EditText nameEdit;
	public EditText updateIntervalEdit;
	public EditText hexColorEdit;
	public Menu menu;
	/**
	 * Colour regions edited in place by RegionAdapter rows, serialised by buildRegionsString and
	 * restored by loadRegions.
	 */
	public List<ChartEntry> regions = new ArrayList<>();
	public ArrayAdapter<String> fieldAdapter;
	public ArrayAdapter<String> conditionAdapter;
	public WidgetHeaderListener m_callback;
	public EditText valueEdit;
	public LinearLayout apiKeyLayout;
	public EditText apiKeyEdit;
	public Spinner fieldSpinner;
	public Spinner conditionSpinner;
	public ProgressBar progressBar;
	public LinearLayout overlay;
	public ConfirmDialog confirmDialog;
	/**
	 * Query parameters of the widget url. They hold the starting values that isFieldChanged
	 * compares against until OK overwrites them.
	 */
	public HashMap<String, String> params;
	/**
	 * Handle of the field-list load submitted at the end of onViewCreated.
	 */
	public Future<?> future;

	public LampIndicatorFragment() {
		super(R.layout.fragment_add_lamp_indicator);
	}

	/**
	 * Replaces the list with one ChartEntry per ';'-separated piece. A null string leaves the list
	 * as it is, while an empty string still yields one piece, because split returns the whole
	 * string. The adapter is notified either way, so regionAdapter must already exist.
	 */
	public final void loadRegions(String regionParameters) {
		if (regionParameters != null) {
			String[] regionParams = regionParameters.split(";");
			regions.clear();
			for (String regionParam : regionParams) {
				ChartEntry region = new ChartEntry(regionParam);
				regions.add(region);
			}
		}
		regionAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds each entry of regions to a row holding a condition spinner, value, hex colour, colour
	 * swatch and delete icon. Each row writes edits straight into its ChartEntry: xValue holds the
	 * condition index, yValue the threshold and extra the six-digit hex colour. Every change calls
	 * updateMenuState.
	 */
	public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {

		/**
		 * Taken from the parent view in onCreateViewHolder.
		 */
		public Context context;
		public final LampIndicatorFragment owner = LampIndicatorFragment.this;
		public final LampIndicatorFragment outer = LampIndicatorFragment.this;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public class RegionViewHolder extends RecyclerView.ViewHolder {
			public Spinner conditionSpinner;
			public EditText valueEdit;
			public EditText colorEdit;
			public CardView colorPreview;
			public ImageView deleteButton;

			public RegionViewHolder(View view) {
				super(view);
				conditionSpinner = view.findViewById(R.id.condition);
				valueEdit = view.findViewById(R.id.value);
				colorEdit = view.findViewById(R.id.hex_color);
				colorPreview = view.findViewById(R.id.color_img);
				deleteButton = view.findViewById(R.id.delete_img);
			}
		}

		// Create new views (invoked by the layout manager)
		@Override
		public RegionViewHolder onCreateViewHolder(ViewGroup parent,
		                                           int viewType) {
			// create a new view
			context = parent.getContext();
			View v = LayoutInflater.from(context)
					.inflate(R.layout.lamp_color_region, parent, false);
			return new RegionViewHolder(v);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final RegionViewHolder holder, final int i) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element
			final ChartEntry region = regions.get(i);
			holder.conditionSpinner.setAdapter(conditionAdapter);
			// xValue is the condition index as a decimal string; for example "2" selects the third
			// condition.
			holder.conditionSpinner.setSelection(Integer.parseInt(region.xValue));
			holder.valueEdit.setText(region.yValue);
			// Subtracting 16777216 (0x1000000) sets the alpha byte to ff. For example, "e56000" is
			// 0xE56000, and 0xE56000 - 0x1000000 as an int is 0xFFE56000, which is opaque.
			holder.colorPreview.setCardBackgroundColor(Integer.parseInt(region.extra, 16) - 16777216);
			holder.colorEdit.setText(region.extra);
			holder.conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					region.xValue = Integer.toString(position);
					updateMenuState();
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			// Accepts digits plus a sign and a decimal point.
			holder.valueEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
			holder.valueEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					// Text that does not parse as a float turns red and returns before the region
					// or the menu is touched.
					if (!s.toString().isEmpty()) {
						try {
							Float.parseFloat(s.toString());
						} catch (Exception e) {
							holder.valueEdit.setTextColor(Color.RED);
							return;
						}
					}
					holder.valueEdit.setTextColor(AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor));
					// An emptied field keeps the last value, which must stay a number.
					if (!s.toString().isEmpty())
						region.yValue = s.toString();
					updateMenuState();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			holder.colorEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					// Only a full six-digit hex string updates the preview; anything shorter shows
					// opaque white and stores "ffffff" so the region stays parseable.
					if (holder.colorEdit.getText().length() == 6) {
						int color = Integer.parseInt(holder.colorEdit.getText().toString(), 16);
						holder.colorPreview.setCardBackgroundColor(color - 16777216);
					} else
						holder.colorPreview.setCardBackgroundColor(0xFFFFFF - 16777216);
					region.extra = holder.colorEdit.getText().length() == 6 ? s.toString() : "ffffff";
					updateMenuState();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			holder.colorPreview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The picker opens on the current colour, or on white when the text is not six
					// characters long.
					String hexColor = holder.colorEdit.getText().toString();
					if (hexColor.length() != 6) {
						hexColor = "FFFFFF";
					}
					AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(getContext(), Integer.parseInt(hexColor, 16), new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@SuppressLint("SetTextI18n")
						public void onOk(AmbilWarnaDialog dialog, int color) {
							// The alpha byte is masked off and the hex string is left-padded to
							// six digits. For example, 0xFF0000FF gives "ff" and then "0000ff".
							StringBuilder myColor = new StringBuilder(Integer.toString(color & 0xFFFFFF, 16));
							while (myColor.length() < 6) {
								myColor.insert(0, "0");
							}
							holder.colorEdit.setText(myColor);
							region.extra = myColor.toString();
							updateMenuState();
						}

						public void onCancel(AmbilWarnaDialog dialog) {

						}
					});
					colorPickerDialog.show();
				}
			});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The last remaining region is removed at once; with two or more, a
					// confirmation dialog comes first. i is the position at bind time.
					if (regions.size() <= 1) {
						regions.remove(i);
						updateMenuState();
						regionAdapter.notifyDataSetChanged();
					} else
						confirmDelete(i);
				}
			});
		}

		/**
		 * The dialog is kept in confirmDialog so onConfigurationChanged can refit its width. The
		 * empty negative listener is still needed, because ConfirmDialog.onStop calls it whenever
		 * no button was tapped.
		 */
		private void confirmDelete(final int position) {
			confirmDialog = new ConfirmDialog(getActivity());
			confirmDialog.title = getContext().getString(R.string.delete_region);
			confirmDialog.message = getContext().getString(R.string.confirm);
			confirmDialog.positiveText = getContext().getString(android.R.string.yes);
			confirmDialog.negativeText = getContext().getString(android.R.string.no);
			confirmDialog.positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// All rows are rebound, because every later position shifts down by one.
					regions.remove(position);
					updateMenuState();
					regionAdapter.notifyDataSetChanged();
				}

			};
			confirmDialog.negativeListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			confirmDialog.show();
		}

		@Override
		public int getItemCount() {
			return regions.size();
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the detached fragment keeps no reference to its host.
		this.m_callback = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.action_add) {
			// A new region is appended at the end of the list. Add is offered only while fewer
			// than nine regions exist; see updateMenuState.
			ChartEntry region = new ChartEntry(String.valueOf(regions.size()), "0", "0", "e56000");
			regions.add(region);
			updateMenuState();
			regionAdapter.notifyDataSetChanged();
		} else if (menuItem.getItemId() == R.id.action_ok) {
			// An empty or non-numeric threshold becomes null here, so it falls into the toast
			// branch below.
			String valueStr = valueEdit.getText().toString();
			try {
				Float.parseFloat(valueStr);
			} catch (Exception e) {
				valueStr = null;
			}
			if (valueStr == null || valueStr.isEmpty()) {
				Toast.makeText(getContext(), R.string.invalid_value_condition, Toast.LENGTH_SHORT).show();
			} else if (fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).equals(" ")) {
				// The blank placeholder stands until the field list has loaded.
				Toast.makeText(getContext(), R.string.choose_field, Toast.LENGTH_SHORT).show();
			} else {
				// The threshold is normalised through Float: "7.00" becomes "7.0" and then "7",
				// and "2.50" becomes "2.5".
				valueStr = new StringBuilder().append(Float.parseFloat(valueStr)).toString();
				if (valueStr.endsWith(".0")) {
					valueStr = valueStr.replaceAll("\\.0", "");
				}
				this.widget.sourceType = channelInfo.type;
				// Only the first character of the selected entry is read as the field number, so
				// entries must start with a single digit.
				this.widget.fieldNumber = Integer.parseInt(fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).substring(0, 1));
				params.put("uuid", uuid);
				// A blank interval defaults to 60, and a colour that is not six characters long
				// defaults to 00ff00.
				params.put("update_interval", updateIntervalEdit.getText().toString().isEmpty() ? "60" : updateIntervalEdit.getText().toString());
				params.put("color", hexColorEdit.getText().toString().length() != 6 ? "00ff00" : hexColorEdit.getText().toString());
				params.put("condition", String.valueOf(conditionSpinner.getSelectedItemPosition()));
				params.put("value", valueStr);
				String url = channelInfo.baseUrl + "/channels/" + channelInfo.channelId + "/fields/" + this.widget.fieldNumber + "/last.json";
				params.put("url", url);
				params.put("regions", buildRegionsString());
				params.put("field", String.valueOf(this.widget.fieldNumber));
				params.put("name", nameEdit.getText().toString().isEmpty() ? getString(R.string.lamp_indicator) : nameEdit.getText().toString());

				// The name set just above is never empty, because a blank entry is replaced by the
				// lamp indicator label.
				this.widget.title = params.get("name");
				this.widget.channelLabel = new StringBuilder("[").append(channelInfo.channelId).append("] ").append(channelInfo.name).toString();
				// The stored url is rebuilt from the current widget url and the whole params map
				// via AppUtils.buildQueryUrl.
				this.widget.url = AppUtils.buildQueryUrl(this.widget.url, params);
				// The API key is saved only for type 1 channels.
				if (this.widget.sourceType == 1) {
					this.widget.apiKey = apiKeyEdit.getText().toString();
				}
				sendWidgetResult(this.widget);
			}
		}
		return false;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// For a saved widget, the channel number, uuid and start values all come from the query of
		// its url, overriding the channel_num argument.
		Bundle args = this.getArguments();
		if (args != null) {
			channelNum = args.getInt("channel_num");
			this.widget = (WidgetConfig) args.getSerializable("widget");
			if (this.widget != null) {
				params = AppUtils.parseQueryParams(this.widget.url);
				uuid = params.get("uuid");
				String channel_num = params.get("channel_num");
				this.channelNum = channel_num != null ? Integer.parseInt(channel_num) : -1;

			}
			isNew = this.widget == null;
		}
		channelInfo = ChannelDatabase.getInstance(getContext()).getChannelByNum(channelNum);
		// If the channel is not in the database, it is rebuilt from the saved widget: the label
		// has the form "[id] name" and the base URL comes from the saved url parameter.
		if (channelInfo == null && params != null) {
			channelInfo = new ChannelData();
			if (widget.apiKey == null || widget.apiKey.isEmpty()) {
				channelInfo.type = 0;
			} else {
				channelInfo.type = 1;
				channelInfo.apiKey = widget.apiKey;
			}
			// For example, "[42] Weather" gives channelId "42" (drop the bracket, then everything
			// from ']') and name "Weather" (drop everything through '] ').
			channelInfo.channelId = widget.channelLabel.substring(1).replaceAll("].*", "");
			channelInfo.name = widget.channelLabel.replaceAll(".*] ", "");
			Uri uri = Uri.parse(params.get("url"));
			channelInfo.baseUrl = uri.getScheme() + "://" + uri.getAuthority();
		}
		// Without arguments, a usable channel number or channel data, an error toast is shown and
		// a cancel result is sent.
		if (args == null || channelNum < 0 || channelInfo == null) {
			Toast.makeText(getContext(), getResources().getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
			sendWidgetResult(null);
			return;
		}
		// m_callback is null when the host does not implement WidgetHeaderListener; the header is
		// then skipped.
		if (m_callback != null) {
			m_callback.setHeader(getString(R.string.lamp_indicator),
					new StringBuilder("[").append(channelInfo.channelId).append("] ").append(channelInfo.name).toString(),
					channelInfo.type == 0 ? R.drawable.ic_public_40dp : R.drawable.ic_private_40dp);
		}
		regionAdapter = new RegionAdapter();
		regionsView = view.findViewById(R.id.regions_view);
		regionsView.setLayoutManager(new LinearLayoutManager(getContext()));
		regionsView.setNestedScrollingEnabled(false);
		regionsView.setAdapter(regionAdapter);
		// No detached row views of view type 0 are pooled, so a row dropped from the list is not
		// reused for another position.
		regionsView.getRecycledViewPool().setMaxRecycledViews(0, 0);
		nameEdit = view.findViewById(R.id.name);
		nameEdit.addTextChangedListener(this);
		nameEdit.requestFocus();
		apiKeyEdit = view.findViewById(R.id.api_key);
		apiKeyEdit.addTextChangedListener(this);
		// Letters typed into the API key are upper-cased.
		apiKeyEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		apiKeyLayout = view.findViewById(R.id.apikey_layout);
		// The API key row is shown only for type 1 channels.
		if (channelInfo.type != 1)
			apiKeyLayout.setVisibility(View.GONE);
		updateIntervalEdit = view.findViewById(R.id.update_interval);
		updateIntervalEdit.setFilters(new InputFilter[]{new ChartOptionsFragment.RangeInputFilter("1", "3600")});
		updateIntervalEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateMenuState();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Callers can hide the update interval row through the hide_update_interval argument; its
		// value is still saved on OK.
		boolean hideUpdateInterval = args.getBoolean("hide_update_interval", false);
		if (hideUpdateInterval)
			view.findViewById(R.id.update_interval_layout).setVisibility(View.GONE);
		else
			view.findViewById(R.id.update_interval_layout).setVisibility(View.VISIBLE);

		colorPreview = view.findViewById(R.id.color_img);
		hexColorEdit = view.findViewById(R.id.hex_color);
		// Works the same way as the region rows' picker, except that the chosen colour goes only
		// into hexColorEdit, whose watcher updates the preview.
		colorPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String hexColor = hexColorEdit.getText().toString();
				if (hexColor.length() != 6) {
					hexColor = "ffffff";
				}
				AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(getContext(), Integer.parseInt(hexColor, 16), new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@SuppressLint("SetTextI18n")
					public void onOk(AmbilWarnaDialog dialog, int color) {
						StringBuilder myColor = new StringBuilder(Integer.toString(color & 0xFFFFFF, 16));
						while (myColor.length() < 6) {
							myColor.insert(0, "0");
						}
						hexColorEdit.setText(myColor);
						updateMenuState();
					}

					public void onCancel(AmbilWarnaDialog dialog) {
					}
				});
				colorPickerDialog.show();
			}
		});

		hexColorEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (hexColorEdit.getText().length() == 6) {
					int color = Integer.parseInt(hexColorEdit.getText().toString(), 16);
					colorPreview.setCardBackgroundColor(color - 16777216);
				} else
					colorPreview.setCardBackgroundColor(0xFFFFFF);
				updateMenuState();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Starts empty; the blank placeholder added below stays until the loader fills in the
		// channel's fields.
		fieldAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
		fieldSpinner = view.findViewById(R.id.field);
		fieldSpinner.setAdapter(fieldAdapter);
		fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				updateMenuState();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// The same adapter also feeds every region row's condition spinner.
		conditionAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(R.array.condition));
		conditionSpinner = view.findViewById(R.id.condition);
		conditionSpinner.setAdapter(conditionAdapter);
		conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				updateMenuState();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		valueEdit = view.findViewById(R.id.value);
		valueEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
		valueEdit.addTextChangedListener(new TextWatcher() {
			// Invalid text turns red and returns without re-evaluating the menu.
			public void afterTextChanged(Editable s) {
				if (!s.toString().isEmpty()) {
					try {
						Float.parseFloat(s.toString());
					} catch (Exception e) {
						valueEdit.setTextColor(Color.RED);
						return;
					}
				}
				valueEdit.setTextColor(AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor));
				updateMenuState();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		progressBar = view.findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
		overlay = view.findViewById(R.id.overlay);
		overlay.setVisibility(View.GONE);
		// The overlay consumes every touch, which blocks the form while the field list loads.
		overlay.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// New widget: fresh uuid, lamp asset page and default parameters; isNew stays true so OK
		// is offered at once.
		if (widget == null) {
			uuid = UUID.randomUUID().toString();
			widget = new WidgetConfig();
			this.widget.sourceType = channelInfo.type;
			// The default widget size is 450 by 260, and the lamp page comes from the app assets.
			widget.width = 450;
			widget.height = 260;
			widget.url = "file:///android_asset/lamp.html";
			if (channelInfo.type == 1) {
				this.widget.apiKey = channelInfo.apiKey;
			}
			params = AppUtils.parseQueryParams(widget.url);
			params.put("channel_num", String.valueOf(channelNum));
			// These defaults also become the baseline for isFieldChanged, so a new widget starts
			// with no changed fields beyond isNew.
			params.put("widget_type", String.valueOf(3));
			params.put("update_interval", "60");
			params.put("color", "e56000");
			params.put("condition", "0");
			params.put("value", "0");
			params.put("name", getString(R.string.lamp_indicator));
		}
		// The views are filled from params, so an untouched form matches the baseline.
		nameEdit.setText(params.get("name"));
		updateIntervalEdit.setText(params.get("update_interval"));
		hexColorEdit.setText(params.get("color"));
		loadRegions(params.get("regions"));
		// The blank placeholder keeps the spinner non-empty; both OK and updateMenuState skip it.
		fieldAdapter.add(" ");
		fieldAdapter.notifyDataSetChanged();
		// condition must be a decimal index into R.array.condition.
		conditionSpinner.setSelection(Integer.parseInt(params.get("condition")));
		valueEdit.setText(params.get("value"));
		if (this.widget.sourceType == 1)
			apiKeyEdit.setText(this.widget.apiKey);
		// The menu items are created hidden and are shown by updateMenuState.
		setHasOptionsMenu(true);
		// The form is blocked before the load starts; LampFieldListLoader is given this fragment.
		overlay.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		// The pool is shut down once the load is submitted, so its thread ends with the load.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		future = executor.submit(new LampFieldListLoader(this));
		executor.shutdown();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a region delete dialog that is showing is refit to the new width.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.setDialogWidth(newConfig.screenWidthDp);
		}
	}

	/**
	 * Joins the regions with ';', the inverse of loadRegions' split. Two regions whose toString
	 * texts are a and b give "a;b", and an empty list gives "".
	 */
	public final String buildRegionsString() {
		StringBuilder regionsParam = new StringBuilder();
		for (int i = 0; i < regions.size(); i++) {
			ChartEntry entry = regions.get(i);
			if (i != 0) {
				regionsParam.append(";");
			}
			regionsParam.append(entry.toString());
		}
		return regionsParam.toString();
	}

	/**
	 * A null widget sends cancel=true instead of a widget. The broadcast is limited to this app's
	 * package, and a "closed" opcode is posted under the channel_op result key to the parent
	 * fragment manager.
	 */
	public final void sendWidgetResult(WidgetConfig widget) {
		if (menu != null) {
			// Item 1 is hidden so it is not offered again once the result is sent.
			menu.getItem(1).setVisible(false);
		}

		Intent intent = new Intent("com.elsarel.thingshow.widget_changed");
		if (widget == null) {
			intent.putExtra("cancel", true);
		} else {
			intent.putExtra("widget", widget);
		}
		// getActivity() is null once detached; the broadcast is then skipped, but the fragment
		// result is still posted.
		if (getActivity() != null)
			getActivity().sendBroadcast(intent.setPackage(getActivity().getPackageName()));

		Bundle bundle = new Bundle();
		bundle.putString("opcode", "closed");
		getParentFragmentManager().setFragmentResult("channel_op", bundle);
	}

	/**
	 * A key missing from params counts as changed only when the text is non-empty; a present key
	 * counts as changed when the text differs. For example, no "regions" key with no regions gives
	 * "", which is unchanged.
	 */
	public final boolean isFieldChanged(String key, String value) {
		String originalValue = params.get(key);
		return originalValue == null && !value.isEmpty() ||
				originalValue != null && !originalValue.equals(value);
	}

	/**
	 * Shows item 1 when the widget is new, when any form value differs from params, or when the
	 * chosen field or the API key differs from the widget. Item 0 is shown only while fewer than
	 * nine regions exist.
	 */
	public final void updateMenuState() {
		if (menu == null)
			return;
		boolean widget_changed = isNew;
		widget_changed |= isFieldChanged("name", nameEdit.getText().toString());
		widget_changed |= isFieldChanged("update_interval", updateIntervalEdit.getText().toString());
		widget_changed |= isFieldChanged("color", hexColorEdit.getText().toString());
		widget_changed |= isFieldChanged("condition", String.valueOf(conditionSpinner.getSelectedItemPosition()));
		widget_changed |= isFieldChanged("value", valueEdit.getText().toString());
		// The blank placeholder never counts as a field change.
		widget_changed |= !fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).equals(" ") &&
				widget.fieldNumber != Integer.parseInt(fieldAdapter.getItem(fieldSpinner.getSelectedItemPosition()).substring(0, 1));
		// The API key counts only for type 1 widgets.
		widget_changed |= widget.sourceType == 1 && !apiKeyEdit.getText().toString().equals(widget.apiKey);
		widget_changed |= isFieldChanged("regions", buildRegionsString());
		menu.getItem(1).setVisible(widget_changed);
		menu.getItem(0).setVisible(regions.size() < 9);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that is not a WidgetHeaderListener throws ClassCastException here; the toast
			// is shown and m_callback stays null.
			this.m_callback = (WidgetHeaderListener)context;
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so that updateMenuState and sendWidgetResult can toggle items 0 and 1.
		this.menu = menu;
		menu.clear();
		inflater.inflate(R.menu.menu_add_ok_lamp, this.menu);
		this.menu.getItem(0).setVisible(false);
		this.menu.getItem(1).setVisible(false);
	}

	/**
	 * Runs for the name and API key fields.
	 */
	public void afterTextChanged(Editable s) {
		updateMenuState();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
