package app.chart;

import android.content.DialogInterface;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChannelPickerListener implements DialogInterface.OnClickListener {
    public final MultipleChartFragment owner;

    public ChannelPickerListener(MultipleChartFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which is the chosen row's index into owner.channels, so the dialog list must be in the
        // same order.
        ChannelData channel = owner.channels.get(which);
        owner.overlay.setVisibility(View.VISIBLE);
        owner.progressBar.setVisibility(View.VISIBLE);
        // Each pick runs on a new single-thread executor, shut down once the load is submitted so
        // its thread ends with it. The future is kept in loadTask while the overlay and progress
        // bar stay visible.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        owner.loadTask = executor.submit(new FeedLoadTask(owner, channel));
        executor.shutdown();
    }
}
