package app.chart;

import android.content.DialogInterface;

/**
 * Widget type dialog of ChannelFragment3: row "which" maps through types to the widget type whose
 * channel picker is shown next.
 */
public class ItemSelectListener implements DialogInterface.OnClickListener {
    public final ChannelFragment3 fragment;
    public final int[] types;

    public ItemSelectListener(ChannelFragment3 fragment, int[] types) {
        this.fragment = fragment;
        this.types = types;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.showChannelPicker(types[which]);
    }
}
