/*
 * Stand-in for the app's servers (content feeds, chat API, version check), not the real services.
 * A JDK-only HTTPS server: a hosts file maps every host the app names to 127.0.0.1, and this
 * server answers them all. GET serves stubs/data/<host>/<path> (the file named "<path>?<query>"
 * when it exists, else "<path>"; under /live/ the file is sent in a loop, as a live radio). The
 * chat API (chat.example, api.example) keeps users, messages and uploaded files in memory.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    /** System property holding "host:port" while the in-process server runs. */
    public static final String UP = "stub.server.up";
    /** While this system property is set, requests whose host + path contain its value get 503 (a server that is down). */
    public static final String FAIL = "stub.fail";

    private static StubServer running;

    private final HttpsServer server;
    private final Path data;
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> messages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private StubServer(HttpsServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts the server once per JVM as the stub.* system properties say. Returns false when it
     * runs already, when stub.external is true, or when the port is taken (an external stub).
     */
    public static synchronized boolean startOnce() throws Exception {
        // Returns false without binding when this JVM already runs a server, when stub.server.up
        // is already set, or when stub.external is true.
        if (running != null || System.getProperty(UP) != null || Boolean.getBoolean("stub.external")) {
            return false;
        }
        try {
            running = start(System.getProperty("stub.bind", "127.0.0.1"), Integer.getInteger("stub.port", 443),
                    Paths.get(System.getProperty("stub.keystore", "target/stub/server.p12")),
                    System.getProperty("stub.storepass", "changeit"), Paths.get(System.getProperty("stub.data", "stubs/data")));
        } catch (BindException e) {
            System.err.println("stub: port busy, using the stub server already running there");
            return false;
        }
        InetSocketAddress at = running.server.getAddress();
        System.setProperty(UP, at.getHostString() + ":" + at.getPort());
        return true;
    }

    public static StubServer start(String bind, int port, Path keystore, String pass, Path data) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Warm-up: SunJSSE loads its groups and schemes now, before Robolectric puts Conscrypt first.
        ctx.createSSLEngine();
        // One context on "/" takes every request, and the Host header picks the data folder, so a
        // single listener answers every host that the hosts file maps here.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        StubServer stub = new StubServer(https, data.toAbsolutePath().normalize());
        https.createContext("/", stub::handle);
        https.start();
        return stub;
    }

    /** Args: [port [keystore [storepass [data dir]]]]; missing ones come from the stub.* properties. */
    public static void main(String[] args) throws Exception {
        String[] names = {"stub.port", "stub.keystore", "stub.storepass", "stub.data"};
        for (int i = 0; i < args.length && i < names.length; i++) {
            System.setProperty(names[i], args[i]);
        }
        if (startOnce()) {
            System.out.println("stub server on https://" + System.getProperty(UP) + "/ serving " + running.data);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            boolean api = host.equals("chat.example") || host.equals("api.example");
            String failing = System.getProperty(FAIL);
            // A request whose host plus path contains the stub.fail value gets 503. For example,
            // stub.fail=chat.example/messages fails message posts on that host and leaves the
            // other hosts served.
            if (failing != null && !failing.isEmpty() && (host + path).contains(failing)) {
                send(ex, 503, "text/plain", "unavailable".getBytes(UTF_8));
            } else if (api && "POST".equals(ex.getRequestMethod())) {
                String reply = post(ex, path);
                send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
                        (reply == null ? write("error", "no such endpoint: " + path) : reply).getBytes(UTF_8));
            } else if (api && uploads.containsKey(path)) {
                send(ex, 200, type(path, uploads.get(path)), uploads.get(path));
            } else if ("GET".equals(ex.getRequestMethod())) {
                get(ex, host, path);
            } else {
                send(ex, 405, "text/plain", "method not allowed".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from parsing or checking a request becomes a 400 whose JSON
            // carries the exception message, so a malformed body is still answered.
            send(ex, 400, "application/json; charset=utf-8", write("error", String.valueOf(e.getMessage())).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String host, String path) throws IOException {
        Path file = data.resolve(host + path).normalize();
        String query = ex.getRequestURI().getRawQuery();
        // A query is matched only as a literal file name. For example, /feed?page=2 serves the
        // file "feed?page=2" when it exists, and "feed" otherwise.
        if (query != null && Files.isRegularFile(Paths.get(file + "?" + query))) {
            file = Paths.get(file + "?" + query);
        } else if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        // Normalizing and then checking the prefix turns any path that climbs out of the data
        // folder into a 404.
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", ("no such file: " + host + path).getBytes(UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (!path.startsWith("/live/")) {
            send(ex, 200, type(path, body), body);
            return;
        }
        // A live radio: the file's frames again and again, with no length, until the player leaves.
        ex.getResponseHeaders().set("Content-Type", type(path, body));
        // A length of 0 sends a chunked body with no end. The loop runs until the client
        // disconnects, which shows up as the IOException caught below.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (!Thread.currentThread().isInterrupted()) {
                out.write(body);
                out.flush();
            }
        } catch (IOException gone) {
            // the player stopped or moved on
        }
    }

    /** The chat API: returns the JSON answer, or null for an unknown path; bad requests throw. */
    @SuppressWarnings("unchecked")
    private String post(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        switch (path) {
            case "/signup": {
                // Volley JSON body: User.getParams() plus the fixed validation/version keys.
                Map<String, Object> user = (Map<String, Object>) new Json(new String(body, UTF_8)).parse();
                if (!"45393".equals(String.valueOf(user.get("validation"))) || !"MENSAJERO_IN_APP".equals(user.get("version"))) {
                    throw new IllegalArgumentException("invalid signup request");
                }
                Object id = user.get("id");
                // A signup that carries a known token as its id merges into that user and returns
                // the same token. Any other id gets a fresh 32-character hex token.
                String token = id instanceof String && users.containsKey(id) ? (String) id : newToken();
                user.put("id", token);
                users.merge(token, user, (old, now) -> {
                    old.putAll(now);
                    return old;
                });
                return write("token", token);
            }
            case "/messages": {
                // Volley JSON body: ChatMessage.getParams().
                Map<String, Object> message = (Map<String, Object>) new Json(new String(body, UTF_8)).parse();
                String id = requireId(message.get("id"));
                message.put("status", "S");
                messages.put(id, message);
                return write("id", id, "status", "S");
            }
            case "/messages/upload":
            case "/users/upload": {
                // Retrofit multipart: text/plain parts named after the fields, and the part "file".
                Map<String, Object> fields = new LinkedHashMap<>();
                String url = null;
                for (String[] part : multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
                    if (part[1] == null) {
                        fields.put(part[0], new String(part[2].getBytes(ISO_8859_1), UTF_8));
                    } else {
                        // The random folder keeps two uploads with the same file name from
                        // overwriting each other. Characters other than letters, digits, dot,
                        // underscore and hyphen become "_".
                        String stored = "/files/" + newToken() + "/" + part[1].replaceAll("[^A-Za-z0-9._-]", "_");
                        uploads.put(stored, part[2].getBytes(ISO_8859_1));
                        url = "https://" + ex.getRequestHeaders().getFirst("Host") + stored;
                    }
                }
                if (url == null) {
                    throw new IllegalArgumentException("no file part");
                }
                String id = requireId(fields.get("id"));
                if (path.equals("/users/upload")) {
                    Map<String, Object> user = users.get(id);
                    if (user != null) {
                        user.put("pathImageProfile", url);
                    }
                    return write("fileName", url);
                }
                fields.put("src", url);
                fields.put("status", "S");
                messages.put(id, fields);
                return write("src", url);
            }
            default:
                return null;
        }
    }

    /** Parts of a multipart/form-data body as {name, filename or null, content as ISO-8859-1 text}. */
    static List<String[]> multipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            throw new IllegalArgumentException("not multipart: " + contentType);
        }
        List<String[]> parts = new ArrayList<>();
        // The CRLF added at the front lets the first boundary match the same "\r\n--boundary"
        // separator as the later ones.
        for (String part : ("\r\n" + new String(body, ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue; // the preamble and the closing "--"
            }
            String headers = part.substring(0, split);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            parts.add(new String[]{name.find() ? name.group(1) : "", file.find() ? file.group(1) : null, part.substring(split + 4)});
        }
        return parts;
    }

    private static String requireId(Object id) {
        if (!(id instanceof String) || ((String) id).isEmpty()) {
            throw new IllegalArgumentException("id missing");
        }
        return (String) id;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String type(String path, byte[] body) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".mp4")) return "video/mp4";
        String head = new String(body, 0, Math.min(body.length, 100), UTF_8).trim().toLowerCase();
        if (p.endsWith(".json") || head.startsWith("{") || head.startsWith("[")) return "application/json; charset=utf-8";
        if (p.endsWith(".html") || head.startsWith("<!doctype html") || head.startsWith("<html")) return "text/html; charset=utf-8";
        if (head.startsWith("<") || p.endsWith(".xml") || p.endsWith(".asp") || p.endsWith(".plist")) return "text/xml; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpServer reads -1 as "no body", which is why an empty reply skips the output stream.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A flat JSON object of string pairs: key, value, key, value... */
    static String write(String... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i++) {
            sb.append(i == 0 ? "" : i % 2 == 0 ? "," : ":").append('"');
            for (char c : pairs[i].toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            sb.append('"');
        }
        return sb.append('}').toString();
    }

    /** Reads the JSON the app posts: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            if (skip() != s.length()) {
                throw new IllegalArgumentException("text after the JSON value");
            }
            return value;
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        private char next() {
            if (skip() >= s.length()) {
                throw new IllegalArgumentException("JSON ends early");
            }
            return s.charAt(i++);
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                char end = c == '{' ? '}' : ']';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                if (skip() < s.length() && s.charAt(i) == end) {
                    i++;
                    return c == '{' ? map : list;
                }
                do {
                    if (end == ']') {
                        list.add(value());
                    } else {
                        Object key = value();
                        if (!(key instanceof String) || next() != ':') {
                            throw new IllegalArgumentException("bad JSON object at " + i);
                        }
                        map.put((String) key, value());
                    }
                } while (next() == ',');
                if (s.charAt(i - 1) != end) {
                    throw new IllegalArgumentException("bad JSON at " + i);
                }
                return end == '}' ? map : list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (char ch = s.charAt(i++); ch != '"'; ch = s.charAt(i++)) {
                    if (ch == '\\') {
                        ch = s.charAt(i++);
                        int k = "bfnrt".indexOf(ch);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (k >= 0) {
                            ch = "\b\f\n\r\t".charAt(k);
                        }
                    }
                    sb.append(ch);
                }
                return sb.toString();
            }
            int start = i - 1;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
            }
        }
    }
}
