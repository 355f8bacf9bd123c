/*
 * Dialog listener that, on the positive button only, tells the lamp indicator fragment to send a
 * null widget result; other buttons do nothing.
 */
package app.chart;

import android.content.DialogInterface;

public class ConfirmDiscardListener implements DialogInterface.OnClickListener {
    public final LampIndicatorFragment host;

    public ConfirmDiscardListener(LampIndicatorFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            host.sendWidgetResult(null);
        }
    }
}
