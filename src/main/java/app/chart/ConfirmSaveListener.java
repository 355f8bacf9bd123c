/*
 * Handles the dialog raised by ChannelFragment.confirmDiscardChanges: the positive button hides
 * menu item 0 and posts the stored opcode, or "closed" when it is null, as the "channel_op"
 * fragment result; any other button changes nothing.
 */
package app.chart;

import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmSaveListener implements DialogInterface.OnClickListener {
    public final ChannelFragment host;
    public final String opcode;

    public ConfirmSaveListener(ChannelFragment host, String opcode) {
        this.host = host;
        this.opcode = opcode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (host.menu != null) host.menu.getItem(0).setVisible(false);
            Bundle result = new Bundle();
            result.putString("opcode", this.opcode != null ? this.opcode : "closed");
            host.getParentFragmentManager().setFragmentResult("channel_op", result);
        }
    }
}
