/*
 * Sends one JSON request to the sync push endpoint of a paired music server and returns the reply
 * as JSON. The server address, bearer token and optional push path come from the pairing object.
 * An invalid pairing or a non-2xx answer surfaces as Rejected with a status code, while an
 * oversized body or reply raises an unchecked exception.
 */
package app.dranonix.control.net;

import app.dranonix.control.util.MusicSyncRules;
import app.dranonix.control.util.ServerUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MusicSyncClient {
    private MusicSyncClient() {}
    /**
     * Throws Rejected(401) before connecting when the server does not normalize, the token fails
     * MusicSyncRules, or pushPath is not one of the two accepted paths; a missing pushPath uses
     * the first one.
     */
    public static JSONObject exchange(JSONObject pairing, JSONObject body, String method) throws Exception {
        String server = ServerUrl.normalize(pairing.optString("server"));
        String token = pairing.optString("token");
        if (server == null || !MusicSyncRules.validToken(token)) throw new Rejected(401);
        String path = pairing.optString("pushPath", "/api/music-home/sync/push");
        if (!path.equals("/api/music-home/sync/push") && !path.equals("/api/mobile/v1/music-home/sync/push")) throw new Rejected(401);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx answer reaches the status check and becomes
            // Rejected.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // Bodies over 256 KiB (262,144 bytes) are refused before the output stream is
                // opened.
                if (data.length > 256 * 1024) throw new IllegalArgumentException("Seleção excessiva");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new Rejected(status);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The 32 KiB limit is checked before each write, so a 32,769-byte reply fails
                    // even after its first chunks were accepted.
                    if (out.size() + read > 32 * 1024) throw new IllegalStateException("Resposta excessiva");
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    /**
     * status holds the HTTP status of a non-2xx answer, or 401 when the pairing failed the local
     * checks.
     */
    public static final class Rejected extends Exception {
        public final int status;
        Rejected(int status) { super("Music connection rejected"); this.status = status; }
    }
}
