/*
 * Sends JSON requests over HTTPS to one fixed origin with a session cookie attached, and turns
 * HTTP and I/O failures into ApiException values with Portuguese messages. Every call goes through
 * exchange. It rewrites paths for member sessions, opens the connection through the injected
 * factory without following redirects, writes the body, reads at most 1 MiB of reply and always
 * disconnects. login captures the session cookie from Set-Cookie headers, while request and get
 * send any non-2xx status through mapError. radioRequest and previewRequest build stream URLs for
 * a separate player and keep the cookie in its own header value.
 */
package app.dranonix.control.net;

import app.dranonix.control.util.ServerUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/** HTTPS-only Cacaubot API client. */
public final class ApiClient {
    public static final String SESSION_COOKIE = "cacaubot_session";
    public static final String MEMBER_COOKIE = "dranonix_member";
    public static final int DEFAULT_TIMEOUT_MS = 20_000;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int MAX_BODY_BYTES = 1_048_576;
    /**
     * A cookie value is accepted only if it has 1 to 4096 characters from this set, so a value
     * containing a semicolon, space or comma is refused before it can reach a header.
     */
    private static final Pattern COOKIE_VALUE = Pattern.compile("^[A-Za-z0-9._~+/=-]{1,4096}$");

    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public record RadioRequest(String url, String cookieHeader) {
        /** Keeps the session cookie out of string output. */
        @Override public String toString() {
            return "RadioRequest";
        }
    }

    /**
     * Lets package code supply its own connections; the public constructors open them with
     * URL.openConnection.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * Raw result of one round trip before any status check; cookieValue stays null unless capture
     * was requested.
     */
    private static final class Exchange {
        int status;
        String body = "";
        String cookieValue;
    }

    private final String origin;
    private final String cookie;
    private final ConnectionFactory connections;
    /**
     * When true, the cookie name, the login and logout endpoints and the /api/ prefix all switch
     * to their member variants.
     */
    private final boolean memberSession;

    public ApiClient(String origin, String cookie) {
        this(origin, cookie, false);
    }

    public ApiClient(String origin, String cookie, boolean memberSession) {
        this(origin, cookie, memberSession, url -> (HttpURLConnection) url.openConnection());
    }

    ApiClient(String origin, String cookie, ConnectionFactory connections) {
        this(origin, cookie, false, connections);
    }

    ApiClient(String origin, String cookie, boolean memberSession, ConnectionFactory connections) {
        this.origin = origin;
        this.cookie = cookie;
        this.connections = connections;
        this.memberSession = memberSession;
    }

    /** Logs in over HTTPS and returns the validated session cookie value. */
    public String login(String user, String password) throws ApiException {
        JSONObject body = new JSONObject();
        try {
            body.put("user", user);
            body.put("password", password);
            if (memberSession) {
                body.put("action", "login");
                body.put("email", user);
            }
        } catch (JSONException e) {
            throw new ApiException(ApiException.Kind.CLIENT, 0, "Credenciais inválidas.");
        }
        // Member logins post to the membership endpoint and send both "user" and "email" plus an
        // action field.
        Exchange raw = exchange("POST", memberSession ? "/api/membership" : "/api/auth/login", body.toString(), DEFAULT_TIMEOUT_MS, true);
        // A 401 here means wrong credentials, so it gets its own message instead of mapError's
        // expired-session text.
        if (raw.status == 401) throw new ApiException(ApiException.Kind.AUTH, 401, "Usuário ou senha incorretos.");
        if (raw.status < 200 || raw.status >= 300) throw mapError(raw.status, raw.body);
        // A 2xx reply with no matching cookie, or with a value outside COOKIE_VALUE, counts as a
        // bad response rather than a login.
        if (raw.cookieValue == null || !COOKIE_VALUE.matcher(raw.cookieValue).matches())
            throw new ApiException(ApiException.Kind.BAD_RESPONSE, raw.status, "O servidor não devolveu uma sessão válida.");
        return raw.cookieValue;
    }

    /** Server logout; only server errors (5xx) are reported. */
    public void logout() throws ApiException {
        // Uses a shorter 8-second read timeout and never captures cookies.
        Exchange raw = exchange("POST", memberSession ? "/api/membership" : "/api/auth/logout", memberSession ? "{\"action\":\"logout\"}" : "{}", 8_000, false);
        // 3xx and 4xx replies are ignored, so a logout the server rejects still returns normally.
        if (raw.status >= 500) throw mapError(raw.status, raw.body);
    }

    public Response get(String path) throws ApiException {
        return request("GET", path, null, DEFAULT_TIMEOUT_MS);
    }

    /** Builds a same-origin HTTPS radio stream URL; credentials stay in the header. */
    public RadioRequest radioRequest(String roomKey) {
        // Returns null instead of throwing when the room key is invalid, the origin differs from
        // its normalized form, or the cookie is missing or fails COOKIE_VALUE.
        if (!AgentApi.isValidRoomKey(roomKey) || origin == null || !origin.equals(ServerUrl.normalize(origin)) || cookie == null || !COOKIE_VALUE.matcher(cookie).matches()) return null;
        String base = memberSession ? "/api/mobile/v1" : "/api";
        return new RadioRequest(origin + base + "/radio-listen?radio=" + roomKey, sessionHeader());
    }

    /** Builds the same-origin preview stream; cookies stay in the header. */
    public RadioRequest previewRequest(String youtubeId, double videoDuration, int previewSeconds) {
        if (youtubeId == null || !youtubeId.matches("^[A-Za-z0-9_-]{11}$") || origin == null || !origin.equals(ServerUrl.normalize(origin)) || cookie == null || !COOKIE_VALUE.matcher(cookie).matches()) return null;
        String base = memberSession ? "/api/mobile/v1" : "/api";
        // Clamps the preview length to 15..30 seconds: 45 becomes 30 and 5 becomes 15.
        int length = Math.max(15, Math.min(30, previewSeconds));
        StringBuilder url = new StringBuilder(origin).append(base).append("/media-preview?id=").append(youtubeId).append("&seconds=").append(length);
        // Duration is sent only when it lies strictly between 0 and 36,000 seconds, and it is
        // floored, so 212.7 is sent as 212.
        if (videoDuration > 0 && videoDuration < 36_000) url.append("&duration=").append((int) Math.floor(videoDuration));
        return new RadioRequest(url.toString(), sessionHeader());
    }

    private String sessionHeader() {
        return (memberSession ? MEMBER_COOKIE : SESSION_COOKIE) + "=" + cookie;
    }

    public Response request(String method, String path, JSONObject body, int timeoutMs) throws ApiException {
        Exchange raw = exchange(method, path, body == null ? null : body.toString(), timeoutMs, false);
        if (raw.status < 200 || raw.status >= 300) throw mapError(raw.status, raw.body);
        return new Response(raw.status, raw.body);
    }

    private Exchange exchange(String method, String path, String body, int timeoutMs, boolean captureCookie) throws ApiException {
        // For member sessions "/api/status" becomes "/api/mobile/v1/status"; paths that are
        // already rewritten, and the membership endpoint, pass through unchanged.
        if (memberSession && path != null && path.startsWith("/api/") && !path.startsWith("/api/mobile/v1/") && !path.equals("/api/membership")) path = "/api/mobile/v1/" + path.substring("/api/".length());
        // Only paths beginning with a single slash are joined onto an https origin; anything else
        // fails as CLIENT before a connection opens.
        if (origin == null || !origin.startsWith("https://") || path == null || !path.startsWith("/") || path.startsWith("//"))
            throw new ApiException(ApiException.Kind.CLIENT, 0, "Endereço inválido.");
        HttpURLConnection http = null;
        try {
            URL url = new URL(origin + path);
            // Checks the protocol of the parsed URL again after the concatenation.
            if (!"https".equals(url.getProtocol())) throw new ApiException(ApiException.Kind.CLIENT, 0, "Somente HTTPS é permitido.");
            http = connections.open(url);
            http.setRequestMethod(method);
            // Redirects are returned instead of followed, so a 3xx reaches mapError as an AUTH
            // failure.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setConnectTimeout(CONNECT_TIMEOUT_MS);
            http.setReadTimeout(timeoutMs);
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("User-Agent", "DranonixControl-Android/1.1.5");
            // The cookie header goes on every request whenever a cookie is set, login included.
            if (cookie != null) http.setRequestProperty("Cookie", sessionHeader());
            // Non-GET requests carry an Origin header equal to the configured origin.
            if (!"GET".equals(method)) http.setRequestProperty("Origin", origin);
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                // Fixed-length mode declares the exact UTF-8 byte count, which can exceed the
                // character count.
                http.setFixedLengthStreamingMode(data.length);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(data);
                }
            }
            Exchange result = new Exchange();
            result.status = http.getResponseCode();
            // Error statuses put their body on the error stream, which may be null; readBounded
            // returns "" in that case.
            result.body = readBounded(result.status >= 400 ? http.getErrorStream() : http.getInputStream());
            if (captureCookie) result.cookieValue = findSessionCookie(http.getHeaderFields(), memberSession ? MEMBER_COOKIE : SESSION_COOKIE);
            return result;
        } catch (ApiException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new ApiException(ApiException.Kind.TIMEOUT, 0, "O servidor demorou demais para responder.");
        } catch (SSLException e) {
            throw new ApiException(ApiException.Kind.TLS, 0, "Não foi possível validar o certificado HTTPS do servidor.");
        } catch (IOException e) {
            throw new ApiException(ApiException.Kind.NETWORK, 0, "Sem conexão com o servidor.");
        } finally {
            // Runs on every exit path, including rethrown ApiExceptions.
            if (http != null) http.disconnect();
        }
    }

    /**
     * Checks each header key case-insensitively for Set-Cookie and returns the first value of the
     * named cookie, cut at the first semicolon: "name=abc; Path=/" yields "abc". Returns null if
     * the cookie is absent.
     */
    private static String findSessionCookie(Map<String, List<String>> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
            for (String value : entry.getValue()) {
                String prefix = name + "=";
                if (value != null && value.startsWith(prefix)) {
                    int semicolon = value.indexOf(';');
                    return semicolon < 0 ? value.substring(prefix.length()) : value.substring(prefix.length(), semicolon);
                }
            }
        }
        return null;
    }

    private static String readBounded(InputStream raw) throws IOException {
        if (raw == null) return "";
        try (InputStream in = raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                total += read;
                // Counting before writing stops at the first chunk that passes 1,048,576 bytes,
                // and exchange reports that IOException as NETWORK.
                if (total > MAX_BODY_BYTES) throw new IOException("resposta grande demais");
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Order matters: 401 and 3xx ignore the server message, while 404, 403 and other 4xx prefer
     * it; every other status, including codes below 200, becomes SERVER.
     */
    private static ApiException mapError(int status, String body) {
        String serverMessage = extractError(body);
        if (status == 401) return new ApiException(ApiException.Kind.AUTH, status, "Sessão expirada ou inválida.");
        if (status >= 300 && status < 400) return new ApiException(ApiException.Kind.AUTH, status, "O servidor redirecionou o pedido; entre novamente.");
        if (status == 404) return new ApiException(ApiException.Kind.NOT_FOUND, status, serverMessage == null ? "Recurso não encontrado neste servidor." : serverMessage);
        if (status == 403) return new ApiException(ApiException.Kind.CLIENT, status, serverMessage == null ? "Acesso negado pelo servidor." : serverMessage);
        if (status >= 400 && status < 500) return new ApiException(ApiException.Kind.CLIENT, status, serverMessage == null ? "Pedido recusado (" + status + ")." : serverMessage);
        return new ApiException(ApiException.Kind.SERVER, status, serverMessage == null ? "Erro no servidor (" + status + ")." : serverMessage);
    }

    private static String extractError(String body) {
        // Only bodies beginning with '{' are parsed, so a non-JSON error page yields null and the
        // fallback text is used.
        if (body == null || body.isEmpty() || body.charAt(0) != '{') return null;
        try {
            Object value = new JSONObject(body).opt("error");
            if (!(value instanceof String)) return null;
            // Control characters become spaces and the result is trimmed; a 250-character message
            // keeps its first 200 characters plus an ellipsis.
            String message = ((String) value).replaceAll("\\p{Cntrl}", " ").trim();
            if (message.isEmpty()) return null;
            return message.length() > 200 ? message.substring(0, 200) + "…" : message;
        } catch (JSONException ignored) {
            return null;
        }
    }
}
