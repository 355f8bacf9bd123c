/*
 * Dialog button handler for status editing: only the positive button acts, finishing the edit with
 * null, which discards the changes.
 */
package app.chart;

import android.content.DialogInterface;

public class StatusUpdateCancelClickListener implements DialogInterface.OnClickListener {

    public final ChangeFragment fragment;
    public StatusUpdateCancelClickListener(ChangeFragment fragment)
    {
        this.fragment=fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE)
            fragment.finishEditing(null);
    }
}
