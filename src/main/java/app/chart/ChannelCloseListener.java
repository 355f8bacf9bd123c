package app.chart;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

/**
 * Dialog button handler that closes a channel by posting a channel_op result.
 */
public class ChannelCloseListener implements DialogInterface.OnClickListener {
    public final String opcode;  // opcode to send
    public final PublicChannelEditFragment owner;  // owning fragment

    // methods
    public ChannelCloseListener(PublicChannelEditFragment owner, String opcode) {
        this.owner = owner;
        this.opcode = opcode;
    }

    // overrides
    @Override
    public void onClick(DialogInterface dialog, int i) {
        // Only the positive button acts. Any other button leaves the fragment unchanged.
        if(i == DialogInterface.BUTTON_POSITIVE) {
            // hide the menu item
            Menu menu = owner.menu;
            if(menu != null) {
                menu.getItem(0).setVisible(false);
            }
            // close
            Bundle bundle = new Bundle();
            // A null opcode falls back to "closed".
            bundle.putString("opcode", opcode != null ? opcode : "closed");
            owner.getParentFragmentManager().setFragmentResult("channel_op", bundle);
        }
    }
}
