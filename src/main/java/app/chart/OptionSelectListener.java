package app.chart;

import android.content.DialogInterface;

/**
 * Listener for the widget type dialog: the picked type goes on to the channel picker.
 */
public class OptionSelectListener implements DialogInterface.OnClickListener {
    public final FieldListFragment fragment;

    public OptionSelectListener(FieldListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes widgetTypes directly, so widgetTypes must list the types in the dialog's
        // row order.
        fragment.showChannelPicker(fragment.widgetTypes[which]);
    }
}
