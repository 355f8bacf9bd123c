/*
 * Robolectric tests drive FieldListFragment inside a fresh WidgetEditorHost per test: each opens
 * the fragment with an app-widget id, inflates its options menu through the host, then clicks menu
 * items, picker entries, dialog buttons and list rows. The checks read the host's database, the
 * fragment's widgets list and the host's results list, which holds the fragment-result bundles in
 * the order they were sent. Background work is let through with host.await on the fragment's
 * futures and host.idle on the main looper before each check that depends on it.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import app.channels.AppUtils;
import com.elsarel.thingshow.AppWidget;
import com.elsarel.thingshow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FieldListFragmentTest {
    /**
     * Assigned at the start of each test rather than in a setup method, so each test must create
     * it before calling open, row or reaching tearDown.
     */
    private WidgetEditorHost host;

    @After
    public void tearDown() {
        // Stops the server whose url() the expected chart URLs are built from.
        host.server.stop();
    }

    /**
     * The id is the only argument: the first test gets it from the shadow AppWidgetManager, the
     * others pass plain numbers.
     */
    private FieldListFragment open(int appWidgetId) {
        Bundle args = new Bundle();
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return host.show(new FieldListFragment(), args);
    }

    /**
     * Runs pending looper work first so the RecyclerView has bound its rows;
     * findViewHolderForAdapterPosition returns null for a row that is not bound yet.
     */
    private FieldListFragment.WidgetListAdapter.WidgetViewHolder row(FieldListFragment config, int position) {
        host.idle();
        View view = config.getView().findViewById(R.id.widget_view);
        return (FieldListFragment.WidgetListAdapter.WidgetViewHolder)
                ((androidx.recyclerview.widget.RecyclerView) view).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void newWidgetGetsAChannelFieldAndSettingsAndSavesThem() throws Exception {
        host = new WidgetEditorHost();
        // the launcher binds the home-screen widget before it starts the configuration
        int id = shadowOf(AppWidgetManager.getInstance(host.activity)).createWidget(AppWidget.class, R.layout.app_widget);
        FieldListFragment config = open(id);
        Menu menu = host.menu(config);
        config.onOptionsItemSelected(menu.findItem(R.id.action_add));
        // The first pick starts fetchFuture, and the picker's items are read again for the second
        // click after that load ends.
        config.pickerDialog.items.get(0).performClick();
        host.await(config.fetchFuture);
        // Entry 1 turns out to be field 2, titled Humidity, as the chart URL /charts/2 below
        // shows.
        config.pickerDialog.items.get(1).performClick();
        config.colorHex.setText("ff0000");
        config.roundInput.setText("2");
        config.rightRadio.setChecked(true);
        // OK is visible once the field and settings are filled.
        assertTrue(menu.findItem(R.id.action_ok).isVisible());
        config.onOptionsItemSelected(menu.findItem(R.id.action_ok));

        // The saved channel is found by the widget id; its num then keys the widget list.
        ChannelData saved = host.db.getChannelByIdAndType(id, true);
        assertEquals("ff0000", saved.textColor);
        assertEquals(2, saved.round);
        assertEquals("right", saved.controls);
        List<WidgetConfig> widgets = host.db.getWidgets(saved.num, null);
        assertEquals("Humidity", widgets.get(0).title);
        // Compared as a whole string, so the query parameters must match in this exact order.
        assertEquals(host.server.url() + "/channels/1001/charts/2?bgcolor=ffffff&color=d62020&dynamic=true"
                + "&results=60&type=line&update=15", widgets.get(0).url);
        assertEquals("add_app_widget", host.results.get(0).getString("opcode"));
        assertEquals(id, host.results.get(0).getInt("id"));
        // the save starts the widget's own update: let its fetch and redraw end inside this test
        for (int i = 0; i < 400 && host.db.getChannelByIdAndType(id, true).lastUpdate == 0; i++) {
            Thread.sleep(25);
            host.idle();
        }
        assertTrue(host.db.getChannelByIdAndType(id, true).lastUpdate > 0);
    }

    @Test
    public void addedGaugeComesBackFromItsEditorIntoTheList() throws Exception {
        host = new WidgetEditorHost();
        FieldListFragment config = open(8);
        Menu menu = host.menu(config);
        config.onOptionsItemSelected(menu.findItem(R.id.action_add_widget));
        // Two clicks on entry 0; the second reads the items shown after the first choice, and the
        // result that follows carries type 1.
        config.pickerDialog.items.get(0).performClick();
        config.pickerDialog.items.get(0).performClick();
        Bundle op = host.results.get(0);
        assertEquals("add_widget", op.getString("opcode"));
        assertEquals(1, op.getInt("type"));

        // the host opens the editor named by the fragment result, as MainActivity does
        GaugeEditorFragment gauge = host.show(new GaugeEditorFragment(), op);
        Menu gaugeMenu = host.menu(gauge);
        host.await(gauge.loadTask);
        gauge.onOptionsItemSelected(gaugeMenu.findItem(R.id.action_ok));
        // The gauge's OK reaches the list through the looper, so the list is checked only after
        // idling.
        host.idle();
        assertEquals(1, config.widgets.size());
        assertTrue(config.widgets.get(0).url.startsWith("file:///android_asset/gauge.html?"));
        assertEquals(View.GONE, config.overlay.getVisibility());
    }

    @Test
    public void alertsReorderEditAndDeleteActOnTheItemUrls() throws Exception {
        host = new WidgetEditorHost();
        // A channel and two items for fields 1 and 2 are stored before opening, so the list starts
        // with two rows.
        ChannelData stored = new ChannelData(3, "9", "", "", "https://thingspeak.com");
        host.db.insertChannel(stored);
        for (int field = 1; field <= 2; field++) {
            WidgetConfig item = new WidgetConfig();
            item.title = "Field " + field;
            item.fieldNumber = field;
            item.url = host.server.url() + "/channels/1001/charts/" + field + "?type=line";
            host.db.insertWidget(stored.num, item);
        }
        FieldListFragment config = open(9);
        host.menu(config);

        row(config, 0).notificationLayout.performClick();
        ThresholdDialog dialog = config.thresholdDialog;
        // With lower set to "-" and upper cleared, the positive button stays hidden.
        dialog.lowerInput.setText("-");
        dialog.upperInput.setText("5");
        dialog.findViewById(R.id.upper_clear).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_positive).getVisibility());
        dialog.upperInput.setText("30");
        // Written as "10.50" and read back below as "10.5".
        dialog.lowerInput.setText("10.50");
        dialog.findViewById(R.id.vibrate).performClick();
        dialog.soundIcon.performClick();
        // The sound icon starts the ringtone picker for a result; receiveResult feeds back a
        // content URI as if the user chose one.
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/ding")));
        dialog.findViewById(R.id.btn_positive).performClick();
        // Alert settings live as query parameters in the item's url.
        HashMap<String, String> alert = AppUtils.parseQueryParams(config.widgets.get(0).url);
        assertEquals("30", alert.get("upper_value"));
        assertEquals("10.5", alert.get("lower_value"));
        assertEquals("content://media/ding", alert.get("sound"));
        assertEquals("true", alert.get("vibrate"));
        assertEquals("false", alert.get("notify_once"));
        assertEquals("true", alert.get("notify_enabled"));

        // A long click consumes the event and turns notify_enabled to false without showing the
        // dialog.
        assertTrue(row(config, 0).notificationLayout.performLongClick());
        assertEquals("false", AppUtils.parseQueryParams(config.widgets.get(0).url).get("notify_enabled"));
        assertFalse(config.thresholdDialog.isShowing());

        // After the move the order field follows the new position: the item now at index 1 has
        // order 1.
        config.widgetAdapter.onItemMove(0, 1);
        assertEquals("Field 2", config.widgets.get(0).title);
        assertEquals(1, config.widgets.get(1).order);

        row(config, 1).widgetLayout.performClick();
        Bundle op = host.results.get(0);
        assertEquals("change_widget", op.getString("opcode"));
        WidgetConfig edited = (WidgetConfig) op.getSerializable("widget");
        edited.title = "Renamed";
        // The test plays the editor's part by broadcasting a renamed copy of the item it was
        // handed.
        host.activity.sendBroadcast(new Intent("com.elsarel.thingshow.widget_changed").putExtra("widget", edited));
        host.idle();
        assertEquals("Renamed", config.widgets.get(1).title);

        // Dismissing only asks for confirmation; the item goes once the positive button is
        // clicked, and the remaining item is renumbered to order 0.
        config.widgetAdapter.onItemDismiss(0);
        config.deleteDialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(1, config.widgets.size());
        assertEquals(0, config.widgets.get(0).order);
    }
}
