package app.chart;

import android.content.DialogInterface;
import android.widget.Toast;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

import java.util.HashMap;

/**
 * On confirm, rewrites the alert-related keys of one widget's URL settings from the dialog values
 * and refreshes the list and preview.
 */
public class AlertSaveListener implements DialogInterface.OnClickListener {
    public final FieldListFragment fragment;
    public final HashMap settings;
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
        final FieldListFragment fragment = this.fragment;
        final HashMap settings = this.settings;
        final int index = this.index;
        final WidgetConfig widget = this.widget;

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
                if (!fragment.resizeDialog.upperValue.isEmpty())
                    settings.put("upper_value", fragment.resizeDialog.upperValue);
                if (!fragment.resizeDialog.lowerValue.isEmpty())
                    settings.put("lower_value", fragment.resizeDialog.lowerValue);
                // The notification options are only stored when at least one bound, upper or
                // lower, is set; with no bounds the alert keys stay removed.
                if (!fragment.resizeDialog.upperValue.isEmpty() || !fragment.resizeDialog.lowerValue
                        .isEmpty()) {
                    if (fragment.resizeDialog.soundUri != null)
                        settings.put("sound", fragment.resizeDialog.soundUri);
                    else
                        settings.remove("sound");
                    // vibrate is stored only when true; a missing key means false.
                    if (fragment.resizeDialog.vibrateChecked)
                        settings.put("vibrate", String.valueOf(fragment.resizeDialog.vibrateChecked));
                    else
                        settings.remove("vibrate");
                    settings.put("notify_once",
                            String.valueOf(fragment.resizeDialog.notifyOnce));
                    settings.put("notify_insist",
                            String.valueOf(fragment.resizeDialog.notifyInsist));
                    settings.put("notify_enabled",
                            String.valueOf(fragment.resizeDialog.notificationCheckbox.isChecked()));
                }
                // Update params
                fragment.widgets.get(index).url = AppUtils.buildQueryUrl(
                        widget.url, settings);
                fragment.widgetAdapter.notifyDataSetChanged();
                fragment.widgetChanged = true;
                fragment.updatePreview();
            } catch (Exception ex) {
                Toast.makeText(fragment.getContext(),
                        fragment.getResources().getString(R.string.internal_error)
                                + " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
