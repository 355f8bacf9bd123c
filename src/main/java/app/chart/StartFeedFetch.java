package app.chart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Cancel an existing task and start a new feed task
public class StartFeedFetch implements Runnable {
    public final ChartFragment owner;

    public StartFeedFetch(ChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Interrupts a running fetch so two tasks never fill the chart at once.
        if (owner.loadTask != null && !owner.loadTask.isCancelled()) {
            owner.loadTask.cancel(true);
        }

        // One JSON slot per field, filled by the validation task in field order.
        String[] feedJson = new String[owner.fields.size()];
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat dateFormat;
        if (owner.hasStartTime) {
            // With a start time, timestamps carry a numeric zone offset; otherwise a literal 'Z'
            // is matched and the UTC calendar supplies the zone.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        }
        dateFormat.setCalendar(utcCalendar);

        // A new single-thread pool is created each time and shut down once the task is submitted,
        // so its thread ends with the task.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        owner.loadTask = executor.submit(new FeedValidationTask(owner, dateFormat, feedJson));
        executor.shutdown();
    }
}
