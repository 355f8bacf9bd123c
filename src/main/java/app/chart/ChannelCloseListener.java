/*
 * Confirms a channel operation from a dialog. On the positive button it hides the owning
 * fragment's first menu item and posts the opcode as a "channel_op" fragment result to the parent
 * fragment manager.
 */
package app.chart;

import android.content.DialogInterface;
import android.os.Bundle;

public class ChannelCloseListener implements DialogInterface.OnClickListener {
    public final String opcode;  // opcode to send
    public final PublicChannelEditFragment owner;  // owning fragment

    public ChannelCloseListener(PublicChannelEditFragment owner, String opcode) {
        this.owner = owner;
        this.opcode = opcode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button does nothing.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // hide the menu item
            if(owner.menu != null) {
                owner.menu.getItem(0).setVisible(false);
            }
            // close
            Bundle bundle = new Bundle();
            // A null opcode falls back to "closed".
            bundle.putString("opcode", opcode != null ? opcode : "closed");
            owner.getParentFragmentManager().setFragmentResult("channel_op", bundle);
        }
    }
}
