/*
 * Exercises AppUtils' HTTP fetchers against a local ChannelServer whose content comes from a
 * script of lines, and checks both what they return and how each one reports failure. Every test
 * gets a new server on a free port, and its base URL is passed to each fetcher. Channel 7 is
 * public. Channel 8 is private and answers only when its read key is given. Channel 99 does not
 * exist. The last test feeds a chart URL from fetchChannelWidgets, rewritten into a field feed
 * URL, to readUrlContent.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.chart.ChannelData;
import app.chart.WidgetConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ChannelServer;

/** AppUtils' HTTP fetchers against the stand-in channel server, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsFetchTest {
    private ChannelServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. In the script, "channel 8 KEY8" opens a channel
        // whose second word is its read key, and "entry -2h 1=20.5 3=1010" adds a row two hours
        // back with values for fields 1 and 3. Channel 7 thus has two entries, and field 1's
        // latest value is 21.5.
        server = ChannelServer.start(0, List.of(
                "channel 7", "name Weather", "description Roof", "field 1 Temperature", "field 3 Pressure",
                "entry -2h 1=20.5 3=1010", "entry -1h 1=21.5",
                "channel 8 KEY8", "name Greenhouse", "description Private", "field 2 Light", "entry -1h 2=300"));
        base = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void publicChannelGivesNameFieldLabelsAndLastValue() {
        // A null key is enough for a public channel, which comes back as type 0 and keeps the base
        // URL it was fetched from.
        ChannelData channel = AppUtils.fetchChannel("7", base, null);
        assertEquals(0, channel.type);
        assertEquals("7", channel.channelId);
        assertEquals("Weather", channel.name);
        assertEquals("Roof", channel.description);
        assertEquals(base, channel.baseUrl);
        // field 2 is not set, so the numbering skips it
        assertEquals(List.of("1. Temperature", "3. Pressure"), AppUtils.fetchFieldNames("7", base, null));
        // The answer is raw text rather than a parsed number. It holds the newest entry's value
        // (21.5, not the older 20.5) inside the field's own tag.
        assertTrue(AppUtils.fetchLastFieldValue(7, base, 1, null).contains("<field1>21.5</field1>"));
    }

    @Test
    public void privateChannelAnswersOnlyWithItsReadKey() {
        ChannelData channel = AppUtils.fetchChannel("8", base, "KEY8");
        // Fetched with its key, the private channel comes back as type 1.
        assertEquals(1, channel.type);
        assertEquals("Greenhouse", channel.name);
        assertEquals(List.of("2. Light"), AppUtils.fetchFieldNames("8", base, "KEY8"));
        assertTrue(AppUtils.fetchLastFieldValue(8, base, 2, "KEY8").contains("<field2>300</field2>"));

        // A missing key and a wrong key give the same null result, so callers cannot tell an
        // unknown channel from a refused one.
        assertNull(AppUtils.fetchChannel("8", base, null));
        assertNull(AppUtils.fetchChannel("8", base, "WRONG"));
        // Each fetcher keeps its own failure value: null for fetchChannel and fetchLastFieldValue,
        // an empty list for fetchFieldNames.
        assertTrue(AppUtils.fetchFieldNames("8", base, null).isEmpty());
        assertNull(AppUtils.fetchLastFieldValue(8, base, 2, null));
    }

    @Test
    public void unknownChannelGivesEachFetchersFailureValue() {
        List<WidgetConfig> widgets = new ArrayList<>();
        // On failure fetchChannelWidgets returns false and adds nothing to the list it was given.
        assertFalse(AppUtils.fetchChannelWidgets("99", base, widgets));
        assertTrue(widgets.isEmpty());
        assertNull(AppUtils.fetchChannel("99", base, null));
        assertTrue(AppUtils.fetchFieldNames("99", base, null).isEmpty());
        assertNull(AppUtils.fetchLastFieldValue(99, base, 1, null));
        // readUrlContent reports a failed request as null rather than as an error body.
        assertNull(AppUtils.readUrlContent(base + "/channels/99/field/1.json"));
    }

    @Test
    public void channelPagePairsTitlesWithTheirIframes() {
        List<WidgetConfig> widgets = new ArrayList<>();
        assertTrue(AppUtils.fetchChannelWidgets("7", base, widgets));
        assertEquals(2, widgets.size());
        assertEquals("Temperature", widgets.get(0).channelLabel);
        // Each widget's URL is the chart page of its field, with a query string after the "?".
        assertTrue(widgets.get(0).url.startsWith(base + "/channels/7/charts/1?"));
        WidgetConfig pressure = widgets.get(1);
        assertEquals("Pressure", pressure.channelLabel);
        assertTrue(pressure.url.startsWith(base + "/channels/7/charts/3?"));
        // Widgets built from the channel page are reloading charts whose size is 450 by 260.
        assertTrue(pressure.isChart && pressure.reload);
        assertEquals(450, pressure.width);
        assertEquals(260, pressure.height);
    }

    @Test
    public void chartUrlRewrittenToItsFieldFeedReadsThePoints() throws Exception {
        List<WidgetConfig> widgets = new ArrayList<>();
        AppUtils.fetchChannelWidgets("7", base, widgets);
        // as ChannelEditor turns a chart page into its data URL, with the offset the app adds
        String url = widgets.get(0).url.replaceAll("/charts/", "/field/").replaceAll("\\?", ".json\\?") + "&offset=2";
        // Trace of the rewrite: ".../channels/7/charts/1?a=b" becomes
        // ".../channels/7/field/1.json?a=b&offset=2", which the server answers with a JSON object
        // holding a "feeds" array.
        JSONArray feeds = new JSONObject(AppUtils.readUrlContent(url)).getJSONArray("feeds");
        assertEquals(2, feeds.length());
        assertEquals("21.5", feeds.getJSONObject(1).getString("field1"));
        // With offset=2 in the query, created_at must parse under a pattern with a numeric zone,
        // so the timestamps are expected to carry one.
        SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        assertNotNull(zoned.parse(feeds.getJSONObject(1).getString("created_at")));
    }
}
