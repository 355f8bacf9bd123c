/*
 * Saves the threshold dialog's alert choices into one widget's URL query settings when the
 * positive button is pressed. It first clears every alert key, then writes back only what the
 * dialog holds, rebuilds the widget's URL from the map, and tells the fragment's adapter and
 * change tracking that the list changed. Any exception along the way is shown as a short toast
 * with its message.
 */
package app.chart;

import android.content.DialogInterface;
import android.widget.Toast;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

import java.util.HashMap;

/**
 * On confirm, rewrites the alert-related keys of one widget's URL settings from the dialog values
 * and refreshes the list and the change marks.
 */
public class AlertSaveListener implements DialogInterface.OnClickListener {
    public final FieldListFragment fragment;
    /**
     * Query parameters of the widget being edited; onClick changes this map in place before it is
     * encoded back into the URL.
     */
    public final HashMap settings;
    /**
     * Position in fragment.widgets of the entry whose url is replaced.
     */
    public final int index;
    public final WidgetConfig widget;

    public AlertSaveListener(FieldListFragment fragment, HashMap settings,
                             int index, WidgetConfig widget) {
        this.fragment = fragment;
        this.settings = settings;
        this.index = index;
        this.widget = widget;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative and neutral buttons leave the settings untouched.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                // Copy new values to settings
                settings.remove("upper_value");
                settings.remove("lower_value");
                settings.remove("vibrate");
                settings.remove("sound");
                settings.remove("notify_once");
                settings.remove("notify_insist");
                settings.remove("notify_enabled");
                // Every alert key was removed above, so a threshold left empty in the dialog drops
                // out of the URL instead of keeping its old value.
                if (!fragment.thresholdDialog.upperValue.isEmpty())
                    settings.put("upper_value", fragment.thresholdDialog.upperValue);
                if (!fragment.thresholdDialog.lowerValue.isEmpty())
                    settings.put("lower_value", fragment.thresholdDialog.lowerValue);
                // Sound, vibration and notification flags are written only when at least one
                // threshold is set; with both empty the widget keeps no alert keys at all.
                if (!fragment.thresholdDialog.upperValue.isEmpty() || !fragment.thresholdDialog.lowerValue
                        .isEmpty()) {
                    if (fragment.thresholdDialog.soundUri != null)
                        settings.put("sound", fragment.thresholdDialog.soundUri);
                    else
                        settings.remove("sound");
                    // Vibrate is stored only as "true"; an unchecked box leaves the key absent.
                    if (fragment.thresholdDialog.vibrateChecked)
                        settings.put("vibrate", String.valueOf(fragment.thresholdDialog.vibrateChecked));
                    else
                        settings.remove("vibrate");
                    settings.put("notify_once",
                            String.valueOf(fragment.thresholdDialog.notifyOnce));
                    settings.put("notify_insist",
                            String.valueOf(fragment.thresholdDialog.notifyInsist));
                    settings.put("notify_enabled",
                            String.valueOf(fragment.thresholdDialog.notificationCheckbox.isChecked()));
                }
                // Update params
                fragment.widgets.get(index).url = AppUtils.buildQueryUrl(
                        widget.url, settings);
                // After the URL is rebuilt from the widget passed in, the list is redrawn and then
                // widgetChanged and markChanges record the unsaved edit.
                fragment.widgetAdapter.notifyDataSetChanged();
                fragment.widgetChanged = true;
                fragment.markChanges();
            } catch (Exception ex) {
                Toast.makeText(fragment.getContext(),
                        fragment.getResources().getString(R.string.internal_error)
                                + " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
