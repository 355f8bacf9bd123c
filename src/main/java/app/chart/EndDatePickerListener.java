package app.chart;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.elsarel.thingshow.R;

import java.util.Calendar;

/**
 * Custom interval of the web chart: the first date picked is the start, then a second picker asks
 * for the end date (from the start to today) and the chart is loaded for that range.
 */
public class EndDatePickerListener implements DatePickerDialog.OnDateSetListener {
    public final WebChartFragment fragment;
    public final long now;
    public long startMillis = -1;

    public EndDatePickerListener(WebChartFragment fragment, long now) {
        this.fragment = fragment;
        this.now = now;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // One listener serves both pickers. A negative startMillis means the start date is the one
        // being set.
        if (startMillis < 0) {
            startMillis = calendar.getTimeInMillis();
            DatePickerDialog picker = new DatePickerDialog(fragment.getContext(), this, year, month, day);
            // The end picker is limited to dates from the start date through now.
            picker.getDatePicker().setMinDate(startMillis);
            picker.getDatePicker().setMaxDate(now);
            picker.setTitle(fragment.getString(R.string.end_date));
            picker.show();
            return;
        }
        long endMillis = calendar.getTimeInMillis();
        fragment.setIntervalSelected(false);
        fragment.interval = "custom";
        // Adding half a day before dividing rounds to the nearest whole day. For example, a 7-day
        // gap of 604800000 ms gives (604800000 + 43200000) / 86400000 = 7, and a gap one hour
        // short still gives 7.
        fragment.intervalDays = (int) ((endMillis - startMillis + 43200000L) / 86400000L);
        fragment.intervalEndMillis = endMillis;
        fragment.setIntervalSelected(true);
        WebChartFragment.applyIntervalRange(fragment);
        fragment.loadChart();
    }
}
