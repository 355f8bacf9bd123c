/*
 * Confirmation handler that, on the positive button, gives the gauge editor a null result, the
 * same call the editor gets when its field list cannot be loaded; other buttons do nothing.
 */
package app.chart;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final GaugeEditorFragment fragment;

    public CancelClickListener(GaugeEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.sendResult(null);
        }
    }
}
