/*
 * Stand-in for the bot server: its state and every route the app calls. All state lives in
 * memory, seeded from seed.json; each answer is computed from that state and the request.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    static final ZoneId BRASILIA = ZoneId.of("America/Sao_Paulo");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/|^)([A-Za-z0-9_-]{11})(?:$|[&?#/])");
    private static final Pattern LIST_ID = Pattern.compile("[?&]list=([A-Za-z0-9_-]{10,64})");
    private final SecureRandom random = new SecureRandom();

    final JSONObject seed;
    /** The whole mutable state: seed lists plus per-room state. */
    public final JSONObject data;
    public final Map<String, JSONObject> sessions = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private long nextId = 100;

    /** An HTTP reply: JSON, HTML or audio. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply json(int status, JSONObject value) {
            return new Reply(status, "application/json; charset=utf-8", BotServer.utf8(value.toString()));
        }
    }

    /** A refusal, answered as {"error": message}. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    interface Handler { Object handle(Req req) throws JSONException; }

    private static final class Route {
        final String method; final String[] parts; final Handler handler; final boolean adminOnly;
        Route(String method, String pattern, boolean adminOnly, Handler handler) {
            this.method = method; this.parts = pattern.split("/"); this.adminOnly = adminOnly; this.handler = handler;
        }
    }

    /** One request: its session, path variables, query and JSON body. */
    final class Req {
        final JSONObject session; final Map<String, String> vars = new HashMap<>();
        final Map<String, String> query; final JSONObject body;
        JSONObject room;
        Req(JSONObject session, Map<String, String> query, JSONObject body) {
            this.session = session; this.query = query; this.body = body;
        }
        boolean admin() { return "admin".equals(session.optString("kind")); }
        JSONObject member() { return admin() ? null : findMember(session.optString("memberId")); }
        String principal() { return admin() ? "admin" : "member:" + session.optString("memberId"); }
        String var(String name) { return vars.get(name); }
        String text(String key) {
            Object value = body.opt(key);
            if (!(value instanceof String)) throw new Fail(400, "Campo obrigatório: " + key + ".");
            return (String) value;
        }
        int number(String key, int min, int max, String message) {
            Object value = body.opt(key);
            if (!(value instanceof Number)) throw new Fail(400, message);
            int n = ((Number) value).intValue();
            if (n < min || n > max) throw new Fail(400, message);
            return n;
        }
        boolean flag(String key) {
            Object value = body.opt(key);
            if (!(value instanceof Boolean)) throw new Fail(400, "Campo obrigatório: " + key + ".");
            return (Boolean) value;
        }
    }

    Api(JSONObject seed) throws JSONException {
        this.seed = seed;
        this.data = new JSONObject(seed.toString());
        JSONArray rooms = new JSONArray();
        for (JSONObject room : each(seed.getJSONArray("rooms"))) rooms.put(newRoom(room));
        data.put("rooms", rooms);
        data.put("syncDevices", new JSONArray());
        data.put("captures", new JSONObject());
        data.put("ai", new JSONObject().put("enabled", true).put("provider", "groq").put("geminiFallback", true)
                .put("used", 120).put("limit", 1000));
        data.put("musicSettings", new JSONObject());
        routes();
    }

    // ----------------------------------------------------------------------------------------
    // Dispatch, sessions and streams.

    synchronized Reply handle(String method, String rawPath, Map<String, String> query, String text,
                              String cookieHeader, String authorization) {
        try {
            JSONObject body = text == null || text.isBlank() ? new JSONObject() : new JSONObject(text);
            String path = rawPath;
            if (path.equals("/dashboard") || path.equals("/assinantes") || path.equals("/musica") || path.equals("/assinatura"))
                return page(path, cookieHeader);
            if (path.equals("/api/auth/login")) return adminLogin(body);
            if (path.equals("/api/auth/logout")) { sessions.remove(cookie(cookieHeader, "cacaubot_session")); return ok(); }
            if (path.equals("/api/membership")) return membership(body, cookieHeader);
            if (path.equals("/api/music-home/sync/push") || path.equals("/api/mobile/v1/music-home/sync/push"))
                return Reply.json(200, syncPush(method, path, authorization, body));
            boolean mobile = path.startsWith("/api/mobile/v1/");
            JSONObject session = sessions.get(cookie(cookieHeader, mobile ? "dranonix_member" : "cacaubot_session"));
            if (session == null || !session.optString("kind").equals(mobile ? "member" : "admin"))
                throw new Fail(401, "Sessão expirada ou inválida.");
            if (mobile) path = "/api/" + path.substring("/api/mobile/v1/".length());
            if (!path.startsWith("/api/")) throw new Fail(404, "Recurso não encontrado neste servidor.");
            Req req = new Req(session, query, body);
            if (path.equals("/api/radio-listen")) return radio(req);
            if (path.equals("/api/media-preview")) return preview(req);
            return route(method, path.substring("/api/".length()), req);
        } catch (Fail fail) {
            return Reply.json(fail.status, new JSONObject(Map.of("error", fail.getMessage())));
        } catch (JSONException e) {
            return Reply.json(400, new JSONObject(Map.of("error", "JSON inválido.")));
        }
    }

    private Reply route(String method, String path, Req req) throws JSONException {
        String[] parts = path.split("/");
        boolean pathFound = false;
        for (Route route : routes) {
            if (route.parts.length != parts.length) continue;
            Map<String, String> vars = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                String part = java.net.URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
                if (route.parts[i].startsWith("{")) vars.put(route.parts[i].substring(1, route.parts[i].length() - 1), part);
                else match = route.parts[i].equals(part);
            }
            if (!match) continue;
            pathFound = true;
            if (!route.method.equals(method)) continue;
            if (route.adminOnly && !req.admin()) throw new Fail(403, "Este recurso pertence à administração.");
            req.vars.putAll(vars);
            if (vars.containsKey("room")) req.room = room(req, vars.get("room"));
            Object result = route.handler.handle(req);
            return Reply.json(200, result instanceof JSONObject ? (JSONObject) result : new JSONObject().put("ok", true));
        }
        throw new Fail(pathFound ? 405 : 404, "Recurso não encontrado neste servidor.");
    }

    private void on(String method, String pattern, Handler handler) { routes.add(new Route(method, pattern, false, handler)); }
    private void admin(String method, String pattern, Handler handler) { routes.add(new Route(method, pattern, true, handler)); }

    private Reply adminLogin(JSONObject body) throws JSONException {
        JSONObject admin = data.getJSONObject("admin");
        if (!admin.getString("user").equals(body.optString("user")) || !admin.getString("password").equals(body.optString("password")))
            throw new Fail(401, "Usuário ou senha incorretos.");
        return login(new JSONObject().put("kind", "admin"), "cacaubot_session");
    }

    private Reply membership(JSONObject body, String cookieHeader) throws JSONException {
        if ("logout".equals(body.optString("action"))) {
            sessions.remove(cookie(cookieHeader, "dranonix_member"));
            return ok();
        }
        if (!"login".equals(body.optString("action"))) throw new Fail(400, "Ação desconhecida.");
        for (JSONObject member : each(data.getJSONArray("members")))
            if (member.getString("email").equalsIgnoreCase(body.optString("email").trim())
                    && member.getString("password").equals(body.optString("password"))) {
                if (member.optInt("suspended") != 0) throw new Fail(403, "Conta suspensa.");
                return login(new JSONObject().put("kind", "member").put("memberId", member.getString("id")), "dranonix_member");
            }
        throw new Fail(401, "Usuário ou senha incorretos.");
    }

    private Reply login(JSONObject session, String cookieName) throws JSONException {
        String token = token(32);
        sessions.put(token, session.put("since", System.currentTimeMillis()));
        Reply reply = Reply.json(200, new JSONObject().put("ok", true));
        reply.cookie = cookieName + "=" + token + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=43200";
        return reply;
    }

    private Reply page(String path, String cookieHeader) {
        JSONObject session = sessions.get(cookie(cookieHeader, "cacaubot_session"));
        if (session == null) session = sessions.get(cookie(cookieHeader, "dranonix_member"));
        String who = session == null ? "visitante" : session.optString("kind");
        String html = "<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>Dranonix " + path.substring(1)
                + "</title></head><body><h1>Painel · " + path.substring(1) + "</h1><p>Sessão: " + who + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", BotServer.utf8(html));
    }

    private Reply radio(Req req) throws JSONException {
        JSONObject room = room(req, req.query.getOrDefault("radio", ""));
        JSONObject bot = room.getJSONObject("bot");
        if (!bot.optBoolean("enabled") || !bot.optBoolean("radioStreamReady")) throw new Fail(503, "Transmissão indisponível.");
        return new Reply(200, "audio/mpeg", Audio.silence(30));
    }

    private Reply preview(Req req) throws JSONException {
        String id = req.query.getOrDefault("id", "");
        if (catalog(id) == null) throw new Fail(404, "Prévia indisponível.");
        int seconds;
        try { seconds = Integer.parseInt(req.query.getOrDefault("seconds", "")); } catch (NumberFormatException e) { seconds = 0; }
        if (seconds < 15 || seconds > 30) throw new Fail(400, "Duração de prévia inválida.");
        return new Reply(200, "audio/mpeg", Audio.silence(seconds));
    }

    static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String item = part.trim();
            if (item.startsWith(name + "=")) return item.substring(name.length() + 1);
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Routes.

    private void routes() {
        on("GET", "member/account", this::account);
        on("POST", "member/activity", r -> r.session.put("lastActivity", System.currentTimeMillis()));
        on("POST", "member/dj", this::requestDj);

        on("GET", "rooms", this::rooms);
        admin("POST", "rooms", this::createRoom);
        admin("PUT", "rooms/{room}", r -> {
            if (r.body.has("name")) {
                String name = r.text("name").trim();
                if (name.isEmpty()) throw new Fail(400, "Informe o nome da rádio.");
                r.room.put("name", name);
            }
            if (r.body.has("account")) r.room.put("account", account(r.text("account")).getString("id"));
            return null;
        });
        admin("DELETE", "rooms/{room}", r -> {
            if ("primary".equals(r.room.getString("key"))) throw new Fail(400, "A rádio principal não pode ser removida.");
            remove(data.getJSONArray("rooms"), r.room);
            return null;
        });
        on("GET", "rooms/{room}/state", r -> stateView(r.room));
        on("POST", "rooms/{room}/bot/power", r -> {
            boolean on = r.flag("enabled");
            bot(r).put("enabled", on).put("status", on ? "connected" : "disconnected").put("radioStreamReady", on);
            return null;
        });
        on("POST", "rooms/{room}/bot/reconnect", r -> {
            if (!bot(r).optBoolean("enabled")) throw new Fail(409, "O bot está desligado.");
            bot(r).put("status", "connected").put("lastError", "").put("reconnects", bot(r).optInt("reconnects") + 1);
            return null;
        });
        on("POST", "rooms/{room}/bot/auto-reconnect", r -> bot(r).put("autoReconnect", r.flag("enabled")));
        on("POST", "rooms/{room}/bot/room", r -> {
            String id = r.text("roomId").trim();
            if (id.isEmpty() || id.length() > 128 || id.matches(".*\\s.*")) throw new Fail(400, "ID de sala inválido.");
            return bot(r).put("roomId", id);
        });
        on("POST", "rooms/{room}/bot/say", r -> {
            String message = r.text("message").trim();
            if (message.isEmpty() || message.length() > 220 || "./!".indexOf(message.charAt(0)) >= 0)
                throw new Fail(400, "Mensagem inválida.");
            chat(r.room, "Dranonix", message, true, false, false);
            return null;
        });
        on("POST", "rooms/{room}/autodj", r -> r.room.getJSONObject("autoDj").put("enabled", r.flag("enabled")));

        on("POST", "rooms/{room}/playback/pause", r -> {
            JSONObject current = expectCurrent(r);
            boolean pause = r.flag("paused");
            long now = System.currentTimeMillis();
            if (pause && current.optLong("_pausedAt") == 0) current.put("_pausedAt", now);
            if (!pause && current.optLong("_pausedAt") != 0) {
                current.put("_startedAt", current.getLong("_startedAt") + now - current.getLong("_pausedAt")).put("_pausedAt", 0);
            }
            return null;
        });
        on("POST", "rooms/{room}/playback/advance", r -> { expectCurrent(r); advance(r.room, "skipped"); return null; });
        on("POST", "rooms/{room}/playback/seek", r -> {
            JSONObject current = expectCurrent(r);
            double position = r.body.optDouble("positionSeconds", -1);
            if (!(position >= 0 && position <= current.getDouble("durationSeconds"))) throw new Fail(400, "Posição inválida.");
            long now = System.currentTimeMillis();
            long base = current.optLong("_pausedAt") != 0 ? current.getLong("_pausedAt") : now;
            current.put("_startedAt", base - Math.round(position * 1000));
            return null;
        });
        on("POST", "rooms/{room}/playback/equalizer", r -> {
            expectCurrent(r);
            return r.room.put("equalizer", new JSONObject().put("bass", r.number("bass", -12, 12, "Equalizador inválido."))
                    .put("mid", r.number("mid", -12, 12, "Equalizador inválido."))
                    .put("treble", r.number("treble", -12, 12, "Equalizador inválido.")));
        });
        on("PUT", "rooms/{room}/queue/order", r -> {
            JSONArray queue = r.room.getJSONArray("queue");
            JSONArray order = r.body.optJSONArray("trackIds");
            if (order == null || order.length() != queue.length()) throw new Fail(409, "A fila mudou. Atualize e tente de novo.");
            JSONArray sorted = new JSONArray();
            for (int i = 0; i < order.length(); i++) {
                JSONObject track = byId(queue, order.optString(i));
                if (track == null || contains(sorted, track)) throw new Fail(409, "A fila mudou. Atualize e tente de novo.");
                sorted.put(track);
            }
            r.room.put("queue", sorted);
            return null;
        });
        on("DELETE", "rooms/{room}/queue", r -> r.room.put("queue", new JSONArray()));
        on("DELETE", "rooms/{room}/queue/{track}", r -> {
            JSONObject track = byId(r.room.getJSONArray("queue"), r.var("track"));
            if (track == null) throw new Fail(404, "Essa música já saiu da fila.");
            remove(r.room.getJSONArray("queue"), track);
            return null;
        });
        on("POST", "rooms/{room}/queue", r -> { enqueue(r.room, track(r.text("sourceUrl"), requester(r))); return null; });
        on("POST", "rooms/{room}/queue/bulk", r -> {
            JSONArray urls = urls(r.body.optJSONArray("sourceUrls"), 100);
            batch(r.room, r.text("batchId"), "Playlist importada", urls, requester(r), false);
            return null;
        });
        on("POST", "rooms/{room}/music-requests", this::submitMusic);
        on("GET", "rooms/{room}/music-requests", r -> new JSONObject().put("jobs", newestFirst(r.room.getJSONArray("jobs"), Integer.MAX_VALUE)));
        on("POST", "rooms/{room}/music-batches/{batch}", this::updateBatch);
        on("GET", "rooms/{room}/history", r -> {
            int limit = Math.max(1, Math.min(200, intQuery(r, "limit", 50)));
            JSONArray history = r.room.getJSONArray("history"), out = new JSONArray();
            for (int i = history.length() - 1; i >= 0 && out.length() < limit; i--) out.put(clean(history.getJSONObject(i)));
            return new JSONObject().put("history", out);
        });
        on("GET", "rooms/{room}/related", r -> {
            JSONObject current = byId(new JSONArray().put(r.room.opt("nowPlaying")), r.query.getOrDefault("trackId", ""));
            if (current == null) throw new Fail(404, "Essa faixa não está tocando.");
            JSONObject base = catalog(current.optString("_sourceId"));
            JSONArray results = new JSONArray();
            for (JSONObject item : each(data.getJSONArray("catalog")))
                if (item != base && (base == null || !item.getString("sourceId").equals(base.getString("sourceId"))))
                    results.put(result(item, ""));
            return new JSONObject().put("results", results);
        });

        on("GET", "rooms/{room}/search", this::search);
        on("GET", "rooms/{room}/public-playlist", r -> publicPlaylist(r.query.getOrDefault("url", "")));
        on("GET", "rooms/{room}/playlists", r -> new JSONObject().put("playlists", clean(r.room.getJSONArray("playlists"))));
        on("POST", "rooms/{room}/playlists", r -> {
            String name = playlistName(r);
            return addItem(r.room.getJSONArray("playlists"), new JSONObject().put("id", "pl-" + nextId++).put("name", name)
                    .put("updatedAt", time(Instant.now())).put("tracks", new JSONArray()));
        });
        on("PUT", "rooms/{room}/playlists/{playlist}", r -> touch(playlist(r)).put("name", playlistName(r)));
        on("DELETE", "rooms/{room}/playlists/{playlist}", r -> { remove(r.room.getJSONArray("playlists"), playlist(r)); return null; });
        on("POST", "rooms/{room}/playlists/{playlist}/tracks", r -> {
            JSONObject playlist = playlist(r);
            String source = r.text("source").trim();
            JSONObject item = findTrack(source);
            if (item == null) throw new Fail(404, "Nenhuma música encontrada para “" + source + "”.");
            touch(playlist).getJSONArray("tracks").put(track(url(item), null));
            return null;
        });
        on("POST", "rooms/{room}/playlists/{playlist}/tracks/bulk", r -> {
            JSONObject playlist = playlist(r);
            for (String url : strings(urls(r.body.optJSONArray("sourceUrls"), 100))) playlist.getJSONArray("tracks").put(track(url, null));
            touch(playlist);
            return null;
        });
        on("DELETE", "rooms/{room}/playlists/{playlist}/tracks/{track}", r -> {
            JSONObject playlist = playlist(r);
            JSONObject track = byId(playlist.getJSONArray("tracks"), r.var("track"));
            if (track == null) throw new Fail(404, "Essa música já saiu da playlist.");
            remove(playlist.getJSONArray("tracks"), track);
            touch(playlist);
            return null;
        });
        on("POST", "rooms/{room}/playlists/{playlist}/enqueue", r -> {
            JSONObject playlist = playlist(r);
            String receipt = r.text("receiptId");
            if (contains(r.room.getJSONArray("receipts"), receipt)) return null;
            JSONArray wanted = r.body.optJSONArray("trackIds");
            List<String> urls = new ArrayList<>();
            for (JSONObject track : each(playlist.getJSONArray("tracks")))
                if (wanted == null || contains(wanted, track.getString("id"))) urls.add(track.getString("sourceUrl"));
            if (urls.isEmpty()) throw new Fail(400, "Nenhuma música selecionada.");
            boolean shuffle = r.body.optBoolean("shuffle");
            if (shuffle) Collections.shuffle(urls, random);
            batch(r.room, receipt, playlist.getString("name"), new JSONArray(urls), requester(r), shuffle);
            r.room.getJSONArray("receipts").put(receipt);
            return null;
        });

        on("GET", "rooms/{room}/music-home", this::musicHome);
        on("POST", "music-home/refresh", r -> captures().put(r.principal() + ":generatedAt", System.currentTimeMillis()));
        on("GET", "youtube/library", this::library);
        on("PUT", "music-home/selection", r -> {
            if (r.body.optJSONArray("shelves") == null) throw new Fail(400, "Seleção inválida.");
            captures().put(r.principal(), new JSONObject().put("capturedAt", time(Instant.now()))
                    .put("shelves", r.body.getJSONArray("shelves")));
            return null;
        });
        on("GET", "music-home/sync", r -> {
            JSONArray devices = new JSONArray();
            for (JSONObject device : each(data.getJSONArray("syncDevices")))
                if (device.getString("principal").equals(r.principal())) devices.put(clean(device));
            return new JSONObject().put("devices", devices);
        });
        on("POST", "music-home/sync", r -> {
            String device = hex(12);
            String token = "CACAUSYNC1." + device + "." + token(32).substring(0, 43);
            data.getJSONArray("syncDevices").put(new JSONObject().put("id", device).put("_token", token)
                    .put("principal", r.principal()).put("problem", JSONObject.NULL).put("lastSuccess", JSONObject.NULL));
            return new JSONObject().put("token", token)
                    .put("pushPath", r.admin() ? "/api/music-home/sync/push" : "/api/mobile/v1/music-home/sync/push");
        });
        on("GET", "rooms/{room}/music-settings", r -> musicSettingsView(r));
        on("PUT", "rooms/{room}/music-settings", r -> {
            String mode = r.text("nameMode");
            String custom = r.body.optString("customName").trim();
            if (!mode.matches("imvu|app|custom")) throw new Fail(400, "Modo de nome inválido.");
            if (mode.equals("custom") && (custom.isEmpty() || custom.length() > 40)) throw new Fail(400, "Informe o nome personalizado.");
            musicSettings(r).getJSONObject("settings").put("silent", r.flag("silent")).put("showRequester", r.flag("showRequester"))
                    .put("nameMode", mode).put("customName", custom);
            return musicSettingsView(r);
        });
        on("POST", "rooms/{room}/music-settings/link", r -> {
            String code = String.valueOf(100000 + random.nextInt(900000));
            musicSettings(r).put("pendingLinkUntil", System.currentTimeMillis() + 10 * 60_000).put("_code", code);
            return new JSONObject().put("command", "!vincular " + code);
        });
        on("DELETE", "rooms/{room}/music-settings/link", r -> {
            musicSettings(r).remove("linkedAccount");
            return musicSettingsView(r);
        });

        Games.routes(this);
        Panel.routes(this);
    }

    void route(String method, String pattern, boolean adminOnly, Handler handler) {
        routes.add(new Route(method, pattern, adminOnly, handler));
    }

    // ----------------------------------------------------------------------------------------
    // Accounts, DJ access and rooms.

    private JSONObject account(Req r) throws JSONException {
        JSONObject member = r.member();
        if (member == null) throw new Fail(403, "Sessão de administrador não tem conta de assinante.");
        JSONObject result = new JSONObject().put("account", new JSONObject().put("id", member.getString("id"))
                .put("stage", member.getString("stage")).put("name", member.getString("name"))
                .put("email", member.getString("email")).put("room", member.optString("room"))
                .put("roomVerified", member.optBoolean("roomVerified")).put("daysRemaining", member.optInt("daysRemaining")));
        if (member.has("dj")) result.put("dj", clean(member.getJSONObject("dj")));
        return result;
    }

    private JSONObject requestDj(Req r) throws JSONException {
        JSONObject member = r.member();
        if (member == null) throw new Fail(403, "Somente assinantes pedem acesso de DJ.");
        String username = r.text("username").trim();
        if (!username.matches("@?[A-Za-z0-9_]{1,40}")) throw new Fail(400, "Usuário do IMVU inválido.");
        username = username.replaceFirst("^@", "");
        JSONObject dj = member.optJSONObject("dj");
        if (dj != null && "active".equals(dj.optString("status"))) throw new Fail(409, "Seu acesso de DJ já está ativo.");
        String room = dj != null ? dj.getString("room") : member.optString("room").isEmpty() ? "primary" : member.getString("room");
        dj = new JSONObject().put("id", dj != null ? dj.getString("id") : "djr-" + nextId++).put("status", "pending")
                .put("username", username).put("room", room);
        member.put("dj", dj);
        return new JSONObject().put("dj", dj);
    }

    private JSONObject rooms(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject room : each(data.getJSONArray("rooms")))
            if (allowed(r, room)) list.put(new JSONObject().put("key", room.getString("key")).put("name", room.getString("name"))
                    .put("account", room.getString("account")).put("bot", new JSONObject()
                            .put("roomId", room.getJSONObject("bot").getString("roomId"))
                            .put("status", room.getJSONObject("bot").getString("status"))));
        return new JSONObject().put("rooms", list).put("maxRooms", 4);
    }

    private Object createRoom(Req r) throws JSONException {
        String roomId = r.text("roomId").trim(), name = r.text("name").trim();
        if (roomId.isEmpty() || name.isEmpty()) throw new Fail(400, "Informe o ID da sala e o nome.");
        if (data.getJSONArray("rooms").length() >= 4) throw new Fail(409, "Limite de rádios atingido.");
        String base = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (base.isEmpty()) base = "radio";
        String key = base;
        for (int n = 2; findRoom(key) != null; n++) key = base + "-" + n;
        data.getJSONArray("rooms").put(newRoom(new JSONObject().put("key", key).put("name", name).put("roomId", roomId)
                .put("account", account(r.body.optString("account", "principal")).getString("id")).put("games", true)
                .put("queue", new JSONArray()).put("history", new JSONArray()).put("playlists", new JSONArray())));
        return new JSONObject().put("key", key);
    }

    JSONObject account(String id) throws JSONException {
        for (JSONObject account : each(data.getJSONArray("accounts"))) if (account.getString("id").equals(id)) return account;
        throw new Fail(404, "Conta IMVU não encontrada.");
    }

    public JSONObject findMember(String id) {
        for (JSONObject member : each(data.optJSONArray("members"))) if (member.optString("id").equals(id)) return member;
        return null;
    }

    public JSONObject findRoom(String key) {
        for (JSONObject room : each(data.optJSONArray("rooms"))) if (room.optString("key").equals(key)) return room;
        return null;
    }

    private boolean allowed(Req r, JSONObject room) {
        if (r.admin()) return true;
        JSONObject member = r.member();
        if (member == null) return false;
        String key = room.optString("key");
        JSONObject dj = member.optJSONObject("dj");
        return "ready".equals(member.optString("stage")) && key.equals(member.optString("room"))
                || dj != null && "active".equals(dj.optString("status")) && key.equals(dj.optString("room"));
    }

    JSONObject room(Req r, String key) {
        JSONObject room = findRoom(key);
        if (room == null) throw new Fail(404, "Rádio não encontrada.");
        if (!allowed(r, room)) throw new Fail(403, "Sem acesso a esta rádio.");
        return room;
    }

    private JSONObject newRoom(JSONObject seed) throws JSONException {
        JSONObject room = new JSONObject().put("key", seed.getString("key")).put("name", seed.getString("name"))
                .put("account", seed.getString("account"));
        room.put("bot", new JSONObject().put("enabled", true).put("autoReconnect", true).put("status", "connected")
                .put("roomId", seed.getString("roomId")).put("lastError", "").put("radioStreamReady", true).put("roomChanging", false));
        room.put("autoDj", new JSONObject().put("enabled", false).put("preparing", false));
        room.put("settings", new JSONObject().put("deleteAfterPlayback", false));
        room.put("autopilot", new JSONObject().put("status", "disabled").put("enabled", false).put("playlistId", JSONObject.NULL)
                .put("targetQueueSize", 3).put("scheduleEnabled", false).put("activeFrom", "00:00").put("activeUntil", "23:59")
                .put("timezone", "America/Sao_Paulo").put("weeklyProgram", new JSONArray()));
        room.put("listeners", 2);
        room.put("queue", new JSONArray());
        room.put("history", new JSONArray());
        for (String id : strings(seed.optJSONArray("history"))) {
            JSONObject track = track(url(catalog(id)), "Carla");
            room.getJSONArray("history").put(track.put("endReason", "completed").put("finishedAt", time(Instant.now())));
        }
        if (seed.has("nowPlaying")) room.put("nowPlaying", start(track(url(catalog(seed.getString("nowPlaying"))), "Diego")));
        for (String id : strings(seed.optJSONArray("queue"))) room.getJSONArray("queue").put(track(url(catalog(id)), "Carla"));
        JSONArray playlists = new JSONArray();
        for (JSONObject playlist : each(seed.optJSONArray("playlists"))) {
            JSONArray tracks = new JSONArray();
            for (String id : strings(playlist.optJSONArray("tracks"))) tracks.put(track(url(catalog(id)), null));
            playlists.put(new JSONObject().put("id", playlist.getString("id")).put("name", playlist.getString("name"))
                    .put("updatedAt", time(Instant.now())).put("tracks", tracks));
        }
        room.put("playlists", playlists);
        room.put("jobs", new JSONArray()).put("batches", new JSONArray()).put("receipts", new JSONArray());
        JSONArray chat = new JSONArray();
        for (JSONObject line : each(data.optJSONArray("chat"))) {
            Instant at = LocalDate.now(BRASILIA).plusDays(line.getInt("day")).atTime(LocalTime.parse(line.getString("time")))
                    .atZone(BRASILIA).toInstant();
            chat.put(new JSONObject().put("id", nextId++).put("isSelf", line.optBoolean("isSelf"))
                    .put("displayName", line.getString("displayName")).put("observedAt", time(at))
                    .put("isWhisper", line.optBoolean("isWhisper")).put("isCommand", line.optBoolean("isCommand"))
                    .put("content", line.getString("content")));
        }
        room.put("chat", chat);
        if (seed.optBoolean("games")) room.put("games", Games.initial());
        Panel.initRoom(this, room);
        return room;
    }

    private static JSONObject bot(Req r) throws JSONException { return r.room.getJSONObject("bot"); }

    // ----------------------------------------------------------------------------------------
    // Playback and the queue.

    JSONObject stateView(JSONObject room) throws JSONException {
        settle(room);
        JSONObject bot = room.getJSONObject("bot");
        JSONObject now = room.optJSONObject("nowPlaying");
        JSONObject stream = new JSONObject().put("ready", bot.optBoolean("enabled") && bot.optBoolean("radioStreamReady"))
                .put("listenerCount", room.getInt("listeners"));
        if (now != null) stream.put("transport", new JSONObject().put("positionSeconds", position(now))
                .put("paused", now.optLong("_pausedAt") != 0));
        JSONArray batches = newestFirst(room.getJSONArray("batches"), 6);
        return new JSONObject().put("bot", clean(bot)).put("autoDj", clean(room.getJSONObject("autoDj")))
                .put("nowPlaying", now == null ? JSONObject.NULL : clean(now)).put("queue", clean(room.getJSONArray("queue")))
                .put("preparingQueue", new JSONArray()).put("maxPendingRequests", 200).put("recentBatches", batches)
                .put("stream", stream).put("autopilot", clean(room.getJSONObject("autopilot")))
                .put("settings", clean(room.getJSONObject("settings")));
    }

    /** Moves on from tracks that have played to their end while nobody looked. */
    private void settle(JSONObject room) throws JSONException {
        JSONObject now;
        while ((now = room.optJSONObject("nowPlaying")) != null && now.optLong("_pausedAt") == 0
                && position(now) >= now.getDouble("durationSeconds")) advance(room, "completed");
    }

    private static double position(JSONObject track) {
        long end = track.optLong("_pausedAt") != 0 ? track.optLong("_pausedAt") : System.currentTimeMillis();
        return Math.min(track.optDouble("durationSeconds", 0), Math.max(0, (end - track.optLong("_startedAt")) / 1000.0));
    }

    public void advance(JSONObject room, String reason) throws JSONException {
        JSONObject current = room.optJSONObject("nowPlaying");
        if (current != null) {
            JSONObject done = clean(current).put("endReason", reason).put("finishedAt", time(Instant.now()))
                    .put("_sourceId", current.optString("_sourceId"));
            room.getJSONArray("history").put(done);
        }
        JSONArray queue = room.getJSONArray("queue");
        if (queue.length() == 0) { room.put("nowPlaying", JSONObject.NULL); return; }
        JSONObject next = queue.getJSONObject(0);
        queue.remove(0);
        room.put("nowPlaying", start(next));
    }

    private static JSONObject start(JSONObject track) throws JSONException {
        return track.put("_startedAt", System.currentTimeMillis()).put("_pausedAt", 0);
    }

    private JSONObject expectCurrent(Req r) throws JSONException {
        settle(r.room);
        JSONObject current = r.room.optJSONObject("nowPlaying");
        if (current == null) throw new Fail(409, "Nada está tocando agora.");
        if (!r.body.has("songId") || !String.valueOf(r.body.get("songId")).equals(current.optString("id")))
            throw new Fail(409, "A faixa mudou. Atualize e tente de novo.");
        return current;
    }

    private void enqueue(JSONObject room, JSONObject track) throws JSONException {
        if (room.optJSONObject("nowPlaying") == null) room.put("nowPlaying", start(track));
        else room.getJSONArray("queue").put(track);
    }

    private String requester(Req r) {
        JSONObject member = r.member();
        return member == null ? "Administração" : member.optString("name");
    }

    private JSONObject submitMusic(Req r) throws JSONException {
        String key = r.text("requestKey"), action = r.text("action");
        for (JSONObject job : each(r.room.getJSONArray("jobs"))) if (job.getString("key").equals(key)) return new JSONObject().put("job", job);
        JSONArray urls = urls(r.body.optJSONArray("sourceUrls"), 100);
        JSONObject member = r.member();
        boolean dj = member != null && member.optJSONObject("dj") != null;
        if (!action.equals("add") && !action.equals("play")) throw new Fail(400, "Ação inválida.");
        if (dj && (!action.equals("add") || urls.length() > 25)) throw new Fail(403, "DJs podem adicionar até 25 músicas por vez.");
        settle(r.room);
        JSONObject current = r.room.optJSONObject("nowPlaying");
        String expected = r.body.optString("expectedCurrentId", "");
        if (action.equals("play") && !expected.isEmpty() && (current == null || !expected.equals(current.optString("id"))))
            throw new Fail(409, "A faixa mudou enquanto você confirmava.");
        JSONArray items = new JSONArray();
        List<JSONObject> tracks = new ArrayList<>();
        for (String url : strings(urls)) tracks.add(track(url, requester(r)));
        if (action.equals("play")) {
            JSONArray merged = new JSONArray();
            for (JSONObject track : tracks) merged.put(track);
            for (JSONObject queued : each(r.room.getJSONArray("queue"))) merged.put(queued);
            r.room.put("queue", merged);
            advance(r.room, "skipped");
        } else for (JSONObject track : tracks) enqueue(r.room, track);
        for (JSONObject track : tracks)
            items.put(new JSONObject().put("status", track == r.room.optJSONObject("nowPlaying") ? "playing" : "queued")
                    .put("title", track.getString("title")).put("message", ""));
        JSONObject job = new JSONObject().put("key", key).put("action", action).put("finished", true).put("items", items);
        r.room.getJSONArray("jobs").put(job);
        return new JSONObject().put("job", job);
    }

    private void batch(JSONObject room, String id, String title, JSONArray urls, String requester, boolean shuffled) throws JSONException {
        JSONArray items = new JSONArray();
        int added = 0, duplicate = 0, unavailable = 0;
        for (String url : strings(urls)) {
            JSONObject item = catalog(videoId(url));
            if (item == null) { unavailable++; items.put(new JSONObject().put("title", url).put("status", "failed").put("url", url)); continue; }
            boolean dup = false;
            for (JSONObject queued : each(room.getJSONArray("queue"))) dup |= queued.optString("_sourceId").equals(item.getString("sourceId"));
            if (dup) { duplicate++; items.put(new JSONObject().put("title", item.getString("title")).put("status", "skipped").put("reason", "duplicate")); continue; }
            enqueue(room, track(url, requester));
            added++;
            items.put(new JSONObject().put("title", item.getString("title")).put("status", "queued"));
        }
        room.getJSONArray("batches").put(new JSONObject().put("id", id).put("playlistName", title).put("finished", true)
                .put("shuffled", shuffled).put("attempt", 1).put("items", items).put("counts", new JSONObject()
                        .put("total", urls.length()).put("verified", urls.length()).put("preparing", 0).put("added", added)
                        .put("duplicate", duplicate).put("unavailable", unavailable).put("retryable", unavailable)));
    }

    private JSONObject updateBatch(Req r) throws JSONException {
        JSONObject batch = byId(r.room.getJSONArray("batches"), r.var("batch"));
        if (batch == null) throw new Fail(404, "Lote não encontrado.");
        String key = r.text("idempotencyKey");
        if (key.equals(batch.optString("_lastKey"))) return null;
        boolean retry = "retry".equals(r.body.optString("action"));
        JSONObject counts = batch.getJSONObject("counts");
        for (JSONObject item : each(batch.getJSONArray("items"))) {
            String status = item.optString("status");
            if (retry && (status.equals("failed") || status.equals("cancelled"))) {
                JSONObject found = catalog(videoId(item.optString("url")));
                if (found != null) { enqueue(r.room, track(item.getString("url"), requester(r))); item.put("status", "queued").put("title", found.getString("title")); }
                else item.put("status", "failed").put("message", "Continua indisponível.");
            } else if (!retry && status.equals("preparing")) item.put("status", "cancelled");
        }
        int added = 0, failed = 0, cancelled = 0, preparing = 0;
        for (JSONObject item : each(batch.getJSONArray("items"))) {
            added += item.optString("status").equals("queued") ? 1 : 0;
            failed += item.optString("status").equals("failed") ? 1 : 0;
            cancelled += item.optString("status").equals("cancelled") ? 1 : 0;
            preparing += item.optString("status").equals("preparing") ? 1 : 0;
        }
        counts.put("added", added).put("unavailable", failed).put("retryable", failed).put("cancelled", cancelled)
                .put("preparing", preparing).put("verified", counts.optInt("total") - preparing);
        batch.put("attempt", batch.getInt("attempt") + (retry ? 1 : 0)).put("_lastKey", key).put("finished", preparing == 0);
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Catalogue, search and playlists.

    JSONObject catalog(String sourceId) {
        for (JSONObject item : each(data.optJSONArray("catalog"))) if (item.optString("sourceId").equals(sourceId)) return item;
        return null;
    }

    static String videoId(String text) {
        Matcher match = VIDEO_ID.matcher(text == null ? "" : text.trim());
        return match.find() ? match.group(1) : "";
    }

    static String url(JSONObject item) { return "https://www.youtube.com/watch?v=" + item.optString("sourceId"); }

    /** A queue track made from a URL; a video the catalogue lacks keeps its URL as its title. */
    JSONObject track(String sourceUrl, String requestedBy) throws JSONException {
        String id = videoId(sourceUrl);
        JSONObject item = catalog(id);
        JSONObject track = new JSONObject().put("id", nextId++).put("title", item == null ? sourceUrl : item.getString("title"))
                .put("sourceUrl", sourceUrl).put("thumbnailUrl", "").put("durationSeconds", item == null ? 180 : item.getInt("durationSeconds"))
                .put("_sourceId", id);
        if (requestedBy != null) track.put("requestedBy", requestedBy);
        return track;
    }

    private JSONObject findTrack(String source) {
        JSONObject byId = catalog(videoId(source));
        if (byId != null) return byId;
        for (JSONObject item : each(data.optJSONArray("catalog"))) if (matches(item, source)) return item;
        return null;
    }

    private static boolean matches(JSONObject item, String query) {
        String q = fold(query);
        return fold(item.optString("title")).contains(q) || fold(item.optString("channel")).contains(q);
    }

    static String fold(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private JSONObject result(JSONObject item, String basis) throws JSONException {
        return new JSONObject().put("sourceId", item.getString("sourceId")).put("sourceUrl", url(item))
                .put("title", item.getString("title")).put("channel", item.getString("channel")).put("kind", "video")
                .put("thumbnailUrl", "").put("matchBasis", basis).put("durationSeconds", item.getInt("durationSeconds"));
    }

    private JSONObject search(Req r) throws JSONException {
        String q = r.query.getOrDefault("q", "").trim();
        if (q.length() < 2) throw new Fail(400, "Digite ao menos 2 caracteres.");
        int limit = Math.max(1, Math.min(50, intQuery(r, "limit", 15)));
        JSONArray results = new JSONArray();
        if ("true".equals(r.query.get("playlists"))) {
            for (JSONObject list : each(data.getJSONArray("publicPlaylists")))
                if (fold(list.getString("title")).contains(fold(q)) || q.contains(list.getString("id")))
                    results.put(new JSONObject().put("sourceId", list.getString("id")).put("kind", "playlist")
                            .put("sourceUrl", "https://www.youtube.com/playlist?list=" + list.getString("id"))
                            .put("title", list.getString("title")).put("channel", list.getJSONArray("tracks").length() + " faixas"));
        } else {
            JSONObject byId = catalog(videoId(q));
            if (byId != null) results.put(result(byId, ""));
            else for (JSONObject item : each(data.getJSONArray("catalog"))) {
                if (matches(item, q)) results.put(result(item, ""));
                else if (fold(item.optString("lyrics")).contains(fold(q))) results.put(result(item, "lyrics"));
            }
        }
        JSONArray limited = new JSONArray();
        for (int i = 0; i < Math.min(limit, results.length()); i++) limited.put(results.get(i));
        return new JSONObject().put("results", limited);
    }

    private JSONObject publicPlaylist(String url) throws JSONException {
        Matcher match = LIST_ID.matcher(url);
        if (!match.find()) throw new Fail(400, "Link de playlist inválido.");
        for (JSONObject list : each(data.getJSONArray("publicPlaylists")))
            if (list.getString("id").equals(match.group(1))) {
                JSONArray tracks = new JSONArray();
                for (String id : strings(list.getJSONArray("tracks"))) tracks.put(libraryTrack(catalog(id)));
                return new JSONObject().put("title", list.getString("title")).put("truncated", false).put("tracks", tracks);
            }
        throw new Fail(404, "Playlist não encontrada.");
    }

    JSONObject libraryTrack(JSONObject item) throws JSONException {
        return new JSONObject().put("sourceId", item.getString("sourceId")).put("sourceUrl", url(item))
                .put("title", item.getString("title")).put("channel", item.getString("channel"))
                .put("thumbnailUrl", "").put("durationSeconds", item.getInt("durationSeconds"));
    }

    private String playlistName(Req r) throws JSONException {
        String name = r.text("name").trim();
        if (name.isEmpty() || name.length() > 80) throw new Fail(400, "Informe o nome da playlist.");
        for (JSONObject other : each(r.room.getJSONArray("playlists")))
            if (other.getString("name").equalsIgnoreCase(name) && !other.getString("id").equals(r.var("playlist")))
                throw new Fail(409, "Já existe uma playlist com esse nome.");
        return name;
    }

    private JSONObject playlist(Req r) {
        JSONObject playlist = byId(r.room.optJSONArray("playlists"), r.var("playlist"));
        if (playlist == null) throw new Fail(404, "Playlist não encontrada.");
        return playlist;
    }

    private static JSONObject touch(JSONObject playlist) throws JSONException {
        return playlist.put("updatedAt", time(Instant.now()));
    }

    // ----------------------------------------------------------------------------------------
    // Music home, library, sync and music settings.

    private JSONObject captures() throws JSONException { return data.getJSONObject("captures"); }

    private JSONObject musicHome(Req r) throws JSONException {
        JSONArray picks = new JSONArray(), discover = new JSONArray();
        List<String> heard = new ArrayList<>();
        for (JSONObject played : each(r.room.getJSONArray("history"))) heard.add(played.optString("_sourceId"));
        for (JSONObject item : each(data.getJSONArray("catalog"))) {
            if (!heard.contains(item.getString("sourceId"))) picks.put(libraryTrack(item));
            for (String id : heard) {
                JSONObject base = catalog(id);
                if (base != null && base != item && base.getString("channel").equals(item.getString("channel")))
                    discover.put(libraryTrack(item).put("reason", "Porque tocou " + base.getString("channel")));
            }
        }
        JSONObject home = new JSONObject().put("picks", picks).put("discover", discover)
                .put("generatedAt", captures().optLong(r.principal() + ":generatedAt", System.currentTimeMillis()));
        JSONObject captured = captures().optJSONObject(r.principal());
        if (captured != null) {
            JSONObject tracks = new JSONObject();
            for (JSONObject shelf : each(captured.getJSONArray("shelves")))
                for (JSONObject item : each(shelf.optJSONArray("items"))) {
                    JSONObject known = catalog(item.optString("id"));
                    if (known != null) tracks.put(item.optString("id"), libraryTrack(known));
                }
            home.put("captured", captured).put("capturedTracks", tracks);
        }
        return home;
    }

    private JSONObject library(Req r) throws JSONException {
        String kind = r.query.getOrDefault("kind", "");
        JSONObject library = data.getJSONObject("youtubeLibrary");
        int offset = intQuery(r, "pageToken", 0);
        JSONArray source;
        if (kind.equals("playlists")) source = library.getJSONArray("playlists");
        else if (kind.equals("music-likes")) source = library.getJSONArray("likes");
        else if (kind.equals("tracks")) {
            JSONObject list = byId(library.getJSONArray("playlists"), r.query.getOrDefault("id", ""));
            if (list == null) throw new Fail(404, "Playlist não encontrada.");
            source = list.getJSONArray("tracks");
        } else throw new Fail(400, "Tipo de biblioteca inválido.");
        int page = kind.equals("playlists") ? 2 : 4;
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(source.length(), offset + page); i++) {
            if (kind.equals("playlists")) {
                JSONObject list = source.getJSONObject(i);
                items.put(new JSONObject().put("id", list.getString("id")).put("title", list.getString("title"))
                        .put("thumbnailUrl", "").put("count", list.getJSONArray("tracks").length()));
            } else items.put(libraryTrack(catalog(source.getString(i))));
        }
        return new JSONObject().put(kind.equals("playlists") ? "playlists" : "tracks", items)
                .put("nextPageToken", offset + page < source.length() ? String.valueOf(offset + page) : "");
    }

    private JSONObject syncPush(String method, String path, String authorization, JSONObject body) throws JSONException {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        JSONObject device = null;
        for (JSONObject candidate : each(data.getJSONArray("syncDevices"))) if (candidate.getString("_token").equals(token)) device = candidate;
        if (device == null) throw new Fail(401, "Conexão de música inválida.");
        if (!path.startsWith("/api/mobile/v1/") != device.getString("principal").equals("admin")) throw new Fail(401, "Conexão de música inválida.");
        switch (method) {
            case "GET": return new JSONObject().put("ok", true).put("device", device.getString("id"));
            case "DELETE": remove(data.getJSONArray("syncDevices"), device); return new JSONObject().put("ok", true);
            case "POST":
                if (body.has("problem")) device.put("problem", body.getString("problem"));
                else {
                    JSONObject snapshot = body.optJSONObject("snapshot");
                    if (snapshot == null || snapshot.optJSONArray("shelves") == null) throw new Fail(400, "Envio inválido.");
                    captures().put(device.getString("principal"), new JSONObject().put("capturedAt", time(Instant.now()))
                            .put("shelves", snapshot.getJSONArray("shelves")));
                    device.put("problem", JSONObject.NULL).put("lastSuccess", time(Instant.now()));
                }
                return new JSONObject().put("ok", true);
            default: throw new Fail(405, "Método não permitido.");
        }
    }

    private JSONObject musicSettings(Req r) throws JSONException {
        String key = r.principal() + "@" + r.room.getString("key");
        JSONObject all = data.getJSONObject("musicSettings");
        if (!all.has(key)) {
            JSONObject settings = new JSONObject().put("settings", new JSONObject().put("silent", false).put("showRequester", true)
                    .put("customName", "").put("nameMode", "imvu")).put("pendingLinkUntil", 0);
            if (r.admin()) settings.put("linkedAccount", data.getJSONObject("musicLink"));
            all.put(key, settings);
        }
        return all.getJSONObject(key);
    }

    private JSONObject musicSettingsView(Req r) throws JSONException { return clean(musicSettings(r)); }

    // ----------------------------------------------------------------------------------------
    // Helpers.

    void chat(JSONObject room, String name, String content, boolean self, boolean whisper, boolean command) throws JSONException {
        room.getJSONArray("chat").put(new JSONObject().put("id", nextId++).put("isSelf", self).put("displayName", name)
                .put("observedAt", time(Instant.now())).put("isWhisper", whisper).put("isCommand", command).put("content", content));
    }

    long nextId() { return nextId++; }

    String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    static int intQuery(Req r, String key, int fallback) {
        try { return Integer.parseInt(r.query.getOrDefault(key, "")); } catch (NumberFormatException e) { return fallback; }
    }

    private static JSONArray urls(JSONArray urls, int max) {
        if (urls == null || urls.length() == 0 || urls.length() > max) throw new Fail(400, "Lista de músicas inválida.");
        for (int i = 0; i < urls.length(); i++) if (!urls.optString(i).startsWith("https://")) throw new Fail(400, "Link inválido.");
        return urls;
    }

    static Iterable<JSONObject> each(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        return list;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    static JSONObject byId(JSONArray array, String id) {
        for (JSONObject item : each(array)) if (item.optString("id").equals(id)) return item;
        return null;
    }

    static JSONObject byCid(JSONArray array, String cid) {
        for (JSONObject item : each(array)) if (item.optString("cid").equals(cid)) return item;
        return null;
    }

    static boolean contains(JSONArray array, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) if (array.opt(i) == value || String.valueOf(array.opt(i)).equals(value)) return true;
        return false;
    }

    static void remove(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) if (array.opt(i) == value) { array.remove(i); return; }
    }

    /** An ISO-8601 UTC time as the app parses it, with exactly three fraction digits. */
    static String time(Instant at) { return TIME.format(at); }

    /** Clean copies of the newest entries of a list kept oldest first, newest first. */
    static JSONArray newestFirst(JSONArray all, int max) throws JSONException {
        JSONArray newest = new JSONArray();
        for (int i = all.length() - 1; i >= 0 && newest.length() < max; i--) newest.put(clean(all.getJSONObject(i)));
        return newest;
    }

    static JSONObject addItem(JSONArray array, JSONObject item) { array.put(item); return item; }

    /** A deep copy without the "_"-prefixed fields the stand-in keeps for itself. */
    static JSONObject clean(JSONObject value) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("_")) continue;
            Object item = value.get(key);
            copy.put(key, item instanceof JSONObject ? clean((JSONObject) item) : item instanceof JSONArray ? clean((JSONArray) item) : item);
        }
        return copy;
    }

    static JSONArray clean(JSONArray value) throws JSONException {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < value.length(); i++) {
            Object item = value.get(i);
            copy.put(item instanceof JSONObject ? clean((JSONObject) item) : item instanceof JSONArray ? clean((JSONArray) item) : item);
        }
        return copy;
    }

    private static Reply ok() { return Reply.json(200, new JSONObject(Map.of("ok", true))); }
}
