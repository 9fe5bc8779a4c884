/*
 * Exercises AgentApi and ApiClient over real HTTPS against a BotServer started on a free port
 * before each test and closed after it. session() logs in through one ApiClient to obtain a
 * cookie, then wraps a second ApiClient that carries it. The member flag selects the member login
 * and the mobile API. Tests check that calls reach the intended room, that server refusals become
 * ApiException kinds and messages, and that a non-JSON reply is a BAD_RESPONSE. Some assertions
 * read or change the server's own state through server.api, to observe effects that AgentApi does
 * not report.
 */
package app.dranonix.control.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BotServer;

/** AgentApi's rules against a local HTTPS server: paths, the member rewrite, bad replies, room keys. */
@RunWith(RobolectricTestRunner.class)
public class AgentApiTest {
    private BotServer server;

    /**
     * Port 0 lets the system pick a free port, and server.url() gives the resulting address, so no
     * test hard-codes it.
     */
    @Before public void start() throws Exception { server = BotServer.start(0); }
    @After public void stop() { server.close(); }

    private AgentApi session(String user, String password, boolean member) throws ApiException {
        // The first client exists only to log in. Its returned cookie is what the long-lived
        // client carries.
        String cookie = new ApiClient(server.url(), null, member).login(user, password);
        return new AgentApi(new ApiClient(server.url(), cookie, member));
    }

    @Test public void roomCallsLiveUnderTheRoomAndMembersUseTheMobileApi() throws Exception {
        AgentApi admin = session("admin", "dranonix-admin", false);
        // With the seeded data the admin sees two rooms, and the primary room has a track playing.
        List<Models.Room> rooms = admin.rooms();
        assertEquals(2, rooms.size());
        assertEquals("Never Gonna Give You Up", admin.state("primary").nowPlaying.title);
        admin.queueAdd("lounge", "https://www.youtube.com/watch?v=YQHsXMglC9A");
        // The queue add is checked in the server's own state for the lounge room, which proves the
        // call went under that room key.
        assertEquals("Hello", server.api.findRoom("lounge").getJSONArray("queue").getJSONObject(0).getString("title"));
        assertEquals("Clássicos do rock", admin.publicPlaylist("primary",
                "https://www.youtube.com/playlist?list=PLrAXtmErZgOeiKm4sgNOknGvNjby9efdf").getString("title"));
        AgentApi member = session("ana@example.com", "ana-senha-123", true);
        // The member sees one room where the admin sees two, can read memberAccount, and gets a
        // 403 from aiKeys.
        assertEquals(1, member.rooms().size());
        assertEquals("ana-0001-member", member.memberAccount().getJSONObject("account").getString("id"));
        ApiException refused = assertThrows(ApiException.class, member::aiKeys);
        assertEquals(403, refused.status);
        // An unavailable games call on a room is reported with the NOT_FOUND kind.
        ApiException missing = assertThrows(ApiException.class, () -> admin.games("lounge"));
        assertEquals(ApiException.Kind.NOT_FOUND, missing.kind);
    }

    @Test public void loginCookiesAndErrorsAreMappedToKinds() throws Exception {
        // A wrong password maps to AUTH, and the server's error text becomes the exception
        // message.
        ApiException wrong = assertThrows(ApiException.class, () -> new ApiClient(server.url(), null, false).login("admin", "x"));
        assertEquals(ApiException.Kind.AUTH, wrong.kind);
        assertEquals("Usuário ou senha incorretos.", wrong.getMessage());
        AgentApi admin = session("admin", "dranonix-admin", false);
        ApiException missing = assertThrows(ApiException.class, () -> admin.state("nowhere"));
        assertEquals(ApiException.Kind.NOT_FOUND, missing.kind);
        assertEquals("Rádio não encontrada.", missing.getMessage());
        // The server refuses a chat message starting with "!". That refusal becomes CLIENT and
        // keeps the server's text.
        ApiException refused = assertThrows(ApiException.class, () -> admin.say("primary", "!pular"));
        assertEquals(ApiException.Kind.CLIENT, refused.kind);
        assertEquals("Mensagem inválida.", refused.getMessage());
        // Emptying the server's session map makes the old cookie unknown, so the next call fails
        // with AUTH, as an expired session would.
        server.api.sessions.clear();
        assertEquals(ApiException.Kind.AUTH, assertThrows(ApiException.class, admin::rooms).kind);
    }

    @Test public void aReplyThatIsNotJsonIsABadResponse() throws Exception {
        // Builds a TLS context from the same server.p12 that BotServer uses, so the handshake
        // succeeds and only the reply body is wrong.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(BotServer.certificates().resolve("server.p12"))) {
            keys.load(in, BotServer.PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, BotServer.PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", exchange -> {
            byte[] body = "<html>manutenção</html>".getBytes(StandardCharsets.UTF_8);
            // The status is 200 with a fixed Content-Length, so the failure can only come from the
            // body not being JSON.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            AgentApi api = new AgentApi(new ApiClient("https://127.0.0.1:" + http.getAddress().getPort(), "abc", false));
            ApiException error = assertThrows(ApiException.class, () -> api.stateRaw("primary"));
            assertEquals(ApiException.Kind.BAD_RESPONSE, error.kind);
            // For a 200 reply with an unreadable body, outcomeUnknown is true: the request may
            // have taken effect on the server.
            assertTrue(error.outcomeUnknown());
            // A write call such as power maps the same reply to BAD_RESPONSE too.
            assertEquals(ApiException.Kind.BAD_RESPONSE, assertThrows(ApiException.class, () -> api.power("primary", true)).kind);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            http.stop(0);
        }
    }

    @Test public void roomKeysMustBeUrlSafe() {
        // Null and empty keys are refused. Letters of either case, digits, "_" and "-" are
        // accepted. A key containing "&", "=", "/" or a space is refused, so it cannot add a query
        // parameter or a path segment. A 65-character key is refused as too long.
        assertFalse(AgentApi.isValidRoomKey(null));
        assertFalse(AgentApi.isValidRoomKey(""));
        assertTrue(AgentApi.isValidRoomKey("primary"));
        assertTrue(AgentApi.isValidRoomKey("Sala_2-b"));
        assertFalse(AgentApi.isValidRoomKey("a&radio=b"));
        assertFalse(AgentApi.isValidRoomKey("a/b"));
        assertFalse(AgentApi.isValidRoomKey("sala um"));
        assertFalse(AgentApi.isValidRoomKey("x".repeat(65)));
    }

    @Test public void stateKeepsTheIdTypeAndDefaults() throws Exception {
        JSONObject raw = new JSONObject("{\"bot\":{\"enabled\":true,\"roomId\":\"9\"},\"nowPlaying\":{\"id\":7,\"title\":\"T\"},"
                + "\"queue\":[{\"id\":\"\"},{\"id\":\"a\",\"title\":\"Q\"}],\"stream\":{\"ready\":true,\"transport\":{\"positionSeconds\":12.5}}}");
        // The numeric id 7 is kept as rawId and also given as the string "7". The queue entry with
        // an empty id is dropped, leaving one. autoDjAvailable is false when autoDj is absent, and
        // listenerCount is -1 when the stream gives no count.
        Models.BotState state = Models.botState(raw);
        assertEquals(7, state.nowPlaying.rawId);
        assertEquals("7", state.nowPlaying.id);
        assertEquals(1, state.queue.size());
        assertFalse(state.autoDjAvailable);
        assertTrue(state.hasTransport && state.ready);
        assertEquals(-1, state.listenerCount);
        // totalRounds 0 becomes empty text. A correct of true counts as 1 and a negative number as
        // 0. questionSeconds falls back to 30 when it is missing.
        Models.GamesData games = Models.games(new JSONObject("{\"active\":{\"totalRounds\":0,\"players\":[{\"name\":\"A\",\"correct\":true},{\"name\":\"B\",\"correct\":-3}]}}"));
        assertEquals("", games.active.totalRounds);
        assertEquals(1, games.active.players.get(0).correct);
        assertEquals(0, games.active.players.get(1).correct);
        assertEquals(30, games.questionSeconds);
    }
}
