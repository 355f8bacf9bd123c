/*
 * Tests the lamp widget editor inside a WidgetEditorHost. Each test builds a fresh host and adds
 * the editor for a channel. It then calls onOptionsItemSelected with items from a menu the host
 * builds, and checks the toasts, widget_changed broadcasts and channel_op results the host
 * collected. One test checks that a bare "-" is refused as a condition value and that cleared
 * region rows still give a well-formed regions parameter. The other presses OK before the field
 * list has loaded.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Menu;

import app.channels.AppUtils;
import com.elsarel.thingshow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LampIndicatorFragmentTest {
    private WidgetEditorHost host;

    /**
     * Stops the server that the test's own host started, so no server is left running into the
     * next test.
     */
    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void lampNeedsANumericConditionValueAndKeepsClearedRegionsValid() throws Exception {
        host = new WidgetEditorHost();
        Bundle args = new Bundle();
        args.putInt("channel_num", host.channel.num);
        LampIndicatorFragment lamp = host.show(new LampIndicatorFragment(), args);
        Menu menu = host.menu(lamp);
        // Waits for the background field load so fieldSpinner is filled; its first entry comes
        // from the server script line "field 1 Temperature".
        host.await(lamp.future);
        assertEquals("1. Temperature", lamp.fieldSpinner.getSelectedItem());

        // A lone minus sign is not a number, so OK must only show the invalid-value toast and send
        // no broadcast.
        lamp.valueEdit.setText("-");
        lamp.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        assertEquals(lamp.getString(R.string.invalid_value_condition), ShadowToast.getTextOfLatestToast());
        assertTrue(host.broadcasts.isEmpty());

        lamp.valueEdit.setText("20");
        // The index chosen here is what the saved URL carries, checked below as condition "2".
        lamp.conditionSpinner.setSelection(2);
        lamp.onOptionsItemSelected(menu.findItem(R.id.action_add));
        host.idle();
        LampIndicatorFragment.RegionAdapter.RegionViewHolder row =
                (LampIndicatorFragment.RegionAdapter.RegionViewHolder) lamp.regionsView.findViewHolderForAdapterPosition(0);
        // Clearing the new row's value and colour checks how blank rows are saved: the first entry
        // of the expected regions string, 0,0,0,ffffff, comes from this row.
        row.valueEdit.setText("");
        row.colorEdit.setText("");
        // The second row is left untouched; the expected regions entry 1,0,0,e56000 carries the
        // same colour as the lamp's own color parameter.
        lamp.onOptionsItemSelected(menu.findItem(R.id.action_add));
        host.idle();
        lamp.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        host.idle();

        WidgetConfig widget = (WidgetConfig) host.broadcasts.get(0).getSerializableExtra("widget");
        assertTrue(widget.url.startsWith("file:///android_asset/lamp.html?"));
        HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
        assertEquals("3", params.get("widget_type"));
        assertEquals("2", params.get("condition"));
        assertEquals("20", params.get("value"));
        assertEquals("e56000", params.get("color"));
        assertEquals("0,0,0,ffffff;1,0,0,e56000", params.get("regions"));
        // The widget reads field 1's last.json of channel 1001 on the host's server, because field
        // 1 was the selected field.
        assertEquals(host.server.url() + "/channels/1001/fields/1/last.json", params.get("url"));
        assertEquals("closed", host.results.get(0).getString("opcode"));
    }

    @Test
    public void okBeforeTheFieldListLoadsAsksForAField() throws Exception {
        host = new WidgetEditorHost();
        // Backlog-1 loopback socket that never accepts: a connection can queue but never gets an
        // answer, so the field list is still loading when OK is pressed; try-with-resources closes
        // it after the test.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LampIndicatorFragment lamp = host.show(new LampIndicatorFragment(), host.silentChannelArgs(silent));
            lamp.onOptionsItemSelected(host.menu(lamp).findItem(R.id.action_ok));
            assertEquals(lamp.getString(R.string.choose_field), ShadowToast.getTextOfLatestToast());
            assertTrue(host.broadcasts.isEmpty());
        }
    }
}
