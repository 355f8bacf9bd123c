/*
 * Edits the query-string options of a chart url and reports the edited url back to the app.
 * onViewCreated reads the arguments, parses the url into originalOptions, wires every form
 * control, hides rows according to the single, group and sameInterval flags, and fills the
 * controls from the parsed options. Each text or selection change calls updateSaveState, which
 * rebuilds a map from the controls through collectOptions, compares it with originalOptions, shows
 * or hides the save menu item and colours the labels of changed options. Choosing the ok action
 * calls sendResult, which sends a broadcast restricted to this package with the rebuilt url and
 * posts a "closed" fragment result. updateSaveState does nothing until onCreateOptionsMenu has
 * stored the menu.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;
import yuku.ambilwarna.AmbilWarnaDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Controls and state are public fields set in onViewCreated; collectOptions and updateSaveState
 * read the controls directly, so they can only run once the view has been built.
 */
public class ChartOptionsFragment extends Fragment
		implements TextWatcher, AdapterView.OnItemSelectedListener {

	/**
	 * Spinner position used when the url has no value for a key; for the four interval spinners,
	 * position 0 is also the one collectOptions leaves out of the map.
	 */
	public static final int DEFAULT_INDEX = 0;

	/**
	 * Stored by onCreateOptionsMenu; item 1 is the save action that updateSaveState shows or
	 * hides. While this is null, updateSaveState does nothing.
	 */
	public Menu menu;

	/**
	 * The hosting context cast in onAttach and cleared in onDetach; used in onViewCreated to set
	 * the header.
	 */
	public WidgetHeaderListener listener;

	/**
	 * Taken from the "idx" argument, -1 when absent; sendResult only forwards it when it is zero
	 * or more.
	 */
	public int index;

	public TextView nameLabel;
	public TextView apiKeyLabel;
	public TextView titleLabel;
	public TextView xAxisLabel;
	public TextView yAxisLabel;
	public TextView colorLabel;
	public TextView bgColorLabel;
	public TextView typeLabel;
	public TextView dynamicLabel;
	public TextView intervalLabel;
	public TextView daysLabel;
	public TextView resultsLabel;
	public TextView startDateLabel;
	public TextView endDateLabel;
	public TextView timescaleLabel;
	public TextView averageLabel;
	public TextView medianLabel;
	public TextView sumLabel;
	public TextView roundLabel;
	public TextView dataMinLabel;
	public TextView dataMaxLabel;
	public TextView yAxisMinLabel;
	public TextView yAxisMaxLabel;

	/**
	 * The chart url as passed in; sendResult rebuilds the outgoing url from it and the collected
	 * options.
	 */
	public String url;
	/**
	 * Baseline options parsed from url and normalised in onViewCreated; updateSaveState compares
	 * it with collectOptions to decide whether anything changed.
	 */
	public HashMap<String, String> originalOptions;

	/**
	 * Set only in single mode. There name falls back to an empty string and is never null, while a
	 * null apiKey keeps the key row hidden and leaves the key out of the broadcast.
	 */
	public String name;
	public String apiKey;

	public EditText nameEdit;
	public EditText apiKeyEdit;
	public EditText titleEdit;
	public EditText xAxisEdit;
	public EditText yAxisEdit;
	public EditText hexColorEdit;
	public EditText hexBgColorEdit;
	public EditText daysEdit;
	public EditText resultsEdit;
	public EditText updateIntervalEdit;
	public EditText startDateEdit;
	public EditText endDateEdit;
	public EditText roundingEdit;
	public EditText dataMinEdit;
	public EditText dataMaxEdit;
	public EditText yAxisMinEdit;
	public EditText yAxisMaxEdit;

	public CardView colorImage;
	public CardView bgColorImage;

	public Spinner typeSpinner;
	public Spinner timescaleSpinner;
	public Spinner averageSpinner;
	public Spinner medianSpinner;
	public Spinner sumSpinner;
	public Spinner dynamicSpinner;

	/**
	 * Keeps the interval text while the dynamic spinner is on false, so that switching back to
	 * true restores it into updateIntervalEdit.
	 */
	public String updateInterval = "";
	/**
	 * Dates held as text that begins in the yyyy-MM-dd layout parseDate reads, or empty when
	 * unset; collectOptions keeps only their first ten characters.
	 */
	public String startDate;
	public String endDate;
	/**
	 * Mode flags from the arguments: single and group hide different rows, and sameInterval
	 * changes which rows a single or group edit shows and how the date pickers and clear buttons
	 * behave.
	 */
	public boolean single;
	public boolean group;
	public boolean sameInterval;
	/**
	 * Set only in group mode without a shared interval, when a start date is picked; it is sent
	 * with the result.
	 */
	public boolean groupDateChanged = false;

	/**
	 * Resized to the new screen width in onConfigurationChanged while it is showing.
	 */
	public ConfirmDialog dialog;

	public boolean broadcastAllowed = true;

	/**
	 * Passes the layout to the Fragment constructor so the framework inflates it; onViewCreated
	 * then looks up the views in it.
	 */
	public ChartOptionsFragment() {
		super(R.layout.fragment_chart_options);
	}

	/**
	 * Takes the host as the header listener; a failed cast shows the internal error toast instead.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// If the host does not implement WidgetHeaderListener, listener stays null and the header
			// is not set.
			listener = (WidgetHeaderListener)context;
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.internal_error,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// A missing argument bundle is reported to listeners as a cancel through sendResult.
		if (args == null) {
			Toast.makeText(getContext(), getString(R.string.internal_error),
					Toast.LENGTH_SHORT).show();
			sendResult(true);
		}
		int type = args.getInt("type", -1);
		// The header icon follows the "type" argument: 0, 1 and 2 pick their own drawables, 4
		// passes -1, and any other value, including the -1 default, keeps the launcher icon.
		if (listener != null) {
			int icon = R.drawable.ic_launcher;
			if (type == 0) {
				icon = R.drawable.ic_public_40dp;
			} else if (type == 1) {
				icon = R.drawable.ic_private_40dp;
			} else if (type == 2) {
				icon = R.drawable.ic_virtual_40dp;
			} else if (type == 4) {
				icon = -1;
			}
			listener.setHeader(args.getString("title"), args.getString("subtitle"), icon);
		}
		index = args.getInt("idx", -1);
		url = args.getString("url");
		// collectOptions never produces width, height, api_key or short_title and writes colours
		// without '#', so these are dropped from the baseline here; otherwise an unchanged form
		// would still differ from it and show the save action.
		originalOptions = AppUtils.parseQueryParams(url);
		originalOptions.remove("width");
		originalOptions.remove("height");
		originalOptions.remove("api_key");
		String paramColor;
		paramColor = originalOptions.get("color");
		if (paramColor != null) {
			// A colour of "#00ff00" becomes "00ff00", the same form the hex fields hold and
			// collectOptions writes.
			originalOptions.put("color", paramColor.replaceAll("#", ""));
		}
		paramColor = originalOptions.get("bgcolor");
		if (paramColor != null) {
			originalOptions.put("bgcolor", paramColor.replaceAll("#", ""));
		}
		if (originalOptions.get("short_title") != null) {
			originalOptions.remove("short_title");
		}

		// These flags are read before any view is wired because most rows below are shown or
		// hidden by them.
		group = args.getBoolean("group", false);
		single = args.getBoolean("single", false);
		sameInterval = args.getBoolean("sameinterval", false);

		if (single) {
			// A widget without short_title comes with no name; an empty name keeps the widget's own title.
			name = args.getString("name", "");
			apiKey = args.getString("api_key", null);
		}

		nameLabel = view.findViewById(R.id.text_name);
		apiKeyLabel = view.findViewById(R.id.text_api_key);
		titleLabel = view.findViewById(R.id.text_title);
		// Every label gets the same listener, which finds the description by comparing the label's
		// shown text with the label strings.
		titleLabel.setOnClickListener(descriptionClickListener);
		xAxisLabel = view.findViewById(R.id.text_xaxis);
		xAxisLabel.setOnClickListener(descriptionClickListener);
		yAxisLabel = view.findViewById(R.id.text_yaxis);
		yAxisLabel.setOnClickListener(descriptionClickListener);
		colorLabel = view.findViewById(R.id.text_color);
		colorLabel.setOnClickListener(descriptionClickListener);
		bgColorLabel = view.findViewById(R.id.text_bgcolor);
		bgColorLabel.setOnClickListener(descriptionClickListener);
		typeLabel = view.findViewById(R.id.text_type);
		typeLabel.setOnClickListener(descriptionClickListener);
		dynamicLabel = view.findViewById(R.id.text_dynamic);
		dynamicLabel.setOnClickListener(descriptionClickListener);
		intervalLabel = view.findViewById(R.id.text_interval);
		intervalLabel.setOnClickListener(descriptionClickListener);
		startDateLabel = view.findViewById(R.id.text_startdate);
		startDateLabel.setOnClickListener(descriptionClickListener);
		endDateLabel = view.findViewById(R.id.text_enddate);
		endDateLabel.setOnClickListener(descriptionClickListener);
		daysLabel = view.findViewById(R.id.text_days);
		daysLabel.setOnClickListener(descriptionClickListener);
		resultsLabel = view.findViewById(R.id.text_results);
		resultsLabel.setOnClickListener(descriptionClickListener);
		timescaleLabel = view.findViewById(R.id.text_timescale);
		timescaleLabel.setOnClickListener(descriptionClickListener);
		averageLabel = view.findViewById(R.id.text_average);
		averageLabel.setOnClickListener(descriptionClickListener);
		medianLabel = view.findViewById(R.id.text_median);
		medianLabel.setOnClickListener(descriptionClickListener);
		sumLabel = view.findViewById(R.id.text_sum);
		sumLabel.setOnClickListener(descriptionClickListener);
		roundLabel = view.findViewById(R.id.text_round);
		roundLabel.setOnClickListener(descriptionClickListener);
		dataMinLabel = view.findViewById(R.id.text_datamin);
		dataMinLabel.setOnClickListener(descriptionClickListener);
		dataMaxLabel = view.findViewById(R.id.text_datamax);
		dataMaxLabel.setOnClickListener(descriptionClickListener);
		yAxisMinLabel = view.findViewById(R.id.text_yaxismin);
		yAxisMinLabel.setOnClickListener(descriptionClickListener);
		yAxisMaxLabel = view.findViewById(R.id.text_yaxismax);
		yAxisMaxLabel.setOnClickListener(descriptionClickListener);

		nameEdit = view.findViewById(R.id.op_name);
		// The fragment itself is the watcher here, so every edit ends in updateSaveState; the name
		// row is visible only in single mode.
		nameEdit.addTextChangedListener(this);
		if (single) {
			view.findViewById(R.id.view_name)
					.setVisibility(View.VISIBLE);
		}

		apiKeyEdit = view.findViewById(R.id.op_api_key);
		apiKeyEdit.addTextChangedListener(this);
		// AllCaps upper-cases text as it is entered into the key field.
		apiKeyEdit.setFilters(new InputFilter[]{
				new InputFilter.AllCaps()});
		if (single) {
			// The key row appears only for a single edit that was given a key.
			if (apiKey != null) {
				view.findViewById(R.id.view_api_key)
						.setVisibility(View.VISIBLE);
			}
		}

		titleEdit = view.findViewById(R.id.op_title);
		titleEdit.addTextChangedListener(this);
		// Title and axis rows are hidden for a single chart; the titleEdit and axis fields are
		// still filled and collected.
		if (single) {
			view.findViewById(R.id.view_title)
					.setVisibility(View.GONE);
		}
		xAxisEdit = view.findViewById(R.id.op_xaxis);
		xAxisEdit.addTextChangedListener(this);
		if (single) {
			view.findViewById(R.id.view_xaxis)
					.setVisibility(View.GONE);
		}
		yAxisEdit = view.findViewById(R.id.op_yaxis);
		yAxisEdit.addTextChangedListener(this);
		if (single) {
			view.findViewById(R.id.view_yaxis)
					.setVisibility(View.GONE);
		}

		colorImage = view.findViewById(R.id.color_img);
		hexColorEdit = view.findViewById(R.id.hex_color);
		colorImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the field's colour when it holds exactly six characters,
				// otherwise from white.
				String colorStr =
						hexColorEdit.getText().toString().length() != 6 ?
								"ffffff" : hexColorEdit.getText().toString();
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), Integer.parseInt(
						colorStr, 16), new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@SuppressLint("SetTextI18n")
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						// Masking with 0xffffff drops the alpha byte and the string is left-padded
						// to six digits: a picked colour 0xff0000ff masks to 0xff, prints as "ff"
						// and is padded to "0000ff".
						StringBuilder hex = new StringBuilder(
								Integer.toString(0xffffff & color, 16));
						while (hex.length() < 6) {
							hex.insert(0, "0");
						}
						// Setting the text also fires the hex watcher below, which recolours the
						// swatch.
						hexColorEdit.setText(hex);
						updateSaveState();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						// Do nothing
					}
				});
				dialog.show();
			}
		});
		hexColorEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Subtracting 0x1000000 from a 24-bit value sets the alpha byte to 0xff in two's
				// complement: "00ff00" parses to 0x00ff00 and becomes 0xff00ff00, opaque green.
				if (hexColorEdit.getText().length() == 6) {
					int color = Integer.parseInt(hexColorEdit.getText().toString(), 16);
					colorImage.setCardBackgroundColor(color-0x1000000);
				} else {
					// Any length other than six gives 0x00ffffff, whose zero alpha makes the
					// swatch transparent.
					colorImage.setCardBackgroundColor(0xffffff);
				}
				updateSaveState();
			}
		});
		// Hidden rows are still read by collectOptions, so a value loaded into them from the url
		// is kept in the rebuilt url.
		if (group) {
			view.findViewById(R.id.view_color).setVisibility(View.GONE);
		}
		bgColorImage = view.findViewById(R.id.bg_img);
		hexBgColorEdit = view.findViewById(R.id.hex_bg_color);
		bgColorImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String colorStr =
						hexBgColorEdit.getText().toString().length() != 6 ?
								"ffffff" : hexBgColorEdit.getText().toString();
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), Integer.parseInt(
						colorStr, 16), new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@SuppressLint("SetTextI18n")
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						StringBuilder hex = new StringBuilder(
								Integer.toString(0xffffff & color, 16));
						while (hex.length() < 6) {
							hex.insert(0, "0");
						}
						hexBgColorEdit.setText(hex.toString());
						updateSaveState();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						// Do nothing
					}
				});
				dialog.show();
			}
		});
		hexBgColorEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (hexBgColorEdit.getText().length() == 6) {
					int color = Integer.parseInt(hexBgColorEdit.getText().toString(), 16);
					bgColorImage.setCardBackgroundColor(color-0x1000000);
				} else {
					bgColorImage.setCardBackgroundColor(0xffffff);
				}
				updateSaveState();
			}
		});
		if (single) {
			view.findViewById(R.id.view_bgcolor).setVisibility(View.GONE);
		}

		// The shown arrays hold display text; collectOptions and the restore code below index
		// chart_type_eng, chart_type_multiple_eng, true_false_eng and intervals_eng by the same
		// position, so each pair must keep the same order and length. Group mode uses the
		// multiple-chart type lists.
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(group ?
						R.array.chart_type_multiple : R.array.chart_type));
		ArrayAdapter<String> booleanAdapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(R.array.true_false));
		// One intervals adapter backs all four interval spinners, whose stored values come from
		// intervals_eng by position.
		ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(R.array.intervals));

		typeSpinner = view.findViewById(R.id.op_type);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(this);
		if (single) {
			view.findViewById(R.id.view_type)
					.setVisibility(View.GONE);
		}
		dynamicSpinner = view.findViewById(R.id.op_dynamic);
		dynamicSpinner.setAdapter(booleanAdapter);
		dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				// The selected text is compared with the "is_true" string, looked up by name at
				// run time, rather than by spinner position.
				String item = parent.getItemAtPosition(position).toString();
				String trueStr = getResources().getString(getContext().getResources().
						getIdentifier("is_true", "string", getContext().getPackageName()));
				if (trueStr.equals(item)) {
					// Choosing true enables the interval field, restores the kept value and
					// disables the start and end date rows.
					updateIntervalEdit.setEnabled(true);
					updateIntervalEdit.setText(updateInterval);
					view.findViewById(R.id.view_startdate)
							.setEnabled(false);
					view.findViewById(R.id.view_enddate)
							.setEnabled(false);
				} else {
					// Choosing false first saves the typed interval into updateInterval and then
					// clears the field, so the value survives a later switch back to true.
					updateIntervalEdit.setEnabled(false);
					updateInterval = updateIntervalEdit.getText().toString();
					updateIntervalEdit.setText("");
					view.findViewById(R.id.view_startdate)
							.setEnabled(true);
					view.findViewById(R.id.view_enddate)
							.setEnabled(true);
				}
				updateSaveState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateSaveState();
			}
		});
		// Dynamic and interval rows are hidden for single charts and for groups whose charts do
		// not share an interval; the days and results rows below follow the same rule.
		if (single || (group && !sameInterval)) {
			view.findViewById(R.id.view_dynamic)
					.setVisibility(View.GONE);
		}

		updateIntervalEdit = view.findViewById(R.id.op_update_interval);
		// Accepts whole numbers from 1 to 1000; RangeInputFilter checks the digits as they are
		// typed.
		updateIntervalEdit.setFilters(new InputFilter[]{
				new RangeInputFilter("1", "1000")});
		updateIntervalEdit.addTextChangedListener(this);
		if (single || (group && !sameInterval)) {
			view.findViewById(R.id.view_interval)
					.setVisibility(View.GONE);
		}

		endDate = "";
		startDate = "";
		startDateEdit = view.findViewById(R.id.op_start);
		ImageView clearStartDateButton = view.findViewById(R.id.start_date_clear_img);
		clearStartDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In single or group mode without a shared interval the clear buttons do nothing,
				// since there the end date only mirrors the start date.
				if (group || single) {
					if (!sameInterval) {
						return;
					}
				}
				// Clearing the start also clears the end, because the end picker will not open
				// without a start date and uses the start as its minimum.
				endDate = "";
				startDate = "";
				startDateEdit.setText("");
				endDateEdit.setText(endDate);
				updateSaveState();
			}
		});
		ImageView startDateButton = view.findViewById(R.id.start_date_img);
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// parseDate returns today for an empty or unreadable string, so an unset date
				// opens the picker on today.
				Calendar startDateCalendar = parseDate(startDate);
				Calendar endDateCalendar = parseDate(endDate);
				if (group || single) {
					if (!sameInterval) {
						// Limit the start date to today
						endDateCalendar = parseDate("");
					}
				}
				DatePickerDialog dialog = new DatePickerDialog(getContext(),
						new DatePickerDialog.OnDateSetListener() {
					@SuppressLint("SetTextI18n")
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months are zero-based, hence the +1, and month and day are
						// zero-padded: month 2 and day 7 give "-03-07".
						String monthZero = (month + 1) < 10 ? "0" : "";
						String dayZero = day < 10 ? "0" : "";
						startDate = year + "-" + monthZero + (month + 1) + "-" + dayZero + day;
						startDateEdit.setText(DateFormat.getDateInstance()
								.format(parseDate(startDate).getTime()));
						// Here the end is set equal to the start, so collectOptions emits that
						// single day from 00:00:00 to 23:59:59; groups also raise groupDateChanged
						// for the result.
						if (group || single) {
							if (!sameInterval) {
								endDate = startDate;
								endDateEdit.setText(DateFormat.getDateInstance()
										.format(parseDate(endDate).getTime()));
								if (group) {
									groupDateChanged = true;
								}
							}
						}
						updateSaveState();
					}
				}, startDateCalendar.get(Calendar.YEAR),
						startDateCalendar.get(Calendar.MONTH),
						startDateCalendar.get(Calendar.DAY_OF_MONTH));
				// The latest allowed start is the end date, or today when the end is unset or tied
				// to the start.
				dialog.getDatePicker().setMaxDate(endDateCalendar.getTime().getTime());
				dialog.show();
			}
		});
		// When the charts share an interval, the date rows of a single or group edit are hidden.
		if ((group || single) && sameInterval) {
			view.findViewById(R.id.view_startdate)
					.setVisibility(View.GONE);
		}

		endDateEdit = view.findViewById(R.id.op_end);
		ImageView clearEndDateButton = view.findViewById(R.id.end_date_clear_img);
		clearEndDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (group || single) {
					if (!sameInterval) {
						return;
					}
				}
				endDate = "";
				endDateEdit.setText("");
				updateSaveState();
			}
		});
		ImageView endDateButton = view.findViewById(R.id.end_date_img);
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The end picker needs a start date and stays closed where the end only mirrors
				// the start.
				if (startDate.isEmpty()) {
					return;
				}

				if (group || single) {
					if (!sameInterval) {
						return;
					}
				}
				Calendar startDateCalendar = parseDate(startDate);
				Calendar endDateCalendar = parseDate(endDate);
				DatePickerDialog dialog = new DatePickerDialog(getContext(),
						new DatePickerDialog.OnDateSetListener() {
					@SuppressLint("SetTextI18n")
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						String monthZero = (month + 1) < 10 ? "0" : "";
						String dayZero = day < 10 ? "0" : "";
						endDate = year + "-" + monthZero + (month + 1) + "-" + dayZero + day;
						endDateEdit.setText(DateFormat.getDateInstance()
								.format(parseDate(endDate).getTime()));
						updateSaveState();
					}
				}, endDateCalendar.get(Calendar.YEAR),
						endDateCalendar.get(Calendar.MONTH),
						endDateCalendar.get(Calendar.DAY_OF_MONTH));
				// Allowed ends run from the start date to now; the picker opens on the current
				// end, or on today when it is unset.
				dialog.getDatePicker().setMinDate(startDateCalendar.getTime().getTime());
				dialog.getDatePicker().setMaxDate(new Date().getTime());
				dialog.show();
			}
		});
		if ((group || single) && sameInterval) {
			view.findViewById(R.id.view_enddate)
					.setVisibility(View.GONE);
		}

		daysEdit = view.findViewById(R.id.op_days);
		daysEdit.setFilters(new InputFilter[]{
				new RangeInputFilter("1", "365")});
		daysEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
			}
		});
		if (single || (group && !sameInterval)) {
			view.findViewById(R.id.view_days)
					.setVisibility(View.GONE);
		}

		resultsEdit = view.findViewById(R.id.op_results);
		resultsEdit.setFilters(new InputFilter[]{
				new RangeInputFilter("1", "8000")});
		resultsEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
			}
		});
		if (single || (group && !sameInterval)) {
			view.findViewById(R.id.view_results)
					.setVisibility(View.GONE);
		}

		timescaleSpinner = view.findViewById(R.id.op_timescale);
		timescaleSpinner.setAdapter(intervalAdapter);
		timescaleSpinner.setOnItemSelectedListener(this);
		// The timescale, average, median and sum rows are hidden for single charts.
		if (single) {
			view.findViewById(R.id.view_timescale)
					.setVisibility(View.GONE);
		}
		averageSpinner = view.findViewById(R.id.op_average);
		averageSpinner.setAdapter(intervalAdapter);
		averageSpinner.setOnItemSelectedListener(this);
		if (single) {
			view.findViewById(R.id.view_average)
					.setVisibility(View.GONE);
		}
		medianSpinner = view.findViewById(R.id.op_median);
		medianSpinner.setAdapter(intervalAdapter);
		medianSpinner.setOnItemSelectedListener(this);
		if (single) {
			view.findViewById(R.id.view_median)
					.setVisibility(View.GONE);
		}
		sumSpinner = view.findViewById(R.id.op_sum);
		sumSpinner.setAdapter(intervalAdapter);
		sumSpinner.setOnItemSelectedListener(this);
		if (single) {
			view.findViewById(R.id.view_sum)
					.setVisibility(View.GONE);
		}

		roundingEdit = view.findViewById(R.id.op_rounding);
		roundingEdit.setFilters(new InputFilter[]{
				new RangeInputFilter("1", "10")});
		roundingEdit.addTextChangedListener(this);
		// Rounding and the data limits are hidden for groups; the y-axis limits below are hidden
		// for groups and for single charts.
		if (group) {
			view.findViewById(R.id.view_rounding)
					.setVisibility(View.GONE);
		}
		dataMinEdit = view.findViewById(R.id.op_data_min);
		// This key listener admits digits, a sign and a decimal point; the watcher below checks
		// the whole text.
		dataMinEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
		dataMinEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that Float.parseFloat rejects, such as a lone "-", turns the field red,
				// while valid or empty text restores the theme's text colour; either way the save
				// state is refreshed.
				if (s.length() > 0) {
					try {
						Float.parseFloat(s.toString());
					} catch (Exception e) {
						dataMinEdit.setTextColor(Color.RED);
						updateSaveState();
						return;
					}
				}
				dataMinEdit.setTextColor(AppUtils.resolveThemeAttribute(getContext(),
						R.attr.editTextColor));
				updateSaveState();
			}
		});
		if (group) {
			view.findViewById(R.id.view_datamin)
					.setVisibility(View.GONE);
		}
		dataMaxEdit = view.findViewById(R.id.op_data_max);
		dataMaxEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
		dataMaxEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					try {
						Float.parseFloat(s.toString());
					} catch (Exception e) {
						dataMaxEdit.setTextColor(Color.RED);
						updateSaveState();
						return;
					}
				}
				dataMaxEdit.setTextColor(AppUtils.resolveThemeAttribute(getContext(),
						R.attr.editTextColor));
				updateSaveState();
			}
		});
		if (group) {
			view.findViewById(R.id.view_datamax)
					.setVisibility(View.GONE);
		}
		yAxisMinEdit = view.findViewById(R.id.op_yaxis_min);
		yAxisMinEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
		yAxisMinEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					try {
						Float.parseFloat(s.toString());
					} catch (Exception e) {
						yAxisMinEdit.setTextColor(Color.RED);
						updateSaveState();
						return;
					}
				}
				yAxisMinEdit.setTextColor(AppUtils.resolveThemeAttribute(getContext(),
						R.attr.editTextColor));
				updateSaveState();
			}
		});
		if (group || single) {
			view.findViewById(R.id.view_yaxismin)
					.setVisibility(View.GONE);
		}
		yAxisMaxEdit = view.findViewById(R.id.op_yaxis_max);
		yAxisMaxEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
		yAxisMaxEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					try {
						Float.parseFloat(s.toString());
					} catch (Exception e) {
						yAxisMaxEdit.setTextColor(Color.RED);
						updateSaveState();
						return;
					}
				}
				yAxisMaxEdit.setTextColor(AppUtils.resolveThemeAttribute(getContext(),
						R.attr.editTextColor));
				updateSaveState();
			}
		});
		if (group || single) {
			view.findViewById(R.id.view_yaxismax)
					.setVisibility(View.GONE);
		}

		// Enabling the options menu lets onCreateOptionsMenu create the menu that updateSaveState needs.
		setHasOptionsMenu(true);

		// name and apiKey are set only in single mode, so only then are these fields prefilled.
		if (name != null) {
			nameEdit.setText(name);
		}
		if (apiKey != null) {
			apiKeyEdit.setText(apiKey);
		}

		// Each fill fires that field's watcher, which calls updateSaveState.
		titleEdit.setText(originalOptions.containsKey("title") ? originalOptions.get("title") : "");
		xAxisEdit.setText(originalOptions.containsKey("xaxis") ? originalOptions.get("xaxis") : "");
		yAxisEdit.setText(originalOptions.containsKey("yaxis") ? originalOptions.get("yaxis") : "");

		if (originalOptions.containsKey("color")) {
			String color = originalOptions.get("color");
			if (color != null) {
				color = color.replace("#", "");
				hexColorEdit.setText(color);
			}
		} else {
			hexColorEdit.setText("");
		}
		if (originalOptions.containsKey("bgcolor")) {
			String color = originalOptions.get("bgcolor");
			if (color != null) {
				color = color.replace("#", "");
				hexBgColorEdit.setText(color);
			}
		} else {
			hexBgColorEdit.setText("");
		}

		// A type value found in the matching eng list selects that position; an unknown value
		// leaves the spinner where it is.
		if (originalOptions.containsKey("type")) {
			String[] typeVals = getResources().getStringArray(group ?
					R.array.chart_type_multiple_eng : R.array.chart_type_eng);
			String typeValue = originalOptions.get("type");
			for (int i = 0; i < typeVals.length; i++) {
				if (typeVals[i].equals(typeValue)) {
					typeSpinner.setSelection(i);
					break;
				}
			}
		} else {
			typeSpinner.setSelection(DEFAULT_INDEX);
		}

		if (originalOptions.containsKey("dynamic")) {
			String[] booleanVals = getResources().getStringArray(R.array.true_false_eng);
			String dynamic = originalOptions.get("dynamic");
			// Only an exact match with the first true_false_eng entry selects position 0; any
			// other value selects position 1.
			int selectionIndex = 1;
			if (booleanVals[0].equals(dynamic)) {
				selectionIndex = 0;
			}
			dynamicSpinner.setSelection(selectionIndex);
		} else {
			dynamicSpinner.setSelection(DEFAULT_INDEX);
		}

		// Setting updateInterval as well as the field keeps the value even if the dynamic listener
		// clears the field for a false selection.
		if (originalOptions.containsKey("update")) {
			updateInterval = originalOptions.get("update");
		} else {
			updateInterval = "";
		}
		updateIntervalEdit.setText(updateInterval);

		resultsEdit.setText("");
		if (originalOptions.containsKey("results")) {
			String results = originalOptions.get("results");
			if (results != null) {
				int value = Integer.parseInt(results);
				// Results are shown only when positive.
				if (value > 0) {
					resultsEdit.setText(results);
				}
			}
		}

		daysEdit.setText("");
		if (originalOptions.containsKey("days")) {
			String days = originalOptions.get("days");
			if (days != null) {
				int value = Integer.parseInt(days);
				// Days above 365 are left blank.
				if (value <= 365) {
					daysEdit.setText(days);
				}
			}
		}

		startDate = "";
		startDateEdit.setText("");
		if (originalOptions.containsKey("start")) {
			String start = originalOptions.get("start");
			if (start != null) {
				// The raw url value is kept: parseDate reads only its leading year-month-day, and
				// collectOptions cuts it to ten characters and appends the time again, so an
				// original start ending in " 00:00:00", or end ending in " 23:59:59", compares as
				// unchanged.
				startDate = start;
				startDateEdit.setText(DateFormat.getDateInstance()
						.format(parseDate(startDate).getTime()));
			}
		}

		endDate = "";
		endDateEdit.setText("");
		if (originalOptions.containsKey("end")) {
			String end = originalOptions.get("end");
			if (end != null) {
				endDate = end;
				endDateEdit.setText(DateFormat.getDateInstance()
						.format(parseDate(endDate).getTime()));
			}
		}

		String[] timescaleKeys = { "timescale", "average", "median", "sum" };
		Spinner[] spinners = { timescaleSpinner, averageSpinner, medianSpinner, sumSpinner };
		// timescaleKeys and spinners are parallel: key i restores spinner i by matching its value
		// against intervals_eng, and an unmatched value leaves the spinner unchanged.
		for (int i = 0; i < timescaleKeys.length; i++) {
			if (originalOptions.containsKey(timescaleKeys[i])) {
				String timescale = originalOptions.get(timescaleKeys[i]);
				String[] timescaleOptions = getResources().getStringArray(R.array.intervals_eng);
				for (int j = 0; j < timescaleOptions.length; j++) {
					if (timescaleOptions[j].equals(timescale)) {
						spinners[i].setSelection(j);
						break;
					}
				}
			} else {
				spinners[i].setSelection(DEFAULT_INDEX);
			}
		}

		roundingEdit.setText(originalOptions.containsKey("round") ? originalOptions.get("round") : "");
		dataMinEdit.setText(originalOptions.containsKey("min") ? originalOptions.get("min") : "");
		dataMaxEdit.setText(originalOptions.containsKey("max") ? originalOptions.get("max") : "");
		yAxisMinEdit.setText(originalOptions.containsKey("yaxismin") ? originalOptions.get("yaxismin") : "");
		yAxisMaxEdit.setText(originalOptions.containsKey("yaxismax") ? originalOptions.get("yaxismax") : "");

		// A final refresh once every field has been filled.
		updateSaveState();
	}

	/**
	 * Being a field, this listener is created with the fragment and is already set when
	 * onViewCreated attaches it. Text that matches no label string gives an empty description and
	 * no toast.
	 */
	public final View.OnClickListener descriptionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				String title = ((TextView) v).getText().toString();
				String description = "";
				if (title.equals(getResources().getString(R.string.title))) {
					description = getResources().getString(R.string.desc_title);
				} else if (title.equals(getResources().getString(R.string.x_axis))) {
					description = getResources().getString(R.string.desc_xaxis);
				} else if (title.equals(getResources().getString(R.string.y_axis))) {
					description = getResources().getString(R.string.desc_yaxis);
				} else if (title.equals(getResources().getString(R.string.color))) {
					description = getResources().getString(R.string.desc_color);
				} else if (title.equals(getResources().getString(R.string.background))) {
					description = getResources().getString(R.string.desc_bg);
				} else if (title.equals(getResources().getString(R.string.type))) {
					description = getResources().getString(R.string.desc_type);
				} else if (title.equals(getResources().getString(R.string.dynamic))) {
					description = getResources().getString(R.string.desc_dynamic);
				} else if (title.equals(getResources().getString(R.string.interval_sec))) {
					description = getResources().getString(R.string.desc_update_interval);
				} else if (title.equals(getResources().getString(R.string.days))) {
					description = getResources().getString(R.string.desc_days);
				} else if (title.equals(getResources().getString(R.string.results))) {
					description = getResources().getString(R.string.desc_results);
				} else if (title.equals(getResources().getString(R.string.timescale))) {
					description = getResources().getString(R.string.desc_timescale);
				} else if (title.equals(getResources().getString(R.string.sum))) {
					description = getResources().getString(R.string.desc_sum);
				} else if (title.equals(getResources().getString(R.string.average))) {
					description = getResources().getString(R.string.desc_average);
				} else if (title.equals(getResources().getString(R.string.median))) {
					description = getResources().getString(R.string.desc_median);
				} else if (title.equals(getResources().getString(R.string.rounding))) {
					description = getResources().getString(R.string.desc_round);
				} else if (title.equals(getResources().getString(R.string.data_min))) {
					description = getResources().getString(R.string.desc_min);
				} else if (title.equals(getResources().getString(R.string.data_max))) {
					description = getResources().getString(R.string.desc_max);
				} else if (title.equals(getResources().getString(R.string.y_axis_min))) {
					description = getResources().getString(R.string.desc_yaxis_min);
				} else if (title.equals(getResources().getString(R.string.y_axis_max))) {
					description = getResources().getString(R.string.desc_yaxis_max);
				}
				if (!description.isEmpty()) {
					Toast.makeText(getContext(), description, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		// Clearing first removes any items already in the menu; items 0 and 1 then start hidden,
		// and updateSaveState only ever reveals item 1.
		menu.clear();
		inflater.inflate(R.menu.menu_ok_discard, menu);
		this.menu.getItem(0).setVisible(false);
		this.menu.getItem(1).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only the ok action is handled, and it sends the edited result; other items return false
		// and are left to other handlers.
		if (itemId == R.id.action_ok) {
			sendResult(false);
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a dialog that is showing is resized.
		if (dialog != null && dialog.isShowing()) {
			dialog.setDialogWidth(newConfig.screenWidthDp);
		}
	}

	/**
	 * Reads a string that starts yyyy-MM-dd: year from characters 0 to 3, month from 5 and 6 (made
	 * zero-based) and day from 8 and 9, ignoring anything after. On any parse or length failure
	 * the calendar stays at the current date, and even on success the time of day is still the
	 * current one.
	 */
	public static Calendar parseDate(String date) {
		Calendar calendar = Calendar.getInstance();
		try {
			int year = Integer.parseInt(date.substring(0, 4));
			date = date.substring(5);
			int month = Integer.parseInt(date.substring(0, 2)) - 1;
			date = date.substring(3);
			int day = Integer.parseInt(date.substring(0, 2));
			calendar.set(year, month, day);
		} catch (Exception e) {
			// Do nothing
		}
		return calendar;
	}

	/**
	 * Builds the option map from the controls alone, hidden rows included. Empty fields add no
	 * key, so a key absent from both maps compares equal; colours need exactly six characters;
	 * type and dynamic are always written; update is written only when dynamic is "true".
	 */
	public final HashMap<String, String> collectOptions() {
		HashMap<String, String> options = new HashMap<>();
		if (!titleEdit.getText().toString().isEmpty())
			options.put("title", titleEdit.getText().toString());
		if (!xAxisEdit.getText().toString().isEmpty())
			options.put("xaxis", xAxisEdit.getText().toString());
		if (!yAxisEdit.getText().toString().isEmpty())
			options.put("yaxis", yAxisEdit.getText().toString());
		if (!hexColorEdit.getText().toString().isEmpty() &&
				hexColorEdit.getText().toString().length() == 6) {
			options.put("color", hexColorEdit.getText().toString());
		}
		if (!hexBgColorEdit.getText().toString().isEmpty() &&
				hexBgColorEdit.getText().toString().length() == 6) {
			options.put("bgcolor", hexBgColorEdit.getText().toString());
		}
		// The spinner position indexes the eng type list, so it must be the list matching the
		// adapter chosen for the same group flag.
		String selectedType = group ?
			getResources().getStringArray(R.array.chart_type_multiple_eng)
				[typeSpinner.getSelectedItemPosition()] :
			getResources().getStringArray(R.array.chart_type_eng)
				[typeSpinner.getSelectedItemPosition()];
		options.put("type", selectedType);
		// dynamic is judged by the value at the selected position of true_false_eng, not by the
		// shown text.
		if (getResources().getStringArray(R.array.true_false_eng)
				[dynamicSpinner.getSelectedItemPosition()].equals("true")) {
			options.put("dynamic", "true");
			if (!updateIntervalEdit.getText().toString().isEmpty()) {
				options.put("update",
						updateIntervalEdit.getText().toString());
			}
		} else {
			options.put("dynamic", "false");
		}
		if (!daysEdit.getText().toString().isEmpty()) {
			options.put("days", daysEdit.getText().toString());
		}
		if (!resultsEdit.getText().toString().isEmpty()) {
			options.put("results", resultsEdit.getText().toString());
		}
		if (!startDate.isEmpty()) {
			// Start is widened to the first second of its day and end to the last: an end of
			// "yyyy-03-07" becomes "yyyy-03-07 23:59:59".
			options.put("start", startDate.substring(0, 10) + " 00:00:00");
		}
		if (!endDate.isEmpty()) {
			options.put("end", endDate.substring(0, 10) + " 23:59:59");
		}
		String[] timescaleKeys = { "timescale", "average", "median", "sum" };
		Spinner[] spinners = { timescaleSpinner, averageSpinner, medianSpinner, sumSpinner };
		for (int i = 0; i < spinners.length; i++) {
			// Position 0 adds no key for that interval option.
			if (spinners[i].getSelectedItemPosition() > 0) {
				String[] timescaleOptions = getResources().getStringArray(R.array.intervals_eng);
				options.put(timescaleKeys[i], timescaleOptions[spinners[i].getSelectedItemPosition()]);
			}
		}
		if (!roundingEdit.getText().toString().isEmpty()) {
			options.put("round", roundingEdit.getText().toString());
		}
		if (!dataMinEdit.getText().toString().isEmpty()) {
			options.put("min", dataMinEdit.getText().toString());
		}
		if (!dataMaxEdit.getText().toString().isEmpty()) {
			options.put("max", dataMaxEdit.getText().toString());
		}
		if (!yAxisMinEdit.getText().toString().isEmpty()) {
			options.put("yaxismin", yAxisMinEdit.getText().toString());
		}
		if (!yAxisMaxEdit.getText().toString().isEmpty()) {
			options.put("yaxismax", yAxisMaxEdit.getText().toString());
		}
		return options;
	}

	public final void sendResult(boolean canceled) {
		// The save action is hidden as soon as a result is sent.
		if (menu != null) menu.getItem(1).setVisible(false);
		Intent intent = new Intent("com.elsarel.thingshow.options_changed");
		// A cancel carries only the cancel flag; otherwise the intent carries the rebuilt url,
		// groupDateChanged, idx when known, and in single mode the name plus, if a key was given,
		// the key.
		if (canceled) {
			intent.putExtra("cancel", true);
		} else {
			if (single) {
				intent.putExtra("name", nameEdit.getText().toString());
				if (apiKey != null) {
					intent.putExtra("api_key",
							apiKeyEdit.getText().toString());
				}
			}
			intent.putExtra("url", AppUtils.buildQueryUrl(url,
					collectOptions()));
			intent.putExtra("groupDateChanged", groupDateChanged);
			if (index >= 0) {
				intent.putExtra("idx", index);
			}
		}
		if (getActivity() != null) {
			// The flag is cleared before sending, so the broadcast happens at most once while getActivity()
			// is available.
			broadcastAllowed = false;
			// setPackage limits delivery to receivers in this app's own package.
			getActivity().sendBroadcast(intent.setPackage(getActivity().getPackageName()));
		}
		Bundle result = new Bundle();
		result.putString("opcode", "closed");
		// The closed result is posted even when no activity was available for the broadcast.
		getParentFragmentManager().setFragmentResult("channel_op", result);
	}

	/**
	 * These callbacks serve the name, key, title, axis, interval and rounding fields and the type
	 * and four interval spinners, and each change ends in updateSaveState.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		updateSaveState();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		updateSaveState();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		updateSaveState();
	}

	/*
	Highlights an option label if it is changed from the original state.
	 */
	public final void highlightIfChanged(TextView label, String original, String current) {
		// Null is read as empty, so a key missing from both maps, or missing on one side and empty
		// on the other, counts as unchanged.
		if (original == null) original = "";
		if (current == null) current = "";
		label.setTextColor(original.equals(current) ?
				AppUtils.resolveThemeAttribute(getContext(), R.attr.editTextColor) :
				getResources().getColor(android.R.color.holo_red_dark));
	}

	/*
	Shows the save action if any option value is changed from the original state
	and highlights the labels of changed options.
	 */
	public final void updateSaveState() {
		// Before the menu exists there is no save item to show, so nothing is collected or
		// coloured.
		if (menu == null) return;
		HashMap<String, String> currentOptions = collectOptions();
		// The save action shows only when the collected options differ from those parsed from the
		// url. For that reason originalOptions is normalised in onViewCreated with '#' removed and
		// size and key entries dropped.
		boolean canSave = !originalOptions.equals(currentOptions);

		if (single) {
			highlightIfChanged(nameLabel, name, nameEdit.getText().toString());
			// name is never null in single mode, so equals is called on it directly; a changed
			// name or key allows saving even when the options are unchanged.
			if (!name.equals(nameEdit.getText().toString())) {
				canSave = true;
			}
			if (apiKey != null) {
				highlightIfChanged(apiKeyLabel, apiKey,
						apiKeyEdit.getText().toString());
				if (!apiKey.equals(apiKeyEdit.getText().toString())) {
					canSave = true;
				}
			}
		}
		// Item 1 is the save action that onCreateOptionsMenu hid.
		menu.getItem(1).setVisible(canSave);

		// Labels compare the same keys collectOptions writes, and dates are compared with their
		// appended times.
		highlightIfChanged(titleLabel, originalOptions.get("title"), currentOptions.get("title"));
		highlightIfChanged(xAxisLabel, originalOptions.get("xaxis"), currentOptions.get("xaxis"));
		highlightIfChanged(yAxisLabel, originalOptions.get("yaxis"), currentOptions.get("yaxis"));
		highlightIfChanged(colorLabel, originalOptions.get("color"), currentOptions.get("color"));
		highlightIfChanged(bgColorLabel, originalOptions.get("bgcolor"), currentOptions.get("bgcolor"));
		highlightIfChanged(typeLabel, originalOptions.get("type"), currentOptions.get("type"));
		highlightIfChanged(dynamicLabel, originalOptions.get("dynamic"), currentOptions.get("dynamic"));
		highlightIfChanged(intervalLabel, originalOptions.get("update"), currentOptions.get("update"));
		highlightIfChanged(daysLabel, originalOptions.get("days"), currentOptions.get("days"));
		highlightIfChanged(resultsLabel, originalOptions.get("results"), currentOptions.get("results"));
		highlightIfChanged(startDateLabel, originalOptions.get("start"), currentOptions.get("start"));
		highlightIfChanged(endDateLabel, originalOptions.get("end"), currentOptions.get("end"));
		highlightIfChanged(timescaleLabel, originalOptions.get("timescale"), currentOptions.get("timescale"));
		highlightIfChanged(averageLabel, originalOptions.get("average"), currentOptions.get("average"));
		highlightIfChanged(medianLabel, originalOptions.get("median"), currentOptions.get("median"));
		highlightIfChanged(sumLabel, originalOptions.get("sum"), currentOptions.get("sum"));
		highlightIfChanged(roundLabel, originalOptions.get("round"), currentOptions.get("round"));
		highlightIfChanged(dataMinLabel, originalOptions.get("min"), currentOptions.get("min"));
		highlightIfChanged(dataMaxLabel, originalOptions.get("max"), currentOptions.get("max"));
		highlightIfChanged(yAxisMinLabel, originalOptions.get("yaxismin"), currentOptions.get("yaxismin"));
		highlightIfChanged(yAxisMaxLabel, originalOptions.get("yaxismax"), currentOptions.get("yaxismax"));
	}

	/*
	This filter will enforce ranges for input text fields.
	 */
	public static class RangeInputFilter implements InputFilter {

		/**
		 * Bounds are given as strings and parsed once in the constructor; either order is
		 * accepted.
		 */
		public final int min;
		public final int max;

		public RangeInputFilter(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				// Parses the existing text followed by the new characters; a result outside the
				// bounds returns "" to reject the insertion, while null keeps it. With bounds 1
				// and 365, typing 5 after "36" gives 365 and is kept, 6 gives 366 and is rejected,
				// and a leading 0 is rejected. Text that does not parse as an int passes
				// unchecked.
				int input = Integer.parseInt(dest.toString() + source.toString());
				// When max is not above min the bounds are used the other way round.
				boolean valid = max > min ? input >= min && input <= max : input >= max && input <= min;
				if (!valid) return "";
			} catch (NumberFormatException e) {
				// Do nothing
			}
			return null;
		}
	}
}
