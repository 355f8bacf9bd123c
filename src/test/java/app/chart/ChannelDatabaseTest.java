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
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private ChannelData channel(int type, String id, String name) {
        ChannelData channel = new ChannelData(type, id, name, "desc " + name, "http://127.0.0.1:1");
        db.insertChannel(channel);
        return channel;
    }

    @Test
    public void insertedChannelAndWidgetsReadBackByNum() {
        ChannelData channel = channel(1, "42", "Weather");
        channel.dataType = "READKEY";
        db.updateChannel(channel);
        WidgetConfig widget = new WidgetConfig();
        widget.channelLabel = "[42] Weather";
        widget.title = "Temperature";
        widget.url = "http://127.0.0.1:1/channels/42/charts/1";
        widget.units = "saved";
        widget.visible = false;
        widget.fieldNumber = 1;
        widget.sourceType = 1;
        widget.apiKey = "READKEY";
        db.insertWidget(channel.position, widget);

        ChannelData read = db.getChannelByNum(channel.position);
        assertEquals("42", read.channelName);
        assertEquals(1, read.channelId);
        assertEquals("Weather", read.fieldName);
        assertEquals("desc Weather", read.apiKey);
        assertEquals("READKEY", read.dataType);
        assertEquals("http://127.0.0.1:1", read.baseUrl);
        assertEquals("since", read.aggregation);
        assertEquals("FFFFFF", read.backgroundColor);
        assertEquals("3D6FB6", read.lineColor);
        assertEquals(-1, read.id);

        List<WidgetConfig> widgets = db.getWidgets(channel.position, null);
        assertEquals(1, widgets.size());
        WidgetConfig w = widgets.get(0);
        assertEquals("[42] Weather", w.channelLabel);
        assertEquals("Temperature", w.title);
        assertEquals("saved", w.units);
        assertEquals(false, w.visible);
        assertEquals(1, w.fieldNumber);
        assertEquals(1, w.sourceType);
        assertEquals("READKEY", w.apiKey);

        db.deleteWidgetByUrl(channel.position, widget.url);
        assertTrue(db.getWidgets(channel.position, null).isEmpty());
    }

    @Test
    public void loadChannelsOrdersRenumbersAndKeepsHomeWidgetsApart() {
        ChannelData a = channel(0, "1", "A");
        ChannelData b = channel(2, "", "B");
        ChannelData home = channel(3, "77", "");
        b.order = -5;
        db.updateChannel(b);

        List<ChannelData> list = new ArrayList<>();
        list.add(new ChannelData());
        db.loadChannels(list, false);
        assertEquals(2, list.size());
        assertEquals("B", list.get(0).fieldName);
        assertEquals("A", list.get(1).fieldName);
        assertEquals(0, db.getChannelByNum(b.position).order);
        assertEquals(1, db.getChannelByNum(a.position).order);

        db.loadChannels(list, true);
        assertEquals(1, list.size());
        assertEquals(home.position, list.get(0).position);
        assertEquals(home.position, db.getChannelByIdAndType(77, true).position);
        assertNull(db.getChannelByIdAndType(77, false));
    }

    @Test
    public void deleteChannelRemovesItsWidgets() {
        ChannelData channel = channel(0, "5", "Gone");
        db.insertWidget(channel.position, new WidgetConfig());
        db.deleteChannel(channel.position);
        assertNull(db.getChannelByNum(channel.position));
        assertTrue(db.getWidgets(channel.position, null).isEmpty());
    }
}
