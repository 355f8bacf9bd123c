/*
 * Static helpers that fetch channel pages, feed XML and field values from a server given as a base
 * URI. They also map stored ints to and from WorkManager enums, estimate RecyclerView scroll
 * metrics, load interpolators and read a few preferences. Every network helper opens an
 * HttpURLConnection, reads the body line by line with '\n' after each line, disconnects in
 * finally, and catches exceptions instead of throwing them. fetchFieldNames and fetchChannel both
 * go through fetchFeedsXml and then read its XML with DOM and XPath. Below API 21,
 * loadInterpolator falls back to parseInterpolator. The only shared state is the pair of static
 * trace fields that isAppTraceEnabled fills lazily.
 */
package app.channels;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.BackoffPolicy;
import androidx.work.ContentUriTriggers;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import androidx.recyclerview.widget.OrientationHelper;
import app.chart.WidgetConfig;
import app.chart.ChannelData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.xpath.XPath;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members; the two fields below are the only state, and only isAppTraceEnabled
 * writes them.
 */
public final class AppUtils {
    /**
     * The value of Trace.TRACE_TAG_APP, read by reflection the first time the reflective path runs
     * and reused afterwards.
     */
    public static long traceTagApp;
    /**
     * Cached Trace.isTagEnabled(long) method. Once it is set, isAppTraceEnabled skips
     * Trace.isEnabled and always uses reflection.
     */
    public static Method isTagEnabledMethod;

    /**
     * Decodes ObjectInputStream data: an int count, then that many pairs of a UTF string parsed as
     * a Uri and a descendants flag. Null data gives empty triggers. On an IOException the pairs
     * read so far are kept and returned, so truncated input yields a partial list rather than an
     * error.
     */
    public static ContentUriTriggers readUriList(byte[] data) {
        ContentUriTriggers uriList = new ContentUriTriggers();
        if (data == null) {
            return uriList;
        } else {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(byteStream);

                // A zero or negative count skips the loop and returns empty triggers.
                int count = is.readInt();
                for (int i = 0; i < count; i++) {
                    Uri uri = Uri.parse(is.readUTF());
                    boolean isTriggeredForDescendants = is.readBoolean();
                    uriList.add(uri, isTriggeredForDescendants);
                }
            } catch (IOException ignored) {
                ignored.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
                try {
                    byteStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            return uriList;
        }
    }

    /**
     * Fetches the HTML page at baseUri/channels/channelId and appends one WidgetConfig to the
     * caller's list per div whose class attribute equals "window-container", so an element
     * carrying extra classes does not match. It then fills size and URL from the iframe described
     * inside each pre element with an id. The config pass indexes from 0, so if the list already
     * holds entries, those are filled instead of the new ones.
     */
    public static boolean fetchChannelWidgets(String channelId, String baseUri, List<WidgetConfig> widgets) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(baseUri + "/channels/" + channelId);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connection may take up to 10 seconds and each read up to 5 seconds before a timeout
            // exception ends the method with false.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(5000);
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
            Element doc = Jsoup.parse(response.toString());
            for (Element container : doc.select("div[class='window-container']")) {
                // Each container is reparsed as its own document so the title lookup sees only
                // that container's markup.
                Element containerDoc = Jsoup.parse(container.toString());
                WidgetConfig widget = new WidgetConfig();
                ArrayList<Element> titleElements = containerDoc.select("div[class='window-title']");
                Element title = titleElements.isEmpty() ? null : titleElements.get(0);
                // The label is the text of the first window-title div inside the container.
                widget.channelLabel = title.text();
                widgets.add(widget);
            }
            int widgetIndex = 0;
            // The nth pre[id] fills widgets entry n counting from index 0, so the pairing
            // depends on both element lists sharing one order.
            for (Element config : doc.select("pre[id]")) {
                WidgetConfig configuration = widgets.get(widgetIndex);
                // The pre's text is entity-decoded by jsoup, so iframe markup shown as text
                // becomes real elements when it is parsed again here.
                Element configDoc = Jsoup.parse(config.text());
                ArrayList<Element> iframes = configDoc.select("iframe");
                Node iframe = iframes.isEmpty() ? null : iframes.get(0);
                // Width and height must parse as integers. Any exception here or earlier ends the
                // method with false, and entries already added stay in widgets.
                configuration.width = Integer.parseInt(iframe.attr("width"));
                configuration.height = Integer.parseInt(iframe.attr("height"));
                configuration.url = iframe.attr("src");
                configuration.reload = true;
                // A chart only when the iframe src contains "/charts/".
                configuration.isChart = configuration.url.contains("/charts/");
                widgetIndex++;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Lint's API-level check is suppressed because Trace.isEnabled is called without a version
     * guard; the catch below takes over when that method is absent.
     */
    @android.annotation.SuppressLint("NewApi")
    public static boolean isAppTraceEnabled() {
        try {
            // Until the reflective method is cached, the public API is tried first.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            // Trace.isEnabled() is not available; fall back to reflection below.
        }
        // Reflection is only tried on API 18 and up. Below that the method returns false.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                // Field and method lookups happen once; later calls go straight to invoke.
                if (isTagEnabledMethod == null) {
                    Field traceTagAppField = Trace.class.getField("TRACE_TAG_APP");
                    traceTagApp = traceTagAppField.getLong(null);
                    isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
                }
                return (boolean) isTagEnabledMethod.invoke(null, traceTagApp);
            } catch (Exception e) {
                // An exception thrown inside isTagEnabled itself is unwrapped and rethrown, a
                // RuntimeException as is and anything else wrapped. Lookup or access failures are
                // only logged and give false.
                if (e instanceof InvocationTargetException) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new RuntimeException(cause);
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            }
        }
        return false;
    }

    public static String buildQueryUrl(String baseUrl, HashMap<String, String> params) {
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon().clearQuery();
        Map<String, String> queryParams = new TreeMap<>(params);
        for (String name : queryParams.keySet()) {
            uriBuilder.appendQueryParameter(name, queryParams.get(name));
        }
        String url = uriBuilder.build().toString();
        // Uri.Builder encodes ':' in query parameters; keep it unencoded in the result.
        return url.replace("%3A", ":");
    }

    /**
     * Returns 0 when nothing is laid out. In the vertical branch it counts adapter positions from
     * the first to the last visible child, inclusive. In the horizontal branch it returns a pixel
     * extent: end of the last child minus start of the first, capped at the total space. An end of
     * 900 and a start of -100 give 1000, which a total of 800 caps to 800.
     */
    public static int getVisibleItemCount(RecyclerView.State state, OrientationHelper helper, View firstVisibleChild, View lastVisibleChild, RecyclerView.LayoutManager manager, boolean canScrollHorizontally) {
        if (manager.getChildCount() == 0 || state.getItemCount() == 0 || firstVisibleChild == null || lastVisibleChild == null) {
            return 0;
        }
        if (!canScrollHorizontally) {
            // The abs makes the order of the two children irrelevant, so positions 7 and 3 give 5.
            return Math.abs(manager.getPosition(firstVisibleChild) - manager.getPosition(lastVisibleChild)) + 1;
        } else {
            final int extent = helper.getDecoratedEnd(lastVisibleChild) - helper.getDecoratedStart(firstVisibleChild);
            return Math.min(helper.getTotalSpace(), extent);
        }
    }

    /**
     * Returns the number of items before the visible window in the vertical branch. In the
     * horizontal branch it returns a pixel offset: items before times the average laid-out item
     * size, plus how far the first child has moved past the padded start.
     */
    public static int getVisibleItemOffset(RecyclerView.State state, OrientationHelper helper, View firstVisibleChild, View lastVisibleChild, RecyclerView.LayoutManager manager, boolean canScrollHorizontally, boolean reverseLayout) {
        if (manager.getChildCount() == 0 || state.getItemCount() == 0 || firstVisibleChild == null || lastVisibleChild == null) {
            return 0;
        }
        final int minPosition = Math.min(manager.getPosition(firstVisibleChild), manager.getPosition(lastVisibleChild));
        final int maxPosition = Math.max(manager.getPosition(firstVisibleChild), manager.getPosition(lastVisibleChild));
        // In a reversed layout, items before the window are counted from the end. With state.getItemCount()
        // of 20 and positions 5 and 9, reverse gives 20 - 9 - 1 = 10, otherwise 5. Both are clamped
        // at zero.
        final int itemsBefore = reverseLayout ? Math.max(0, state.getItemCount() - maxPosition - 1) : Math.max(0, minPosition);
        if (!canScrollHorizontally) {
            return itemsBefore;
        }
        // Positive when the first child is partly scrolled off the start. A padded start of 0 and
        // a decorated start of -40 give 40.
        final int pixelOffset = helper.getStartAfterPadding() - helper.getDecoratedStart(firstVisibleChild);
        final int scrollerPixelRangeForLayoutAvailableSpace = Math.abs(helper.getDecoratedEnd(lastVisibleChild) - helper.getDecoratedStart(firstVisibleChild));
        // The divisor is the number of positions spanned plus one, so it is never zero. A span of
        // 300 across positions 4 and 6 gives 100 per item.
        final float laidOutAreaAsFraction = (float) scrollerPixelRangeForLayoutAvailableSpace / (float) (Math.abs(manager.getPosition(firstVisibleChild) - manager.getPosition(lastVisibleChild)) + 1);
        final float avgSizePerRow = laidOutAreaAsFraction;
        // With 5 items before, 100 px per item and a pixel offset of 40, the result is round(500 +
        // 40) = 540.
        final int offset = Math.round(itemsBefore * avgSizePerRow + pixelOffset);
        return offset;
    }

    public static int estimateScrollRange(RecyclerView.State state, OrientationHelper helper, View firstVisibleChild, View lastVisibleChild, RecyclerView.LayoutManager manager, boolean canScrollHorizontally) {
        // Estimate a good value for our scroll range
        // by computing the first and last children's positions.
        if (manager.getChildCount() == 0 || state.getItemCount() == 0 || firstVisibleChild == null || lastVisibleChild == null) {
            return 0;
        }
        // In the vertical branch the range is simply the item count, matching the item-based units
        // of the two methods above.
        if (!canScrollHorizontally) {
            return state.getItemCount();
        } else {
            // Per-item size times state.getItemCount(), truncated: 300 / 3 * 20 = 2000. The float division
            // keeps fractional sizes until the final cast.
            return (int) ((float) (helper.getDecoratedEnd(lastVisibleChild) - helper.getDecoratedStart(firstVisibleChild)) / (float) (Math.abs(manager.getPosition(firstVisibleChild) - manager.getPosition(lastVisibleChild)) + 1) * state.getItemCount());
        }
    }

    /**
     * Walks the parser from its current depth until the matching end tag or the end of the
     * document, building an interpolator for each start tag it meets. A later tag replaces an
     * earlier one, so the last recognised tag wins and null comes back if there is none. A parser
     * fresh from getAnimation sits at depth 0, so the loop runs to END_DOCUMENT. An unrecognised
     * tag name throws RuntimeException.
     */
    public static Interpolator parseInterpolator(Context context, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Interpolator interpolator = null;
        int depth = parser.getDepth();
        int type;

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            // Gives the constructors an attribute view of the current tag so they can read their
            // own XML attributes.
            AttributeSet attr = Xml.asAttributeSet(parser);

            String name = parser.getName();
            if (name.equals("linearInterpolator")) {
                interpolator = new LinearInterpolator();
            } else if (name.equals("accelerateInterpolator")) {
                interpolator = new AccelerateInterpolator(context, attr);
            } else if (name.equals("decelerateInterpolator")) {
                interpolator = new DecelerateInterpolator(context, attr);
            } else if (name.equals("accelerateDecelerateInterpolator")) {
                interpolator = new AccelerateDecelerateInterpolator();
            } else if (name.equals("cycleInterpolator")) {
                interpolator = new CycleInterpolator(context, attr);
            } else if (name.equals("anticipateInterpolator")) {
                interpolator = new AnticipateInterpolator(context, attr);
            } else if (name.equals("overshootInterpolator")) {
                interpolator = new OvershootInterpolator(context, attr);
            } else if (name.equals("anticipateOvershootInterpolator")) {
                interpolator = new AnticipateOvershootInterpolator(context, attr);
            } else if (name.equals("bounceInterpolator")) {
                interpolator = new BounceInterpolator();
            } else if (name.equals("pathInterpolator")) {
                // The path interpolator also takes the parser itself, alongside the attribute set.
                interpolator = new androidx.vectordrawable.graphics.drawable.PathInterpolatorCompat(context, attr, parser);
            } else {
                throw new RuntimeException("Unknown interpolator name: " + parser.getName());
            }
        }
        return interpolator;
    }

    /**
     * Uses the system display density, not a context's, and truncates. For example, 10 dp at
     * density 2.75 gives 27.5, which becomes 27.
     */
    public static int dpToPx(int valueInDp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (valueInDp * scale);
    }

    /**
     * Returns the non-empty labels of field1 to field8 from the channel's feed XML, each prefixed
     * with its number, such as ["1. Temp", "3. Hum"] when only fields 1 and 3 are named. A failed
     * fetch gives an empty list. A parse error keeps the labels already added.
     */
    public static List<String> fetchFieldNames(String channelId, String baseUri, String readKey) {
        List<String> fields = new ArrayList<>();
        String xml = fetchFeedsXml(channelId, baseUri, readKey);
        if (xml == null) {
            return fields;
        }
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            try {
                // External entities are switched off where the parser supports these features; if
                // it rejects them, parsing goes on with its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (javax.xml.parsers.ParserConfigurationException ignored) {
                // Parser does not support these features
            }
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
            doc.getDocumentElement().normalize();
            XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
            for (int i = 1; i <= 8; i++) {
                // XPath string evaluation of a missing element gives "", so absent fields are
                // skipped by the check below.
                String label = xpath.compile("/channel/field" + i).evaluate(doc);
                if (label != null && !label.isEmpty()) {
                    fields.add( (i) + ". " + label);
                }
            }
        } catch (Exception e) {
            // Ignore parsing errors
        }
        return fields;
    }

    /**
     * Builds a ChannelData from the channel's name and description in its feed XML. The first
     * argument is 1 when a read key was given and 0 otherwise. It returns null when the fetch or
     * the parse fails. A missing name or description comes through as an empty string.
     */
    public static ChannelData fetchChannel(String channelId, String baseUri, String readKey) {
        String xml = fetchFeedsXml(channelId, baseUri, readKey);

        if (xml == null) {
            return null;
        }

        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (javax.xml.parsers.ParserConfigurationException ignored) {
                // Parser does not support these features
            }
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
            doc.getDocumentElement().normalize();
            XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
            String name = xpath.compile("/channel/name").evaluate(doc);
            String description = xpath.compile("/channel/description").evaluate(doc);
            return new ChannelData(readKey == null ? 0 : 1, channelId, name, description, baseUri);
        } catch (Exception e) {
            // Ignore parsing errors
        }

        return null;
    }

    /**
     * Looks the column up by its plain name first. If that is not found, it tries the
     * backtick-quoted name, so a missing "order" column is looked up as "`order`".
     * getColumnIndexOrThrow throws IllegalArgumentException when neither exists.
     */
    public static int getColumnIndexSafe(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 ? index : c.getColumnIndexOrThrow("`" + column + "`");
    }

    /**
     * Returns the whole body with '\n' after each line, or null on any failure. The builder is
     * reset to null in catch, so a read that fails partway also gives null. Both timeouts are 3
     * seconds.
     */
    public static String readUrlContent(String address) {
        HttpURLConnection urlConnection = null;
        StringBuilder responseBuilder = null;
        try {
            URL url = new URL(address);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            responseBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
                responseBuilder.append('\n');
            }
        }
        catch (Exception ignored) {
            responseBuilder = null;
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseBuilder != null ? responseBuilder.toString() : null;
    }

    public static String fetchLastFieldValue(int channel, String baseuri, int field, String read_api_key) {
        HttpURLConnection urlConnection = null;
        StringBuilder responseBuilder = null;
        try {
            // Build download URL
            String downloadUrl = baseuri + "/channels/" + channel + "/fields/" + field + "/last.xml";
            if (read_api_key != null) {
                downloadUrl += "?api_key=" + read_api_key;
            }
            // Configure download
            URL url = new URL(downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(5000);
            // Make request and download response
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            responseBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
                responseBuilder.append('\n');
            }
        }
        catch (Exception ignored) {
            responseBuilder = null;
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Return response as a string
        return responseBuilder != null ? responseBuilder.toString() : null;
    }

    /**
     * Resolves the attribute through the context's theme, following references, and returns the
     * raw data word, such as a packed color. If the attribute does not resolve, the untouched
     * TypedValue gives 0.
     */
    public static int resolveThemeAttribute(Context context, int attributeResId) {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attributeResId, outValue, true);
        return outValue.data;
    }

    /**
     * Code 0 means exponential and 1 means linear; any other code throws IllegalArgumentException.
     */
    public static BackoffPolicy toBackoffPolicy(int state) {
        switch (state) {
            case 0:
                return BackoffPolicy.EXPONENTIAL;
            case 1:
                return BackoffPolicy.LINEAR;
            default:
                throw new IllegalArgumentException("Could not convert " + state + " to BackoffPolicy");
        }
    }

    /**
     * Converts values to a {@link NetworkType}.
     */
    public static NetworkType toNetworkType(int state) {
        // Accepts codes 0 to 4 only; any other value throws rather than defaulting.
        switch (state) {
            case 0:
                return NetworkType.NOT_REQUIRED;
            case 1:
                return NetworkType.CONNECTED;
            case 2:
                return NetworkType.UNMETERED;
            case 3:
                return NetworkType.NOT_ROAMING;
            case 4:
                return NetworkType.METERED;
            default:
                throw new IllegalArgumentException("Could not convert " + state + " to NetworkType");
        }
    }

    /**
     * Converts int constants to {@link WorkInfo.State}.
     */
    public static WorkInfo.State toWorkState(int state) {
        // Uses the same numbering as stateToInt, so the two must change together for stored values
        // to round-trip.
        switch (state) {
            case 0:
                return WorkInfo.State.ENQUEUED;
            case 1:
                return WorkInfo.State.RUNNING;
            case 2:
                return WorkInfo.State.SUCCEEDED;
            case 3:
                return WorkInfo.State.FAILED;
            case 4:
                return WorkInfo.State.BLOCKED;
            case 5:
                return WorkInfo.State.CANCELLED;
            default:
                throw new IllegalArgumentException("Could not convert " + state + " to State");
        }
    }

    /**
     * Returns true when "channel_list_type" is unset, because it defaults to "regular"; any other
     * stored string gives false.
     */
    public static boolean isRegularChannelList(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String list_type = prefs.getString("channel_list_type", "regular");
        return list_type.equals("regular");
    }

    /**
     * From API 21 the framework loads the interpolator. Below that, the three fast-out and
     * linear-out framework ids map to androidx equivalents. Any other id is parsed from its XML
     * resource with parseInterpolator. XML and IO errors are rethrown as
     * Resources.NotFoundException carrying the id in hex and the original cause.
     */
    public static Interpolator loadInterpolator(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 21) {
            return AnimationUtils.loadInterpolator(context, id);
        }
        if (id == android.R.interpolator.fast_out_linear_in) {
            return new androidx.interpolator.view.animation.FastOutLinearInInterpolator();
        }
        if (id == android.R.interpolator.fast_out_slow_in) {
            return new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
        }
        if (id == android.R.interpolator.linear_out_slow_in) {
            return new androidx.interpolator.view.animation.LinearOutSlowInInterpolator();
        }

        Interpolator interpolator = null;
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getAnimation(id);
            context.getResources();
            context.getTheme();
            interpolator = parseInterpolator(context, parser);
        } catch (XmlPullParserException ex) {
            Resources.NotFoundException rnf =
                    new Resources.NotFoundException("Can't load animation resource ID #0x" +
                            Integer.toHexString(id));
            rnf.initCause(ex);
            throw rnf;
        } catch (IOException ex) {
            Resources.NotFoundException rnf =
                    new Resources.NotFoundException("Can't load animation resource ID #0x" +
                            Integer.toHexString(id));
            rnf.initCause(ex);
            throw rnf;
        } finally {
            // The resource parser is closed on every path, including when a NotFoundException is
            // thrown.
            if (parser != null) parser.close();
        }
        return interpolator;
    }

    /**
     * Requests the channel's feed XML with results=0. Because that query already starts the
     * parameters, a read key is joined with '&'. Unlike the other readers, catch leaves the
     * builder as it is, so a failure partway through the read returns the lines read so far. Null
     * comes back only when the failure happens before reading begins.
     */
    public static String fetchFeedsXml(String channelId, String baseUri, String readKey) {
        HttpURLConnection urlConnection = null;
        StringBuilder responseBuilder = null;
        try {
            // Build download URL
            String downloadUrl = baseUri + "/channels/" + channelId + "/feeds.xml?results=0";
            if (readKey != null) {
                downloadUrl += "&api_key=" + readKey;
            }
            // Configure download
            URL url = new URL(downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(5000);
            // Make request and download response
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            responseBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
                responseBuilder.append('\n');
            }
        }
        catch (Exception ignored) {
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Return response as a string
        return responseBuilder != null ? responseBuilder.toString() : null;
    }

    public static boolean isAutoDimEnabled(Context context) {
        // Auto dim applies only while night mode is on.
        int uiMode = context.getResources().getConfiguration().uiMode;
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            return false;
        }
        // "auto_dim" defaults to "yes", so an unset preference means dimming is on in night mode.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String auto_dim = prefs.getString("auto_dim", "yes");
        return auto_dim.equals("yes");
    }

    /**
     * The animator moves the property through PointF positions taken along the path as the
     * animation fraction runs from 0 to 1.
     */
    public static <T> ObjectAnimator createPathAnimator(T target, Property<T, PointF> property, Path path) {
        // The path drives the property directly (every supported level is Lollipop or later).
            return ObjectAnimator.ofObject(target, property, null, path);
    }

    /**
     * Collects decoded query parameters into a map, dropping empty names and empty values. For a
     * repeated name, getQueryParameter gives the first value, so "?a=1&a=2&b=" yields {a=1}. An
     * opaque URI such as "mailto:x" makes getQueryParameterNames throw
     * UnsupportedOperationException.
     */
    public static HashMap<String, String> parseQueryParams(String url) {
        HashMap<String, String> queryParams = new HashMap<>();
        Uri uri = Uri.parse(url);
        Set<String> queryParamNames = uri.getQueryParameterNames();
        for (String parameterName : queryParamNames) {
            // Check for empty names
            if (parameterName == null || parameterName.isEmpty()) {
                continue;
            }
            String parameterValue = uri.getQueryParameter(parameterName);
            // Skip missing and empty values
            if (parameterValue == null || parameterValue.isEmpty()) {
                continue;
            }
            queryParams.put(parameterName, parameterValue);
        }
        return queryParams;
    }

    /**
     * Inverse of dpToPx and also truncating, so a round trip can lose a unit: 27 px at density
     * 2.75 gives 9.8, which becomes 9.
     */
    public static int pxToDp(int valueInPx) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (valueInPx / scale);
    }

    /**
     * The device zone's offset from UTC now, daylight saving included, in hours as the server's
     * offset parameter takes it: "2" or "-5" for whole hours, "5.5" for +5:30.
     */
    public static String timeZoneOffsetHours() {
        // The offset in milliseconds is divided down to minutes. A Java remainder keeps the sign,
        // so -210 minutes gives -30, not zero, and the result is "-3.5"; 345 minutes gives "5.75".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return (minutes % 60 == 0) ? String.valueOf(minutes / 60) : String.valueOf(minutes / 60.0);
    }

    /**
     * Inverse of toWorkState. A null state makes the switch throw NullPointerException before any
     * case is reached.
     */
    public static int stateToInt(WorkInfo.State state) {
        switch (state) {
            case ENQUEUED:
                return 0;
            case RUNNING:
                return 1;
            case SUCCEEDED:
                return 2;
            case FAILED:
                return 3;
            case BLOCKED:
                return 4;
            case CANCELLED:
                return 5;
            default:
                throw new IllegalArgumentException("Could not convert " + state + " to int");
        }
    }
}
