/*
 * Stand-in for the bot server ("Cacaubot" API), which commands the bot in IMVU rooms and can't be
 * had here. It serves over HTTPS every path the app calls, from state held in memory and seeded
 * from seed.json; each answer is computed from that state and the request. Not the real server.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class BotServer implements AutoCloseable {
    public static final String PASSWORD = "stand-in";
    private static Path certificates;

    public final Api api;
    private final HttpsServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private BotServer(int port, Path seed) throws Exception {
        api = new Api(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        Path dir = certificates();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { keys.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::serve);
        http.setExecutor(threads);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) and makes this JVM trust it. */
    public static BotServer start(int port) throws Exception {
        return new BotServer(port, Paths.get("stubs/server/seed.json"));
    }

    public String url() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    @Override public void close() {
        http.stop(0);
        threads.shutdownNow();
    }

    /**
     * Makes the self-signed certificate once per JVM with the JDK's keytool, and points
     * javax.net.ssl.trustStore at a store holding it, so HttpURLConnection and OkHttp trust it.
     */
    public static synchronized Path certificates() throws Exception {
        if (certificates != null) return certificates;
        Path dir = Paths.get("target", "stub-server");
        Files.createDirectories(dir);
        for (String name : new String[] {"server.p12", "server.crt", "trust.p12"}) Files.deleteIfExists(dir.resolve(name));
        keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", "server.p12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool(dir, "-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", PASSWORD, "-file", "server.crt");
        keytool(dir, "-importcert", "-noprompt", "-alias", "server", "-file", "server.crt", "-storetype", "PKCS12",
                "-keystore", "trust.p12", "-storepass", PASSWORD);
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        certificates = dir;
        return dir;
    }

    private static void keytool(Path dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Api.Reply reply = api.handle(exchange.getRequestMethod(), path, query, body,
                    exchange.getRequestHeaders().getFirst("Cookie"), exchange.getRequestHeaders().getFirst("Authorization"));
            if (reply.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
            exchange.getResponseHeaders().add("Content-Type", reply.type);
            byte[] data = reply.body;
            exchange.sendResponseHeaders(reply.status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** `mvn -q test-compile exec:java`: serves on the port of -Dserver.port (8443) until stopped. */
    public static void main(String[] args) throws Exception {
        BotServer server = start(Integer.getInteger("server.port", 8443));
        JSONObject seed = server.api.seed;
        System.out.println("Stand-in bot server at " + server.url());
        System.out.println("Trust store for the app's JVM: " + certificates().resolve("trust.p12").toAbsolutePath()
                + " (password " + PASSWORD + ", type PKCS12)");
        System.out.println("Admin: " + seed.getJSONObject("admin").getString("user") + " / "
                + seed.getJSONObject("admin").getString("password"));
        for (int i = 0; i < seed.getJSONArray("members").length(); i++) {
            JSONObject member = seed.getJSONArray("members").getJSONObject(i);
            System.out.println("Member: " + member.getString("email") + " / " + member.getString("password")
                    + (member.has("dj") ? " (DJ, " + member.getJSONObject("dj").getString("status") + ")" : ""));
        }
        Thread.currentThread().join();
    }

    static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
