/*
 * Reads the threshold dialog's current sound and starts the system ringtone picker through
 * fragment.resultLauncher. The picker lists notification sounds along with silent and default
 * entries. The chosen sound comes back through that launcher, not through this listener.
 */
package app.chart;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Opens the ringtone picker for the alert sound; the fragment's result launcher hands the picked
 * sound back to the threshold dialog.
 */
public class ThresholdSoundSelectedListener implements DialogInterface.OnClickListener {
    public final FieldListFragment fragment;

    public ThresholdSoundSelectedListener(FieldListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String sound = fragment.thresholdDialog.soundUri;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // With no current sound a null existing URI is passed, so the picker marks nothing as
        // preselected.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound != null ? Uri.parse(sound) : null);
        fragment.resultLauncher.launch(intent);
    }
}
