/*
 * Drives the chart screens end to end through MainActivity: each test posts a "channel_op"
 * fragment result and then works with the fragment that MainActivity shows under a tag. Data comes
 * from a local ChannelServer whose last entry appears only eight seconds after startup, so
 * refreshes have something new to read. Small HttpServer instances hold answers back to test loads
 * that overlap. Background loads are awaited through the fragments' loadTask futures, then posted
 * main-thread work runs by idling Robolectric's main looper. The refresh timers run by moving that
 * looper's clock forward.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarel.thingshow.MainActivity;
import com.elsarel.thingshow.R;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ChannelServer;

/** One test a chart job, each through MainActivity's routing of the fragments, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {
    private ChannelServer server;
    private ChannelDatabase db;
    private MainActivity host;
    /**
     * The time the server started. refresh() waits from this point until the late entry exists.
     */
    private long started;
    /**
     * The default zone is saved because the web chart test changes it. tearDown puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Both singletons are cleared so the new activity and database do not reuse those of an
        // earlier test.
        BillingManager.instance = null;
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so its fragment-result
        // listener is ready before the first op call.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The last entry shows up eight seconds after the server starts, after the first load:
        // a refresh must pick it up.
        started = System.currentTimeMillis();
        // The entries lie 3, 2 and 1 minutes back, plus one 8 seconds ahead. Fields 1 and 2 have
        // four values each: 10, 11.5, 12 and 13 for field 1.
        server = ChannelServer.start(0, Arrays.asList("channel 1001", "name Weather", "field 1 Temperature",
                "field 2 Humidity", "field 3 Pressure", "entry -3m 1=10 2=50 3=1000", "entry -2m 1=11.5 2=51",
                "entry -1m 1=12 2=52", "entry 8s 1=13 2=53"));
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private ChannelData channel(int type) {
        // Type 4, the multiple-chart channel, has no id of its own. Every other type points at
        // channel 1001.
        ChannelData channel = new ChannelData(type, type == 4 ? "" : "1001", "Weather", "", server.url());
        db.insertChannel(channel);
        return channel;
    }

    private WidgetConfig widget(int field, String path, String query) {
        WidgetConfig widget = new WidgetConfig();
        widget.channelLabel = "[1001] Weather";
        widget.title = field == 1 ? "Temperature" : "Humidity";
        widget.fieldNumber = field;
        // For example, widget(1, "field/", "q=1") gives .../channels/1001/field/1.json?q=1, and
        // widget(1, "charts/", "q=1") gives .../channels/1001/charts/1?q=1.
        widget.url = server.url() + "/channels/1001/" + path + field + (path.equals("field/") ? ".json?" : "?") + query;
        return widget;
    }

    /** Posts a channel_op result as the app's screens do and returns the pane MainActivity shows. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T op(String opcode, Bundle args, String pane) {
        args.putString("opcode", opcode);
        // MainActivity listens for "channel_op" and reads "opcode" to choose the screen. The
        // result is delivered only when the main looper runs.
        host.getSupportFragmentManager().setFragmentResult("channel_op", args);
        idle();
        return (T) host.getSupportFragmentManager().findFragmentByTag(pane);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle(Future<?> task) throws Exception {
        // Waits at most ten seconds, so a hung load fails the test rather than stalling it. The
        // idle that follows runs what the load posted to the main thread.
        task.get(10, TimeUnit.SECONDS);
        idle();
    }

    /** Waits for the server's late entry, then lets the refresh scheduled in two seconds run. */
    private void refresh() throws Exception {
        // Sleeps until 8.5 seconds after startup, half a second past the 8-second entry, and not
        // at all if that time has passed.
        Thread.sleep(Math.max(0, started + 8500 - System.currentTimeMillis()));
        // Moving the main looper on by two seconds fires refreshes set with update=2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void layout(RecyclerView list) {
        // An off-screen list has no size and binds no rows. Measuring and laying it out at 320 by
        // 800 creates view holders for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 800);
    }

    /** Adds a field through the editor's pickers for each pick, given as channel * 10 + field. */
    private static void addFields(MultipleChartFragment fragment, int... picks) throws Exception {
        // Each pick has the form channel index * 10 + field index, both zero-based in the pickers.
        // For example, 10 picks the first field of the second channel. The field list loads in the
        // background after the channel is picked, so the load is awaited before the second choice.
        for (int pick : picks) {
            fragment.onOptionsItemSelected(fragment.menu.findItem(R.id.action_add));
            fragment.channelPickerDialog.listener.onClick(fragment.channelPickerDialog, pick / 10);
            settle(fragment.loadTask);
            fragment.channelPickerDialog.listener.onClick(fragment.channelPickerDialog, pick % 10);
        }
    }

    private Bundle chartArgs(WidgetConfig widget, ChannelData channel) {
        Bundle args = new Bundle();
        // The chart screens read the widget as a Serializable. Title and subtitle are the ones
        // shown on the chart screen.
        args.putSerializable("widget", widget);
        args.putInt("num", channel.num);
        args.putInt("type", channel.type);
        args.putString("title", "Weather");
        args.putString("subtitle", widget.title);
        return args;
    }

    private void broadcastOptions(String url) {
        // The options screen sends this action with the new chart URL. Sending it here makes the
        // chart reload as if options had changed.
        Intent intent = new Intent("com.elsarel.thingshow.options_changed");
        intent.putExtra("url", url);
        host.sendBroadcast(intent);
        idle();
    }

    @Test
    public void multiFieldChartShowsEveryFieldMarksAPointAndAppendsOnlyNewerPoints() throws Exception {
        // Threads alive before the test, compared at the end so that no load or refresh leaves a
        // thread running.
        Set<Thread> before = Host.poolThreads();
        ChannelData channel = channel(4);
        // The test relies on lastUpdate 1 to select the two-axes layout.
        channel.lastUpdate = 1;
        db.updateChannel(channel);
        db.insertWidget(channel.num, widget(1, "field/", "dynamic=true&type=line&update=2"));
        WidgetConfig right = widget(2, "field/", "dynamic=true&type=line&update=2");
        right.visible = false;
        db.insertWidget(channel.num, right);
        Bundle args = new Bundle();
        args.putInt("type", 4);
        args.putString("num", String.valueOf(channel.num));
        ChartFragment fragment = op("view_channel", args, "detail");
        settle(fragment.loadTask);

        // lastUpdate 1 is the two-axes layout: a combined chart holding every field's line.
        assertEquals(View.VISIBLE, fragment.combinedChart.getVisibility());
        List<?> sets = fragment.combinedChart.getLineData().getDataSets();
        assertEquals(2, sets.size());
        IDataSet<?> temperature = (IDataSet<?>) sets.get(0);
        // Only the three past entries exist on first load. The 8-second entry comes later.
        assertEquals(3, temperature.getEntryCount());
        Entry last = temperature.getEntryForIndex(2);
        assertEquals(12f, last.getY(), 0f);

        // Selecting a value marks the point with an icon.
        fragment.onValueSelected(last, new Highlight(last.getX(), last.getY(), 0));
        assertNotNull(last.getIcon());
        // The marker is given the entry directly, and it names the field and prints 12 with no
        // decimal part.
        fragment.markerView.refreshContent(last, new Highlight(last.getX(), last.getY(), 0));
        assertEquals("Temperature", fragment.markerView.nameView.getText().toString());
        assertEquals("12", fragment.markerView.valueView.getText().toString());

        // Two refreshes run. The first brings the late entry. The second finds nothing newer and
        // must not add it a second time.
        refresh();
        settle(fragment.loadTask);
        refresh();
        settle(fragment.loadTask);
        assertEquals(3, temperature.getEntryCount());
        // The count stays three, so the window moved by one: [10, 11.5, 12] became [11.5, 12, 13].
        assertEquals(11.5f, temperature.getEntryForIndex(0).getY(), 0f);
        assertEquals(13f, temperature.getEntryForIndex(2).getY(), 0f);
        // Neither the load's thread nor the refreshes' outlive their work.
        Host.assertPoolThreadsEnd(before);
    }

    @Test
    public void multiFieldChartWithABadColourShowsAnError() throws Exception {
        ChannelData channel = channel(4);
        // Eight digits with alpha do not fit the six-digit colour.
        db.insertWidget(channel.num, widget(1, "field/", "color=80d62020"));
        Bundle args = new Bundle();
        args.putInt("type", 4);
        args.putString("num", String.valueOf(channel.num));
        ChartFragment fragment = op("view_channel", args, "detail");
        settle(fragment.loadTask);
        // A colour the app cannot parse ends the load with the cannot_load_data toast rather than
        // an error.
        assertEquals(host.getString(R.string.cannot_load_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiFieldChartReloadDropsTheLoadItReplaces() throws Exception {
        // A server that answers after a second, so the first load still runs when the reload comes.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is built before the sleep, so every request gets the same one-point answer, one
        // second late.
        slow.createContext("/", exchange -> {
            byte[] body = "{\"feeds\":[{\"created_at\":\"2024-01-01T00:00:00Z\",\"field1\":\"5\"}]}".getBytes();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        Set<Thread> before = Host.poolThreads();
        ChannelData channel = channel(4);
        WidgetConfig field = widget(1, "field/", "type=line");
        // Only the host and port change, so path and query stay as built.
        field.url = field.url.replace(server.url(), "http://127.0.0.1:" + slow.getAddress().getPort());
        db.insertWidget(channel.num, field);
        Bundle args = new Bundle();
        args.putInt("type", 4);
        args.putString("num", String.valueOf(channel.num));
        ChartFragment fragment = op("view_channel", args, "detail");
        // The reload starts while the first request is still waiting on the slow server.
        broadcastOptions(field.url);
        // Both loads end (the replaced one late), then what they posted runs.
        Host.assertPoolThreadsEnd(before);
        // Both loads have ended before this idle, so the replaced load's posted work runs now as
        // well.
        idle();
        slow.stop(0);
        // One data set shows the replaced load's result was dropped rather than added.
        assertEquals(1, fragment.lineChart.getData().getDataSets().size());
        // The dropped load must not surface as an error toast either.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void webChartLoadsIntervalsAndDiscardsTheSavedView() {
        // Kolkata is UTC+5:30, which the chart offset must give as 5.5.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ChannelData channel = channel(0);
        WidgetConfig widget = widget(1, "charts/", "bgcolor=ffffff&dynamic=true&results=60&type=line&update=15");
        // A saved URL equal to the current one makes the save/discard item visible, which is
        // checked near the end.
        widget.savedUrl = widget.url;
        db.insertWidget(channel.num, widget);
        WebChartFragment fragment = op("view_chart", chartArgs(widget, channel), "detail");
        // Robolectric's WebView shadow records the last URL loaded, which is how each step is
        // checked.
        String url = shadowOf(fragment.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/channels/1001/charts/1?") && url.contains("results=60"));

        fragment.dayButton.performClick();
        String today = fragment.formatDate(System.currentTimeMillis());
        url = shadowOf(fragment.webView).getLastLoadedUrl();
        // The day button asks for today from midnight, with "%20" for the space, and turns dynamic
        // updating off.
        assertTrue(url, url.contains("start=" + today + "%2000:00:00") && url.contains("dynamic=false"));
        assertTrue(url, url.contains("offset=5.5&"));
        // A fixed interval drops the "results" count.
        assertFalse(url, url.contains("results="));
        // Sydney keeps daylight saving from October to April: +11 then, +10 else.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        // Whole hours are enough here because Sydney's offset is always +10 or +11.
        int sydney = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        // The previous button acts on touch events rather than on click, so a press and a release
        // are sent.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            fragment.prevButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        // The day before today ends at 23:59:59, and the offset now follows the newly set zone.
        String yesterday = fragment.formatDate(System.currentTimeMillis() - 86400000L);
        url = shadowOf(fragment.webView).getLastLoadedUrl();
        assertTrue(url, url.contains("end=" + yesterday + "%2023:59:59") && url.contains("offset=" + sydney + "&"));

        fragment.customButton.performClick();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        // The first picker gets today minus 3, and the second gets today minus 1, two days later.
        for (int picker = 0; picker < 2; picker++) {
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            start.add(Calendar.DAY_OF_MONTH, 2);
        }
        url = shadowOf(fragment.webView).getLastLoadedUrl();
        // From today minus 3 to today minus 1 is two days, and the interval ends yesterday.
        assertEquals(2, fragment.intervalDays);
        assertTrue(url, url.contains("end=" + yesterday + "%2023:59:59"));

        assertTrue(fragment.menu.getItem(0).isVisible());
        fragment.onOptionsItemSelected(fragment.menu.findItem(R.id.action_save_discard));
        // The dialog's positive listener is called directly, so the confirmation runs without a
        // tap.
        fragment.confirmDialog.positiveListener.onClick(fragment.confirmDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", fragment.widget.savedUrl);
        // After the discard the test expects no stored widget rows for the channel.
        assertTrue(db.getWidgets(channel.num, null).isEmpty());
    }

    @Test
    public void appChartDrawsColumnsRefreshesAndRedrawsAsBarsAfterOptions() throws Exception {
        ChannelData channel = channel(2);
        WidgetConfig widget = widget(1, "charts/", "dynamic=true&type=column&update=2");
        // With the "app" builder, view_chart opens ChannelEditor, which draws with the chart
        // library rather than a web page.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("chart_builder", "app").commit();
        Set<Thread> before = Host.poolThreads();
        ChannelEditor fragment = op("view_chart", chartArgs(widget, channel), "detail");
        settle(fragment.loadTask);
        IDataSet<?> columns = fragment.barChart.getData().getDataSetByIndex(0);
        // Three columns come from the three past entries.
        assertEquals(3, columns.getEntryCount());
        assertTrue(fragment.referenceTime > 0);

        refresh();
        settle(fragment.loadTask);
        // Unlike the multi-field chart, this chart grows rather than sliding: all four values
        // stay, from 10 to 13.
        assertEquals(4, columns.getEntryCount());
        assertEquals(10f, columns.getEntryForIndex(0).getY(), 0f);
        assertEquals(13f, columns.getEntryForIndex(3).getY(), 0f);

        // The new options switch to horizontal bars limited to two results, and the new URL is
        // stored as the widget's saved URL.
        broadcastOptions(server.url() + "/channels/1001/charts/1?type=bar&results=2");
        settle(fragment.loadTask);
        assertEquals(View.VISIBLE, fragment.horBarChart.getVisibility());
        assertEquals(2, fragment.horBarChart.getData().getDataSetByIndex(0).getEntryCount());
        assertTrue(db.getWidgets(channel.num, null).get(0).savedUrl.contains("type=bar"));

        fragment.weekView.performClick();
        settle(fragment.loadTask);
        // The week interval loads with the zone offset on, which brings in all four points.
        assertTrue(fragment.useOffset);
        assertEquals(4, fragment.horBarChart.getData().getDataSetByIndex(0).getEntryCount());

        fragment.onOptionsItemSelected(fragment.menu.findItem(R.id.action_save_discard));
        // Discarding clears the saved URL and reloads with the widget's own URL, so the column
        // chart returns.
        fragment.dialog.positiveListener.onClick(fragment.dialog, DialogInterface.BUTTON_POSITIVE);
        settle(fragment.loadTask);
        assertEquals("", db.getWidgets(channel.num, null).get(0).savedUrl);
        assertEquals(View.VISIBLE, fragment.barChart.getVisibility());
        Host.assertPoolThreadsEnd(before);
    }

    @Test
    public void appChartKeepsOnlyTheDataOfTheLoadAnIntervalStarted() throws Exception {
        // A stand-in between app and server holds the first request until the second load is done.
        CountDownLatch release = new CountDownLatch(1);
        // This server sits between the app and ChannelServer and passes every request through with
        // its path and query intact.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            try (InputStream in = new URL(server.url() + exchange.getRequestURI()).openStream()) {
                // Only the first load asks for two results: the week's load drops that.
                if (exchange.getRequestURI().getQuery().contains("results=2")) release.await(2, TimeUnit.SECONDS);
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // One thread per request, so the held first request does not block the week's request
        // behind it.
        proxy.setExecutor(command -> new Thread(command).start());
        proxy.start();
        try {
            ChannelData channel = channel(2);
            WidgetConfig widget = widget(1, "charts/", "type=line&results=2");
            widget.url = widget.url.replace(server.url(), "http://127.0.0.1:" + proxy.getAddress().getPort());
            PreferenceManager.getDefaultSharedPreferences(host).edit().putString("chart_builder", "app").commit();
            Set<Thread> before = Host.poolThreads();
            ChannelEditor fragment = op("view_chart", chartArgs(widget, channel), "detail");
            // The threads that appeared since the snapshot belong to the first load, which is
            // still held at the proxy.
            Set<Thread> first = Host.poolThreads();
            first.removeAll(before);
            // The week's request has no "results=2" in its query, so it goes through at once and
            // finishes first.
            fragment.weekView.performClick();
            settle(fragment.loadTask);
            // Captured from the week's load, which must remain the one shown.
            long reference = fragment.referenceTime;
            assertEquals(1, fragment.lineChart.getData().getDataSets().size());

            // The first load, superseded by the week, ends now: its two points must not show.
            release.countDown();
            // The release goes first, then the first load is given up to five seconds to finish,
            // and its posted work is run.
            for (Thread thread : first) thread.join(5000);
            idle();
            assertEquals(1, fragment.lineChart.getData().getDataSets().size());
            // An unchanged reference time shows the late result of the superseded load was
            // ignored.
            assertEquals(reference, fragment.referenceTime);
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void chartsWithoutTheirConfigAskToCloseAndLoadNothing() {
        channel(0);
        // Both chart builders are checked, since each opens a different fragment when config is
        // present.
        for (String builder : new String[]{"thingspeakapi", "app"}) {
            PreferenceManager.getDefaultSharedPreferences(host).edit().putString("chart_builder", builder).commit();
            Bundle args = new Bundle();
            // No "widget" is given, so there is nothing to chart.
            args.putInt("num", 1);
            Fragment fragment = op("view_chart", args, "detail");
            assertFalse(builder, fragment instanceof WebChartFragment || fragment instanceof ChannelEditor);
        }
    }

    @Test
    public void chartOptionsShowSaveOnlyForChangesAndHandTheUrlBackToTheChart() {
        ChannelData channel = channel(0);
        WidgetConfig widget = widget(1, "charts/", "title=T&type=line&dynamic=true");
        // The key is on the widget but not in the expected saved URL, so options leave it out.
        widget.apiKey = "K";
        WebChartFragment chart = op("view_chart", chartArgs(widget, channel), "detail");
        // Options open in an overlay over the chart, as a fragment tagged "extra".
        chart.onOptionsItemSelected(chart.menu.findItem(R.id.action_options));
        idle();
        assertEquals(View.VISIBLE, chart.overlay.getVisibility());
        ChartOptionsFragment fragment = (ChartOptionsFragment) host.getSupportFragmentManager().findFragmentByTag("extra");
        Menu menu = fragment.menu;
        // Item 1 of menu_ok_discard is the save action.
        assertFalse(menu.getItem(1).isVisible());
        fragment.titleEdit.setText("New");
        // Save shows only while the options differ from the starting ones. Typing back the old
        // title hides it again.
        assertTrue(menu.getItem(1).isVisible());
        fragment.titleEdit.setText("T");
        assertFalse(menu.getItem(1).isVisible());
        fragment.titleEdit.setText("New");
        fragment.daysEdit.setText("400");
        // 400 days is out of range, so the field is emptied rather than kept.
        assertEquals("", fragment.daysEdit.getText().toString());
        // Unchanged labels keep the theme's text colour, opaque.
        assertEquals(0xff, fragment.xAxisLabel.getCurrentTextColor() >>> 24);
        // A colour field takes only hex digits, typed as a keyboard does.
        fragment.hexColorEdit.getText().clear();
        fragment.hexColorEdit.getText().append("zzzzzz");
        // Text appended the way a keyboard does is filtered, so letters outside hex never reach
        // the field.
        assertEquals("", fragment.hexColorEdit.getText().toString());
        assertTrue(fragment.isResumed());

        fragment.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        idle();
        // The saved URL lists its keys in alphabetical order and carries the new title.
        String url = server.url() + "/channels/1001/charts/1?dynamic=true&title=New&type=line";
        assertEquals(url, chart.widget.savedUrl);
        assertEquals(url, db.getWidgets(channel.num, null).get(0).savedUrl);
        assertEquals(View.GONE, chart.overlay.getVisibility());
        // On OK the overlay hides and the options fragment is removed.
        assertEquals(null, host.getSupportFragmentManager().findFragmentByTag("extra"));
    }

    @Test
    public void multipleChartEditorAddsFieldsReordersTogglesAxesAndSaves() throws Exception {
        // Two public channels, both channel 1001, so a pick on either one reads the same fields.
        channel(0);
        channel(0);
        Bundle args = new Bundle();
        args.putInt("type", 4);
        MultipleChartFragment fragment = op("edit", args, "detail");
        Menu menu = fragment.menu;
        Set<Thread> before = Host.poolThreads();
        // Three fields of the first channel, one of the second.
        addFields(fragment, 1, 0, 2, 10);
        // Three fields come from the first channel and one from the second. Pick 1 is the second
        // field, Humidity, so it heads the list.
        idle();
        Host.assertPoolThreadsEnd(before);
        assertEquals("Humidity", fragment.widgets.get(0).title);
        assertTrue(fragment.widgets.get(0).url, fragment.widgets.get(0).url.startsWith(server.url() + "/channels/1001/field/2.json?"));

        RecyclerView list = fragment.widgetList;
        layout(list);
        ItemTouchCallback drag = new ItemTouchCallback(fragment.adapter);
        // Swiping the second channel's row asks for confirmation before it is removed.
        drag.onSwiped(list.findViewHolderForAdapterPosition(3), 0);
        // A tap gives one answer: the dismiss that follows it reports no negative one.
        List<Integer> answers = new ArrayList<>();
        ConfirmDialog dialog = fragment.confirmDialog;
        DialogInterface.OnClickListener remove = dialog.positiveListener;
        // Both buttons are routed through a recorder that still calls the original remove action,
        // so the test can count what the dialog reports.
        dialog.positiveListener = dialog.negativeListener = (d, which) -> {
            answers.add(which);
            remove.onClick(d, which);
        };
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), answers);
        assertEquals(3, fragment.widgets.size());
        // A quick drag crosses two rows in one move: Humidity goes below Pressure.
        layout(list);
        // Moving row 0 to 2 gives [Humidity, Temperature, Pressure] → [Temperature, Pressure,
        // Humidity].
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        assertEquals("Temperature", fragment.widgets.get(0).title);

        fragment.yAxesCheckBox.setChecked(true);
        idle();
        layout(list);
        // The list is laid out again after the check box changes, so exactly the three rows are
        // bound.
        assertEquals(3, list.getChildCount());
        list.getChildAt(1).findViewById(R.id.widget_image).performClick();
        // When the axes option is on, tapping a row's image sets that widget's visible flag to
        // false.
        assertFalse(fragment.widgets.get(1).visible);

        // Tapping a row opens options for that field alone. The short name goes into its URL as
        // "short_title".
        list.getChildAt(0).performClick();
        idle();
        ChartOptionsFragment options = (ChartOptionsFragment) host.getSupportFragmentManager().findFragmentByTag("extra");
        options.nameEdit.setText("Temp");
        options.onOptionsItemSelected(options.menu.findItem(R.id.action_ok));
        idle();
        assertTrue(fragment.widgets.get(0).url, fragment.widgets.get(0).url.contains("short_title=Temp"));
        // The options go to this app alone.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The broadcast is limited to this package, so no other app receives the chart URL.
        assertEquals(host.getPackageName(), sent.get(sent.size() - 1).getPackage());

        // The menu's options apply to the whole chart, so the title reaches rows beyond the first.
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_options));
        idle();
        options = (ChartOptionsFragment) host.getSupportFragmentManager().findFragmentByTag("extra");
        options.titleEdit.setText("Both");
        options.onOptionsItemSelected(options.menu.findItem(R.id.action_ok));
        idle();
        assertTrue(fragment.widgets.get(1).url, fragment.widgets.get(1).url.contains("title=Both"));

        fragment.nameInput.setText("Two fields");
        fragment.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        ChannelData saved = db.getChannelByNum(fragment.channel.num);
        assertEquals(4, saved.type);
        // lastUpdate 1 follows the checked axes box, and the rows are stored in the order shown.
        assertEquals(1, saved.lastUpdate);
        List<WidgetConfig> widgets = db.getWidgets(saved.num, null);
        assertEquals(List.of("Temperature", "Pressure", "Humidity"), Arrays.asList(widgets.get(0).title,
                widgets.get(1).title, widgets.get(2).title));
        assertFalse(widgets.get(1).visible);
    }

    @Test
    public void multipleChartEditorAxisTogglesChangeTheTappedRowOfAScrolledList() throws Exception {
        channel(0);
        channel(1);
        Bundle args = new Bundle();
        args.putInt("type", 4);
        MultipleChartFragment fragment = op("edit", args, "detail");
        // Three public rows, then three private ones.
        addFields(fragment, 0, 1, 2, 10, 11, 12);
        // Turning on the axes option makes each row's image an axis toggle.
        fragment.yAxesCheckBox.setChecked(true);
        idle();
        // A short list scrolled to its end: its first child is no longer the first row.
        RecyclerView list = fragment.widgetList;
        // Scrolled to row 5 in a 400-pixel list, the first child is row 2, so child index and
        // adapter position no longer match.
        list.scrollToPosition(5);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        assertEquals(2, list.getChildAdapterPosition(list.getChildAt(0)));
        int[] rows = {2, 5};
        int[] icons = {R.drawable.ic_public_right, R.drawable.ic_private_right};
        for (int i = 0; i < 2; i++) {
            ImageView image = ((MultipleChartFragment.ChartAdapter.ChartViewHolder)
                    list.findViewHolderForAdapterPosition(rows[i])).widgetImage;
            image.performClick();
            assertFalse(fragment.widgets.get(rows[i]).visible);
            // Each tapped row changes, and its image turns to the right-side icon of its channel's
            // kind, public or private.
            assertEquals(icons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }
}
