package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.elsarel.thingshow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.server.ChannelServer;

/** The channel view and the single-widget view, opened through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetListFragmentTest {
    private ChannelDatabase db;
    private ChannelData channel;
    private Host host;

    @Before
    public void setUp() {
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
        channel = new ChannelData(2, "", "Mixed", "", "http://127.0.0.1:1");
        db.insertChannel(channel);
        db.insertWidget(channel.num, widget("[11] Weather", "http://127.0.0.1:1/channels/11/charts/1?results=60"));
        db.insertWidget(channel.num, widget("[12] Garden",
                "file:///android_asset/status.html?name=S&update_interval=30&url=http://127.0.0.1:1/channels/12/status&widget_type=4"));
        host = new Host();
    }

    private static WidgetConfig widget(String label, String url) {
        WidgetConfig widget = new WidgetConfig();
        widget.channelLabel = label;
        widget.url = url;
        // Width and height are set on each widget; the tests do not assert on them.
        widget.width = 450;
        widget.height = 260;
        return widget;
    }

    private WidgetListFragment open(boolean chooseMode) throws Exception {
        Bundle args = Host.args("num", String.valueOf(channel.num));
        args.putInt("type", channel.type);
        args.putBoolean("choose_mode", chooseMode);
        // Choose mode opens the view in the extra pane, above the detail pane; otherwise it
        // replaces the detail pane. Waiting on loadTask lets the widgets load first.
        WidgetListFragment f = host.op("view_channel", args, chooseMode ? "extra" : "detail");
        Host.await(f.loadTask);
        return f;
    }

    private static WidgetListFragment.WidgetAdapter.WidgetViewHolder holder(WidgetListFragment f, int i) {
        return (WidgetListFragment.WidgetAdapter.WidgetViewHolder) f.recyclerView.findViewHolderForAdapterPosition(i);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle();
    }

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void showsWidgetsAndTapOpensTheSingleWidgetView() throws Exception {
        WidgetListFragment f = open(false);
        assertEquals(2, f.visibleWidgets.size());
        // Shifting the colour right by 24 keeps only the alpha byte; 0xff means the title text is
        // fully opaque.
        assertEquals(0xff, holder(f, 0).titleView.getCurrentTextColor() >>> 24);
        assertEquals("http://127.0.0.1:1/channels/11/charts/1?results=60",
                shadowOf(holder(f, 0).webView).getLastLoadedUrl());
        String page = shadowOf(holder(f, 1).webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("var url= \"http://127.0.0.1:1/channels/12/status\";"));
        // The update_interval of 30 from the query appears as 30.0 inside parseInt in the
        // generated page.
        assertTrue(page.contains("var updateInterval= parseInt(30.0);"));
        // Pages loaded from file:// get no cross-origin or local file access.
        assertFalse(holder(f, 1).webView.getSettings().getAllowUniversalAccessFromFileURLs());

        tap(holder(f, 0).webView);
        // The single-widget view opens in the detail pane with the tapped widget's channel and
        // URL.
        ListFragment single = host.pane("detail");
        assertEquals(channel.num, single.channelNum);
        assertEquals("http://127.0.0.1:1/channels/11/charts/1?results=60", shadowOf(single.webView).getLastLoadedUrl());
        assertFalse(single.webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // Back from the single widget reopens its channel.
        host.activity.onBackPressed();
        Host.idle();
        assertEquals(channel.num, ((WidgetListFragment) host.pane("detail")).channel.num);
    }

    @Test
    public void gaugeColourZonesCountFromTheMinimum() throws Exception {
        // Replaces the stored widgets with one gauge whose min is 20 and max 120, a span of 100.
        db.deleteWidgets(channel.num);
        db.insertWidget(channel.num, widget("[13] Cellar", "file:///android_asset/gauge.html?widget_type=1"
                + "&min=20&max=120&type=circular&color=e56000&bgcolor=e0e0e0&field=1&update_interval=60"
                + "&url=http://127.0.0.1:1/channels/13/feeds/last.json&dynamic_color=true"
                + "&regions=0,20,70,00ff00;0,70,120,ff0000"));
        // Zone starts are offsets from the minimum over the span: region 20..70 starts at
        // (20-20)/100 = 0.0 and region 70..120 at (70-20)/100 = 0.5.
        String zones = "var percentColors= [[0.0,\"00ff00\"],[0.5,\"ff0000\"]];";
        WidgetListFragment f = open(false);
        assertTrue(shadowOf(holder(f, 0).webView).getLastLoadDataWithBaseURL().data.contains(zones));

        tap(holder(f, 0).webView);
        ListFragment single = host.pane("detail");
        assertTrue(shadowOf(single.webView).getLastLoadDataWithBaseURL().data.contains(zones));
    }

    @Test
    public void hiddenWidgetIsSavedAndLeftOut() throws Exception {
        WidgetListFragment f = open(false);
        // action_show enters the visibility editing mode, where OK becomes visible and each row
        // has a visibility toggle.
        Host.click(f, f.menu, R.id.action_show);
        assertTrue(f.menu.findItem(R.id.action_ok).isVisible());
        holder(f, 0).visibleButton.performClick();
        Host.click(f, f.menu, R.id.action_ok);

        assertEquals(1, f.visibleWidgets.size());
        List<WidgetConfig> stored = db.getWidgets(channel.num, null);
        // Both widgets stay stored; only the first is marked hidden, and the list shows one.
        assertEquals(2, stored.size());
        assertFalse(stored.get(0).visible);
        assertTrue(stored.get(1).visible);
    }

    @Test
    public void columnsCycleAndReloadFetchesAgain() throws Exception {
        WidgetListFragment f = open(false);
        // One press moves from one column to two; the count is saved under portrait_columns in the
        // Prefs preferences.
        Host.click(f, f.menu, R.id.action_columns);
        assertEquals(2, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(2, host.activity.getSharedPreferences("Prefs", 0).getInt("portrait_columns", 1));

        db.deleteWidgets(channel.num);
        // After all widgets are deleted, reloading shows the refresh indicator until loadTask ends
        // and then shows the empty view.
        f.reloadChannel();
        assertTrue(f.refreshLayout.isRefreshing());
        Host.await(f.loadTask);
        assertTrue(!f.refreshLayout.isRefreshing());
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
    }

    @Test
    public void chooseModeSendsTheWidgetAndBackCancels() throws Exception {
        WidgetListFragment f = open(true);
        // In choose mode a tap broadcasts widget_added with the channel number and closes the
        // extra pane instead of opening the single view.
        tap(holder(f, 0).webView);
        Intent chosen = broadcasts().get(0);
        assertEquals("com.elsarel.thingshow.widget_added", chosen.getAction());
        assertEquals(channel.num, chosen.getIntExtra("num", -1));
        assertNull(host.pane("extra"));

        // Reopening in choose mode and pressing back must send widget_added with cancel set and
        // close the pane.
        open(true);
        host.activity.onBackPressed();
        Host.idle();
        Intent cancel = broadcasts().get(broadcasts().size() - 1);
        assertEquals("com.elsarel.thingshow.widget_added", cancel.getAction());
        assertTrue(cancel.getBooleanExtra("cancel", false));
        assertNull(host.pane("extra"));
    }

    @Test
    public void publicChannelKeepsOnlyChangedWidgetsAndDiscardsSavedViews() throws Exception {
        // A separate server for public channel 7 with three fields; it is stopped in finally even
        // if an assertion fails.
        ChannelServer server = ChannelServer.start(0, List.of("channel 7", "name Weather",
                "field 1 Temperature", "field 2 Humidity", "field 3 Pressure", "entry -1h 1=20 2=50 3=1000"));
        try {
            channel = new ChannelData(0, "7", "Weather", "", server.url());
            db.insertChannel(channel);
            String chart = server.url() + "/channels/7/charts/";
            // Chart query shared by both stored widgets, with colours written as %23 for "#".
            String query = "?bgcolor=%23ffffff&color=%23d62020&dynamic=true&results=60&type=line&update=15";
            WidgetConfig saved2 = widget("Humidity", chart + "2" + query);
            // Each stored widget has a savedUrl, which the view is expected to load instead of the
            // chart URL.
            saved2.savedUrl = chart + "2?days=2";
            WidgetConfig saved3 = widget("Pressure", chart + "3" + query);
            saved3.savedUrl = chart + "3?days=3";
            db.insertWidget(channel.num, saved2);
            db.insertWidget(channel.num, saved3);
            WidgetListFragment f = open(false);
            // Three widgets show, one per field, although only Humidity and Pressure are stored.
            assertEquals(3, f.visibleWidgets.size());
            assertEquals(chart + "2?days=2", shadowOf(holder(f, 1).webView).getLastLoadedUrl());
            assertEquals(View.VISIBLE, holder(f, 1).discardButton.getVisibility());

            // Discarding one saved view keeps the other one stored.
            holder(f, 1).discardButton.performClick();
            List<WidgetConfig> stored = db.getWidgets(channel.num, null);
            // Discarding Humidity's saved view removes its row from storage, since nothing else
            // about it changed; Pressure keeps its saved view.
            assertEquals(1, stored.size());
            assertEquals(chart + "3?days=3", stored.get(0).savedUrl);

            // Hiding a widget stores only the changed widgets.
            Host.click(f, f.menu, R.id.action_show);
            holder(f, 0).visibleButton.performClick();
            Host.click(f, f.menu, R.id.action_ok);
            // Two rows are stored after hiding the first widget, Temperature: Pressure with its
            // saved view and the now hidden Temperature.
            assertEquals(2, db.getWidgets(channel.num, null).size());
            assertEquals(2, f.visibleWidgets.size());

            // The page's widgets are charts: a tap opens the chart view.
            tap(holder(f, 0).webView);
            // Either fragment type is accepted as the chart view opened by the tap.
            assertTrue(host.pane("detail") instanceof WebChartFragment || host.pane("detail") instanceof ChannelEditor);
        } finally {
            server.stop();
        }
    }
}
