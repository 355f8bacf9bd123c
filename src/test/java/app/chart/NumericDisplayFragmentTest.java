/*
 * Tests the numeric display widget editor inside a WidgetEditorHost. A full edit on the host's
 * channel must broadcast a widget whose numeric.html URL carries the chosen field, units, rounding
 * and a default name. An unknown channel number and missing arguments must each close the editor
 * with a cancel broadcast. Pressing OK before the field list loads must ask for a field. The
 * host's server is stopped after each test.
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
public class NumericDisplayFragmentTest {
    private WidgetEditorHost host;

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void numericDisplayHandsBackItsUrlToTheList() throws Exception {
        host = new WidgetEditorHost();
        Bundle args = new Bundle();
        args.putInt("channel_num", host.channel.num);
        NumericDisplayFragment numeric = host.show(new NumericDisplayFragment(), args);
        Menu menu = host.menu(numeric);
        // The editor's own loadTask fetches the channel's fields; waiting on it, then idling,
        // fills fieldSpinner before a selection is made.
        host.await(numeric.loadTask);
        // Position 1 is the server's field 2, Humidity, so the URL checked below points at
        // fields/2.
        numeric.fieldSpinner.setSelection(1);
        // With the name left blank, the test expects the default name "Field 2 Numeric display",
        // built from the selected field number.
        numeric.nameInput.setText("");
        numeric.unitsInput.setText("%");
        numeric.roundInput.setText("1");
        assertTrue(menu.findItem(R.id.action_ok).isVisible());
        numeric.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        host.idle();

        WidgetConfig widget = (WidgetConfig) host.broadcasts.get(0).getSerializableExtra("widget");
        assertTrue(widget.url.startsWith("file:///android_asset/numeric.html?"));
        HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
        assertEquals("2", params.get("widget_type"));
        assertEquals("Field 2 Numeric display", params.get("name"));
        assertEquals("%", params.get("units"));
        assertEquals("1", params.get("round"));
        assertEquals(host.server.url() + "/channels/1001/fields/2/last.json", params.get("url"));
        assertEquals("closed", host.results.get(0).getString("opcode"));
    }

    @Test
    public void unknownChannelOrNoArgumentsCloseTheEditorWithoutCrashing() throws Exception {
        host = new WidgetEditorHost();
        Bundle args = new Bundle();
        // No channel 999 was inserted into the host's database, so this editor has no channel to
        // load.
        args.putInt("channel_num", 999);
        host.show(new NumericDisplayFragment(), args);
        // Null arguments are the second failure case; each shown editor runs on the same host and
        // adds its own result and broadcast.
        host.show(new NumericDisplayFragment(), null);
        // One channel_op result per editor; both widget_changed broadcasts carry cancel set to
        // true.
        assertEquals(2, host.results.size());
        assertTrue(host.broadcasts.get(0).getBooleanExtra("cancel", false));
        assertTrue(host.broadcasts.get(1).getBooleanExtra("cancel", false));
    }

    @Test
    public void okBeforeTheFieldListLoadsAsksForAField() throws Exception {
        host = new WidgetEditorHost();
        // The channel on this never-answering socket keeps the field load pending, so OK finds no
        // field chosen.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NumericDisplayFragment numeric = host.show(new NumericDisplayFragment(), host.silentChannelArgs(silent));
            numeric.onOptionsItemSelected(host.menu(numeric).findItem(R.id.action_ok));
            assertEquals(numeric.getString(R.string.choose_field), ShadowToast.getTextOfLatestToast());
            assertTrue(host.broadcasts.isEmpty());
        }
    }
}
