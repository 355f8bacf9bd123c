package app.chart;

import android.view.View;
import android.widget.Toast;

import com.elsarel.thingshow.R;

import app.channels.AppUtils;

import java.util.HashMap;

// Toggle notifications for a widget when it is long-clicked
public class NotifyToggleLongClickListener implements View.OnLongClickListener {
    public final FieldListFragment.WidgetListAdapter owner;
    public final String upperValue;
    public final String lowerValue;
    public final String notifyValue;
    public final HashMap settings;
    public final WidgetConfig item;

    public NotifyToggleLongClickListener(FieldListFragment.WidgetListAdapter owner, String upperValue, String lowerValue, String notifyValue, HashMap settings, WidgetConfig item) {
        this.owner = owner;
        this.upperValue = upperValue;
        this.lowerValue = lowerValue;
        this.notifyValue = notifyValue;
        this.settings = settings;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        int stringId;
        // With neither threshold present there is nothing to notify about, so the long click is not
        // handled.
        if (upperValue == null && lowerValue == null) return false;

        // A missing value counts as enabled, so the first toggle disables notifications.
        if (notifyValue == null || Boolean.parseBoolean(notifyValue)) {
            settings.put("notify_enabled", String.valueOf(false));
            stringId = R.string.notification_disabled;
        } else {
            settings.put("notify_enabled", String.valueOf(true));
            stringId = R.string.notification_enabled;
        }

        Toast.makeText(owner.context, stringId, Toast.LENGTH_SHORT).show();

        // Stores the updated settings back into the widget URL before the fragment is marked
        // changed and refreshed.
        item.url = AppUtils.buildQueryUrl(item.url, settings);

        owner.fragment.widgetChanged = true;
        owner.fragment.markChanges();
        owner.fragment.widgetAdapter.notifyDataSetChanged();

        // The long click is consumed, so no click (and no alert dialog) follows the toggle.
        return true;
    }
}
