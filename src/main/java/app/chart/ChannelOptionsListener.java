/*
 * Shows a themed popup menu for one channel row and carries out the chosen action. Edit calls
 * deleteWidgets(-1), posts an "edit" result carrying the channel's type and num, and records that
 * num as the fragment's selected channel. Delete opens the adapter's confirmation dialog.
 */
package app.chart;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;

import com.elsarel.thingshow.R;

public class ChannelOptionsListener implements View.OnClickListener {

    public final ChannelListFragment.ChannelAdapter adapter;
    public final ChannelData channel;

    @Override
    public void onClick(View v) {
        // The adapter's context is already set by the time a row can be clicked, because it is
        // captured when that row is created.
        ContextThemeWrapper cw = new ContextThemeWrapper(adapter.context, R.style.AppTheme_PopupMenu);
        PopupMenu menu = new PopupMenu(cw, v);
        menu.inflate(R.menu.popup_menu);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.action_edit) {
                    ChannelDatabase db = ChannelDatabase.getInstance(adapter.context);
                    db.deleteWidgets(-1);

                    Bundle result = new Bundle();
                    result.putString("opcode", "edit");
                    // Type and num together identify an existing channel, unlike the type picker's
                    // result, which carries no num.
                    result.putInt("type", channel.type);
                    // The channel's num goes out as a string under "num" and is also recorded
                    // as the open channel, so deleting it later signals "deleted".
                    result.putString("num", String.valueOf(channel.num));
                    adapter.fragment.getParentFragmentManager().setFragmentResult("channel_op", result);
                    adapter.fragment.selectedChannelNum = channel.num;
                    // The whole list is redrawn after recording the selected channel.
                    adapter.fragment.channelAdapter.notifyDataSetChanged();
                } else if(item.getItemId() == R.id.action_delete) {
                    // channel.order is used as the list position, so it must equal the channel's
                    // index in the adapter's list for the right row to be confirmed and deleted.
                    adapter.showDeleteDialog(channel.order);
                }
                return false;
            }
        });
        menu.show();
    }

    public ChannelOptionsListener(ChannelListFragment.ChannelAdapter adapter, ChannelData channel) {
        this.adapter = adapter;
        this.channel = channel;
    }
}
