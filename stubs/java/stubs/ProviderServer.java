/*
 * Stands in for the vendor's servers named in download/RequestClient: service.provider.example
 * (port 8980: recognizeDevice, upgrade0131, feedback; port 80: the ROM market's romlist,
 * romDetail and downloadSuc), security.provider.example:8080 (the security app's lastVersion),
 * and the file servers their answers point at. Answers are computed from the request and the
 * catalogue stubs/catalogue.json. It listens on a free loopback port; start() points the JVM's
 * HTTP proxy properties at it, so the app's requests reach it with their absolute URI and are
 * routed on the path alone. File URLs name http://127.0.0.1:<port>/files/... directly.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked") // json-simple's JSONObject and JSONArray are raw collections
public final class ProviderServer {

    private static final String REQUEST = "/shuaji/android/request/";
    private static final String MARKET = "/romMarket/android/client/";
    private static final String SECURITY = "/DefenderService_1.8/client/lastVersion/defender_zhihuiyun/";
    private static final String PLUGIN_PATH = "/files/plugin/flash-plugin.zip";
    private static final String SECURITY_APK_PATH = "/files/security/Security.apk";

    /** One ROM of the catalogue, with what is computed from it. */
    private static final class Rom {
        JSONObject entry;
        long createTime;
        AtomicLong downloads;
        String zipPath;
        String md5;
        int size;

        String text(String key) {
            return String.valueOf(entry.get(key));
        }

        long number(String key) {
            return ((Number) entry.get(key)).longValue();
        }
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static String baseUrl;
    private static JSONArray devices;
    private static final Map<String, Rom> roms = new LinkedHashMap<String, Rom>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private static final List<Map<String, String>> feedbackPosts = new CopyOnWriteArrayList<Map<String, String>>();
    private static final List<Map<String, String>> recognizePosts = new CopyOnWriteArrayList<Map<String, String>>();
    private static volatile int latestVersion;
    private static volatile int oldestVersion;
    private static volatile boolean forced;
    private static volatile String upgradePath;
    private static volatile boolean pluginMd5Wrong;
    private static volatile boolean rangesIgnored;

    private ProviderServer() {
    }

    // ---- API for tests ----

    /**
     * Starts a fresh instance (stopping any running one; catalogue, counts and posts start
     * anew), sets http.proxyHost/http.proxyPort to it, and returns its base URL.
     */
    public static synchronized String start() {
        stop();
        try {
            load();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int port = server.getAddress().getPort();
        baseUrl = "http://127.0.0.1:" + port;
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "provider-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", ProviderServer::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return baseUrl;
    }

    /** Stops the server and clears the proxy properties. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** http://127.0.0.1:<port>, the prefix of every file URL handed out. */
    public static String baseUrl() {
        return baseUrl;
    }

    /** Form fields of each feedback POST, in arrival order. */
    public static List<Map<String, String>> feedbackPosts() {
        return new ArrayList<Map<String, String>>(feedbackPosts);
    }

    /** Form fields of each recognizeDevice POST, in arrival order. */
    public static List<Map<String, String>> recognizePosts() {
        return new ArrayList<Map<String, String>>(recognizePosts);
    }

    /**
     * Sets the app versions on offer. upgrade0131 answers flag 0 to a caller at or above latest,
     * 2 to one below oldestSupported (or to any older caller when forced), 1 otherwise.
     */
    public static synchronized void setAppVersions(int latest, int oldestSupported, boolean forceUpdate) {
        latestVersion = latest;
        oldestVersion = oldestSupported;
        forced = forceUpdate;
        String path = "/files/app/GeekdoMobile-" + latest + ".apk";
        files.put(path, ProviderFiles.apk("com.telterio.flashmachine", latest));
        upgradePath = path;
    }

    /** When true, recognizeDevice advertises an MD5 that does not match the plugin served. */
    public static void setPluginMd5Wrong(boolean wrong) {
        pluginMd5Wrong = wrong;
    }

    /** When true, file requests get 200 and the whole file, as from a server without ranges. */
    public static void setRangesIgnored(boolean ignored) {
        rangesIgnored = ignored;
    }

    /** Product id of the catalogue's first device (brand and model "robolectric"). */
    public static String productId() {
        return String.valueOf(((JSONObject) devices.get(0)).get("productId"));
    }

    /** Ids of that product's ROMs, in catalogue order. */
    public static List<String> romIds() {
        List<String> ids = new ArrayList<String>();
        for (Rom rom : roms.values()) {
            if (rom.text("product").equals(productId())) {
                ids.add(rom.text("id"));
            }
        }
        return ids;
    }

    /** Current download count of a ROM: the catalogue's figure plus each downloadSuc. */
    public static long downloadCount(String romId) {
        return rom(romId).downloads.get();
    }

    /** The bytes served for a ROM's zip. */
    public static byte[] romZip(String romId) {
        return files.get(rom(romId).zipPath).clone();
    }

    /** Lower-case hex MD5 of a ROM's zip, as romlist reports it. */
    public static String romMd5(String romId) {
        return rom(romId).md5;
    }

    // ---- catalogue ----

    private static Rom rom(String romId) {
        Rom rom = roms.get(romId);
        if (rom == null) {
            throw new IllegalArgumentException("no ROM " + romId + " in the catalogue");
        }
        return rom;
    }

    private static void load() throws IOException {
        JSONObject catalogue;
        try {
            catalogue = (JSONObject) new JSONParser().parse(
                    new String(ProviderFiles.resource("/stubs/catalogue.json"), "UTF-8"));
        } catch (org.json.simple.parser.ParseException e) {
            throw new IOException("bad catalogue: " + e);
        }
        devices = (JSONArray) catalogue.get("devices");
        roms.clear();
        files.clear();
        feedbackPosts.clear();
        recognizePosts.clear();
        pluginMd5Wrong = false;
        rangesIgnored = false;

        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Object o : (JSONArray) catalogue.get("roms")) {
            Rom rom = new Rom();
            rom.entry = (JSONObject) o;
            String id = rom.text("id");
            try {
                rom.createTime = day.parse(rom.text("createtime")).getTime();
            } catch (java.text.ParseException e) {
                throw new IOException("bad createtime of ROM " + id);
            }
            rom.downloads = new AtomicLong(rom.number("downloadnum"));
            byte[] zip = ProviderFiles.romZip(id, rom.text("name"), rom.text("versionname"),
                    rom.createTime, (int) rom.number("size_kb"));
            rom.zipPath = "/files/rom/" + id + ".zip";
            rom.md5 = ProviderFiles.md5(zip);
            rom.size = zip.length;
            files.put(rom.zipPath, zip);
            int colour = (id.hashCode() * 0x9E3779B1) & 0xFFFFFF;
            files.put("/files/icon/" + id + ".png", ProviderFiles.png(48, 48, colour));
            for (int n = 1; n <= rom.number("screenshots"); n++) {
                files.put("/files/shot/" + id + "-" + n + ".png",
                        ProviderFiles.png(96, 160, colour ^ (n * 0x203040)));
            }
            roms.put(id, rom);
        }
        files.put(PLUGIN_PATH, ProviderFiles.plugin());
        files.put(SECURITY_APK_PATH, ProviderFiles.apk("com.telterio.security", 1));

        JSONObject app = (JSONObject) catalogue.get("app");
        setAppVersions(((Number) app.get("latest")).intValue(),
                ((Number) app.get("oldestSupported")).intValue(), Boolean.TRUE.equals(app.get("forced")));
    }

    // ---- requests ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/files/")) {
                expect(method, "GET");
                sendFile(exchange, path);
            } else if (path.startsWith(REQUEST)) {
                expect(method, "POST");
                Map<String, String> form = parseForm(new String(body, "UTF-8"));
                String name = path.substring(REQUEST.length());
                if (name.equals("recognizeDevice")) {
                    recognizePosts.add(form);
                    send(exchange, 200, Base64.getEncoder().encodeToString(
                            ProviderFiles.utf8(recognizeDevice(form))));
                } else if (name.equals("upgrade0131")) {
                    send(exchange, 200, upgrade(form));
                } else if (name.equals("feedback")) {
                    feedbackPosts.add(form);
                    send(exchange, 200, "{\"result\":0}");
                } else {
                    send(exchange, 404, "not found");
                }
            } else if (path.startsWith(MARKET + "romlist")) {
                expect(method, "POST");
                send(exchange, 200, romList(parseForm(new String(body, "UTF-8"))));
            } else if (path.startsWith(MARKET + "romDetail/")) {
                expect(method, "GET");
                Rom rom = roms.get(path.substring((MARKET + "romDetail/").length()));
                send(exchange, rom == null ? 404 : 200, rom == null ? "no such ROM" : romDetail(rom));
            } else if (path.startsWith(MARKET + "downloadSuc/")) {
                expect(method, "GET");
                Rom rom = roms.get(path.substring((MARKET + "downloadSuc/").length()));
                if (rom != null) {
                    rom.downloads.incrementAndGet();
                }
                send(exchange, rom == null ? 404 : 200, rom == null ? "no such ROM" : "{\"result\":0}");
            } else if (path.startsWith(SECURITY)) {
                expect(method, "GET");
                String language = path.substring(SECURITY.length());
                JSONObject answer = new JSONObject();
                answer.put("result", 0);
                answer.put("upgradePath", baseUrl + SECURITY_APK_PATH);
                boolean known = language.equals("zh") || language.equals("en");
                send(exchange, known ? 200 : 404, known ? answer.toJSONString() : "unknown language");
            } else {
                send(exchange, 404, "not found");
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        } catch (UnsupportedOperationException e) {
            send(exchange, 405, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static String recognizeDevice(Map<String, String> form) {
        JSONObject answer = new JSONObject();
        for (Object o : devices) {
            JSONObject device = (JSONObject) o;
            if (String.valueOf(device.get("brand")).equalsIgnoreCase(String.valueOf(form.get("brand")))
                    && String.valueOf(device.get("model")).equalsIgnoreCase(String.valueOf(form.get("model")))) {
                byte[] plugin = files.get(PLUGIN_PATH);
                String md5 = ProviderFiles.md5(plugin);
                if (pluginMd5Wrong) {
                    md5 = ProviderFiles.md5(ProviderFiles.utf8(md5));
                }
                answer.put("support", 2);
                answer.put("productId", device.get("productId"));
                answer.put("plugin_url", baseUrl + PLUGIN_PATH);
                answer.put("plugin_md5", md5);
                answer.put("sdcard", device.get("sdcard"));
                return answer.toJSONString();
            }
        }
        answer.put("support", 0);
        answer.put("productId", "");
        return answer.toJSONString();
    }

    private static String upgrade(Map<String, String> form) {
        int caller = number(form, "versioncode", null);
        int flag = caller >= latestVersion ? 0 : (forced || caller < oldestVersion) ? 2 : 1;
        byte[] apk = files.get(upgradePath);
        JSONObject answer = new JSONObject();
        answer.put("flag", flag);
        answer.put("upgradeUrl", baseUrl + upgradePath);
        answer.put("upgrade_md5", ProviderFiles.md5(apk));
        return answer.toJSONString();
    }

    private static String romList(Map<String, String> form) {
        String product = String.valueOf(form.get("productid"));
        int page = number(form, "page", "1");
        int rowSize = number(form, "rowSize", "10");
        final String sortKey = form.get("sidx");
        final boolean descending = "desc".equalsIgnoreCase(form.get("sord"));
        List<Rom> matching = new ArrayList<Rom>();
        for (Rom rom : roms.values()) {
            if (rom.text("product").equals(product)) {
                matching.add(rom);
            }
        }
        if (sortKey != null && (sortKey.equals("createtime") || sortKey.equals("downloadnum")
                || sortKey.equals("recommand") || sortKey.equals("score_star"))) {
            Comparator<Rom> order = new Comparator<Rom>() {
                public int compare(Rom a, Rom b) {
                    int c = Double.compare(sortValue(a, sortKey), sortValue(b, sortKey));
                    return descending ? -c : c;
                }
            };
            Collections.sort(matching, order); // stable: ties keep catalogue order
        }
        JSONArray answer = new JSONArray();
        for (int i = (page - 1) * rowSize; page >= 1 && rowSize > 0 && i < page * rowSize && i < matching.size(); i++) {
            Rom rom = matching.get(i);
            JSONObject romfile = new JSONObject();
            romfile.put("filepath", baseUrl + rom.zipPath);
            romfile.put("filesize", (long) rom.size);
            romfile.put("md5", rom.md5);
            JSONObject cover = new JSONObject();
            cover.put("filepath", baseUrl + "/files/icon/" + rom.text("id") + ".png");
            JSONObject row = new JSONObject();
            row.put("id", rom.text("id"));
            row.put("name", rom.text("name"));
            row.put("versionname", rom.text("versionname"));
            row.put("versioncode", rom.text("versioncode"));
            row.put("createtime", rom.createTime);
            row.put("downloadnum", rom.downloads.get());
            row.put("score_star", ((Number) rom.entry.get("score_star")).doubleValue());
            row.put("recommand", rom.number("recommand"));
            row.put("flag", rom.number("flag"));
            row.put("romfile", romfile);
            row.put("cover", cover);
            answer.add(row);
        }
        return answer.toJSONString();
    }

    private static double sortValue(Rom rom, String key) {
        if (key.equals("createtime")) {
            return rom.createTime;
        }
        if (key.equals("downloadnum")) {
            return rom.downloads.get();
        }
        return ((Number) rom.entry.get(key)).doubleValue();
    }

    private static String romDetail(Rom rom) {
        JSONObject info = new JSONObject();
        info.put("id", rom.text("id"));
        info.put("name", rom.text("name"));
        info.put("downloadnum", rom.downloads.get());
        JSONObject introduce = new JSONObject();
        introduce.put("content", rom.text("introduce"));
        JSONArray previews = new JSONArray();
        for (int n = 1; n <= rom.number("screenshots"); n++) {
            JSONObject preview = new JSONObject();
            preview.put("filepath", baseUrl + "/files/shot/" + rom.text("id") + "-" + n + ".png");
            previews.add(preview);
        }
        JSONObject answer = new JSONObject();
        answer.put("rominfo", info);
        answer.put("introduce", introduce);
        answer.put("previewList", previews);
        return answer.toJSONString();
    }

    /** Serves a file; "Range: bytes=N-" gets 206 with the bytes from N on, unless ranges are ignored. */
    private static void sendFile(HttpExchange exchange, String path) throws IOException {
        byte[] data = files.get(path);
        if (data == null) {
            send(exchange, 404, "not found");
            return;
        }
        String type = path.endsWith(".png") ? "image/png"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (!rangesIgnored && range != null && range.matches("bytes=\\d+-")) {
            long start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= data.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            from = (int) start;
            code = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(code, data.length - from);
        OutputStream out = exchange.getResponseBody();
        out.write(data, from, data.length - from);
        out.close();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] data = ProviderFiles.utf8(text);
        exchange.getResponseHeaders().set("Content-Type",
                text.startsWith("{") || text.startsWith("[") ? "application/json; charset=utf-8"
                        : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw new UnsupportedOperationException(method + " not allowed, use " + wanted);
        }
    }

    private static int number(Map<String, String> form, String key, String fallback) {
        String value = form.containsKey(key) ? form.get(key) : fallback;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("field " + key + " is not a whole number: " + value);
        }
    }

    /**
     * Splits a form body into fields. Values are URL-decoded ('+' to space, %XX to its byte);
     * a '%' not followed by two hex digits is kept as it is, since the app sends raw values.
     */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&", -1)) {
            int eq = pair.indexOf('=');
            form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return Collections.unmodifiableMap(form);
    }

    private static String decode(String s) {
        byte[] in = ProviderFiles.utf8(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int lo = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '+') {
                out.write(' ');
            } else if (in[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        try {
            return out.toString("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
