package app.chart;

import android.content.DialogInterface;

/**
 * A listener for the dialog box that asks the user to confirm
 * discarding the saved chart options of the web chart.
 */
public class ClearDialogListener implements DialogInterface.OnClickListener {
    public final WebChartFragment owner;

    public ClearDialogListener(WebChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Cleared before the row is re-inserted, so both the stored widget and the reload
            // start without saved options.
            owner.widget.savedUrl = "";
            // The row is matched on channel number and widget URL, not on savedUrl.
            ChannelDatabase.getInstance(owner.getContext()).deleteWidgetByUrl(owner.channelNum, owner.widget.url);
            ChannelData channel = ChannelDatabase.getInstance(owner.getContext()).getChannelByNum(owner.channelNum);
            // As in ResetDialogListener, only channels other than types 0 and 1 keep the widget row.
            if (channel != null && channel.type != 0 && channel.type != 1) {
                ChannelDatabase.getInstance(owner.getContext()).insertWidget(owner.channelNum, owner.widget);
            }
            // The chart is reloaded for every channel type, after the database changes above.
            owner.loadChart();
        }
    }
}
