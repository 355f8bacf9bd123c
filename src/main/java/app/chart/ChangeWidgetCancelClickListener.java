/*
 * Dialog button handler for the widget editor: only the positive button acts, closing the editor
 * with no widget, which is reported as a cancel.
 */
package app.chart;

import android.content.DialogInterface;

public class ChangeWidgetCancelClickListener implements DialogInterface.OnClickListener {

    public final ChangeWidgetFragment fragment;
    public ChangeWidgetCancelClickListener(ChangeWidgetFragment fragment)
    {
        this.fragment=fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE)
            fragment.closeWithWidget(null);
    }
}
