/*
 * Restores the channel form after a load. The progress bar is hidden and the inputs are
 * re-enabled, with the ID editable only for a new channel. A failed load or an empty field list
 * shows a toast and reveals the second menu item. Otherwise the name and description are filled,
 * the first menu item is shown, and one 16 sp text row per field name replaces the earlier rows.
 */
package app.chart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elsarel.thingshow.R;

// Task for updating the channel view after loading channel details
public class ShowFieldsRunnable implements Runnable {
    public final ChannelFragment owner;
    public final boolean success;
    public final Context context;

    public ShowFieldsRunnable(ChannelFragment owner, boolean success, Context context) {
        this.owner = owner;
        this.success = success;
        this.context = context;
    }

    @Override
    public void run() {
        owner.progressBar.setVisibility(View.GONE);
        owner.idInput.setEnabled(owner.isNewChannel);
        owner.keyInput.setEnabled(true);
        owner.serverInput.setEnabled(true);

        if (!success) {
            if (owner.menu != null) owner.menu.getItem(1).setVisible(true);
            Toast.makeText(context, owner.getResources().getString(R.string.cannot_open_channel), Toast.LENGTH_SHORT).show();
            return;
        }

        if (owner.fieldNames.size() == 0) {
            if (owner.menu != null) owner.menu.getItem(1).setVisible(true);
            Toast.makeText(context, owner.getResources().getString(R.string.no_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        owner.nameView.setText(owner.channel.name);
        owner.descriptionView.setText(owner.channel.description);

        // Enable menu buttons
        if (owner.menu != null) owner.menu.getItem(0).setVisible(true);

        // Old rows are removed first so that repeated loads do not stack field views.
        owner.widgetLayout.removeAllViews();

        for (int i = 0; i < owner.fieldNames.size(); i++) {
            TextView fieldView = new TextView(context);
            fieldView.setTextSize(16);
            fieldView.setText(owner.fieldNames.get(i));
            owner.widgetLayout.addView(fieldView);
        }

        owner.channelLayout.setVisibility(View.VISIBLE);
    }
}
