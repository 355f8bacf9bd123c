/*
 * Opens the alert editor for one widget. The widget is looked up by its order in the fragment's
 * list, and its settings are parsed from the query part of its URL. Each setting is then copied
 * into a ThresholdDialog before the dialog is shown. The save listener gets the same settings map,
 * position and widget, so it is the place where choices are written back.
 */
package app.chart;

import android.view.View;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

import java.util.HashMap;

// Open a dialog to edit alert options when user clicks on an alert value
public class EditAlertClickListener implements View.OnClickListener {
    public final FieldListFragment.WidgetListAdapter owner;
    public final WidgetConfig item;

    public EditAlertClickListener(FieldListFragment.WidgetListAdapter owner, WidgetConfig item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        FieldListFragment fragment = owner.fragment;
        // The widget's order holds its index in the fragment's widget list.
        int position = item.order;
        WidgetConfig widget = fragment.widgets.get(position);

        HashMap<String, String> settings = AppUtils.parseQueryParams(widget.url);
        AlertSaveListener saveListener = new AlertSaveListener(fragment, settings, position, widget);

        ThresholdSoundSelectedListener soundListener = new ThresholdSoundSelectedListener(fragment);

        ThresholdDialog dialog = new ThresholdDialog(fragment.getActivity());

        dialog.positiveText = fragment.getResources().getString(R.string.save);
        dialog.positiveListener = saveListener;

        dialog.negativeText = fragment.getResources().getString(R.string.cancel);
        // The same listener is set for both buttons, so cancel also reaches AlertSaveListener.
        dialog.negativeListener = saveListener;

        dialog.setSoundUri(settings.get("sound"));
        dialog.soundListener = soundListener;

        String vibrateString = settings.get("vibrate");
        // A flag that is absent or not "true" (case ignored) leaves its box unchecked, because
        // Boolean.parseBoolean returns true only for that text.
        dialog.vibrateChecked = vibrateString != null && Boolean.parseBoolean(vibrateString);

        String notifyOnceString = settings.get("notify_once");
        dialog.notifyOnce = notifyOnceString != null && Boolean.parseBoolean(notifyOnceString);

        String notifyInsistString = settings.get("notify_insist");
        dialog.notifyInsist = notifyInsistString != null && Boolean.parseBoolean(notifyInsistString);

        String notifyEnabledString = settings.get("notify_enabled");
        // Unlike the other flags, notifications default to on: a missing notify_enabled key leaves
        // the box checked.
        dialog.notifyChecked = notifyEnabledString == null || Boolean.parseBoolean(notifyEnabledString);

        dialog.upperValue = settings.get("upper_value") == null ? "" : settings.get("upper_value");
        dialog.lowerValue = settings.get("lower_value") == null ? "" : settings.get("lower_value");

        // The dialog is stored on the fragment before it is shown, so the fragment holds the open
        // instance.
        fragment.thresholdDialog = dialog;
        owner.fragment.thresholdDialog.show();
    }
}
