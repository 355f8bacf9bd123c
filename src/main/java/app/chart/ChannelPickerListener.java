package app.chart;

import android.content.DialogInterface;
import android.view.View;

import java.util.concurrent.Executors;

public class ChannelPickerListener implements DialogInterface.OnClickListener {
    public final MultipleChartFragment owner;

    public ChannelPickerListener(MultipleChartFragment channelsFragment) {
        owner = channelsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Which is the chosen row's index into owner.channels, so the dialog list must be in the
        // same order.
        ChannelData channel = owner.channels.get(which);
        owner.overlay.setVisibility(View.VISIBLE);
        owner.progressBar.setVisibility(View.VISIBLE);
        // Each pick creates a new single-thread executor. The future is kept in loadTask while the
        // overlay and progress bar stay visible.
        owner.loadTask = Executors.newFixedThreadPool(1).submit(new FeedLoadTask(owner, channel));
    }
}
