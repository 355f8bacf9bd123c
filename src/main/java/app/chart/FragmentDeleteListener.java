package app.chart;

import android.content.DialogInterface;

/**
 * A listener for an alert dialog that finishes the fragment
 * when the user confirms.
 */
public class FragmentDeleteListener implements DialogInterface.OnClickListener {
    /**
     * Confirming closes the fragment with a null result, and other buttons do nothing.
     */
    public final NumericDisplayFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.finishWithResult(null);
        }
    }

    public FragmentDeleteListener(NumericDisplayFragment fragment) {
        this.fragment = fragment;
    }
}
