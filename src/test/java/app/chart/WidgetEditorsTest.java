package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The virtual channel editor and the change-widget and status-widget editors it opens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEditorsTest {
    private ChannelDatabase db;
    private ChannelData source;

    @Before
    public void setUp() {
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
        source = new ChannelData(1, "8", "Greenhouse", "", "http://127.0.0.1:1");
        source.dataType = "KEY8";
        db.insertChannel(source);
    }

    private static WidgetConfig chart(int field) {
        WidgetConfig widget = new WidgetConfig();
        widget.channelLabel = "Field " + field;
        widget.url = "http://127.0.0.1:1/channels/8/charts/" + field + "?results=60";
        return widget;
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static void broadcast(Host host, String action, WidgetConfig widget, int num) {
        Intent intent = new Intent(action);
        intent.putExtra("widget", widget);
        intent.putExtra("num", num);
        host.activity.sendBroadcast(intent);
        Host.idle();
    }

    @Test
    public void virtualChannelCollectsReordersDeletesAndSavesWidgets() {
        ChannelFragment3 f = new ChannelFragment3();
        Host host = new Host(f, null);
        Menu menu = host.menu();
        host.click(R.id.action_ok);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(host.results.isEmpty());

        // Add: pick a channel, whose view opens in choose mode and answers with a broadcast.
        host.click(R.id.action_add);
        f.channelDialog.items.get(0).performClick();
        assertEquals("view_channel", host.opcode());
        assertTrue(host.results.get(0).getBoolean("choose_mode"));
        broadcast(host, "com.elsarel.thingshow.widget_added", chart(1), source.position);
        assertEquals("[8] Greenhouse", f.widgets.get(0).channelLabel);
        assertEquals("Field 1", f.widgets.get(0).title);
        // The same chart again is refused.
        broadcast(host, "com.elsarel.thingshow.widget_added", chart(1), source.position);
        assertEquals("The widget already exists", ShadowToast.getTextOfLatestToast());

        // Add widget: the type dialog (status is row 3, code 4), then the channel picker.
        host.click(R.id.action_add_widget);
        f.channelDialog.items.get(3).performClick();
        f.channelDialog.items.get(0).performClick();
        Bundle add = host.results.get(host.results.size() - 1);
        assertEquals("add_widget", add.getString("opcode"));
        assertEquals(4, add.getInt("type"));
        assertEquals(source.position, add.getInt("channel_num"));
        broadcast(host, "com.elsarel.thingshow.widget_changed", chart(2), 0);
        assertEquals(2, f.widgets.size());
        assertTrue(menu.findItem(R.id.action_ok).isVisible());

        new ChannelFragment3.WidgetTouchCallback(f.widgetAdapter).onMove(f.widgetList,
                f.widgetList.findViewHolderForAdapterPosition(0), f.widgetList.findViewHolderForAdapterPosition(1));
        assertEquals(chart(2).url, f.widgets.get(0).url);
        Host.idle();
        ChannelFragment3.confirmDeleteWidget(f, 1);
        f.confirmDialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(1, f.widgets.size());

        f.nameInput.setText("Mix");
        host.click(R.id.action_ok);
        assertEquals("added", host.opcode());
        List<ChannelData> channels = new ArrayList<>();
        db.loadChannels(channels, false);
        ChannelData saved = channels.get(1);
        assertEquals(2, saved.channelId);
        assertEquals("Mix", saved.fieldName);
        assertEquals(chart(2).url, db.getWidgets(saved.position, null).get(0).url);
    }

    @Test
    public void virtualChannelBackWithChangesAsksToDiscard() {
        ChannelFragment3 f = new ChannelFragment3();
        Host host = new Host(f, null);
        host.menu();
        assertTrue(f.confirmDiscard("detail_reopen"));
        f.confirmDialog.findViewById(R.id.btn_positive).performClick();
        assertEquals("detail_reopen", host.opcode());
        assertFalse(f.confirmDiscard(null));
    }

    @Test
    public void changeWidgetEditsTitleKeyAndUnits() {
        WidgetConfig widget = chart(2);
        widget.title = "Light";
        widget.sourceType = 1;
        widget.url += "&api_key=KEY8&units=lx";
        Bundle args = new Bundle();
        args.putSerializable("widget", widget);
        args.putBoolean("show_units", true);
        ChangeWidgetFragment f = new ChangeWidgetFragment();
        Host host = new Host(f, args);
        Menu menu = host.menu();
        assertEquals("KEY8", f.apiKeyField.getText().toString());
        assertEquals("lx", f.unitsField.getText().toString());
        assertFalse(menu.getItem(1).isVisible());

        f.unitsField.setText("klx");
        assertTrue(menu.getItem(1).isVisible());
        f.nameField.setText("Sunlight");
        host.click(R.id.action_ok);
        Intent sent = lastBroadcast();
        assertEquals("com.elsarel.thingshow.widget_changed", sent.getAction());
        WidgetConfig changed = (WidgetConfig) sent.getSerializableExtra("widget");
        assertEquals("Sunlight", changed.title);
        assertEquals("klx", AppUtils.parseQueryParams(changed.url).get("units"));
        assertEquals("closed", host.opcode());
    }

    @Test
    public void changeWidgetWithoutWidgetCancelsAndCloses() {
        Host host = new Host(new ChangeWidgetFragment(), new Bundle());
        assertTrue(lastBroadcast().getBooleanExtra("cancel", false));
        assertEquals("closed", host.opcode());
    }

    @Test
    public void statusWidgetEditorBuildsTheStatusPageUrl() {
        Bundle args = new Bundle();
        args.putInt("channel_num", source.position);
        ChangeFragment f = new ChangeFragment();
        Host host = new Host(f, args);
        Menu menu = host.menu();
        assertTrue(menu.getItem(1).isVisible());
        assertEquals("KEY8", f.apiKeyEditText.getText().toString());
        f.nameEditText.setText("Log");
        f.updateIntervalEditText.setText("");
        host.click(R.id.action_ok);

        WidgetConfig widget = (WidgetConfig) lastBroadcast().getSerializableExtra("widget");
        assertTrue(widget.url.startsWith("file:///android_asset/status.html?"));
        HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
        assertEquals("Log", params.get("name"));
        assertEquals("60", params.get("update_interval"));
        assertEquals("http://127.0.0.1:1/channels/8/status", params.get("url"));
        assertEquals("4", params.get("widget_type"));
        assertEquals(String.valueOf(source.position), params.get("channel_num"));
        assertEquals("[8] Greenhouse", widget.channelLabel);
        assertEquals("KEY8", widget.apiKey);
        assertEquals(450, widget.width);
        assertEquals("closed", host.opcode());
    }
}
