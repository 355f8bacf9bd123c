/*
 * Opens a date picker seeded from a start date string, and on selection rewrites the widget URL's
 * start and end parameters to cover that whole day. The adapter's fragment is flagged as changed
 * and its list refreshed only when the URL actually differs. The menu is updated after every pick.
 */
package app.chart;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import app.channels.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DatePickerClickListener implements View.OnClickListener {
    public final MultipleChartFragment.ChartAdapter adapter;
    public final String startDate;
    public final WidgetConfig widget;

    public DatePickerClickListener(MultipleChartFragment.ChartAdapter adapter, String startDate, WidgetConfig widget) {
        this.adapter = adapter;
        this.startDate = startDate;
        this.widget = widget;
    }

    @Override
    public void onClick(View view) {
        // The dialog opens on the date parsed from startDate; Calendar months are zero-based,
        // matching what DatePickerDialog expects.
        Calendar calendar = ChartOptionsFragment.parseDate(startDate);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.adapter.fragment.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Month and day are zero-padded to two digits, e.g. month index 2 and day 5 give
                // "-03-05".
                String monthPrefix = month + 1 < 10 ? "0" : "";
                String dayPrefix = day < 10 ? "0" : "";
                HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
                String dateString = year + "-" + monthPrefix + (month + 1) + "-" + dayPrefix + day;
                // substring(0, 10) keeps "yyyy-MM-dd" and assumes a four-digit year; start and end
                // span 00:00:00 to 23:59:59 of that day.
                params.put("start", dateString.substring(0, 10) + " 00:00:00");
                params.put("end", dateString.substring(0, 10) + " 23:59:59");
                String newUrl = AppUtils.buildQueryUrl(widget.url, params);
                // Picking the date already in the URL leaves it unchanged, so nothing is marked as
                // changed.
                if (!widget.url.equals(newUrl)) {
                    widget.url = newUrl;
                    adapter.fragment.changed = true;
                    adapter.fragment.adapter.notifyDataSetChanged();
                }
                adapter.fragment.updateMenu();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Days after today cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }
}
