/*
 * Updates the public channel editor after a load. It hides the progress view and re-enables the
 * inputs. On failure, or when no widgets came back, it shows the second menu item and a toast.
 * Otherwise it fills in the channel's name and description, lists one label per widget, shows the
 * first menu item and reveals the channel layout.
 */
package app.chart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elsarel.thingshow.R;

public class WidgetUpdater implements Runnable {

    public final PublicChannelEditFragment owner;
    public final boolean success;
    public final Context context;

    public WidgetUpdater(PublicChannelEditFragment owner, boolean success, Context context)
    {
        this.owner = owner;
        this.success = success;
        this.context = context;
    }

    @Override
    public void run() {
        owner.progress.setVisibility(View.GONE);
        // The channel id stays editable only while adding a channel; the server field is always
        // re-enabled.
        owner.idInput.setEnabled(owner.adding);
        owner.serverInput.setEnabled(true);
        if(!success)
        {
            if(owner.menu!=null)
                owner.menu.getItem(1).setVisible(true);
            Toast.makeText(context, owner.getResources().getString(R.string.cannot_open_channel),Toast.LENGTH_SHORT).show();
            return;
        }
        // A channel that loaded but has no widgets is treated like a failure, with its own
        // message.
        if(owner.results.size()==0)
        {
            if(owner.menu!=null)
                owner.menu.getItem(1).setVisible(true);
            Toast.makeText(context,owner.getResources().getString(R.string.no_widgets),Toast.LENGTH_SHORT).show();
            return;
        }
        owner.nameView.setText(owner.channel.name);
        owner.descriptionView.setText(owner.channel.description);
        if(owner.menu!=null)
            owner.menu.getItem(0).setVisible(true);
        // Old labels are cleared so repeated loads do not stack up entries.
        owner.widgetLayout.removeAllViews();
        for(int i=0;i<owner.results.size();i++) {
            TextView labelView = new TextView(context);
            labelView.setTextSize(16);
            labelView.setText(owner.results.get(i).channelLabel);
            owner.widgetLayout.addView(labelView);
        }
        owner.channelLayout.setVisibility(View.VISIBLE);
    }
}
