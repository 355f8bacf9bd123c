package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarel.thingshow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelListFragmentTest {
    private ChannelDatabase db;

    @Before
    public void setUp() {
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private ChannelData channel(int type, String id, String name) {
        ChannelData channel = new ChannelData(type, id, name, "about " + name, "http://127.0.0.1:1");
        db.insertChannel(channel);
        return channel;
    }

    private ChannelListFragment.ChannelAdapter.ChannelViewHolder row(ChannelListFragment f, int i) {
        return (ChannelListFragment.ChannelAdapter.ChannelViewHolder) f.channelList.findViewHolderForAdapterPosition(i);
    }

    private List<String> storedNames() {
        List<ChannelData> channels = new ArrayList<>();
        db.loadChannels(channels, false);
        List<String> names = new ArrayList<>();
        for (ChannelData c : channels) names.add(c.fieldName);
        return names;
    }

    @Test
    public void rowsShowTypeAndTapOpensChannel() {
        channel(0, "11", "Public");
        channel(1, "12", "Private");
        ChannelData virtual = channel(2, "", "Virtual");
        channel(4, "", "Charts");
        ChannelListFragment f = new ChannelListFragment();
        Host host = new Host(f, null);

        assertEquals(4, f.channelList.getAdapter().getItemCount());
        assertEquals("Private channel", row(f, 1).iconView.getContentDescription());
        assertEquals("Multiple chart", row(f, 3).iconView.getContentDescription());
        assertEquals(View.GONE, row(f, 2).idView.getVisibility());
        assertEquals(View.VISIBLE, row(f, 2).descView.getVisibility());

        row(f, 2).layoutFrame.performClick();
        Bundle result = host.results.get(0);
        assertEquals("view_channel", result.getString("opcode"));
        assertEquals(2, result.getInt("type"));
        assertEquals(String.valueOf(virtual.position), result.getString("num"));

        // The "short" list type uses rows without the description.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("channel_list_type", "short").commit();
        ChannelListFragment shortList = new ChannelListFragment();
        new Host(shortList, null);
        assertEquals(View.GONE, row(shortList, 0).descView.getVisibility());
    }

    @Test
    public void addButtonSendsTheChosenTypeCode() {
        ChannelListFragment f = new ChannelListFragment();
        Host host = new Host(f, null);
        int[] expected = {0, 1, 2, 4};
        for (int i = 0; i < expected.length; i++) {
            f.getView().findViewById(R.id.fab).performClick();
            Host.idle();
            assertEquals(4, f.typeDialog.items.size());
            f.typeDialog.items.get(i).performClick();
            Bundle result = host.results.get(i);
            assertEquals("edit", result.getString("opcode"));
            assertEquals(expected[i], result.getInt("type"));
            assertFalse(result.containsKey("num"));
        }
    }

    @Test
    public void menuEditsAndDeletesWithConfirmation() {
        channel(0, "11", "First");
        ChannelData second = channel(1, "12", "Second");
        ChannelListFragment f = new ChannelListFragment();
        Host host = new Host(f, null);

        row(f, 1).optionsButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_edit));
        Bundle edit = host.results.get(0);
        assertEquals("edit", edit.getString("opcode"));
        assertEquals(1, edit.getInt("type"));
        assertEquals(String.valueOf(second.position), edit.getString("num"));

        // A swipe asks first; cancelling keeps the channel.
        Host.idle();
        ItemTouchHelper.Callback callback = new ReorderTouchCallback(f.channelAdapter);
        callback.onSwiped(row(f, 1), ItemTouchHelper.START);
        f.deleteDialog.findViewById(R.id.btn_negative).performClick();
        assertEquals(2, storedNames().size());
        Host.idle();

        row(f, 1).optionsButton.performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        f.deleteDialog.findViewById(R.id.btn_positive).performClick();
        Host.idle();
        assertEquals(List.of("First"), storedNames());
        assertEquals(1, f.channels.size());
        // The deleted channel was open in the editor, so the host is told to close it.
        assertEquals("deleted", host.opcode());
    }

    @Test
    public void dragStoresTheNewOrder() {
        channel(0, "11", "A");
        channel(0, "12", "B");
        channel(0, "13", "C");
        ChannelListFragment f = new ChannelListFragment();
        new Host(f, null);
        RecyclerView list = f.channelList;

        new ReorderTouchCallback(f.channelAdapter).onMove(list, row(f, 1), row(f, 2));
        assertEquals(List.of("A", "C", "B"), storedNames());
    }
}
