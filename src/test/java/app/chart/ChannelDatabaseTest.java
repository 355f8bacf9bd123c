/*
 * Checks ChannelDatabase's storage of channels and their widgets through its singleton. Tests
 * insert channels and widgets and read them back by the num the database assigns. They also cover
 * the defaults that insertChannel fills in, the sorting and renumbering done by loadChannels, and
 * the deletion of a channel's widgets along with the channel. Clearing sInstance before
 * getInstance ties every test to the application Robolectric builds for it.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelDatabaseTest {
    private ChannelDatabase db;

    @Before
    public void setUp() {
        // Without this, getInstance would hand back the instance made for an earlier test's
        // application.
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private ChannelData channel(int type, String id, String name) {
        // The helper inserts at once, so the returned object already carries the num that later
        // calls key on.
        ChannelData channel = new ChannelData(type, id, name, "desc " + name, "http://127.0.0.1:1");
        db.insertChannel(channel);
        return channel;
    }

    @Test
    public void insertedChannelAndWidgetsReadBackByNum() {
        ChannelData channel = channel(1, "42", "Weather");
        channel.apiKey = "READKEY";
        // The key is set after the insert, so it reaches the database only through updateChannel.
        db.updateChannel(channel);
        WidgetConfig widget = new WidgetConfig();
        widget.channelLabel = "[42] Weather";
        widget.title = "Temperature";
        widget.url = "http://127.0.0.1:1/channels/42/charts/1";
        widget.savedUrl = "saved";
        widget.visible = false;
        widget.fieldNumber = 1;
        widget.sourceType = 1;
        widget.apiKey = "READKEY";
        db.insertWidget(channel.num, widget);

        ChannelData read = db.getChannelByNum(channel.num);
        assertEquals("42", read.channelId);
        assertEquals(1, read.type);
        assertEquals("Weather", read.name);
        assertEquals("desc Weather", read.description);
        assertEquals("READKEY", read.apiKey);
        assertEquals("http://127.0.0.1:1", read.baseUrl);
        // Fields the constructor never sets read back with the stored defaults: time type "since",
        // white text on a 3D6FB6 background, and round -1.
        assertEquals("since", read.timeType);
        assertEquals("FFFFFF", read.textColor);
        assertEquals("3D6FB6", read.backgroundColor);
        assertEquals(-1, read.round);

        // A null second argument returns the channel's widgets without further filtering, as this
        // test and the delete check rely on.
        List<WidgetConfig> widgets = db.getWidgets(channel.num, null);
        assertEquals(1, widgets.size());
        WidgetConfig w = widgets.get(0);
        assertEquals("[42] Weather", w.channelLabel);
        assertEquals("Temperature", w.title);
        assertEquals("saved", w.savedUrl);
        assertEquals(false, w.visible);
        assertEquals(1, w.fieldNumber);
        assertEquals(1, w.sourceType);
        assertEquals("READKEY", w.apiKey);

        // A widget is addressed by its channel num and URL together.
        db.deleteWidgetByUrl(channel.num, widget.url);
        assertTrue(db.getWidgets(channel.num, null).isEmpty());
    }

    @Test
    public void loadChannelsOrdersRenumbersAndKeepsHomeWidgetsApart() {
        ChannelData a = channel(0, "1", "A");
        // Type 2 channels have no channel id, so an empty string is stored.
        ChannelData b = channel(2, "", "B");
        // Type 3 rows carry an id but no name. loadChannels keeps them apart from the others.
        ChannelData home = channel(3, "77", "");
        // A negative order puts B ahead of A, which was inserted first.
        b.order = -5;
        db.updateChannel(b);

        List<ChannelData> list = new ArrayList<>();
        // The placeholder proves that loadChannels clears the list before filling it.
        list.add(new ChannelData());
        // With false, the type 3 row is left out, so only A and B load, sorted by order. The
        // stored orders are then rewritten as 0, 1 in that sequence, which turns B's -5 into 0.
        db.loadChannels(list, false);
        assertEquals(2, list.size());
        assertEquals("B", list.get(0).name);
        assertEquals("A", list.get(1).name);
        assertEquals(0, db.getChannelByNum(b.num).order);
        assertEquals(1, db.getChannelByNum(a.num).order);

        // With true, only the type 3 rows load.
        db.loadChannels(list, true);
        assertEquals(1, list.size());
        assertEquals(home.num, list.get(0).num);
        // The lookup takes a numeric id and a flag for the type 3 kind. Channel 77 is found only
        // with the flag set.
        assertEquals(home.num, db.getChannelByIdAndType(77, true).num);
        assertNull(db.getChannelByIdAndType(77, false));
    }

    @Test
    public void deleteChannelRemovesItsWidgets() {
        ChannelData channel = channel(0, "5", "Gone");
        db.insertWidget(channel.num, new WidgetConfig());
        db.deleteChannel(channel.num);
        assertNull(db.getChannelByNum(channel.num));
        // The delete cascades: the channel's widgets are gone even though nothing deleted them by
        // URL.
        assertTrue(db.getWidgets(channel.num, null).isEmpty());
    }
}
