/*
 * Drives the public and private channel editors the way the app does: a "channel_op" result with
 * opcode "edit" goes to the test Host, which shows the editor in the "detail" pane. Each editor
 * reads an id, a server and, for private channels, a read key, loads the channel in the background
 * from a local ChannelServer, then saves it with action_ok into the list of the master pane. Tests
 * cover the input checks, the confirmation before unsaved work is dropped, and the passing of a
 * changed key to the widgets already stored.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.elsarel.thingshow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import stubs.server.ChannelServer;

/** The public and private channel editors, opened through MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelEditorsTest {
    private ChannelServer server;
    private ChannelDatabase db;
    private Host host;

    @Before
    public void setUp() throws Exception {
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Channel 8 is private, with KEY8 as its read key. Channel 7 has fields 1 and 3, so it
        // shows two widgets.
        server = ChannelServer.start(0, List.of(
                "channel 7", "name Weather", "description Roof", "field 1 Temperature", "field 3 Pressure",
                "entry -1h 1=20.5 3=1010",
                "channel 8 KEY8", "name Greenhouse", "description Private", "field 2 Light", "entry -1h 2=300"));
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The editor's kind comes only from the "type" argument: 0 gives the public editor, 1 the
     * private one.
     */
    private static Bundle type(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        return args;
    }

    /**
     * The master pane must hold exactly one channel, so a duplicate saved by mistake fails here.
     */
    private ChannelData listed() {
        List<ChannelData> channels = host.master().channels;
        assertEquals(1, channels.size());
        return channels.get(0);
    }

    @Test
    public void publicChannelOpensFromServerAndSaves() throws Exception {
        PublicChannelEditFragment f = host.op("edit", type(0), "detail");
        f.idInput.setText("7");
        f.serverInput.setText(server.url());
        // The pool threads alive now are compared afterwards, to require that the load's threads
        // end with their work.
        Set<Thread> before = Host.poolThreads();
        Host.click(f, f.menu, R.id.action_open);
        Host.await(f.task);
        Host.assertPoolThreadsEnd(before);

        assertEquals("Weather", f.nameView.getText().toString());
        assertEquals("Roof", f.descriptionView.getText().toString());
        assertEquals(2, f.widgetLayout.getChildCount());
        // The OK action appears only once a channel has loaded.
        assertTrue(f.menu.findItem(R.id.action_ok).isVisible());

        // Back with the loaded channel unsaved asks first; cancelling stays.
        host.activity.onBackPressed();
        // Once a channel is loaded, Back opens the discard dialog. Its negative button leaves the
        // editor in place.
        f.discardDialog.findViewById(R.id.btn_negative).performClick();
        Host.idle();
        assertEquals(f, host.pane("detail"));

        // OK both saves and closes the detail pane.
        Host.click(f, f.menu, R.id.action_ok);
        assertNull(host.pane("detail"));
        ChannelData saved = listed();
        assertEquals(0, saved.type);
        assertEquals("7", saved.channelId);
        assertEquals("Weather", saved.name);
        assertEquals(server.url(), saved.baseUrl);
    }

    @Test
    public void privateChannelChecksItsFieldsOpensWithKeyAndSaves() throws Exception {
        ChannelFragment f = host.op("edit", type(1), "detail");
        // The checks run in order: channel id, then read key, then server, with one toast for the
        // first that fails.
        Host.click(f, f.menu, R.id.action_open);
        assertEquals("Enter a valid channel id", ShadowToast.getTextOfLatestToast());
        f.idInput.setText("8");
        Host.click(f, f.menu, R.id.action_open);
        assertEquals("Enter a valid read API key", ShadowToast.getTextOfLatestToast());
        // The key is typed in lowercase but saved as "KEY8" below, so the editor stores it in
        // upper case.
        f.keyInput.setText("key8");
        // An ftp URL counts as an invalid server.
        f.serverInput.setText("ftp://127.0.0.1");
        Host.click(f, f.menu, R.id.action_open);
        assertEquals("Enter a valid server", ShadowToast.getTextOfLatestToast());
        // No load starts while any check fails.
        assertNull(f.pendingTask);

        f.serverInput.setText(server.url());
        Host.click(f, f.menu, R.id.action_open);
        Host.await(f.pendingTask);
        assertEquals("Greenhouse", f.nameView.getText().toString());
        assertEquals(List.of("2. Light"), f.fieldNames);

        Host.click(f, f.menu, R.id.action_ok);
        assertNull(host.pane("detail"));
        ChannelData saved = listed();
        assertEquals(1, saved.type);
        assertEquals("KEY8", saved.apiKey);
        assertEquals("Greenhouse", saved.name);
    }

    @Test
    public void privateChannelBackDiscardsTheLoadedChannel() throws Exception {
        ChannelFragment f = host.op("edit", type(1), "detail");
        f.idInput.setText("8");
        f.keyInput.setText("KEY8");
        f.serverInput.setText(server.url());
        Host.click(f, f.menu, R.id.action_open);
        Host.await(f.pendingTask);
        host.activity.onBackPressed();
        // The positive button closes the editor and drops the loaded channel without saving it.
        f.discardDialog.findViewById(R.id.btn_positive).performClick();
        Host.idle();
        assertNull(host.pane("detail"));
        assertTrue(host.master().channels.isEmpty());
    }

    @Test
    public void privateChannelEditGivesStoredWidgetsTheNewKey() throws Exception {
        // The channel starts with the stale key "OLD" on both itself and its widget, so the save
        // must update both rows.
        ChannelData channel = new ChannelData(1, "8", "Greenhouse", "", server.url());
        channel.apiKey = "OLD";
        db.insertChannel(channel);
        WidgetConfig widget = new WidgetConfig();
        widget.url = server.url() + "/channels/8/charts/2";
        widget.visible = false;
        widget.apiKey = "OLD";
        db.insertWidget(channel.num, widget);

        Bundle args = type(1);
        // "num" travels as a string. Its presence makes the editor open the stored channel rather
        // than a new one.
        args.putString("num", String.valueOf(channel.num));
        ChannelFragment f = host.op("edit", args, "detail");
        // When an existing channel is edited its id can no longer be changed, so only the key is
        // typed.
        assertTrue(!f.idInput.isEnabled());
        f.keyInput.setText("KEY8");
        Host.click(f, f.menu, R.id.action_open);
        Host.await(f.pendingTask);
        Host.click(f, f.menu, R.id.action_ok);

        assertNull(host.pane("detail"));
        assertEquals("KEY8", db.getChannelByNum(channel.num).apiKey);
        // Saving with a new key passes it to the widgets already stored for the channel.
        assertEquals("KEY8", db.getWidgets(channel.num, null).get(0).apiKey);
    }
}
