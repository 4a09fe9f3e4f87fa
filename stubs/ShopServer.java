/*
 * Stand-in for the shop's backend, which can't be had here: the account and shop API
 * (api.shop.example), the shop video API (api.videoshop.example), the H5 menu (tv.shop.example),
 * all over HTTPS on port 443, and the update host (dns.update.example) over HTTP on port 22002.
 * It serves the records of shop-data.txt beside it and answers in the app's ResultTO shape
 * {"code":..,"msg":..,"result":..}. A request without a session it knows gets a new one in a
 * bare cookie, SESSION=..., and JSON is gzipped for clients that ask for it. At start it makes
 * a key pair with keytool, whose certificate names the four hosts, in target/stub-keys.p12
 * (password changeit), which the tests trust.
 *
 * Run from the project's root, JDK only: java stubs/ShopServer.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    static final String HOSTS = "api.shop.example,api.videoshop.example,tv.shop.example,dns.update.example";
    static final Path KEYS = Path.of("target", "stub-keys.p12");
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String UPDATE_URL = "http://dns.update.example:22002/ClientManagement/update/";
    static final String VIDEO_URL = "https://api.videoshop.example/video/";

    record Account(String custId, String compId, String user, String password, String shopId, String shopName) {}

    record Video(String custId, String compId, String sourceId, String file, int size) {}

    static final List<Account> accounts = new ArrayList<>();
    static final List<Video> videos = new ArrayList<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, Integer> playCounts = new ConcurrentHashMap<>();
    /** QR codes that a phone has bound to an account. */
    static final Map<String, Account> bound = new ConcurrentHashMap<>();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static String version;

    record Reply(int status, String type, byte[] body) {}

    interface Route {
        Reply answer(Matcher m, Map<String, String> query, String body);
    }

    static final Map<String, Map<Pattern, Route>> routes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        loadData(Path.of("stubs", "shop-data.txt"));
        defineRoutes();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 22002), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", ShopServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("ShopServer: https on 443, http on 22002");
    }

    static void loadData(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "account" -> accounts.add(new Account(f[1], f[2], f[3], f[4], f[5], f[6]));
                case "video" -> {
                    Video v = new Video(f[1], f[2], f[3], f[4], Integer.parseInt(f[5]));
                    videos.add(v);
                    files.put(v.file(), placeholder(v.file(), v.size()));
                }
                case "version" -> {
                    version = f[1] + "\n" + UPDATE_URL + f[2] + "\n";
                    files.put(f[2], placeholder(f[2], Integer.parseInt(f[3])));
                }
                default -> { }
            }
        }
    }

    /** A placeholder file of the given size, its bytes drawn from its name. */
    static byte[] placeholder(String name, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) name.charAt(i % name.length());
        }
        return bytes;
    }

    static SSLContext sslContext() throws Exception {
        Files.createDirectories(KEYS.getParent());
        Files.deleteIfExists(KEYS);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "shop", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=api.shop.example",
                "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"), "-storetype", "PKCS12",
                "-keystore", KEYS.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYS.toFile())) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void route(String host, String method, String path, Route route) {
        routes.computeIfAbsent(host + " " + method, k -> new HashMap<>()).put(Pattern.compile(path), route);
    }

    static void defineRoutes() {
        route("api.shop.example", "POST", "/s3connect/user/api/chain/([^/]+)/comp/([^/]+)/shoptv/login", (m, q, body) -> {
            Map<String, String> form = parseJson(body);
            Account a = find(m.group(1), m.group(2), form.get("username"));
            return a != null && a.password().equals(form.get("password"))
                    ? ok(quote(a.user())) : failed("用户名或密码错误");
        });
        route("api.shop.example", "GET", "/shop/chain/([^/]+)/comp/([^/]+)/getShopByCustIdAndCompId", (m, q, body) -> {
            Account a = find(m.group(1), m.group(2), null);
            return a == null ? failed("没有找到门店") : ok(object("id", a.shopId(), "custId", a.custId(),
                    "compId", a.compId(), "name", a.shopName()));
        });
        route("api.shop.example", "GET", "/s3connect/manager/user/([^/]+)", (m, q, body) -> {
            Account a = bound.get(m.group(1));
            return ok(a == null ? "null" : object("custId", a.custId(), "compId", a.compId(),
                    "userName", a.user(), "password", a.password()));
        });
        // The phone's side of the QR login: it binds the account it names to the code.
        route("api.shop.example", "POST", "/s3connect/manager/user/([^/]+)", (m, q, body) -> {
            Map<String, String> form = parseJson(body);
            Account a = find(form.get("custId"), form.get("compId"), form.get("userName"));
            if (a == null || !a.password().equals(form.get("password"))) {
                return failed("用户名或密码错误");
            }
            bound.put(m.group(1), a);
            return ok(quote(a.user()));
        });
        route("api.videoshop.example", "GET", "/shop/shopVideo/chain/([^/]+)/comp/([^/]+)/getVideoSourceByShop", (m, q, body) -> {
            StringBuilder list = new StringBuilder();
            for (Video v : videos) {
                if (v.custId().equals(m.group(1)) && v.compId().equals(m.group(2))) {
                    list.append(list.length() == 0 ? "" : ",")
                            .append(object("sourceId", v.sourceId(), "sourceUrl", v.file().contains("://") ? v.file() : VIDEO_URL + v.file()));
                }
            }
            return ok("[" + list + "]");
        });
        route("api.videoshop.example", "GET", "/shop/shopVideo/chain/([^/]+)/comp/([^/]+)/updateVideoPlayCount", (m, q, body) -> {
            for (Video v : videos) {
                if (v.custId().equals(m.group(1)) && v.compId().equals(m.group(2)) && v.sourceId().equals(q.get("sourceId"))) {
                    return ok(String.valueOf(playCounts.merge(v.sourceId(), 1, Integer::sum)));
                }
            }
            return failed("没有找到视频");
        });
        route("api.videoshop.example", "GET", "/video/([^/]+)", (m, q, body) -> {
            byte[] file = files.get(m.group(1));
            if (file == null) {
                return notFound();
            }
            return q.containsKey("avinfo")
                    ? new Reply(200, "application/json", ("{\"format\":{\"size\":" + file.length + "}}").getBytes(StandardCharsets.UTF_8))
                    : new Reply(200, "video/mp4", file);
        });
        route("tv.shop.example", "GET", "/menu", (m, q, body) -> {
            Account a = find(q.get("custId"), q.get("compId"), q.get("username"));
            if (a == null || !a.shopId().equals(q.get("shopId"))) {
                return notFound();
            }
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a.shopName() + "</title></head><body>"
                    + "<h1>" + a.shopName() + "</h1><p><a href=\"boka://tv/videoShow\">视频</a></p>"
                    + "<p><a href=\"boka://tv/changeAccount\">切换账号</a></p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        route("dns.update.example", "GET", "/ClientManagement/update/shoptv_version.txt", (m, q, body) ->
                new Reply(200, "text/plain", version.getBytes(StandardCharsets.UTF_8)));
        route("dns.update.example", "GET", "/ClientManagement/update/([^/]+\\.apk)", (m, q, body) -> {
            byte[] file = files.get(m.group(1));
            return file == null ? notFound() : new Reply(200, "application/vnd.android.package-archive", file);
        });
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply = notFound();
            for (Map.Entry<Pattern, Route> r : routes.getOrDefault(host + " " + ex.getRequestMethod(), Map.of()).entrySet()) {
                Matcher m = r.getKey().matcher(ex.getRequestURI().getRawPath());
                if (m.matches()) {
                    reply = r.getValue().answer(m, parseQuery(ex.getRequestURI().getRawQuery()), body);
                    break;
                }
            }
            if (!sessions.contains(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")))) {
                String session = "SESSION=" + UUID.randomUUID();
                sessions.add(session);
                ex.getResponseHeaders().set("Set-Cookie", session);
            }
            byte[] bytes = reply.body();
            if (reply.type().startsWith("application/json")
                    && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(bytes);
                }
                bytes = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static Account find(String custId, String compId, String user) {
        for (Account a : accounts) {
            if (a.custId().equals(custId) && a.compId().equals(compId) && (user == null || a.user().equals(user))) {
                return a;
            }
        }
        return null;
    }

    static Reply ok(String resultJson) {
        return json("{\"code\":200,\"success\":true,\"result\":" + resultJson + "}");
    }

    static Reply failed(String msg) {
        return json("{\"code\":400,\"success\":false,\"msg\":" + quote(msg) + "}");
    }

    static Reply json(String text) {
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static String object(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static final Pattern JSON_PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    /** The string members of a flat JSON object, as the app and the phone send them. */
    static Map<String, String> parseJson(String body) {
        Map<String, String> map = new HashMap<>();
        Matcher m = JSON_PAIR.matcher(body);
        while (m.find()) {
            map.put(m.group(1), JSON_ESCAPE.matcher(m.group(2)).replaceAll(e -> {
                String esc = e.group(1);
                char c = switch (esc.charAt(0)) {
                    case 'u' -> (char) Integer.parseInt(esc.substring(1), 16);
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    default -> esc.charAt(0);
                };
                return Matcher.quoteReplacement(String.valueOf(c));
            }));
        }
        return map;
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
