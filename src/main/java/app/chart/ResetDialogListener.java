package app.chart;

import android.content.DialogInterface;

/**
 * A listener for the dialog box that asks the user to confirm
 * resetting the widget in the chart.
 */
public class ResetDialogListener implements DialogInterface.OnClickListener {
    /**
     * The owner's widget, channelNum and context are read when the dialog is answered, not when the
     * listener is built.
     */
    public final ChannelEditor owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The saved URL is cleared before the widget is saved again, so the stored copy has none.
            owner.widget.savedUrl = "";
            ChannelDatabase.getInstance(
                    owner.getContext()).deleteWidgetByUrl(
                    owner.channelNum, owner.widget.url);

            ChannelData channel = ChannelDatabase.getInstance(
                    owner.getContext()).getChannelByNum(owner.channelNum);
            // A missing channel skips the insert, but the chart is still reloaded.
            if (channel != null) {
                // Channels of type 0 or 1 only have the widget deleted and not inserted again.
                if (channel.type != 0 &&
                        channel.type != 1) {
                    ChannelDatabase.getInstance(owner.getContext()).insertWidget(owner.channelNum,
                            owner.widget);
                }
            }

            owner.loadChart();
        }
    }

    public ResetDialogListener(ChannelEditor owner) {
        this.owner = owner;
    }
}
