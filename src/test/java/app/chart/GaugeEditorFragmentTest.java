/*
 * Robolectric tests drive GaugeEditorFragment through WidgetEditorHost: loading the channel's
 * fields, rejecting bad input with toasts, and handing back the finished WidgetConfig. The host
 * records broadcasts and fragment results in lists that grow across a test, so later checks read
 * higher indexes.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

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
public class GaugeEditorFragmentTest {
    private WidgetEditorHost host;

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void newGaugeLoadsFieldsValidatesAndHandsBackItsUrl() throws Exception {
        host = new WidgetEditorHost();
        Bundle args = new Bundle();
        args.putInt("channel_num", host.channel.num);
        GaugeEditorFragment gauge = host.show(new GaugeEditorFragment(), args);
        Menu menu = host.menu(gauge);
        host.await(gauge.loadTask);
        // host.channel yields two fields once loadTask ends.
        assertEquals(2, gauge.fieldAdapter.getCount());
        // Selection 1 is field 2, as the fields/2 URL and fieldNumber below show.
        gauge.fieldSpinner.setSelection(1);

        gauge.minEdit.setText("50");
        gauge.maxEdit.setText("50");
        gauge.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        // Equal min and max are rejected with a toast before anything is sent.
        assertEquals(gauge.getString(R.string.invalid_min_max), ShadowToast.getTextOfLatestToast());

        gauge.maxEdit.setText("80");
        // The added region lands at position 2, after the two regions that already start the
        // expected regions string.
        gauge.onOptionsItemSelected(menu.findItem(R.id.action_add));
        host.idle();
        RecyclerView.ViewHolder row = gauge.regionsView.findViewHolderForAdapterPosition(2);
        ((GaugeEditorFragment.RegionAdapter.RegionViewHolder) row).fromEdit.setText("95");
        ((GaugeEditorFragment.RegionAdapter.RegionViewHolder) row).toEdit.setText("90");
        gauge.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        // A region running from 95 down to 90 is refused, and no broadcast goes out.
        assertEquals(gauge.getString(R.string.fix_color_regions), ShadowToast.getTextOfLatestToast());
        assertTrue(host.broadcasts.isEmpty());

        ((GaugeEditorFragment.RegionAdapter.RegionViewHolder) row).toEdit.setText("99.5");
        gauge.onOptionsItemSelected(menu.findItem(R.id.action_ok));
        host.idle();
        WidgetConfig widget = (WidgetConfig) host.broadcasts.get(0).getSerializableExtra("widget");
        // The broadcast is limited to the app's own package.
        assertEquals(host.activity.getPackageName(), host.broadcasts.get(0).getPackage());
        assertTrue(widget.url.startsWith("file:///android_asset/gauge.html?"));
        HashMap<String, String> params = AppUtils.parseQueryParams(widget.url);
        assertEquals("1", params.get("widget_type"));
        assertEquals("50", params.get("min"));
        assertEquals("80", params.get("max"));
        // Regions are joined with ";", each as index, from, to and a hex color.
        assertEquals("0,0,90,00ff00;1,90,100,ff0000;2,95,99.5,e56000", params.get("regions"));
        assertEquals(host.server.url() + "/channels/1001/fields/2/last.json", params.get("url"));
        assertEquals(String.valueOf(host.channel.num), params.get("channel_num"));
        assertEquals(2, widget.fieldNumber);
        assertEquals("[1001] Weather station", widget.channelLabel);
        // A successful save also sends the "closed" result.
        assertEquals("closed", host.results.get(0).getString("opcode"));
    }

    @Test
    public void unknownChannelClosesTheEditorWithoutCrashing() throws Exception {
        host = new WidgetEditorHost();
        Bundle args = new Bundle();
        // Channel 999 is not stored, so the editor cancels and closes; null arguments do the same,
        // checked at index 1 because the lists keep the first run's entries.
        args.putInt("channel_num", 999);
        host.show(new GaugeEditorFragment(), args);
        assertEquals(true, host.broadcasts.get(0).getBooleanExtra("cancel", false));
        assertEquals("closed", host.results.get(0).getString("opcode"));
        host.show(new GaugeEditorFragment(), null);
        assertEquals(true, host.broadcasts.get(1).getBooleanExtra("cancel", false));
        assertEquals("closed", host.results.get(1).getString("opcode"));
    }

    @Test
    public void okBeforeTheFieldListLoadsAsksForAField() throws Exception {
        host = new WidgetEditorHost();
        // A loopback socket with backlog 1 that never accepts, so a field load aimed at it does
        // not finish while OK is pressed; try-with-resources closes it afterward.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GaugeEditorFragment gauge = host.show(new GaugeEditorFragment(), host.silentChannelArgs(silent));
            gauge.onOptionsItemSelected(host.menu(gauge).findItem(R.id.action_ok));
            assertEquals(gauge.getString(R.string.choose_field), ShadowToast.getTextOfLatestToast());
            assertTrue(host.broadcasts.isEmpty());
        }
    }
}
