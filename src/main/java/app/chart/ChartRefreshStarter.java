package app.chart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cancels any running feed load and starts a new one with a parser for the current timestamp
 * format.
 */
public class ChartRefreshStarter implements Runnable {
    public final ChannelEditor fragment;

    public ChartRefreshStarter(ChannelEditor fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.loadTask != null && !fragment.loadTask.isCancelled())
        {
            fragment.loadTask.cancel(true);
        }

        // Date format for feed timestamps in UTC
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatter;
        if (fragment.useOffset)
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        else
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormatter.setCalendar(calendar);

        // Load field feed; the pool is shut down once the task is submitted, so its thread ends
        // with the task
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        fragment.loadTask = executorService.submit(new FeedCheckTask(fragment, dateFormatter));
        executorService.shutdown();
    }
}
