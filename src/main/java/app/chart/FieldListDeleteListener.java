package app.chart;

import android.content.DialogInterface;

/**
 * A listener for a dialog that sends the closed operation
 * when the user confirms.
 */
public class FieldListDeleteListener implements DialogInterface.OnClickListener {

    /**
     * Only the positive button sends the closed operation, and dismissing keeps the fragment open.
     */
    public final FieldListFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.sendClosedOp();
        }
    }

    public FieldListDeleteListener(FieldListFragment fragment) {
        this.fragment = fragment;
    }
}
