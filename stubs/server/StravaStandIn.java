/*
 * Stand-in for the Strava web service (www.strava.com), which can't be had here. It serves the three
 * calls the app makes, on the real paths, on 127.0.0.1 only:
 *   GET  /oauth/authorize   the sign-in and authorization page: a plain form (account email) in place
 *   POST /oauth/authorize   of Strava's login; it answers with a redirect to redirect_uri?code=...
 *   POST /oauth/token       exchanges a code it gave (once) for an access token and the athlete's email
 *   POST /api/v3/uploads    multipart upload (data_type, file) with "Authorization: Bearer <token>";
 *                           stores the file and answers 201 with the upload id and status
 * Run: java stubs/server/StravaStandIn.java <port> [upload folder]
 * Tests start it in-process with start(port, folder) and stop() the returned server.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Imitates the three Strava calls the app makes, all held in memory on the loopback interface: the
 * authorize form issues a one-time code, the token call trades that code for a bearer token, and
 * uploads need that token. Unlike Strava, no client secret or registered redirect is checked, and
 * the sign-in is only an email field.
 */
public class StravaStandIn {

    private final File folder;
    private final Map<String, String> codes = new ConcurrentHashMap<>();   // code -> email
    private final Map<String, String> tokens = new ConcurrentHashMap<>();  // token -> email
    private final AtomicLong nextId = new AtomicLong(1000);

    private StravaStandIn(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("strava-uploads").toFile();
        HttpServer server = start(port, folder);
        System.out.println("Strava stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + ", uploads go to " + folder.getAbsolutePath());
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); uploaded files are stored in folder. */
    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        StravaStandIn standIn = new StravaStandIn(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/authorize", standIn::authorize);
        server.createContext("/oauth/token", standIn::token);
        server.createContext("/api/v3/uploads", standIn::upload);
        server.start();
        return server;
    }

    private void authorize(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            // Any non-empty client_id passes here, while Strava rejects the ids of unregistered
            // apps.
            if (empty(q.get("client_id")) || empty(q.get("redirect_uri")) || !"code".equals(q.get("response_type"))) {
                send(ex, 400, "application/json", error("Bad Request", "Application", "client_id", "invalid"));
                return;
            }
            String page = "<html><body><h3>Strava stand-in: sign in</h3>"
                    + "<form method=\"post\" action=\"/oauth/authorize\">"
                    + hidden("redirect_uri", q.get("redirect_uri")) + hidden("state", q.get("state"))
                    + hidden("scope", q.get("scope"))
                    + "Email <input type=\"email\" name=\"email\"/> <input type=\"submit\" value=\"Authorize\"/>"
                    + "</form></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page);
        } else if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> f = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            if (empty(f.get("redirect_uri")) || empty(f.get("email"))) {
                send(ex, 400, "text/html; charset=utf-8", "<html><body>Email is required.</body></html>");
                return;
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, f.get("email"));
            String uri = f.get("redirect_uri");
            String location = uri + (uri.contains("?") ? "&" : "?") + "state=" + enc(f.getOrDefault("state", ""))
                    + "&code=" + code + "&scope=" + enc(f.getOrDefault("scope", ""));
            ex.getResponseHeaders().set("Location", location);
            send(ex, 302, "text/html; charset=utf-8", "");
        } else {
            send(ex, 405, "text/plain", "");
        }
    }

    private void token(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "");
            return;
        }
        Map<String, String> f = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String email = f.get("code") == null ? null : codes.remove(f.get("code"));
        // Only the authorization_code grant is accepted, so the refresh_token handed out below can
        // never be redeemed here, unlike with Strava's refresh_token grant; client_secret is not
        // read at all.
        if (empty(f.get("client_id")) || email == null || !"authorization_code".equals(f.get("grant_type"))) {
            send(ex, 400, "application/json", error("Bad Request", "AuthorizationCode", "code", "invalid"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        // expires_at is reported but never enforced: a token stays in tokens until the server
        // stops.
        long expires = System.currentTimeMillis() / 1000 + 6 * 3600;
        send(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_at\":" + expires
                + ",\"expires_in\":21600,\"refresh_token\":\"" + UUID.randomUUID().toString().replace("-", "")
                + "\",\"access_token\":\"" + token + "\",\"athlete\":{\"id\":" + Math.abs(email.hashCode())
                + ",\"email\":\"" + json(email) + "\"}}");
    }

    private void upload(HttpExchange ex) throws IOException {
        // A GET here gets 405, whereas Strava answers GET /api/v3/uploads/{id} with the upload's
        // processing status.
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!tokens.containsKey(token)) {
            send(ex, 401, "application/json", error("Authorization Error", "Athlete", "access_token", "invalid"));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, "application/json", error("Bad Request", "Upload", "file", "not a multipart upload"));
            return;
        }
        String boundary = type.substring(b + 9).replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so the file's bytes survive the split unchanged.
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        String fileData = null;
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String data = part.substring(headEnd + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            String name = attribute(head, "name");
            if (name == null) {
                continue;
            }
            if ("file".equals(name)) {
                fileName = attribute(head, "filename");
                fileData = data;
            } else {
                fields.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String dataType = fields.get("data_type");
        // Only data_type gpx is taken, while Strava also accepts fit and tcx files, plain or
        // gzipped.
        if (fileData == null || fileData.isEmpty() || !"gpx".equals(dataType)) {
            send(ex, 400, "application/json", error("Bad Request", "Upload", fileData == null || fileData.isEmpty()
                    ? "file" : "data_type", "invalid"));
            return;
        }
        long id = nextId.getAndIncrement();
        Files.write(new File(folder, id + ".gpx").toPath(), fileData.getBytes(StandardCharsets.ISO_8859_1));
        String external = fileName == null ? id + ".gpx" : fileName;
        // No processing follows the upload here: activity_id is always null and the status text is
        // fixed.
        send(ex, 201, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"external_id\":\""
                + json(external) + "\",\"error\":null,\"status\":\"Your activity is still being processed.\","
                + "\"activity_id\":null}");
    }

    private static String attribute(String head, String name) {
        String key = " " + name + "=\"";
        int i = head.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = head.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int end = head.indexOf('"', i + key.length());
        return end < 0 ? null : head.substring(i + key.length(), end);
    }

    private static String error(String message, String resource, String field, String code) {
        return "{\"message\":\"" + message + "\",\"errors\":[{\"resource\":\"" + resource + "\",\"field\":\""
                + field + "\",\"code\":\"" + code + "\"}]}";
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + html(value == null ? "" : value) + "\"/>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
