/*
 * Tests the virtual channel editor and the editors it opens, all driven through MainActivity by
 * Host. Before each test, the database is reset and a server is started that scripts channel 8
 * with two fields, an entry and a status. That channel is stored as the source and a Host is
 * built. The tests reach the editor through the channel_op "edit" result. They cover adding chosen
 * and new widgets, duplicate rejection, reordering, row editing, deletion, the twenty-widget
 * limit, the cancel path of change_widget and the discard prompt on back.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.server.ChannelServer;

/** The virtual channel editor and the widget editors it opens, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEditorsTest {
    private ChannelServer server;
    private ChannelDatabase db;
    private ChannelData source;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The singleton is reset and the source channel inserted before the Host is built, so
        // MainActivity opens this database with channel 8 already in it.
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Channel 8 carries the API key KEY8; its entry and status are dated one hour back.
        server = ChannelServer.start(0, List.of("channel 8 KEY8", "name Greenhouse", "field 1 Soil", "field 2 Light",
                "entry -1h 1=40 2=300", "status -1h Watered"));
        source = new ChannelData(1, "8", "Greenhouse", "", server.url());
        source.apiKey = "KEY8";
        db.insertChannel(source);
        // Host clears BillingManager.instance and sets up MainActivity, idling once so its panes
        // exist before any test runs.
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VirtualChannelFragment editVirtual(String num) {
        // A null num means a new channel; otherwise the Bundle names the stored channel to edit.
        // Type 2 is what the save test later reads back from the master list.
        Bundle args = num == null ? new Bundle() : Host.args("num", num);
        args.putInt("type", 2);
        return host.op("edit", args, "detail");
    }

    /** Add: pick the channel, whose view opens in choose mode, and tap its first widget. */
    private void chooseFirstWidget(VirtualChannelFragment f) throws Exception {
        // action_add opens the channel picker; item 0 is the first channel listed, and picking it
        // opens that channel's view in choose mode in the extra pane.
        Host.click(f, f.menu, R.id.action_add);
        f.pickerDialog.items.get(0).performClick();
        Host.idle();
        WidgetListFragment chooser = host.pane("extra");
        Host.await(chooser.loadTask);
        // Only an ACTION_UP at (5,5) is dispatched, which the widget's WebView is expected to
        // treat as a tap that chooses the widget.
        long t = SystemClock.uptimeMillis();
        ((WidgetListFragment.WidgetAdapter.WidgetViewHolder) chooser.recyclerView.findViewHolderForAdapterPosition(0))
                .webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle();
    }

    private static Intent lastBroadcast() {
        // The shadow keeps every broadcast sent through the application, oldest first, so the last
        // element is the most recent one.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static List<String> titles(VirtualChannelFragment f) {
        List<String> titles = new ArrayList<>();
        for (WidgetConfig widget : f.widgets) titles.add(widget.title);
        return titles;
    }

    @Test
    public void virtualChannelCollectsReordersDeletesAndSavesWidgets() throws Exception {
        // A new channel has no name yet, so OK must refuse with "Enter a name".
        VirtualChannelFragment f = editVirtual(null);
        Host.click(f, f.menu, R.id.action_ok);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());

        chooseFirstWidget(f);
        // Choosing a widget closes the extra pane and adds the widget with its source channel's
        // label and first field's title.
        assertNull(host.pane("extra"));
        assertEquals("[8] Greenhouse", f.widgets.get(0).channelLabel);
        assertEquals("Soil", f.widgets.get(0).title);
        // Choosing the same widget a second time is rejected with a toast rather than added twice.
        chooseFirstWidget(f);
        assertEquals("The widget already exists", ShadowToast.getTextOfLatestToast());

        // Add widget: the type dialog (status is row 3), the channel picker, then the status editor.
        Host.click(f, f.menu, R.id.action_add_widget);
        f.pickerDialog.items.get(3).performClick();
        f.pickerDialog.items.get(0).performClick();
        Host.idle();
        ChangeFragment status = host.pane("extra");
        // The test expects the status editor's second menu item to be visible as soon as it opens,
        // and its API key to be prefilled with the source channel's KEY8.
        assertTrue(status.menu.getItem(1).isVisible());
        assertEquals("KEY8", status.apiKeyEditText.getText().toString());
        status.nameEditText.setText("Log");
        // With the interval blanked, the saved URL is expected to carry update_interval 60.
        status.updateIntervalEditText.setText("");
        Host.click(status, status.menu, R.id.action_ok);
        assertNull(host.pane("extra"));
        assertEquals(2, f.widgets.size());
        HashMap<String, String> params = AppUtils.parseQueryParams(f.widgets.get(1).url);
        assertTrue(f.widgets.get(1).url.startsWith("file:///android_asset/status.html?"));
        assertEquals("Log", params.get("name"));
        assertEquals("60", params.get("update_interval"));
        assertEquals(server.url() + "/channels/8/status", params.get("url"));
        assertEquals("4", params.get("widget_type"));
        assertEquals("KEY8", f.widgets.get(1).apiKey);

        // Moving row 0 onto row 1 swaps the two widgets, so the status widget "Log" comes first
        // and Soil is at index 1.
        new VirtualChannelFragment.WidgetTouchCallback(f.widgetAdapter).onMove(f.widgetList,
                f.widgetList.findViewHolderForAdapterPosition(0), f.widgetList.findViewHolderForAdapterPosition(1));
        assertEquals("Log", f.widgets.get(0).title);
        Host.idle();
        // Index 1 is now Soil, so confirming the delete leaves only Log.
        VirtualChannelFragment.confirmDeleteWidget(f, 1);
        f.confirmDialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(1, f.widgets.size());

        f.nameInput.setText("Mix");
        Host.click(f, f.menu, R.id.action_ok);
        assertNull(host.pane("detail"));
        // The saved virtual channel is expected at index 1 of the master list, after the source
        // channel.
        ChannelData saved = host.master().channels.get(1);
        assertEquals(2, saved.type);
        assertEquals("Mix", saved.name);
        assertEquals("Log", db.getWidgets(saved.num, null).get(0).title);
    }

    @Test
    public void rowTapOpensChangeWidgetAndItsChangeReplacesTheRow() {
        // Type 2 channel with three widgets stored in order 0, 1 and 2, each pointing at a chart
        // of channel 8 with KEY8.
        ChannelData virtual = new ChannelData(2, "", "Mix", "", server.url());
        db.insertChannel(virtual);
        List<String> titles = List.of("Light", "Soil", "Rain");
        for (int i = 0; i < titles.size(); i++) {
            WidgetConfig widget = new WidgetConfig();
            widget.channelLabel = "[8] Greenhouse";
            widget.title = titles.get(i);
            widget.sourceType = 1;
            widget.order = i;
            widget.url = server.url() + "/channels/8/charts/" + (i + 1) + "?api_key=KEY8";
            db.insertWidget(virtual.num, widget);
        }
        VirtualChannelFragment f = editVirtual(String.valueOf(virtual.num));
        // A quick drag crosses two rows in one move: Light goes below Rain, Soil is now the top row.
        new VirtualChannelFragment.WidgetTouchCallback(f.widgetAdapter).onMove(f.widgetList,
                f.widgetList.findViewHolderForAdapterPosition(0), f.widgetList.findViewHolderForAdapterPosition(2));
        Host.idle();

        // Tapping the top row, which is Soil after the move, opens ChangeWidgetFragment in the
        // extra pane with the widget's API key.
        f.widgetList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle();
        ChangeWidgetFragment change = host.pane("extra");
        assertEquals("KEY8", change.apiKeyField.getText().toString());
        // The menu's second item stays hidden until a field changes; typing a new name makes it
        // visible.
        assertTrue(!change.menu.getItem(1).isVisible());
        change.nameField.setText("Sunlight");
        assertTrue(change.menu.getItem(1).isVisible());
        Host.click(change, change.menu, R.id.action_ok);

        assertNull(host.pane("extra"));
        // The edited widget replaces Soil in place, so the order from the move is kept with the
        // new title.
        assertEquals(List.of("Sunlight", "Rain", "Light"), titles(f));
        // After the change, the editor's third menu item becomes visible, marking unsaved changes.
        assertTrue(f.menu.getItem(2).isVisible());

        Host.idle();
        ((VirtualChannelFragment.WidgetAdapter.WidgetViewHolder) f.widgetList.findViewHolderForAdapterPosition(0)).optionsButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        f.confirmDialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(List.of("Rain", "Light"), titles(f));
    }

    @Test
    public void addItemsHideAtTwentyWidgets() {
        ChannelData virtual = new ChannelData(2, "", "Many", "", server.url());
        db.insertChannel(virtual);
        // Nineteen stored widgets plus the one the broadcast below adds make twenty; each URL
        // differs by its n parameter.
        for (int i = 0; i < 19; i++) {
            WidgetConfig widget = new WidgetConfig();
            widget.url = server.url() + "/channels/8/charts/1?n=" + i;
            db.insertWidget(virtual.num, widget);
        }
        VirtualChannelFragment f = editVirtual(String.valueOf(virtual.num));
        assertTrue(f.menu.findItem(R.id.action_add_widget).isVisible());
        // The editor listens for widget_changed, so a broadcast carrying a WidgetConfig adds it,
        // reaching the limit and hiding both add items.
        Intent changed = new Intent("com.elsarel.thingshow.widget_changed");
        changed.putExtra("widget", new WidgetConfig());
        host.activity.sendBroadcast(changed);
        Host.idle();
        assertEquals(20, f.widgets.size());
        assertTrue(!f.menu.findItem(R.id.action_add_widget).isVisible());
        assertTrue(!f.menu.findItem(R.id.action_add).isVisible());
    }

    @Test
    public void changeWidgetWithoutWidgetCancelsAndCloses() {
        // A change_widget op with no widget in its arguments must send a cancel broadcast and
        // leave the extra pane empty.
        host.op("change_widget", new Bundle(), "extra");
        assertTrue(lastBroadcast().getBooleanExtra("cancel", false));
        assertNull(host.pane("extra"));
    }

    @Test
    public void virtualChannelBackWithChangesAsksToDiscard() {
        VirtualChannelFragment f = editVirtual(null);
        // A new virtual channel counts as changed, so back opens a confirm dialog; its positive
        // button discards and closes the detail pane.
        host.activity.onBackPressed();
        f.confirmDialog.findViewById(R.id.btn_positive).performClick();
        Host.idle();
        assertNull(host.pane("detail"));
    }
}
