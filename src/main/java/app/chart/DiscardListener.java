package app.chart;

import android.content.DialogInterface;

/**
 * Dialog button handler that drops the multiple chart's unsaved changes and closes it with the
 * given opcode.
 */
public class DiscardListener implements DialogInterface.OnClickListener {
    public final MultipleChartFragment owner;
    public final String opcode;

    public DiscardListener(MultipleChartFragment owner, String opcode) {
        this.owner = owner;
        this.opcode = opcode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button closes, reporting the opcode given by whoever opened the
            // dialog.
            owner.sendResult(opcode);
        }
    }
}
