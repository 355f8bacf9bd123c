/*
 * Tests the home-screen AppWidget against a scripted server shared by the whole class. Channel 501
 * has fields 1 and 4 but data only for field 1; channel 502 needs key KEY9. configure registers a
 * widget id with the shadow AppWidgetManager and stores a type 3 channel whose id is that widget
 * id, with colours, transparency, rounding, control position and widget rows. update asks
 * AppWidget to redraw, then polls until values appear. The tests cover drawing, click intents,
 * threshold notifications, deletion and setup through MainActivity.
 */
package com.elsarel.thingshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import app.chart.ChannelData;
import app.chart.ChannelDatabase;
import app.chart.FieldListFragment;
import app.chart.WidgetConfig;
import stubs.server.ChannelServer;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    /**
     * Started once in startServer and stopped in stopServer, so every test reads the same scripted
     * data.
     */
    private static ChannelServer server;
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private int appWidgetId;
    private ChannelData channel;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChannelServer.start(0, Arrays.asList("channel 501", "field 1 Temperature", "field 4 Wind",
                "entry -1h 1=21.456", "channel 502 KEY9", "field 3 Power", "entry -1h 3=7"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Only the database is reset per test; the server and its data stay the same.
        ChannelDatabase.sInstance = null;
    }

    /** Saves a configuration as FieldListFragment does, for a widget placed on the host. */
    private void configure(String ctl, WidgetConfig... widgets) {
        // Each call places a new widget on the shadow manager and keeps its id for value, update
        // and the channel's id.
        appWidgetId = shadowOf(manager).createWidget(AppWidget.class, R.layout.app_widget);
        channel = new ChannelData(3, "" + appWidgetId, "", "", "https://thingspeak.com");
        channel.textColor = "FF0000";
        channel.backgroundColor = "00FF00";
        // Transparency 40 leaves 60% opacity: 0.6 × 255 = 153 = 0x99, the alpha of the background
        // asserted below.
        channel.transparency = 40;
        // Rounding to one decimal turns field 1's 21.456 into the "21.5" shown in the first test.
        channel.round = 1;
        channel.controls = ctl;
        channel.timeType = "time_short";
        ChannelDatabase db = ChannelDatabase.getInstance(context);
        db.insertChannel(channel);
        for (WidgetConfig widget : widgets) db.insertWidget(channel.num, widget);
    }

    private static WidgetConfig item(String title, int field, String url) {
        WidgetConfig widget = new WidgetConfig();
        widget.title = title;
        widget.fieldNumber = field;
        widget.url = url;
        return widget;
    }

    private static WidgetConfig field1(String alert) {
        // The alert string is appended to a line chart URL for channel 501 field 1, so each test
        // can give the row its own alert parameters.
        return item("Temperature", 1, server.url() + "/channels/501/charts/1?type=line" + alert);
    }

    private ViewGroup update() throws InterruptedException {
        AppWidget.updateWidget(context, manager, appWidgetId, true, true);
        return awaitValues();
    }

    private ViewGroup awaitValues() throws InterruptedException {
        // Polls up to 400 times 25 ms, about ten seconds, until the first row's value is filled,
        // idling the main looper each time so posted results are applied.
        for (int i = 0; i < 400 && value(0).getText().length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager).getViewFor(appWidgetId).findViewById(R.id.items);
    }

    private TextView value(int index) {
        // Looks the items up anew on each call from the shadow manager's current view for the
        // widget.
        ViewGroup items = shadowOf(manager).getViewFor(appWidgetId).findViewById(R.id.items);
        return items.getChildAt(index).findViewById(R.id.item_value);
    }

    @Test
    public void drawsSavedConfigurationWithValuesColoursAndChartClicks() throws Exception {
        WidgetConfig gauge = item("Power", 3, "file:///android_asset/gauge.html?field=3&url="
                + server.url() + "/channels/502/fields/3/last.json&widget_type=1");
        gauge.sourceType = 1;
        gauge.apiKey = "KEY9";
        // Three rows: field 1 with units C, a gauge on channel 502 using KEY9, and field 4, which
        // has no value in the script.
        configure("right", field1("&units=C"), gauge, item("Wind", 4, server.url() + "/channels/501/charts/4"));
        ViewGroup items = update();

        assertEquals(3, items.getChildCount());
        assertEquals("Temperature", ((TextView) items.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        // 21.456 rounded to one decimal, followed by the units from the URL.
        assertEquals("21.5 C", value(0).getText().toString());
        assertEquals("7.0", value(1).getText().toString());
        // Field 4 has no value in the entry, so its row shows the load-failed text.
        assertEquals(context.getString(R.string.app_widget_load_failed), value(2).getText().toString());
        // Text colour FF0000 is drawn fully opaque, giving 0xffff0000.
        assertEquals(0xffff0000, value(0).getCurrentTextColor());
        View root = shadowOf(manager).getViewFor(appWidgetId);
        assertEquals(0x9900ff00, ((ColorDrawable) root.getBackground()).getColor());
        // Controls "right" shows the time view on the right and hides the one below.
        assertEquals(View.VISIBLE, root.findViewById(R.id.time_right).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.time_down).getVisibility());
        assertTrue(ChannelDatabase.getInstance(context).getChannelByIdAndType(appWidgetId, true).lastUpdate > 0);

        // Clicking each of the first two rows starts MainActivity with view_chart, the channel
        // number and that row's index.
        for (int index = 0; index < 2; index++) {
            items.getChildAt(index).performClick();
            Intent intent = shadowOf(context).getNextStartedActivity();
            assertEquals("com.elsarel.thingshow.MainActivity", intent.getComponent().getClassName());
            assertEquals("view_chart", intent.getStringExtra("opcode"));
            assertEquals(channel.num, intent.getIntExtra("num", -1));
            assertEquals(index, intent.getIntExtra("index", -1));
        }
    }

    @Test
    public void alertsAboveBelowInsideDisabledAndOnce() throws Exception {
        // Field 1 holds 21.456: above 20 alerts, below 25 alerts, inside 10..30 does not, the
        // disabled one does not, and the last alerts once with the insistent flag.
        configure("down", field1("&upper_value=20"), field1("&lower_value=25"),
                field1("&upper_value=30&lower_value=10"), field1("&upper_value=20&notify_enabled=false"),
                field1("&upper_value=20&notify_once=true&notify_insist=true"));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(notificationManager);
        // The assertions expect notification ids of channel.num × 8 plus the row index, so rows 0
        // to 4 use id to id + 4.
        int id = channel.num * 8;
        update();
        assertEquals(context.getString(R.string.app_widget_above, "21.456", "20"),
                notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.app_widget_below, "21.456", "25"),
                notifications.getNotification(id + 1).extras.getString(Notification.EXTRA_TEXT));
        assertNull(notifications.getNotification(id + 2));
        assertNull(notifications.getNotification(id + 3));
        assertTrue((notifications.getNotification(id + 4).flags & Notification.FLAG_INSISTENT) != 0);

        // After every notification is cleared, a second update raises the ordinary alert again but
        // not the notify_once one.
        notificationManager.cancelAll();
        update();
        assertNotNull(notifications.getNotification(id));
        assertNull(notifications.getNotification(id + 4));
    }

    @Test
    public void onDeletedRemovesConfigurationAndRefresh() {
        configure("down", field1(""));
        // Scheduling sets an alarm, which onDeleted must remove along with the channel and its
        // widgets.
        AppWidget.scheduleRefresh(context, appWidgetId);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        new AppWidget().onDeleted(context, new int[]{appWidgetId});
        assertNull(ChannelDatabase.getInstance(context).getChannelByIdAndType(appWidgetId, true));
        assertEquals(0, ChannelDatabase.getInstance(context).getWidgets(channel.num, null).size());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void configuredThroughMainActivityThenUpdated() throws Exception {
        // The channel picker lists stored channels, so channel 501 is inserted as a type 0 channel
        // first.
        ChannelDatabase.getInstance(context).insertChannel(new ChannelData(0, "501", "Weather", "", server.url()));
        appWidgetId = shadowOf(manager).createWidget(AppWidget.class, R.layout.app_widget);
        // Starting MainActivity with EXTRA_APPWIDGET_ID opens FieldListFragment in the detail pane
        // for configuring that widget.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
        FieldListFragment fragment = (FieldListFragment) activity.getSupportFragmentManager().findFragmentByTag("detail");
        fragment.showChannelPicker(0);
        fragment.pickerDialog.listener.onClick(null, 0); // the channel, then its fields load
        // Waits for the field fetch that picking the channel started; idling then fills the picker
        // with the fields.
        fragment.fetchFuture.get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment.pickerDialog.listener.onClick(null, 0); // field 1
        // clickMenuItem returns whether the activity handled the OK item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_ok));
        shadowOf(Looper.getMainLooper()).idle();

        // The activity finishes with RESULT_OK and the widget id, which the launcher needs to keep
        // the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(appWidgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        awaitValues().getChildAt(0).performClick();
        // This configuration gives the raw value 21.456, unlike the rounded one configure stores.
        assertEquals("21.456", value(0).getText().toString());
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // The intent started by the row click is used to launch a new MainActivity, which must
        // know it came from the widget and show the chart.
        MainActivity chart = Robolectric.buildActivity(MainActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
        assertTrue(chart.fromWidget);
        assertTrue(chart.getSupportFragmentManager().findFragmentByTag("detail") instanceof app.chart.WebChartFragment);
    }
}
