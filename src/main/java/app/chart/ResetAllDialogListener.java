package app.chart;

import android.content.DialogInterface;

/**
 * Confirm dialog of the channel view's "discard all" action: the positive button drops every
 * widget's saved view.
 */
public class ResetAllDialogListener implements DialogInterface.OnClickListener {
    public final WidgetListFragment fragment;

    public ResetAllDialogListener(WidgetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button resets anything; the negative button or a dismissal leaves
        // every widget's saved view as it was.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            WidgetListFragment.resetWidgets(fragment, null);
        }
    }
}
