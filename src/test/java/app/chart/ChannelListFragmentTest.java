/*
 * Drives ChannelListFragment, the master pane, through the test Host, with channels inserted
 * straight into ChannelDatabase. Rows are reached through RecyclerView view holders, and popup
 * menu choices go straight to the popup's listener. Checks cover what the rows show, the type
 * dialog behind the add button, deletion confirmed by dialog after a swipe or a menu choice, and
 * reordering, which is checked both in the database and after a restart.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.elsarel.thingshow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The channel list, the master pane of MainActivity. */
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

    private static ChannelListFragment.ChannelAdapter.ChannelViewHolder row(ChannelListFragment f, int i) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so only rows
        // that fit on screen can be used.
        return (ChannelListFragment.ChannelAdapter.ChannelViewHolder) f.channelList.findViewHolderForAdapterPosition(i);
    }

    private static void menuAction(ChannelListFragment f, int row, int itemId) {
        // The options button opens a PopupMenu. The test calls its click listener directly, as if
        // the item had been tapped.
        row(f, row).optionsButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Host.idle();
    }

    private List<String> storedNames() {
        List<ChannelData> channels = new ArrayList<>();
        // The stored order is read back through loadChannels, which sorts by the saved order and
        // leaves out type 3 rows.
        db.loadChannels(channels, false);
        List<String> names = new ArrayList<>();
        for (ChannelData c : channels) names.add(c.name);
        return names;
    }

    @Test
    public void rowsShowTypeAndTapOpensChannel() {
        channel(0, "11", "Public");
        channel(1, "12", "Private");
        ChannelData virtual = channel(2, "", "Virtual");
        channel(4, "", "Charts");
        Host host = new Host();
        ChannelListFragment f = host.master();

        // Four channels of types 0, 1, 2 and 4 give four rows, in insertion order.
        assertEquals(4, f.channelList.getAdapter().getItemCount());
        assertEquals("Private channel", row(f, 1).iconView.getContentDescription());
        assertEquals("Public channel", row(f, 0).iconView.getContentDescription());
        // A virtual (type 2) row has no channel id, so the id view is hidden while the description
        // still shows.
        assertEquals(View.GONE, row(f, 2).idView.getVisibility());
        assertEquals(View.VISIBLE, row(f, 2).descView.getVisibility());

        row(f, 2).layoutFrame.performClick();
        Host.idle();
        WidgetListFragment view = host.pane("detail");
        // Tapping a row opens that channel's widget list in the detail pane.
        assertEquals(virtual.num, view.channel.num);

        // The "short" list type uses rows without the description.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("channel_list_type", "short").commit();
        // A new Host is needed because the "short" row layout is read when the list is built.
        assertEquals(View.GONE, row(new Host().master(), 0).descView.getVisibility());
    }

    @Test
    public void addButtonOpensTheEditorOfTheChosenType() {
        // The position of each editor class in this list matches the index of its item in the type
        // dialog, which is also the channel type.
        List<Class<?>> editors = List.of(PublicChannelEditFragment.class, ChannelFragment.class,
                VirtualChannelFragment.class, MultipleChartFragment.class);
        for (int i = 0; i < editors.size(); i++) {
            // Each pass needs a new Host, since the previous pass left an editor in the detail
            // pane.
            Host host = new Host();
            ChannelListFragment f = host.master();
            f.getView().findViewById(R.id.fab).performClick();
            Host.idle();
            assertEquals(4, f.typeDialog.items.size());
            f.typeDialog.items.get(i).performClick();
            Host.idle();
            Fragment editor = host.pane("detail");
            assertEquals(editors.get(i), editor.getClass());
            // With no "num" argument the editor starts a new channel.
            assertNull(editor.getArguments().getString("num"));
        }
    }

    @Test
    public void swipeOrMenuDeletesAfterConfirmation() {
        channel(0, "11", "First");
        ChannelData second = channel(1, "12", "Second");
        channel(0, "13", "Third");
        Host host = new Host();
        ChannelListFragment f = host.master();

        // A swipe asks first; cancelling keeps the channel.
        new ReorderTouchCallback(f.channelAdapter).onSwiped(row(f, 2), ItemTouchHelper.START);
        // The negative button cancels. The swiped row "Third" stays stored.
        f.deleteDialog.findViewById(R.id.btn_negative).performClick();
        assertEquals(3, storedNames().size());
        // Idling here lets the cancel's pending work finish before the next popup opens.
        Host.idle();

        menuAction(f, 0, R.id.action_delete);
        f.deleteDialog.findViewById(R.id.btn_positive).performClick();
        Host.idle();
        // Deleting row 0 removed "First", so "Second" now sits at row 0.
        assertEquals(List.of("Second", "Third"), storedNames());

        menuAction(f, 0, R.id.action_edit);
        // "Second" is private, so the edit action opens ChannelFragment on that channel.
        ChannelFragment editor = host.pane("detail");
        assertEquals(second.num, editor.channel.num);
        // Deleting the channel that is open in the editor closes the editor too.
        f.channelAdapter.showDeleteDialog(0);
        // The dialog is opened without a swipe or menu, with the editor still showing "Second".
        f.deleteDialog.findViewById(R.id.btn_positive).performClick();
        Host.idle();
        assertEquals(List.of("Third"), storedNames());
        assertNull(host.pane("detail"));
    }

    @Test
    public void dragAcrossRowsStoresTheOrderShown() {
        // Every channel gets the same id "11". Only the names tell them apart.
        for (String name : List.of("Beehive", "Cellar", "Garage", "Rain")) channel(0, "11", name);
        ChannelListFragment f = new Host().master();
        // A quick drag crosses two rows in one move, as ItemTouchHelper reports it.
        new ReorderTouchCallback(f.channelAdapter).onMove(f.channelList, row(f, 0), row(f, 2));
        // Opening the delete dialog for row 0 is a way to read which channel the adapter now puts
        // first.
        menuAction(f, 0, R.id.action_delete);
        // Moving row 0 to 2 in one step gives [Cellar, Garage, Beehive, Rain]: Beehive lands at
        // index 2 and the two rows it passed each move up one.
        assertEquals("Cellar", f.deleteDialog.message);
        // Cancelling keeps all four rows, so the stored order can be compared in full.
        f.deleteDialog.findViewById(R.id.btn_negative).performClick();

        List<String> shown = List.of("Cellar", "Garage", "Beehive", "Rain");
        assertEquals(shown, storedNames());
        ChannelListFragment restarted = new Host().master();
        // After a restart the rows are built from the database, so they must show the order stored
        // by the drag.
        for (int i = 0; i < 3; i++) {  // the rows that fit on the screen
            assertEquals(shown.get(i), row(restarted, i).nameView.getText().toString());
        }
    }
}
