/*
 * Checks that parseQueryParams and buildQueryUrl round-trip. Parsing decodes %20, keeps the first
 * of two values for the same key ("days" stays 1) and drops keys with empty values. Building
 * discards the old query and writes the keys in sorted order, encoding spaces as %20 but leaving
 * colons alone.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void queryParamsRoundTripSortedWithEmptyValuesDropped() {
        HashMap<String, String> params = AppUtils.parseQueryParams(
                "http://127.0.0.1:1/channels/9/charts/2?width=450&title=a%20b&results=&days=1&days=3");
        assertEquals("a b", params.get("title"));
        assertEquals("1", params.get("days"));
        assertFalse(params.containsKey("results"));

        params.put("start", "2026-12-01 10:20:30");
        String url = AppUtils.buildQueryUrl("http://127.0.0.1:1/channels/9/charts/2?old=1", params);
        // The old "old=1" query is gone, and days, start, title and width follow in alphabetical
        // order.
        assertEquals("http://127.0.0.1:1/channels/9/charts/2"
                + "?days=1&start=2026-12-01%2010:20:30&title=a%20b&width=450", url);
        assertEquals(params, AppUtils.parseQueryParams(url));
    }
}
