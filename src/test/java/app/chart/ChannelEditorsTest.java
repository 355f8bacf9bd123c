package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.elsarel.thingshow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ChannelServer;

/** The public and private channel editors against the stand-in channel server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelEditorsTest {
    private ChannelServer server;
    private ChannelDatabase db;

    @Before
    public void setUp() throws Exception {
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
        server = ChannelServer.start(0, List.of(
                "channel 7", "name Weather", "description Roof", "field 1 Temperature", "field 3 Pressure",
                "entry -1h 1=20.5 3=1010",
                "channel 8 KEY8", "name Greenhouse", "description Private", "field 2 Light", "entry -1h 2=300"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<ChannelData> stored() {
        List<ChannelData> channels = new ArrayList<>();
        db.loadChannels(channels, false);
        return channels;
    }

    @Test
    public void publicChannelOpensFromServerAndSaves() throws Exception {
        ChannelEditFragment2 f = new ChannelEditFragment2();
        Host host = new Host(f, null);
        Menu menu = host.menu();
        f.idInput.setText("7");
        f.serverInput.setText(server.url());
        host.click(R.id.action_open);
        Host.await(f.task);

        assertEquals("Weather", f.nameView.getText().toString());
        assertEquals("Roof", f.descriptionView.getText().toString());
        assertEquals(2, f.widgetLayout.getChildCount());
        assertTrue(menu.findItem(R.id.action_ok).isVisible());

        // Leaving with the loaded channel unsaved asks first.
        assertTrue(f.confirmDiscard(null));
        f.discardDialog.findViewById(R.id.btn_positive).performClick();
        assertEquals("closed", host.opcode());
        assertFalse(f.confirmDiscard(null));

        host.click(R.id.action_ok);
        assertEquals("added", host.opcode());
        ChannelData saved = stored().get(0);
        assertEquals(0, saved.channelId);
        assertEquals("7", saved.channelName);
        assertEquals("Weather", saved.fieldName);
        assertEquals(server.url(), saved.baseUrl);
    }

    @Test
    public void privateChannelChecksItsFieldsOpensWithKeyAndSaves() throws Exception {
        ChannelFragment f = new ChannelFragment();
        Host host = new Host(f, null);
        Menu menu = host.menu();
        host.click(R.id.action_open);
        assertEquals("Enter a valid channel id", ShadowToast.getTextOfLatestToast());
        f.idInput.setText("8");
        host.click(R.id.action_open);
        assertEquals("Enter a valid read API key", ShadowToast.getTextOfLatestToast());
        f.keyInput.setText("key8");
        f.serverInput.setText("ftp://127.0.0.1");
        host.click(R.id.action_open);
        assertEquals("Enter a valid server", ShadowToast.getTextOfLatestToast());
        assertEquals(null, f.pendingTask);

        f.serverInput.setText(server.url());
        host.click(R.id.action_open);
        Host.await(f.pendingTask);
        assertEquals("Greenhouse", f.nameView.getText().toString());
        assertEquals(List.of("2. Light"), f.messages);
        assertTrue(menu.findItem(R.id.action_ok).isVisible());

        host.click(R.id.action_ok);
        assertEquals("added", host.opcode());
        ChannelData saved = stored().get(0);
        assertEquals(1, saved.channelId);
        assertEquals("KEY8", saved.dataType);
        assertEquals("Greenhouse", saved.fieldName);
    }

    @Test
    public void privateChannelEditGivesStoredWidgetsTheNewKey() throws Exception {
        ChannelData channel = new ChannelData(1, "8", "Greenhouse", "", server.url());
        channel.dataType = "OLD";
        db.insertChannel(channel);
        WidgetConfig widget = new WidgetConfig();
        widget.url = server.url() + "/channels/8/charts/2";
        widget.visible = false;
        widget.apiKey = "OLD";
        db.insertWidget(channel.position, widget);

        ChannelFragment f = new ChannelFragment();
        Host host = new Host(f, Host.args("num", String.valueOf(channel.position)));
        host.menu();
        assertFalse(f.idInput.isEnabled());
        f.keyInput.setText("KEY8");
        host.click(R.id.action_open);
        Host.await(f.pendingTask);
        host.click(R.id.action_ok);

        assertEquals("edited", host.opcode());
        assertEquals("KEY8", db.getChannelByNum(channel.position).dataType);
        assertEquals("KEY8", db.getWidgets(channel.position, null).get(0).apiKey);
    }
}
