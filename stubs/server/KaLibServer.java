/*
 * Stand-in for the app's web server: the DrDB sign-in, the Kalib account API (login, token,
 * devices), the store pages and book downloads, the news and medical-information APIs, the WIC
 * reports' XML-RPC endpoint and the reading-log endpoint, plus the registration, help,
 * coffee-break and content pages. Sign-in is a plain stand-in with ONE account read from
 * data/account.properties; the rest serves what the data folder holds. JDK only.
 *
 *   java stubs/server/KaLibServer.java 8080        (from the repo root; port 0 = a free port)
 *   java stubs/server/KaLibServer.java --make-books (write the sample books again)
 *
 * The data folder is -Dkalib.server.data=<dir>, else data/ beside this source file, else
 * stubs/server/data from the working directory. It listens on 127.0.0.1 (-Dkalib.server.bind=...).
 * Tests: KaLibServer.start(0), port(), stop(), readingLogs(), lastRequest(path), devices(),
 * addDevice(...), kickOff(on), accessToken(), kalibToken(uid).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class KaLibServer {

    /** System property naming the data folder. */
    public static final String DATA_PROPERTY = "kalib.server.data";

    // Paths that the app's code does not name; PackageResourceLocalizer/Configuration name the same.
    static final String PATH_DRDB_TOKEN = "/drdb/oauth/token";
    static final String PATH_MEDICAL = "/rest/getMedicalInformation.php";
    static final String PATH_BOOK_LOG = "/rest/putAccessLog.php";
    static final String PATH_HISTORY = "/store/history.php";
    static final String PATH_DOWNLOAD = "/store/download.php";
    static final String PATH_WIC = "/xmlrpc.php";

    static final int MAX_DEVICES = 3;
    static final String SESSION_COOKIE = "KALIBSESSID";

    /** One request as received, kept per path for tests. */
    public static final class Request {
        public final String method, path, query, body;
        public final Map<String, List<String>> headers;
        public final Map<String, String> params;

        Request(String method, String path, String query, Map<String, List<String>> headers, String body,
                Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.params = params;
        }

        /** First value of a header, case-insensitive, or null. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        /** A query or form parameter (form wins), or null. */
        public String param(String name) {
            return params.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    /** A device registered to the account (one row of the login reply's unitList). */
    static final class Device {
        final String id, unitId;
        volatile String unitName, lastDate;

        Device(String id, String unitId, String unitName, String lastDate) {
            this.id = id;
            this.unitId = unitId;
            this.unitName = unitName;
            this.lastDate = lastDate;
        }

        Map<String, String> toMap() {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("unit_id", unitId);
            m.put("unit_name", unitName);
            m.put("last_date", lastDate);
            m.put("id", id);
            return m;
        }
    }

    /** A line of data/books/index.tsv. */
    static final class Book {
        final String id, kind, file, published, bought, publisher, author, title;

        Book(String[] f) {
            id = f[0];
            kind = f[1];
            file = f[2];
            published = f[3];
            bought = f[4];
            publisher = f[5];
            author = f[6];
            title = f[7];
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path data;
    private final Properties account = new Properties();
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<Book> books = new ArrayList<>();
    private final List<String> readingLogs = new CopyOnWriteArrayList<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private final Map<String, Request> lastRequests = new ConcurrentHashMap<>();
    private final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> infoTokens = ConcurrentHashMap.newKeySet();
    private int nextDeviceId = 1;
    private volatile boolean kickedOff;

    private KaLibServer(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        loadData();
        String bind = System.getProperty("kalib.server.bind", "127.0.0.1"); // e.g. 0.0.0.0 for a device on the network
        // Speaks http only: a request still unread after 2 s (an https handshake) has its connection closed.
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
        http = HttpServer.create(new InetSocketAddress(bind, port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kalib-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ------------------------------------------------------------------ public API

    public static void main(String[] args) throws IOException {
        if (args.length > 0 && args[0].equals("--make-books")) {
            Path dir = defaultDataDir().resolve("books");
            makeBooks(dir, true);
            System.out.println("books written to " + dir.toAbsolutePath());
            return;
        }
        KaLibServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("KaLibServer on http://127.0.0.1:" + server.port() + "/ serving " + server.data);
        System.out.println("account: " + server.account.getProperty("user") + " (see data/account.properties)");
    }

    /** Starts a server on the port (0 = a free port) with the default data folder. */
    public static KaLibServer start(int port) {
        return start(port, defaultDataDir());
    }

    public static KaLibServer start(int port, Path dataDir) {
        try {
            return new KaLibServer(port, dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public Path dataDir() {
        return data;
    }

    /** The reading logs received (the form field "json" of each POST), oldest first. */
    public List<String> readingLogs() {
        return Collections.unmodifiableList(readingLogs);
    }

    /** The last request received on a path (e.g. "/api/login"), or null. */
    public Request lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** The headers of the last request on a path, or null. */
    public Map<String, List<String>> lastHeaders(String path) {
        Request r = lastRequests.get(path);
        return r == null ? null : r.headers;
    }

    /** Every request line received, "METHOD /path?query -> status", oldest first. */
    public List<String> requestLog() {
        return Collections.unmodifiableList(requestLog);
    }

    /** The account's devices now, as unitList rows (unit_id, unit_name, last_date, id). */
    public List<Map<String, String>> devices() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Device d : devices) l.add(d.toMap());
        return l;
    }

    /** While on, POST /api/login answers HTTP 500, the reply the app takes as "kicked off" (KickOffFlg). */
    public void kickOff(boolean on) {
        kickedOff = on;
    }

    /** Registers another device to the account (e.g. to reach the device limit). */
    public synchronized void addDevice(String unitId, String unitName, String lastDate) {
        devices.add(new Device(String.valueOf(nextDeviceId++), unitId, unitName, lastDate));
    }

    public String userName() {
        return account.getProperty("user");
    }

    public String password() {
        return account.getProperty("password");
    }

    public String userId() {
        return account.getProperty("userId");
    }

    /** The DrDB access token that the token endpoint gives the account. */
    public String accessToken() {
        return hash("drdb:" + userName() + ":" + password());
    }

    /** The Kalib token that /api/token gives the account on the device uid. */
    public String kalibToken(String uid) {
        return hash("kalib:" + accessToken() + ":" + uid);
    }

    // ------------------------------------------------------------------ data

    static Path defaultDataDir() {
        String p = System.getProperty(DATA_PROPERTY);
        if (p != null && !p.isEmpty()) return Paths.get(p);
        try {
            Path loc = Paths.get(KaLibServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (loc.toString().endsWith(".java") && Files.isDirectory(loc.resolveSibling("data"))) {
                return loc.resolveSibling("data"); // java stubs/server/KaLibServer.java
            }
            Path up = loc.resolve("../../stubs/server/data").normalize(); // target/test-classes
            if (Files.isDirectory(up)) return up;
        } catch (Exception ignored) {
            // no code source: fall back to the working directory
        }
        return Paths.get("stubs/server/data");
    }

    private void loadData() throws IOException {
        try (Reader r = Files.newBufferedReader(data.resolve("account.properties"), StandardCharsets.UTF_8)) {
            account.load(r);
        }
        for (String key : new TreeSet<>(account.stringPropertyNames())) {
            if (!key.startsWith("device.")) continue; // device.N = unit_id|unit_name|last_date
            String[] f = account.getProperty(key).split("\\|", -1);
            if (f.length == 3) addDevice(f[0].trim(), f[1].trim(), f[2].trim());
        }
        makeBooks(data.resolve("books"), false);
        for (String line : Files.readAllLines(data.resolve("books/index.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length == 8) books.add(new Book(f));
        }
    }

    private Book book(String id) {
        for (Book b : books) if (b.id.equals(id)) return b;
        return null;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(uri.getRawQuery(), params);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k, new ArrayList<>(v)));
        Request req = new Request(method, path, uri.getRawQuery(), Collections.unmodifiableMap(headers),
                new String(body, StandardCharsets.UTF_8), Collections.unmodifiableMap(params));
        lastRequests.put(path, req);
        Response res;
        try {
            res = route(req);
        } catch (Exception e) {
            e.printStackTrace();
            res = Response.text(500, "text/plain", "internal error: " + e);
        }
        String line = req + " -> " + res.status;
        requestLog.add(line);
        System.out.println("[kalib-server] " + line);
        res.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
        boolean head = method.equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(res.body.length));
        ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(res.body);
        }
    }

    private Response route(Request r) throws Exception {
        switch (r.path) {
            case PATH_DRDB_TOKEN: return drdbToken(r);
            case "/api/login": return apiLogin(r);
            case "/api/token": return apiToken(r);
            case "/api/user/device": return deleteDevice(r);
            case "/rest/setUnitInfo.php": return setUnitInfo(r);
            case "/rest/authentication.php": return infoAuth(r);
            case "/rest/getInformationsV2.php": return informations(r);
            case PATH_MEDICAL: return Response.text(200, "application/json; charset=UTF-8", fill(read("medical.json"), r));
            case PATH_BOOK_LOG: return bookLog(r);
            case PATH_WIC: return xmlRpc(r);
            case "/store/index.php": return storeIndex(r, false);
            case "/store/index_a.php":
                if ("acquired".equals(r.param("type"))) return acquired(r);
                if ("mymenu".equals(r.param("type"))) return myPage(r);
                return storeIndex(r, true);
            case "/store/acquired_list.php": return acquired(r);
            case "/store/mypage/index.php": return myPage(r);
            case PATH_HISTORY: return history(r);
            case PATH_DOWNLOAD: return download(r);
            case "/store/logout.php": return logout(r);
            default: return staticPage(r);
        }
    }

    // ------------------------------------------------------------------ sign-in and account

    /** DrDB OAuth2 password grant: form grant_type, username, password, client_id, client_secret. */
    private Response drdbToken(Request r) {
        if (!r.method.equals("POST")) return Response.json(405, "{\"error\":\"invalid_request\"}");
        if (!"password".equals(r.param("grant_type"))) {
            return Response.json(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        if (empty(r.param("client_id"))) return Response.json(401, "{\"error\":\"invalid_client\"}");
        if (!userName().equals(r.param("username")) || !password().equals(r.param("password"))) {
            return Response.json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"wrong user or password\"}");
        }
        return Response.json(200, "{\"access_token\":\"" + accessToken() + "\",\"token_type\":\"bearer\","
                + "\"expires_in\":86400,\"scope\":\"kalib\"}");
    }

    /** POST /api/login (uid, token): registers the device, or refuses with the three others. */
    private synchronized Response apiLogin(Request r) {
        String uid = r.param("uid"), token = r.param("token");
        if (kickedOff) return Response.json(500, "{\"success\":false,\"message\":\"kicked off\"}");
        if (!r.method.equals("POST") || !accessToken().equals(token)) {
            return Response.json(200, "{\"success\":false,\"message\":\"認証に失敗しました。もう一度ログインしてください。\"}");
        }
        if (empty(uid)) {
            return Response.json(200, "{\"success\":false,\"message\":\"端末IDがありません。\"}");
        }
        Device mine = device(uid);
        if (mine == null) {
            if (devices.size() >= MAX_DEVICES) {
                StringBuilder list = new StringBuilder();
                for (Device d : devices.subList(0, MAX_DEVICES)) {
                    list.append(list.length() == 0 ? "" : ",").append(json(d.toMap()));
                }
                return Response.json(200, "{\"success\":false,\"message\":\"ご利用端末数が上限(" + MAX_DEVICES
                        + "台)に達しています。\",\"unitList\":[" + list + "]}");
            }
            addDevice(uid, "(unknown)", now());
            mine = device(uid);
        }
        mine.lastDate = now();
        return Response.json(200, "{\"success\":true,\"userId\":\"" + esc(userId()) + "\",\"message\":\"\"}");
    }

    /** GET /api/token?token&uid: the Kalib token in the response header "token". */
    private Response apiToken(Request r) {
        String uid = r.param("uid");
        if (!accessToken().equals(r.param("token")) || empty(uid) || device(uid) == null) {
            return Response.json(401, "{\"result\":false}");
        }
        String kalib = kalibToken(uid);
        revokedTokens.remove(kalib);
        Response res = Response.json(200, "{\"result\":true}");
        res.headers.put("token", kalib);
        return res;
    }

    /** DELETE /api/user/device?uid&token&id. */
    private synchronized Response deleteDevice(Request r) {
        if (!r.method.equals("DELETE") || !accessToken().equals(r.param("token"))) {
            return Response.json(200, "{\"result\":\"false\"}");
        }
        for (Device d : devices) {
            if (d.id.equals(r.param("id"))) {
                devices.remove(d);
                revokedTokens.add(kalibToken(d.unitId));
                return Response.json(200, "{\"result\":\"true\"}");
            }
        }
        return Response.json(200, "{\"result\":\"false\"}");
    }

    /** GET /rest/setUnitInfo.php?Authorization&userId&kalibVersion&unitInfo: names the device. */
    private Response setUnitInfo(Request r) {
        Device d = deviceOfToken(r.param("Authorization"));
        if (d == null || !userId().equals(r.param("userId"))) return Response.json(200, "{\"result\":false}");
        if (!empty(r.param("unitInfo"))) d.unitName = r.param("unitInfo");
        return Response.json(200, "{\"result\":true}");
    }

    private Device device(String uid) {
        for (Device d : devices) if (d.unitId.equals(uid)) return d;
        return null;
    }

    private Device deviceOfToken(String kalibToken) {
        if (empty(kalibToken) || revokedTokens.contains(kalibToken)) return null;
        for (Device d : devices) if (kalibToken(d.unitId).equals(kalibToken)) return d;
        return null;
    }

    /** The signed-in device of a store request: Authorization or kalib_token header, kalib_token query, cookie. */
    private Device signedIn(Request r) {
        for (String t : new String[] {r.header("Authorization"), r.header("kalib_token"), r.param("kalib_token"),
                cookie(r, SESSION_COOKIE)}) {
            Device d = deviceOfToken(t);
            if (d != null) return d;
        }
        return null;
    }

    // ------------------------------------------------------------------ news, medical, WIC, reading log

    /** GET /rest/authentication.php?cid&pwd -> {"result":true,"token":...}. */
    private Response infoAuth(Request r) {
        if (empty(r.param("cid")) || empty(r.param("pwd"))) return Response.json(200, "{\"result\":false}");
        String token = hash("info:" + r.param("cid") + ":" + System.nanoTime());
        infoTokens.add(token);
        return Response.json(200, "{\"result\":true,\"token\":\"" + token + "\"}");
    }

    /** GET /rest/getInformationsV2.php?token&exec=G -> data/notices.json. */
    private Response informations(Request r) throws IOException {
        if (!infoTokens.contains(r.param("token"))) return Response.json(403, "{\"result\":false}");
        return Response.text(200, "application/json; charset=UTF-8", fill(read("notices.json"), r));
    }

    /** POST of the reading log (form field "json"): kept and printed. */
    private Response bookLog(Request r) {
        String log = r.param("json");
        if (!r.method.equals("POST") || empty(log)) return Response.json(400, "{\"result\":false}");
        readingLogs.add(log);
        System.out.println("[kalib-server] reading log: " + log);
        return Response.json(200, "{\"result\":true}");
    }

    /** The WIC XML-RPC endpoint: get_article_list(page, count, account, password), get_article(id, account, password). */
    private Response xmlRpc(Request r) {
        String method;
        List<Object> params = new ArrayList<>();
        try {
            Element call = parseXml(r.body).getDocumentElement();
            if (!call.getTagName().equals("methodCall")) throw new IllegalArgumentException("not a methodCall");
            method = child(call, "methodName").getTextContent().trim();
            Element ps = child(call, "params");
            if (ps != null) for (Element p : children(ps, "param")) params.add(xmlValue(child(p, "value")));
        } catch (Exception e) {
            return xmlFault(-32700, "parse error: " + e.getMessage());
        }
        List<String[]> reports = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(data.resolve("wic.tsv"), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) reports.add(line.split("\t", 3));
            }
        } catch (IOException e) {
            return xmlFault(-32500, "no reports: " + e);
        }
        if (method.equals("get_article_list")) {
            if (params.size() != 4 || !(params.get(0) instanceof Integer) || !(params.get(1) instanceof Integer)
                    || !credentials(params, 2)) {
                return xmlFault(-32602, "get_article_list(int page, int count, string account, string password)");
            }
            int page = Math.max(1, (Integer) params.get(0)), count = Math.max(0, (Integer) params.get(1));
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * count; i < reports.size() && i < page * count; i++) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", Integer.valueOf(reports.get(i)[0].trim()));
                item.put("description", reports.get(i)[1]);
                list.add(item);
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("total", reports.size());
            res.put("list", list);
            return xmlResponse(res);
        }
        if (method.equals("get_article")) {
            if (params.size() != 3 || !(params.get(0) instanceof Integer) || !credentials(params, 1)) {
                return xmlFault(-32602, "get_article(int id, string account, string password)");
            }
            for (String[] rep : reports) {
                if (Integer.valueOf(rep[0].trim()).equals(params.get(0))) {
                    Map<String, Object> res = new LinkedHashMap<>();
                    res.put("id", params.get(0));
                    res.put("description", rep[1]);
                    res.put("body", rep.length > 2 ? rep[2] : "");
                    return xmlResponse(res);
                }
            }
            return xmlFault(404, "no article " + params.get(0));
        }
        return xmlFault(-32601, "no method " + method);
    }

    private static boolean credentials(List<Object> params, int from) {
        return params.get(from) instanceof String && !empty((String) params.get(from))
                && params.get(from + 1) instanceof String && !empty((String) params.get(from + 1));
    }

    // ------------------------------------------------------------------ store

    private Response storeIndex(Request r, boolean signedInOnly) {
        Device d = signedIn(r);
        if (signedInOnly && d == null) return authError();
        StringBuilder sb = new StringBuilder();
        sb.append(nav(r)).append("<h1>ストア</h1>");
        sb.append(d == null ? "<p class=\"message\">ログインすると購入済みの本をダウンロードできます。</p>"
                : "<p class=\"message\">ようこそ " + html(userName()) + " さん</p>");
        sb.append("<table class=\"books\"><tr><th>書名</th><th>著者</th><th>出版社</th><th>形式</th><th></th></tr>");
        for (Book b : books) {
            sb.append("<tr><td>").append(html(b.title)).append("</td><td>").append(html(b.author))
                    .append("</td><td>").append(html(b.publisher)).append("</td><td>").append(b.kind)
                    .append("</td><td><a class=\"download\" href=\"").append(html(downloadUrl(b)))
                    .append("\">ダウンロード</a></td></tr>");
        }
        sb.append("</table>");
        return session(Response.html(200, page("ストア", sb.toString())), d);
    }

    private Response acquired(Request r) {
        Device d = signedIn(r);
        if (d == null) return authError();
        StringBuilder sb = new StringBuilder(nav(r)).append("<h1>購入済みの本</h1><ul class=\"acquired\">");
        for (Book b : books) {
            sb.append("<li><a class=\"download\" href=\"").append(html(downloadUrl(b))).append("\">")
                    .append(html(b.title)).append("</a> ").append(html(b.author)).append("</li>");
        }
        return session(Response.html(200, page("購入済みの本", sb.append("</ul>").toString())), d);
    }

    private Response myPage(Request r) {
        Device d = signedIn(r);
        if (d == null) return authError();
        StringBuilder sb = new StringBuilder(nav(r)).append("<h1>マイページ</h1><table>")
                .append("<tr><th>アカウント</th><td>").append(html(userName())).append("</td></tr>")
                .append("<tr><th>会員番号</th><td>").append(html(userId())).append("</td></tr></table>")
                .append("<h2>ご利用端末</h2><ul class=\"devices\">");
        for (Device dev : devices) {
            sb.append("<li>").append(html(dev.unitName)).append("（最終アクセス ").append(html(dev.lastDate))
                    .append("）").append(dev == d ? " この端末" : "").append("</li>");
        }
        return session(Response.html(200, page("マイページ", sb.append("</ul>").toString())), d);
    }

    private Response history(Request r) {
        Device d = signedIn(r);
        if (d == null) return authError();
        StringBuilder sb = new StringBuilder(nav(r)).append("<h1>購入履歴</h1>")
                .append("<table class=\"history\"><tr><th>購入日</th><th>書名</th><th></th></tr>");
        List<Book> sorted = new ArrayList<>(books);
        sorted.sort((a, b) -> b.bought.compareTo(a.bought));
        for (Book b : sorted) {
            sb.append("<tr><td>").append(html(b.bought)).append("</td><td>").append(html(b.title))
                    .append("</td><td><a class=\"download\" href=\"").append(html(downloadUrl(b)))
                    .append("\">再ダウンロード</a></td></tr>");
        }
        return session(Response.html(200, page("購入履歴", sb.append("</table>").toString())), d);
    }

    /** A book's file, to the signed-in account only: export=download&bookId=... */
    private Response download(Request r) throws IOException {
        Book b = book(r.param("bookId") != null ? r.param("bookId") : nvl(r.param("book_id")));
        if (!"download".equals(r.param("export")) || b == null) {
            return Response.text(404, "text/plain; charset=UTF-8", "書籍が見つかりません。");
        }
        if (signedIn(r) == null) return Response.text(403, "text/plain; charset=UTF-8", "認証エラー");
        Path file = data.resolve("books").resolve(b.file).normalize();
        if (!file.startsWith(data.resolve("books")) || !Files.isRegularFile(file)) {
            return Response.text(404, "text/plain; charset=UTF-8", "書籍本体が見つかりません。");
        }
        String type = b.kind.equals("epub") ? "application/epub+zip" : b.kind.equals("pdf") ? "application/pdf"
                : b.kind.equals("zip") ? "application/zip" : "text/csv; charset=UTF-8";
        Response res = new Response(200, type, Files.readAllBytes(file));
        res.headers.put("Content-Disposition", "attachment; filename=\"" + b.file + "\"");
        return res;
    }

    private Response logout(Request r) {
        for (String t : new String[] {r.header("Authorization"), r.param("kalib_token"), cookie(r, SESSION_COOKIE)}) {
            if (deviceOfToken(t) != null) revokedTokens.add(t);
        }
        Response res = Response.html(200, page("ログアウト", "<h1>ログアウトしました</h1>"
                + "<p class=\"message\">またのご利用をお待ちしております。</p><p><a href=\"/store/index.php\">ストアへ</a></p>"));
        res.headers.put("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return res;
    }

    private Response authError() {
        return Response.html(403, page("認証エラー", "<h1>認証エラー</h1><p class=\"message\">"
                + "ログインし直してください。</p><p><a href=\"/store/index.php\">ストアへ</a></p>"));
    }

    /** Keeps the Kalib token as a session cookie, so that links in a WebView page stay signed in. */
    private Response session(Response res, Device d) {
        if (d != null) res.headers.put("Set-Cookie", SESSION_COOKIE + "=" + kalibToken(d.unitId) + "; Path=/");
        return res;
    }

    private static String nav(Request r) {
        String q = "";
        for (String k : new String[] {"drdb_token", "kalib_token", "kalib_id"}) {
            if (r.param(k) != null) q += (q.isEmpty() ? "?" : "&") + k + "=" + enc(r.param(k));
        }
        return "<div class=\"nav\"><a href=\"/store/index_a.php" + html(q) + "\">ストア</a> | <a href=\"/store/acquired_list.php"
                + html(q) + "\">購入済み</a> | <a href=\"/store/mypage/index.php" + html(q) + "\">マイページ</a> | <a href=\""
                + PATH_HISTORY + html(q) + "\">購入履歴</a> | <a href=\"/store/logout.php" + html(q) + "\">ログアウト</a></div>";
    }

    /** The download URL of a book, with the metadata the app reads from it (StoreActivity.downloadToDestFolder). */
    static String downloadUrl(Book b) {
        return PATH_DOWNLOAD + "?export=download&bookId=" + enc(b.id) + "&bookTitle=" + enc(b.title)
                + "&bookAuthor=" + enc(b.author) + "&bookPublisher=" + enc(b.publisher)
                + "&bookPublishDate=" + enc(b.published);
    }

    // ------------------------------------------------------------------ static pages

    /** Serves data/pages/<path> (index.html for a folder); html/php/json pages are filled in (see fill). */
    private Response staticPage(Request r) throws IOException {
        Path pages = data.resolve("pages");
        String rel = URLDecoder.decode(r.path, StandardCharsets.UTF_8).replaceFirst("^/+", "");
        Path file = pages.resolve(rel).normalize();
        if (Files.isDirectory(file)) file = file.resolve("index.html");
        if (!file.startsWith(pages) || !Files.isRegularFile(file)) {
            return Response.html(404, page("Not Found", "<h1>404</h1><p>" + html(r.path) + "</p>"));
        }
        String name = file.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": case "php": return Response.html(200, fill(Files.readString(file), r));
            case "json": return Response.text(200, "application/json; charset=UTF-8", fill(Files.readString(file), r));
            case "svg": return new Response(200, "image/svg+xml", Files.readAllBytes(file));
            case "png": return new Response(200, "image/png", Files.readAllBytes(file));
            case "css": return new Response(200, "text/css; charset=UTF-8", Files.readAllBytes(file));
            default: return new Response(200, "application/octet-stream", Files.readAllBytes(file));
        }
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(root|user|param:[\\w-]+|download:[\\w.-]+)}");

    /**
     * Fills a page: ${root} = http://<Host of the request>, ${user} = the account's user,
     * ${param:x} = the request's parameter x (HTML-escaped), ${download:id} = the book's download URL.
     */
    private String fill(String text, Request r) {
        String host = r.header("Host") != null ? r.header("Host") : "127.0.0.1:" + port();
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String k = m.group(1), v;
            if (k.equals("root")) v = "http://" + host;
            else if (k.equals("user")) v = html(userName());
            else if (k.startsWith("param:")) v = html(nvl(r.param(k.substring(6))));
            else v = book(k.substring(9)) == null ? "#" : html(downloadUrl(book(k.substring(9))));
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        return m.appendTail(sb).toString();
    }

    private String read(String name) throws IOException {
        return Files.readString(data.resolve(name));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"UTF-8\"><title>" + html(title)
                + "</title><style>body{font-family:sans-serif;margin:12px}table{border-collapse:collapse}"
                + "td,th{border:1px solid #ccc;padding:4px}.nav{margin-bottom:8px}</style></head><body>"
                + body + "</body></html>\n";
    }

    // ------------------------------------------------------------------ responses

    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response text(int status, String type, String body) {
            return new Response(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(int status, String body) {
            return text(status, "application/json; charset=UTF-8", body);
        }

        static Response html(int status, String body) {
            return text(status, "text/html; charset=UTF-8", body);
        }
    }

    // ------------------------------------------------------------------ XML-RPC values (javax.xml)

    static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        f.setNamespaceAware(false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler()); // throw on errors, print nothing
        return b.parse(new InputSource(new StringReader(xml)));
    }

    static Element child(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) l.add((Element) n);
        }
        return l;
    }

    /** An XML-RPC <value>: a bare text is a string; struct -> Map, array -> List. */
    static Object xmlValue(Element value) {
        List<Element> typed = children(value, null);
        if (typed.isEmpty()) return value.getTextContent();
        Element t = typed.get(0);
        String s = t.getTextContent();
        switch (t.getTagName()) {
            case "i4": case "int": return Integer.valueOf(s.trim());
            case "i8": return Long.valueOf(s.trim());
            case "boolean": return "1".equals(s.trim()) || "true".equals(s.trim());
            case "double": return Double.valueOf(s.trim());
            case "string": case "dateTime.iso8601": return s;
            case "base64": return Base64.getMimeDecoder().decode(s.trim());
            case "nil": return null;
            case "array": {
                List<Object> l = new ArrayList<>();
                Element d = child(t, "data");
                if (d != null) for (Element v : children(d, "value")) l.add(xmlValue(v));
                return l;
            }
            case "struct": {
                Map<String, Object> m = new LinkedHashMap<>();
                for (Element member : children(t, "member")) {
                    m.put(child(member, "name").getTextContent(), xmlValue(child(member, "value")));
                }
                return m;
            }
            default: throw new IllegalArgumentException("unknown XML-RPC type " + t.getTagName());
        }
    }

    static void writeValue(StringBuilder sb, Object o) {
        sb.append("<value>");
        if (o instanceof Integer) sb.append("<int>").append(o).append("</int>");
        else if (o instanceof Boolean) sb.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        else if (o instanceof Double) sb.append("<double>").append(o).append("</double>");
        else if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append("<member><name>").append(xml(String.valueOf(e.getKey()))).append("</name>");
                writeValue(sb, e.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (o instanceof List) {
            sb.append("<array><data>");
            for (Object v : (List<?>) o) writeValue(sb, v);
            sb.append("</data></array>");
        } else sb.append("<string>").append(xml(String.valueOf(o))).append("</string>");
        sb.append("</value>");
    }

    static Response xmlResponse(Object result) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><params><param>");
        writeValue(sb, result);
        return Response.text(200, "text/xml; charset=UTF-8", sb.append("</param></params></methodResponse>\n").toString());
    }

    static Response xmlFault(int code, String message) {
        Map<String, Object> fault = new LinkedHashMap<>();
        fault.put("faultCode", code);
        fault.put("faultString", message);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><fault>");
        writeValue(sb, fault);
        return Response.text(200, "text/xml; charset=UTF-8", sb.append("</fault></methodResponse>\n").toString());
    }

    // ------------------------------------------------------------------ sample books (generated, JDK only)

    /**
     * Writes the sample books that data/books/index.tsv names, each only if missing (or all, if
     * force): an EPUB with 3 chapters and a cover, a PDF with 3 pages and an outline, a zip package
     * (bookinfo.meta, an EPUB, a nested zip holding a PDF and its .toc, a .dict) and a .dict
     * dictionary (CSV: entry, yomi, explanation, jp_EUR, abbreviation).
     */
    static void makeBooks(Path dir, boolean force) throws IOException {
        Files.createDirectories(dir);
        for (String name : new String[] {"KL0001.epub", "KL0002.pdf", "KL0003.zip", "KL0004.dict"}) {
            Path f = dir.resolve(name);
            if (!force && Files.exists(f)) continue;
            Path tmp = Files.createTempFile(dir, name, ".tmp"); // whole files only, also with servers starting together
            Files.write(tmp, sampleBook(name));
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    static byte[] sampleBook(String name) throws IOException {
        switch (name) {
            case "KL0001.epub":
                return epub("KL0001", "はじめての循環器", "山田 太郎", new String[][] {
                    {"第1章 心電図の基本", "心電図は心臓の電気的な活動を記録したものです。", "P波、QRS波、T波の三つの波形を順に読みます。",
                        "心拍数は一分間の拍動の数で、安静時の成人ではおよそ60から100です。"},
                    {"第2章 血圧の測り方", "血圧は血管の壁にかかる圧力です。", "収縮期血圧と拡張期血圧の二つの値で表します。",
                        "測る前に五分ほど座って安静にします。"},
                    {"第3章 まとめ", "心電図と血圧は循環器の診察の基本です。", "用語は辞書でも引けます。"}}, 0x3a6ea5);
            case "KL0002.pdf":
                return pdf(new String[][] {
                    {"Clinical Atlas", "Page 1: Introduction", "An outline (bookmarks) names each page."},
                    {"Chapter 1", "Page 2: The heart", "Four chambers: two atria and two ventricles."},
                    {"Chapter 2", "Page 3: The vessels", "Arteries carry blood away from the heart."}},
                    new String[] {"はじめに", "第1章 心臓", "第2章 血管"});
            case "KL0003.zip": {
                Map<String, byte[]> inner = new LinkedHashMap<>();
                inner.put("KL0003-2.pdf", pdf(new String[][] {
                    {"Atlas Part 2", "Page 1: Lungs", "Left and right lungs."},
                    {"Atlas Part 2", "Page 2: Airways", "Trachea and bronchi."},
                    {"Atlas Part 2", "Page 3: Breathing", "Inspiration and expiration."}},
                    new String[] {"肺", "気道", "呼吸"}));
                inner.put("KL0003-2.toc", "肺\t1\n気道\t2\n呼吸\t3\n".getBytes(StandardCharsets.UTF_8));
                Map<String, byte[]> outer = new LinkedHashMap<>();
                outer.put("bookinfo.meta", ("{\"bookinfo\":["
                        + "{\"filename\":\"KL0003-1.epub\",\"bookId\":\"KL0003-1\",\"bookTitle\":\"セット 1 呼吸器の基本\","
                        + "\"bookAuthor\":\"佐藤 花子\",\"bookPublisher\":\"サンプル出版\",\"bookPublishDate\":\"2015-04-01\"},"
                        + "{\"filename\":\"KL0003-2.pdf\",\"bookId\":\"KL0003-2\",\"bookTitle\":\"セット 2 呼吸器アトラス\","
                        + "\"bookAuthor\":\"佐藤 花子\",\"bookPublisher\":\"サンプル出版\",\"bookPublishDate\":\"2015-04-01\"},"
                        + "{\"filename\":\"KL0003-3.dict\",\"bookId\":\"KL0003-3\",\"bookTitle\":\"呼吸器用語\"}]}")
                        .getBytes(StandardCharsets.UTF_8));
                outer.put("KL0003-1.epub", epub("KL0003-1", "セット 1 呼吸器の基本", "佐藤 花子", new String[][] {
                    {"第1章 呼吸", "呼吸は酸素を取り入れ二酸化炭素を出すはたらきです。", "肺活量は深く吸って吐ける空気の量です。"},
                    {"第2章 検査", "肺活量はスパイロメータで測ります。", "酸素飽和度は指先で測れます。"}}, 0x4f8a3c));
                outer.put("KL0003-2.zip", zip(inner));
                outer.put("KL0003-3.dict", dict(new String[][] {
                    {"肺活量", "はいかつりょう", "深く吸ってから吐き出せる空気の量。", "vital capacity", "VC"},
                    {"酸素飽和度", "さんそほうわど", "血液中のヘモグロビンが酸素と結びついている割合。", "oxygen saturation", "SpO2"}}));
                return zip(outer);
            }
            case "KL0004.dict":
                return dict(new String[][] {
                    {"心電図", "しんでんず", "心臓の電気的な活動を波形として記録したもの。", "electrocardiogram", "ECG"},
                    {"血圧", "けつあつ", "血液が血管の壁を押す圧力。", "blood pressure", "BP"},
                    {"心拍数", "しんぱくすう", "一分間に心臓が拍動する回数。", "heart rate", "HR"},
                    {"収縮期血圧", "しゅうしゅくきけつあつ", "心臓が収縮したときの血圧。最高血圧。", "systolic blood pressure", "SBP"}});
            default:
                throw new IllegalArgumentException(name);
        }
    }

    /** A .dict file: CSV, one record per line, a field quoted only when it holds a comma, quote or line break. */
    static byte[] dict(String[][] rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                String f = row[i];
                boolean quote = f.contains(",") || f.contains("\"") || f.contains("\n");
                sb.append(i == 0 ? "" : ",").append(quote ? '"' + f.replace("\"", "\"\"") + '"' : f);
            }
            sb.append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                if (e.getKey().equals("mimetype")) { // EPUB: first, stored
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCompressedSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** An EPUB 2 book: chapters[i] = {heading, paragraph...}; a cover image in the given colour. */
    static byte[] epub(String id, String title, String author, String[][] chapters, int color) throws IOException {
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
        e.put("META-INF/container.xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" "
                + "media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n"));
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        for (int i = 1; i <= chapters.length; i++) {
            String[] ch = chapters[i - 1];
            StringBuilder body = new StringBuilder("<h1>" + xml(ch[0]) + "</h1>");
            for (int p = 1; p < ch.length; p++) body.append("<p>").append(xml(ch[p])).append("</p>");
            e.put("OEBPS/chapter" + i + ".xhtml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns="
                    + "\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\"><head><title>" + xml(ch[0]) + "</title><link rel="
                    + "\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>" + body + "</body></html>\n"));
            manifest.append("<item id=\"ch").append(i).append("\" href=\"chapter").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"ch").append(i).append("\"/>");
            nav.append("<navPoint id=\"np").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                    .append(xml(ch[0])).append("</text></navLabel><content src=\"chapter").append(i).append(".xhtml\"/></navPoint>");
        }
        e.put("OEBPS/style.css", utf8("body{line-height:1.7}h1{font-size:1.4em}\n"));
        e.put("OEBPS/cover.png", png(120, 160, color));
        e.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "version=\"2.0\" unique-identifier=\"bookid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:identifier id=\"bookid\">" + id + "</dc:identifier><dc:title>" + xml(title) + "</dc:title><dc:creator>"
                + xml(author) + "</dc:creator><dc:language>ja</dc:language><meta name=\"cover\" content=\"cover\"/></metadata>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"cover\" "
                + "href=\"cover.png\" media-type=\"image/png\"/><item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
                + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>\n"));
        e.put("OEBPS/toc.ncx", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                + "version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + id + "\"/></head><docTitle><text>" + xml(title)
                + "</text></docTitle><navMap>" + nav + "</navMap></ncx>\n"));
        return zip(e);
    }

    /** A PDF (A5 pages, Helvetica) written by hand: pages[i] = lines of page i; outline[i] names page i. */
    static byte[] pdf(String[][] pages, String[] outline) {
        int n = pages.length;
        List<String> objs = new ArrayList<>(); // object k+1 = objs.get(k); page i = 5+3i, content 6+3i, outline item 7+3i
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(i == 0 ? "" : " ").append(5 + 3 * i).append(" 0 R");
        objs.add("<< /Type /Catalog /Pages 2 0 R /Outlines 3 0 R /PageMode /UseOutlines >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objs.add("<< /Type /Outlines /First 7 0 R /Last " + (7 + 3 * (n - 1)) + " 0 R /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            StringBuilder c = new StringBuilder("0.9 0.93 1 rg 30 30 360 535 re f 0 0 0 rg BT /F1 22 Tf 50 520 Td");
            for (int l = 0; l < pages[i].length; l++) {
                c.append(l == 0 ? " " : " /F1 13 Tf 0 -34 Td ").append('(').append(pages[i][l].replace("\\", "\\\\")
                        .replace("(", "\\(").replace(")", "\\)")).append(") Tj");
            }
            c.append(" ET BT /F1 10 Tf 195 45 Td (").append(i + 1).append(" / ").append(n).append(") Tj ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Resources << /Font << /F1 4 0 R >> >> /Contents "
                    + (6 + 3 * i) + " 0 R >>");
            objs.add("<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream");
            StringBuilder title = new StringBuilder("<FEFF");
            for (char ch : outline[i].toCharArray()) title.append(String.format("%04X", (int) ch));
            objs.add("<< /Title " + title + "> /Parent 3 0 R" + (i > 0 ? " /Prev " + (4 + 3 * i) + " 0 R" : "")
                    + (i < n - 1 ? " /Next " + (10 + 3 * i) + " 0 R" : "") + " /Dest [" + (5 + 3 * i) + " 0 R /Fit] >>");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.size()];
        for (int k = 0; k < objs.size(); k++) {
            offsets[k] = pdf.length();
            pdf.append(k + 1).append(" 0 obj\n").append(objs.get(k)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A plain RGB PNG: a cover in one colour with a light band. */
    static byte[] png(int w, int h, int color) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean band = y > h / 3 && y < h / 2, edge = x < 6;
                int c = band ? 0xf4f1e8 : edge ? (color >> 1) & 0x7f7f7f : color;
                raw.write(c >> 16);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        pngChunk(png, "IHDR", ihdr);
        pngChunk(png, "IDAT", z.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        int len = body.length;
        out.write(new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long v = crc.getValue();
        out.write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ small helpers

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v); // a stray '%': keep it as sent
            }
        }
    }

    static String cookie(Request r, String name) {
        List<String> all = r.headers.get("Cookie");
        if (all == null) return null;
        for (String h : all) {
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    static String json(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(sb.length() == 1 ? "" : ",").append('"').append(esc(e.getKey())).append("\":\"")
                    .append(esc(e.getValue())).append('"');
        }
        return sb.append('}').toString();
    }

    /** JSON string escaping. */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : nvl(s).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static String html(String s) {
        return nvl(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String xml(String s) {
        return html(s);
    }

    static String enc(String s) {
        return URLEncoder.encode(nvl(s), StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String nvl(String s) {
        return s == null ? "" : s;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }

    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
