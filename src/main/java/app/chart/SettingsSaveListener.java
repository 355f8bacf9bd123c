package app.chart;

import android.content.DialogInterface;

/**
 * A listener for the settings dialog that sends the result
 * when the user confirms.
 */
public class SettingsSaveListener implements DialogInterface.OnClickListener {

    /**
     * Only the positive button sends the result with true, and other buttons do nothing.
     */
    public final ChartOptionsFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.sendResult(true);
        }
    }

    public SettingsSaveListener(ChartOptionsFragment fragment) {
        this.fragment = fragment;
    }
}
