/*
 * A stand-in for the ThingSpeak-style channel server that the app reads over HTTP (the real one can't
 * be reached here). It is used by the start command and by the tests, which start it in-process.
 * It answers only the requests the app makes, each computed from its data and the query:
 *   GET /channels/{id}                          channel page (window-container, window-title, pre with the iframe snippet)
 *   GET /channels/{id}/feeds.xml                channel, field names and entries
 *   GET /channels/{id}/charts/{n}               HTML chart of field n
 *   GET /channels/{id}/field/{n}.json           field n's entries (also /fields/{n}.json)
 *   GET /channels/{id}/fields/{n}/last.json     latest entry of field n (also last.xml)
 *   GET /channels/{id}/status.json              status updates
 * Parameters: results, days, start, end, offset, timescale, average, median, sum, round, min, max, api_key.
 * A private channel answers only with its read key (api_key), else 400; unknown channels or fields get 404.
 *
 * Run alone: java stubs/server/ChannelServer.java [port] [datafile]   (port 0 = a free port; binds 127.0.0.1)
 * Data file, one item a line ('#' starts a comment); each line after "channel" belongs to that channel:
 *   channel <id> [<read key>]        a read key makes the channel private
 *   name <text>
 *   description <text>
 *   field <n> <label>                n = 1..8
 *   entry <time> <n>=<value> ...     time relative to the server's start: 0, -90m, -6h, -2d, 30s
 *   status <time> <text>             a status update
 * Entries with a time after now are left out until that time comes.
 */

package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelServer {
    static final Pattern FIELD_PATH = Pattern.compile("/(charts|fields?)/(\\d+)(\\.json|/last\\.json|/last\\.xml)?");
    static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    static final class Entry {
        long time;
        int id;
        String status;
        final String[] values = new String[9];
    }

    static final class Channel {
        String id, readKey, name = "", description = "";
        final String[] fields = new String[9];
        final List<Entry> entries = new ArrayList<>();
    }

    final Map<String, Channel> channels = new LinkedHashMap<>();
    final long startTime = System.currentTimeMillis() / 1000 * 1000;
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/channels.txt");
        System.out.println("Channel server at " + start(port, data).url());
    }

    public static ChannelServer start(int port, Path dataFile) throws IOException {
        return start(port, Files.readAllLines(dataFile, StandardCharsets.UTF_8));
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the channels that the lines define. */
    public static ChannelServer start(int port, List<String> lines) throws IOException {
        ChannelServer s = new ChannelServer();
        s.load(lines);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL that a channel's server setting points at. */
    public String url() {
        // The base is plain HTTP on the loopback address, while the public ThingSpeak service is
        // reached over HTTPS at its own host.
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    void load(List<String> lines) {
        Channel c = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+", 2);
            String rest = p.length > 1 ? p[1] : "";
            String[] words = rest.split("\\s+");
            if (c == null && !p[0].equals("channel")) throw new IllegalArgumentException("no channel before: " + raw);
            switch (p[0]) {
                case "channel":
                    c = new Channel();
                    c.id = words[0];
                    c.readKey = words.length > 1 ? words[1] : null;
                    channels.put(c.id, c);
                    break;
                case "name":
                    c.name = rest;
                    break;
                case "description":
                    c.description = rest;
                    break;
                case "field":
                    c.fields[Integer.parseInt(words[0])] = rest.substring(words[0].length()).trim();
                    break;
                case "entry":
                case "status":
                    Entry e = new Entry();
                    e.time = startTime + relativeMillis(words[0]);
                    if (p[0].equals("status")) e.status = rest.substring(words[0].length()).trim();
                    for (int i = 1; e.status == null && i < words.length; i++) {
                        String[] kv = words[i].split("=", 2);
                        e.values[Integer.parseInt(kv[0])] = kv[1];
                    }
                    c.entries.add(e);
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + raw);
            }
        }
        for (Channel ch : channels.values()) {
            ch.entries.sort((a, b) -> Long.compare(a.time, b.time));
            for (int i = 0; i < ch.entries.size(); i++) ch.entries.get(i).id = i + 1;
        }
    }

    static long relativeMillis(String t) {
        char unit = t.charAt(t.length() - 1);
        long scale = unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : unit == 'm' ? 60000L : 1000L;
        String number = Character.isDigit(unit) ? t : t.substring(0, t.length() - 1);
        return Math.round(Double.parseDouble(number) * scale / 1000) * 1000;
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "text/plain", body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] parts = path.split("/", 4);
            Channel c = parts.length >= 3 && parts[1].equals("channels") ? channels.get(parts[2]) : null;
            String rest = parts.length > 3 ? "/" + parts[3] : "";
            Matcher m = FIELD_PATH.matcher(rest);
            int n = m.matches() ? Integer.parseInt(m.group(2)) : 0;
            String kind = n > 0 ? m.group(1) + (m.group(3) == null ? "" : m.group(3)) : rest;
            if (c == null || (n > 0 && (n > 8 || c.fields[n] == null))) {
                code = 404;
                body = "-1";
            } else if (c.readKey != null && !c.readKey.equals(q.get("api_key"))) {
                code = 400;
                body = "-1";
            } else {
                // Only the offset parameter moves times out of UTC here; ThingSpeak's timezone
                // parameter, which takes a zone name, is ignored.
                ZoneOffset zone = q.containsKey("offset")
                        ? ZoneOffset.ofTotalSeconds((int) Math.round(Double.parseDouble(q.get("offset")) * 3600)) : null;
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                type = kind.endsWith("xml") ? "text/xml" : kind.endsWith("json") ? "application/json" : "text/html";
                // ThingSpeak also serves feeds.json, feeds.csv, fields/{n}.xml, fields/{n}.csv and
                // status.xml; each of these falls to the default branch here and gets 404.
                switch (kind) {
                    case "": case "/": body = page(c, base); break;
                    case "/feeds.xml": body = feedsXml(c, q, zone); break;
                    case "/status.json": body = statusJson(c, q, zone); break;
                    case "charts": body = chart(c, n, q, zone); break;
                    case "field.json": case "fields.json": body = fieldJson(c, n, q, zone); break;
                    case "fields/last.json": case "fields/last.xml": body = last(c, n, zone, kind.endsWith("xml")); break;
                    default: code = 404; type = "text/plain"; body = "-1";
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            type = "text/plain";
            body = "bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // the widget pages in the app's assets read the JSON from file:// pages
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), value);
        }
        return q;
    }

    /** The entries that have a value, in the window of days/start/end, within min/max, the last "results" of them. */
    List<Entry> select(Channel c, Function<Entry, String> value, Map<String, String> q, ZoneOffset zone) {
        long now = System.currentTimeMillis(), from = Long.MIN_VALUE, to = now;
        if (q.containsKey("days")) from = now - Math.round(Double.parseDouble(q.get("days")) * 86400000);
        if (q.containsKey("start")) from = Math.max(from, localMillis(q.get("start"), zone));
        if (q.containsKey("end")) to = Math.min(to, localMillis(q.get("end"), zone));
        Double min = number(q.get("min")), max = number(q.get("max"));
        List<Entry> out = new ArrayList<>();
        for (Entry e : c.entries) {
            String v = value.apply(e);
            if (v == null || e.time < from || e.time > to) continue;
            Double d = number(v);
            if ((min != null || max != null) && (d == null || (min != null && d < min) || (max != null && d > max))) continue;
            out.add(e);
        }
        boolean window = q.containsKey("days") || q.containsKey("start") || q.containsKey("end");
        int results = Math.min(8000, q.containsKey("results") ? Integer.parseInt(q.get("results")) : window ? 8000 : 100);
        return out.subList(Math.max(0, out.size() - results), out.size());
    }

    static long localMillis(String s, ZoneOffset zone) {
        return LocalDateTime.parse(s.trim().replace(' ', 'T')).toInstant(zone == null ? ZoneOffset.UTC : zone).toEpochMilli();
    }

    static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Field n's points as [time, value] pairs: the selected entries, grouped by timescale/average/median/sum, rounded. */
    List<Object[]> points(Channel c, int n, Map<String, String> q, ZoneOffset zone) {
        List<Entry> entries = select(c, e -> e.values[n], q, zone);
        List<Object[]> out = new ArrayList<>();
        String mode = null;
        for (String k : new String[] {"timescale", "average", "median", "sum"}) if (mode == null && q.containsKey(k)) mode = k;
        if (mode == null) {
            for (Entry e : entries) out.add(new Object[] {e.time, e.values[n], e.id});
        } else {
            String size = q.get(mode);
            long bucket = (size.equals("daily") ? 1440 : Long.parseLong(size)) * 60000L;
            long shift = zone == null ? 0 : zone.getTotalSeconds() * 1000L;
            TreeMap<Long, List<String>> groups = new TreeMap<>();
            for (Entry e : entries) {
                long key = Math.floorDiv(e.time + shift, bucket) * bucket - shift;
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(e.values[n]);
            }
            for (Map.Entry<Long, List<String>> g : groups.entrySet()) {
                List<Double> nums = new ArrayList<>();
                for (String v : g.getValue()) if (number(v) != null) nums.add(number(v));
                nums.sort(null);
                double sum = 0;
                for (double d : nums) sum += d;
                int k = nums.size();
                String v = mode.equals("timescale") ? g.getValue().get(0) : k == 0 ? null
                        : plain(mode.equals("sum") ? sum : mode.equals("average") ? sum / k
                        : (nums.get((k - 1) / 2) + nums.get(k / 2)) / 2);
                if (v != null) out.add(new Object[] {g.getKey(), v, null});
            }
        }
        if (q.containsKey("round")) {
            int places = Integer.parseInt(q.get("round"));
            for (Object[] p : out) {
                Double d = number((String) p[1]);
                if (d != null) p[1] = BigDecimal.valueOf(d).setScale(places, RoundingMode.HALF_UP).toPlainString();
            }
        }
        return out;
    }

    static String plain(double d) {
        return new BigDecimal(d).round(new MathContext(12)).stripTrailingZeros().toPlainString();
    }

    static String time(long t, ZoneOffset zone) {
        return zone == null ? UTC.format(Instant.ofEpochMilli(t)) : ZONED.format(Instant.ofEpochMilli(t).atOffset(zone));
    }

    static String js(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    int lastEntryId(Channel c) {
        long now = System.currentTimeMillis();
        int id = 0;
        for (Entry e : c.entries) if (e.time <= now) id = e.id;
        return id;
    }

    /**
     * The channel object carries only id, name, description, field labels and last_entry_id,
     * whereas the service's also gives created_at, updated_at, latitude and longitude.
     */
    String channelJson(Channel c) {
        StringBuilder b = new StringBuilder("{\"id\":").append(c.id).append(",\"name\":").append(js(c.name))
                .append(",\"description\":").append(js(c.description));
        for (int i = 1; i <= 8; i++) if (c.fields[i] != null) b.append(",\"field").append(i).append("\":").append(js(c.fields[i]));
        return b.append(",\"last_entry_id\":").append(lastEntryId(c)).append('}').toString();
    }

    String fieldJson(Channel c, int n, Map<String, String> q, ZoneOffset zone) {
        StringBuilder b = new StringBuilder("{\"channel\":").append(channelJson(c)).append(",\"feeds\":[");
        String sep = "";
        for (Object[] p : points(c, n, q, zone)) {
            b.append(sep).append("{\"created_at\":").append(js(time((Long) p[0], zone)));
            if (p[2] != null) b.append(",\"entry_id\":").append(p[2]);
            b.append(",\"field").append(n).append("\":").append(js((String) p[1])).append('}');
            sep = ",";
        }
        return b.append("]}").toString();
    }

    String statusJson(Channel c, Map<String, String> q, ZoneOffset zone) {
        StringBuilder b = new StringBuilder("{\"channel\":{\"name\":").append(js(c.name)).append("},\"feeds\":[");
        String sep = "";
        for (Entry e : select(c, e -> e.status, q, zone)) {
            b.append(sep).append("{\"created_at\":").append(js(time(e.time, zone))).append(",\"entry_id\":").append(e.id)
                    .append(",\"status\":").append(js(e.status)).append('}');
            sep = ",";
        }
        return b.append("]}").toString();
    }

    String last(Channel c, int n, ZoneOffset zone, boolean xml) {
        List<Entry> found = select(c, e -> e.values[n], Map.of("results", "1"), zone);
        if (found.isEmpty()) return "-1";
        Entry e = found.get(0);
        if (!xml) {
            return "{\"created_at\":" + js(time(e.time, zone)) + ",\"entry_id\":" + e.id + ",\"field" + n + "\":" + js(e.values[n]) + "}";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed>\n<created-at type=\"dateTime\">" + time(e.time, zone)
                + "</created-at>\n<entry-id type=\"integer\">" + e.id + "</entry-id>\n<field" + n + ">" + esc(e.values[n])
                + "</field" + n + ">\n</feed>\n";
    }

    String feedsXml(Channel c, Map<String, String> q, ZoneOffset zone) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channel>\n<id type=\"integer\">")
                .append(c.id).append("</id>\n<name>").append(esc(c.name)).append("</name>\n<description>")
                .append(esc(c.description)).append("</description>\n");
        for (int i = 1; i <= 8; i++) if (c.fields[i] != null) b.append("<field").append(i).append('>').append(esc(c.fields[i])).append("</field").append(i).append(">\n");
        b.append("<last-entry-id type=\"integer\">").append(lastEntryId(c)).append("</last-entry-id>\n<feeds type=\"array\">\n");
        for (Entry e : select(c, e -> e.status == null ? "" : null, q, zone)) {
            b.append("<feed><created-at type=\"dateTime\">").append(time(e.time, zone)).append("</created-at><entry-id type=\"integer\">")
                    .append(e.id).append("</entry-id>");
            for (int i = 1; i <= 8; i++) if (e.values[i] != null) b.append("<field").append(i).append('>').append(esc(e.values[i])).append("</field").append(i).append('>');
            b.append("</feed>\n");
        }
        return b.append("</feeds>\n</channel>\n").toString();
    }

    /**
     * The page holds only the name, the description and, for each labelled field, a title and an
     * iframe snippet, far less than the service's channel view.
     */
    String page(Channel c, String base) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(c.name))
                .append("</title></head><body>\n<h1>").append(esc(c.name)).append("</h1>\n<p>").append(esc(c.description)).append("</p>\n");
        for (int i = 1; i <= 8; i++) {
            if (c.fields[i] == null) continue;
            String src = base + "/channels/" + c.id + "/charts/" + i + "?bgcolor=%23ffffff&color=%23d62020&dynamic=true&results=60&type=line&update=15";
            String snippet = "<iframe width=\"450\" height=\"260\" style=\"border: 1px solid #cccccc;\" src=\"" + esc(src) + "\"></iframe>";
            b.append("<div class=\"window-container\"><div class=\"window-title\">").append(esc(c.fields[i]))
                    .append("</div>\n<pre id=\"iframe_code_").append(i).append("\">")
                    .append(esc(snippet)).append("</pre></div>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    /**
     * The chart is a static SVG polyline in place of the service's scripted interactive chart:
     * type and the axis and styling options are ignored, so every chart is a line, and
     * dynamic=true only adds a meta refresh every update seconds (15 by default).
     */
    String chart(Channel c, int n, Map<String, String> q, ZoneOffset zone) {
        List<Object[]> points = points(c, n, q, zone);
        int w = Integer.parseInt(q.getOrDefault("width", "450")), h = Integer.parseInt(q.getOrDefault("height", "260"));
        String color = q.getOrDefault("color", "d62020").replace("#", ""), bg = q.getOrDefault("bgcolor", "ffffff").replace("#", "");
        String title = q.getOrDefault("title", c.fields[n]);
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        long t0 = Long.MAX_VALUE, t1 = Long.MIN_VALUE;
        for (Object[] p : points) {
            Double d = number((String) p[1]);
            if (d == null) continue;
            lo = Math.min(lo, d);
            hi = Math.max(hi, d);
            t0 = Math.min(t0, (Long) p[0]);
            t1 = Math.max(t1, (Long) p[0]);
        }
        StringBuilder line = new StringBuilder();
        for (Object[] p : points) {
            Double d = number((String) p[1]);
            if (d == null) continue;
            double x = 40 + (t1 > t0 ? (double) ((Long) p[0] - t0) / (t1 - t0) : 0.5) * (w - 60);
            double y = h - 30 - (hi > lo ? (d - lo) / (hi - lo) : 0.5) * (h - 70);
            line.append(String.format(java.util.Locale.ROOT, "%.1f,%.1f ", x, y));
        }
        String refresh = "true".equals(q.get("dynamic")) ? "<meta http-equiv=\"refresh\" content=\"" + q.getOrDefault("update", "15") + "\">" : "";
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">").append(refresh)
                .append("<title>").append(esc(title)).append("</title></head>\n<body style=\"margin:0;background:#").append(esc(bg))
                .append("\">\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(w).append("\" height=\"").append(h)
                .append("\" font-family=\"sans-serif\" font-size=\"11\">\n<text x=\"").append(w / 2).append("\" y=\"16\" text-anchor=\"middle\">")
                .append(esc(c.name)).append(" - ").append(esc(title)).append("</text>\n");
        if (line.length() == 0) {
            b.append("<text x=\"").append(w / 2).append("\" y=\"").append(h / 2).append("\" text-anchor=\"middle\">no data</text>\n");
        } else {
            b.append("<polyline fill=\"none\" stroke=\"#").append(esc(color)).append("\" stroke-width=\"2\" points=\"").append(line.toString().trim())
                    .append("\"/>\n<text x=\"2\" y=\"44\">").append(plain(hi)).append("</text><text x=\"2\" y=\"").append(h - 30).append("\">")
                    .append(plain(lo)).append("</text>\n<text x=\"40\" y=\"").append(h - 8).append("\">").append(time(t0, zone))
                    .append("</text><text x=\"").append(w - 20).append("\" y=\"").append(h - 8).append("\" text-anchor=\"end\">")
                    .append(time(t1, zone)).append("</text>\n");
        }
        return b.append("</svg>\n</body></html>\n").toString();
    }
}
