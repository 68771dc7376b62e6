/*
 * Stand-in for the outside servers the app's code names: the configuration service
 * (api.config-service.example), the speed-test servers (cdn.example, download.example,
 * server1..7.example), the server list (api.example), the IP service (ip.speedservice.example),
 * the result server (api.testservice.example), the Wi-Fi-check server
 * (api.speedtest-provider.example) and ip-api.com. It answers from its input and from the settings
 * file it ships (stubs/server/settings.json); stubs/hosts maps those hosts to 127.0.0.1.
 *
 * It listens on 127.0.0.1:80 and :443. System properties: stub.keystore (target/stub.p12),
 * stub.password (stubpass), stub.settings (stubs/server/settings.json).
 *
 * Keystore, made once by the build (SAN = every name in stubs/hosts, plus ip:127.0.0.1):
 *   keytool -genkeypair -storetype PKCS12 -keystore target/stub.p12 -storepass stubpass -keypass stubpass
 *     -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub
 *     -ext SAN=ip:127.0.0.1,dns:localhost,dns:api.config-service.example,dns:api.example,...
 */
package speedstub;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;

public final class StubServer {

    private static final Pattern FILE_PATH = Pattern.compile("(?:/files|/testdata)?/([^/]+\\.[A-Za-z0-9]+)");
    private static final Pattern PIXELS = Pattern.compile("(\\d+)x(\\d+)");
    private static final byte[] FILE_BYTES = "0123456789abcdef".repeat(4096).getBytes(StandardCharsets.US_ASCII);

    private static StubServer running;

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final Path settingsFile = Path.of(System.getProperty("stub.settings", "stubs/server/settings.json"));
    private final List<Object> results = new ArrayList<>();
    private final List<Object> ipTests = new ArrayList<>();
    private final List<Object> wifiCheckRequests = new ArrayList<>();
    private final AtomicInteger wifiChecks = new AtomicInteger();

    private StubServer() throws Exception {
        SSLContext ssl = sslContext(System.getProperty("stub.keystore", "target/stub.p12"),
                System.getProperty("stub.password", "stubpass").toCharArray());
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 80), 50);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
        }
    }

    /** Starts the server once per class loader; later calls return the running one. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            StubServer server = new StubServer();
            server.http.start();
            server.https.start();
            running = server;
        }
        return running;
    }

    /** Inside Robolectric the JDK's TLS fails on Conscrypt's curves: the first engine is made without
     *  Conscrypt, and x25519/x448 (keys from Conscrypt in each handshake) are left out. */
    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
            if (System.getProperty("jdk.tls.namedGroups") == null)
                System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(keystore))) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keys.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null)
                Security.insertProviderAt(conscrypt, 1);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            boolean get = x.getRequestMethod().equals("GET");
            boolean post = x.getRequestMethod().equals("POST");
            Matcher file = FILE_PATH.matcher(path);
            if (post && path.equals("/configuration")) {
                configuration(x);
            } else if (post && path.equals("/wificheck")) {
                wifiCheck(x);
            } else if (get && path.equals("/wificheck")) {
                synchronized (wifiCheckRequests) {
                    send(x, 200, "application/json", Json.write(wifiCheckRequests));
                }
            } else if (get && path.equals("/api/servers")) {
                servers(x);
            } else if (path.equals("/api/test")) {
                store(x, results, false);
            } else if (path.equals("/ip") && host.equals("api.testservice.example")) {
                store(x, ipTests, true);
            } else if (get && path.equals("/ip")) {
                InetAddress caller = x.getRemoteAddress().getAddress();
                String type = caller instanceof Inet6Address ? "IPv6" : "IPv4";
                send(x, 200, "application/json", Json.write(Map.of("ip", caller.getHostAddress(), "type", type)));
            } else if (get && path.equals("/json")) {
                Map<String, Object> answer = new LinkedHashMap<>(Map.of("status", "success"));
                // The location fields are whatever the settings file's "location" object holds,
                // the same for every caller and always with status "success". This differs from
                // ip-api.com, which looks them up from the caller's address; here only "query"
                // reflects the caller.
                answer.putAll(map(settings().get("location")));
                answer.put("query", x.getRemoteAddress().getAddress().getHostAddress());
                send(x, 200, "application/json", Json.write(answer));
            } else if (post && (path.endsWith("upload_cf.php") || path.startsWith("/api/upload"))) {
                long count = 0;
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = x.getRequestBody().read(buffer)) != -1; )
                    count += n;
                send(x, 200, "text/plain", Long.toString(count));
            } else if (get && file.matches()) {
                file(x, file.group(1));
            } else {
                send(x, 404, "text/plain", "404");
            }
        } catch (IllegalArgumentException e) {
            send(x, 400, "text/plain", "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            send(x, 500, "text/plain", e.toString());
        } catch (IOException e) {
            // the client went away mid-transfer (a download or upload cut short)
        } finally {
            x.close();
        }
    }

    /** {"h"?, "p", "f"} in; "404" without "p" or for no group "f", "OK" for the current hash "h", else {"h", "c"}. */
    private void configuration(HttpExchange x) throws IOException {
        Map<String, Object> request = map(Json.parse(body(x)));
        Object group = request.get("f") instanceof String f && !f.equals("location") && !f.equals("servers")
                ? settings().get(f) : null;
        if (!(request.get("p") instanceof String) || !(group instanceof Map)) {
            send(x, 404, "text/plain", "404");
            return;
        }
        String text = Json.write(group);
        String hash = sha1(text);
        if (hash.equals(request.get("h")))
            send(x, 200, "text/plain", "OK");
        else
            send(x, 200, "application/json", "{\"h\":" + Json.quote(hash) + ",\"c\":" + text + "}");
    }

    /** {ssid, lat, lon, ...} in; {"check", "wificheckId"} out: no check when the SSID contains a "bst" ht_bs part.
     *  Each request is kept; GET /wificheck returns them. */
    private void wifiCheck(HttpExchange x) throws IOException {
        Map<String, Object> request = map(Json.parse(body(x)));
        synchronized (wifiCheckRequests) {
            wifiCheckRequests.add(request);
        }
        if (!(request.get("ssid") instanceof String ssid) || !(request.get("lat") instanceof Number)
                || !(request.get("lon") instanceof Number))
            throw new IllegalArgumentException("ssid, lat and lon are required");
        boolean check = !ssid.isEmpty();
        for (Object bad : list(map(settings().get("bst")).getOrDefault("ht_bs", List.of())))
            check &= !ssid.contains(String.valueOf(bad));
        send(x, 200, "application/json", Json.write(Map.of("check", check, "wificheckId", wifiChecks.incrementAndGet())));
    }

    /** The server list in the shape GetURLs reads, its URLs on this server's hosts. */
    private void servers(HttpExchange x) throws IOException {
        List<Object> answer = new ArrayList<>();
        for (Object item : list(settings().get("servers"))) {
            Map<String, Object> entry = new LinkedHashMap<>(map(item));
            String host = String.valueOf(entry.remove("host"));
            entry.put("objectId", sha1(host).substring(0, 10));
            entry.put("uploadUrl", "http://" + host + "/api/upload");
            entry.put("downloadUrl", "http://" + host + "/testdata/");
            answer.add(entry);
        }
        send(x, 200, "application/json", Json.write(answer));
    }

    /** POST stores the posted object (or each element of the posted array); GET returns all stored. */
    private void store(HttpExchange x, List<Object> stored, boolean array) throws IOException {
        if (x.getRequestMethod().equals("GET")) {
            synchronized (stored) {
                send(x, 200, "application/json", Json.write(stored));
            }
        } else if (x.getRequestMethod().equals("POST")) {
            Object json = Json.parse(body(x));
            List<?> items = array ? list(json) : List.of(map(json));
            synchronized (stored) {
                stored.addAll(items);
                send(x, 200, "application/json", "{\"stored\":" + items.size() + ",\"total\":" + stored.size() + "}");
            }
        } else {
            send(x, 405, "text/plain", "405");
        }
    }

    /** Generated bytes with Content-Length: ping* 16 bytes, "WxH" W*H bytes, else 5 MB. */
    private void file(HttpExchange x, String name) throws IOException {
        Matcher pixels = PIXELS.matcher(name);
        long size = 5L << 20;
        if (name.startsWith("ping"))
            size = 16;
        else if (pixels.find())
            size = Long.parseLong(pixels.group(1)) * Long.parseLong(pixels.group(2));
        x.getResponseHeaders().set("Content-Type", name.endsWith(".txt") ? "text/plain" : "application/octet-stream");
        x.sendResponseHeaders(200, size);
        try (OutputStream out = x.getResponseBody()) {
            for (long left = size; left > 0; left -= FILE_BYTES.length)
                out.write(FILE_BYTES, 0, (int) Math.min(left, FILE_BYTES.length));
        }
    }

    private Map<String, Object> settings() {
        try {
            return map(Json.parse(Files.readString(settingsFile)));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("settings file " + settingsFile.toAbsolutePath() + ": " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object json) {
        if (json instanceof Map)
            return (Map<String, Object>) json;
        throw new IllegalArgumentException("JSON object expected");
    }

    private static List<?> list(Object json) {
        if (json instanceof List<?> array)
            return array;
        throw new IllegalArgumentException("JSON array expected");
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
    }

    /** Minimal JSON: objects to LinkedHashMap, arrays to List, numbers to Long or Double. */
    private static final class Json {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*([{}\\[\\],:]|\"(?:[^\"\\\\]++|\\\\.)*+\"|true|false|null|-?\\d[\\d.eE+-]*)\\s*");
        private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
        private static final Pattern CONTROL = Pattern.compile("[\\x00-\\x1f]");
        private final List<String> tokens = new ArrayList<>();
        private int i;

        static Object parse(String text) {
            Json json = new Json();
            Matcher m = TOKEN.matcher(text);
            for (int at = 0; at < text.length(); at = m.end()) {
                if (!m.region(at, text.length()).lookingAt())
                    throw new IllegalArgumentException("bad JSON at " + at);
                json.tokens.add(m.group(1));
            }
            Object value = json.value();
            if (json.i != json.tokens.size())
                throw json.error();
            return value;
        }

        private Object value() {
            String t = next();
            if (t.equals("{") || t.equals("[")) {
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                String close = t.equals("{") ? "}" : "]";
                if (!take(close)) {
                    do {
                        if (t.equals("[")) {
                            array.add(value());
                        } else {
                            String key = next();
                            if (!key.startsWith("\"") || !take(":"))
                                throw error();
                            object.put(unquote(key), value());
                        }
                    } while (take(","));
                    if (!take(close))
                        throw error();
                }
                return t.equals("{") ? object : array;
            }
            if (t.startsWith("\""))
                return unquote(t);
            if (t.equals("true") || t.equals("false") || t.equals("null"))
                return t.equals("null") ? null : Boolean.valueOf(t);
            if (!t.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
                throw error();
            return t.matches("-?\\d{1,18}") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }

        private String next() {
            if (i >= tokens.size())
                throw error();
            return tokens.get(i++);
        }

        private boolean take(String token) {
            boolean found = i < tokens.size() && tokens.get(i).equals(token);
            i += found ? 1 : 0;
            return found;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at token " + i);
        }

        private static String unquote(String token) {
            Matcher m = ESCAPE.matcher(token.substring(1, token.length() - 1));
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                String e = m.group(1);
                int simple = "nrtbf".indexOf(e.charAt(0));
                char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                        : simple >= 0 ? "\n\r\t\b\f".charAt(simple) : e.charAt(0);
                m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(c)));
            }
            return m.appendTail(out).toString();
        }

        static String write(Object value) {
            if (value instanceof Map<?, ?> object)
                return object.entrySet().stream().map(e -> quote(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            if (value instanceof List<?> array)
                return array.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            return value instanceof String text ? quote(text) : String.valueOf(value);
        }

        static String quote(String text) {
            String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"");
            return "\"" + CONTROL.matcher(escaped).replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0))) + "\"";
        }
    }
}
