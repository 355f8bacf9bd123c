package app.chart;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Discard dialog of VirtualChannelFragment: the positive button hides the save item (menu item 2) and
 * reports the given opcode, or "closed" when none was given.
 */
public class OpcodeDialogListener implements DialogInterface.OnClickListener {
    public final VirtualChannelFragment fragment;
    public final String opcode;

    public OpcodeDialogListener(VirtualChannelFragment fragment, String opcode) {
        this.fragment = fragment;
        this.opcode = opcode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The menu may not exist yet. Index 2 depends on the item order of the inflated menu.
            if (fragment.menu != null) fragment.menu.getItem(2).setVisible(false);
            Bundle result = new Bundle();
            // A null opcode is reported as "closed", so the result always carries one.
            result.putString("opcode", opcode != null ? opcode : "closed");
            fragment.getParentFragmentManager().setFragmentResult("channel_op", result);
        }
    }
}
