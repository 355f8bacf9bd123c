package app.chart;

import android.content.DialogInterface;

/**
 * Widget type dialog of VirtualChannelFragment: row "which" maps through types to the widget type whose
 * channel picker is shown next.
 */
public class ItemSelectListener implements DialogInterface.OnClickListener {
    public final VirtualChannelFragment fragment;
    public final int[] types;

    public ItemSelectListener(VirtualChannelFragment fragment, int[] types) {
        this.fragment = fragment;
        this.types = types;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // types needs one entry per dialog row, in row order, or the wrong type is picked or the
        // index is out of range.
        fragment.showChannelPicker(types[which]);
    }
}
