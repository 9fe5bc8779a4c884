/*
 * Wraps the bot server's HTTP API as Java methods, each building a path and optional JSON body and
 * making one call through ApiClient. Paths come from room() and playlist(), which percent-encode
 * each variable part with segment(); query values go through query(), and bodies are built by
 * object(). Every reply, including those of void methods, passes through parse. A body that is not
 * a JSON object therefore fails the call with BAD_RESPONSE even when its content would be
 * discarded. A few methods turn the JSON into Models types; the rest return the raw object for the
 * caller to read.
 */
package app.dranonix.control.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bot server's API, one blocking request a method through ApiClient. Room calls live under
 * /api/rooms/{room}/…, session-wide ones beside them under /api/…; ApiClient moves member sessions
 * to /api/mobile/v1/…. A reply that is not the JSON object expected is a BAD_RESPONSE.
 */
public final class AgentApi {
    /**
     * Anchored to 1–64 characters. For example, "lounge_2" passes, while "my room", an empty
     * string or a 65-character key fail.
     */
    private static final String ROOM_KEY = "^[A-Za-z0-9_-]{1,64}$";
    /**
     * Does all network I/O; this class only builds paths and bodies and parses replies.
     */
    private final ApiClient client;

    public AgentApi(ApiClient client) {
        this.client = client;
    }

    /** Room keys go unescaped into URLs, so only letters, digits, '_' and '-' pass. */
    public static boolean isValidRoomKey(String key) {
        // A null key is rejected before matching, so callers may pass unchecked values.
        return key != null && key.matches(ROOM_KEY);
    }

    // Session, member account and DJ access.

    public JSONObject memberAccount() throws ApiException { return get("/api/member/account"); }

    /**
     * POST with no body: ApiClient receives null for it.
     */
    public JSONObject memberActivity() throws ApiException { return send("POST", "/api/member/activity", null); }

    public JSONObject requestDj(String username) throws ApiException {
        // The username travels in the JSON body, not the URL, so it needs no encoding here.
        return send("POST", "/api/member/dj", object("username", username));
    }

    // Rooms and the bot.

    public List<Models.Room> rooms() throws ApiException {
        // rooms() filters on the way out. A missing "rooms" array yields an empty list, non-object
        // entries are skipped, and a room whose key fails isValidRoomKey is dropped. Every
        // returned key is therefore usable in room paths.
        List<Models.Room> rooms = new ArrayList<>();
        JSONArray items = roomsRaw().optJSONArray("rooms");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            Models.Room room = Models.room(item);
            if (isValidRoomKey(room.key)) rooms.add(room);
        }
        return rooms;
    }

    /**
     * Whole reply, unfiltered; rooms() reads only its "rooms" array from this.
     */
    public JSONObject roomsRaw() throws ApiException { return get("/api/rooms"); }

    public void createRoom(String imvuRoomId, String name, String account) throws ApiException {
        // The first argument is a body field sent as "roomId", unlike the room key that room()
        // puts into the path of later calls.
        send("POST", "/api/rooms", object("roomId", imvuRoomId, "name", name, "account", account));
    }

    public void renameRoom(String key, String name) throws ApiException {
        send("PUT", room(key), object("name", name));
    }

    public void setRoomAccount(String key, String accountId) throws ApiException {
        // Same PUT path as renameRoom, with only "account" in the body.
        send("PUT", room(key), object("account", accountId));
    }

    public void deleteRoom(String key) throws ApiException { send("DELETE", room(key), null); }

    /**
     * Same GET as stateRaw, turned into a BotState by Models.botState.
     */
    public Models.BotState state(String room) throws ApiException { return Models.botState(stateRaw(room)); }

    public JSONObject stateRaw(String room) throws ApiException { return get(room(room) + "/state"); }

    public void power(String room, boolean enabled) throws ApiException {
        send("POST", room(room) + "/bot/power", object("enabled", enabled));
    }

    public void reconnect(String room) throws ApiException { send("POST", room(room) + "/bot/reconnect", null); }

    public void autoReconnect(String room, boolean enabled) throws ApiException {
        send("POST", room(room) + "/bot/auto-reconnect", object("enabled", enabled));
    }

    public void changeRoom(String room, String newImvuRoomId) throws ApiException {
        send("POST", room(room) + "/bot/room", object("roomId", newImvuRoomId));
    }

    public void say(String room, String message) throws ApiException {
        send("POST", room(room) + "/bot/say", object("message", message));
    }

    public void autoDj(String room, boolean enabled) throws ApiException {
        send("POST", room(room) + "/autodj", object("enabled", enabled));
    }

    // Playback, queue and requests.

    public void pause(String room, Object songId, boolean paused) throws ApiException {
        // songId is passed into the JSON as given: a Number arrives as a JSON number and a String
        // as a JSON string.
        send("POST", room(room) + "/playback/pause", object("songId", songId, "paused", paused));
    }

    public void advance(String room, Object songId) throws ApiException {
        send("POST", room(room) + "/playback/advance", object("songId", songId));
    }

    public void seek(String room, Object songId, double positionSeconds) throws ApiException {
        // positionSeconds is a double, so fractions such as 12.5 reach the server. NaN or infinity
        // makes object() throw IllegalArgumentException before any request.
        send("POST", room(room) + "/playback/seek", object("songId", songId, "positionSeconds", positionSeconds));
    }

    public void equalizer(String room, Object songId, int bass, int mid, int treble) throws ApiException {
        send("POST", room(room) + "/playback/equalizer",
                object("songId", songId, "bass", bass, "mid", mid, "treble", treble));
    }

    public void queueOrder(String room, List<String> trackIds) throws ApiException {
        // The list becomes a JSON array in its iteration order, which is the order sent to the
        // server.
        send("PUT", room(room) + "/queue/order", object("trackIds", new JSONArray(trackIds)));
    }

    public void queueClear(String room) throws ApiException { send("DELETE", room(room) + "/queue", null); }

    public void queueRemove(String room, String trackId) throws ApiException {
        // segment keeps the id inside one path segment; for example, "a b/c" becomes "a%20b%2Fc".
        send("DELETE", room(room) + "/queue/" + segment(trackId), null);
    }

    public void queueAdd(String room, String sourceUrl) throws ApiException {
        send("POST", room(room) + "/queue", object("sourceUrl", sourceUrl));
    }

    public void queueBulk(String room, String batchId, List<String> sourceUrls) throws ApiException {
        // batchId goes in the body here, while updateMusicBatch puts it in the path.
        send("POST", room(room) + "/queue/bulk", object("batchId", batchId, "sourceUrls", new JSONArray(sourceUrls)));
    }

    public JSONObject submitMusic(String room, String requestKey, String action, String[] sourceUrls,
                                  String expectedCurrentId, String title) throws ApiException {
        // Arrays.asList throws NullPointerException for a null sourceUrls array before any
        // request. A null expectedCurrentId or title is left out of the body.
        return send("POST", room(room) + "/music-requests", object("requestKey", requestKey, "action", action,
                "sourceUrls", new JSONArray(Arrays.asList(sourceUrls)), "expectedCurrentId", expectedCurrentId,
                "title", title));
    }

    public JSONObject musicRequests(String room) throws ApiException { return get(room(room) + "/music-requests"); }

    public void updateMusicBatch(String room, String batchId, boolean retry, String idempotencyKey) throws ApiException {
        // retry true sends action "retry" and false sends "cancel"; no other action can be
        // produced.
        send("POST", room(room) + "/music-batches/" + segment(batchId),
                object("action", retry ? "retry" : "cancel", "idempotencyKey", idempotencyKey));
    }

    public List<Models.PlaybackHistoryItem> playbackHistory(String room) throws ApiException {
        return Models.playbackHistory(get(room(room) + "/history"));
    }

    public List<Models.PlaybackHistoryItem> playbackHistory(String room, int limit) throws ApiException {
        // limit is appended as a plain decimal, unencoded; for example, 20 gives
        // ".../history?limit=20". Zero or negative values are sent as they are.
        return Models.playbackHistory(get(room(room) + "/history?limit=" + limit));
    }

    public List<Models.SearchResult> related(String room, String trackId) throws ApiException {
        // Query encoding turns spaces into '+', the form encoding query strings expect.
        return Models.searchResults(get(room(room) + "/related?trackId=" + query(trackId)));
    }

    // Search and room playlists.

    public List<Models.SearchResult> search(String room, String query, int limit) throws ApiException {
        return search(room, query, limit, false);
    }

    public List<Models.SearchResult> search(String room, String query, int limit, boolean playlists) throws ApiException {
        // For example, query "lo fi", limit 10 and playlists true give
        // "/api/rooms/{key}/search?q=lo+fi&limit=10&playlists=true". With playlists false the last
        // parameter is omitted.
        return Models.searchResults(get(room(room) + "/search?q=" + query(query) + "&limit=" + limit
                + (playlists ? "&playlists=true" : "")));
    }

    public JSONObject publicPlaylist(String room, String url) throws ApiException {
        // The whole URL travels as one query value, so its own '?', '&' and '=' are encoded and
        // don't split the outer query.
        return get(room(room) + "/public-playlist?url=" + query(url));
    }

    public List<Models.RoomPlaylist> playlists(String room) throws ApiException {
        return Models.playlists(get(room(room) + "/playlists"));
    }

    public void playlistCreate(String room, String name) throws ApiException {
        send("POST", room(room) + "/playlists", object("name", name));
    }

    public void playlistRename(String room, String playlistId, String name) throws ApiException {
        // playlist() encodes both the room key and the playlist id into the path.
        send("PUT", playlist(room, playlistId), object("name", name));
    }

    public void playlistDelete(String room, String playlistId) throws ApiException {
        send("DELETE", playlist(room, playlistId), null);
    }

    public void playlistAddTrack(String room, String playlistId, String source) throws ApiException {
        send("POST", playlist(room, playlistId) + "/tracks", object("source", source));
    }

    public void playlistAddTracksBulk(String room, String playlistId, List<String> sourceUrls) throws ApiException {
        send("POST", playlist(room, playlistId) + "/tracks/bulk", object("sourceUrls", new JSONArray(sourceUrls)));
    }

    public void playlistRemoveTrack(String room, String playlistId, String trackId) throws ApiException {
        // Both the playlist id and the track id are encoded as separate path segments.
        send("DELETE", playlist(room, playlistId) + "/tracks/" + segment(trackId), null);
    }

    public void playlistEnqueue(String room, String playlistId, String receiptId, boolean shuffle,
                                List<String> trackIds) throws ApiException {
        // A null or empty list omits "trackIds" entirely rather than sending an empty array.
        send("POST", playlist(room, playlistId) + "/enqueue", object("receiptId", receiptId, "shuffle", shuffle,
                "trackIds", trackIds == null || trackIds.isEmpty() ? null : new JSONArray(trackIds)));
    }

    // Music library, YouTube selection, music sync and music settings.

    public JSONObject musicHome(String room) throws ApiException { return get(room(room) + "/music-home"); }

    /**
     * Session-wide: this call has no room segment, unlike musicHome.
     */
    public void refreshMusicHome() throws ApiException { send("POST", "/api/music-home/refresh", null); }

    public JSONObject youtubeLibrary(String kind, String id, String pageToken) throws ApiException {
        // For example, kind "playlist", id null and pageToken "abc" give
        // "/api/youtube/library?kind=playlist&pageToken=abc". A null kind still sends "kind=" with
        // an empty value.
        return get("/api/youtube/library?kind=" + query(kind) + (id == null ? "" : "&id=" + query(id))
                + (pageToken == null ? "" : "&pageToken=" + query(pageToken)));
    }

    public void syncYouTubeSelection(String selectionJson) throws ApiException {
        try {
            // The string is parsed locally first. Malformed JSON never reaches the network and
            // surfaces as a CLIENT error with status 0.
            send("PUT", "/api/music-home/selection", new JSONObject(selectionJson));
        } catch (JSONException e) {
            throw new ApiException(ApiException.Kind.CLIENT, 0, "Seleção do YouTube inválida.");
        }
    }

    public JSONObject musicSyncStatus() throws ApiException { return get("/api/music-home/sync"); }

    /**
     * Same path as musicSyncStatus; the two are told apart only by POST versus GET.
     */
    public JSONObject connectMusicSync() throws ApiException { return send("POST", "/api/music-home/sync", null); }

    public JSONObject musicSettings(String room) throws ApiException { return get(room(room) + "/music-settings"); }

    public JSONObject saveMusicSettings(String room, JSONObject body) throws ApiException {
        // body is sent unchanged; this class adds no fields to it.
        return send("PUT", room(room) + "/music-settings", body);
    }

    public JSONObject linkMusicAccount(String room) throws ApiException {
        // Link and unlink share one path and differ only by POST versus DELETE.
        return send("POST", room(room) + "/music-settings/link", null);
    }

    public JSONObject unlinkMusicAccount(String room) throws ApiException {
        return send("DELETE", room(room) + "/music-settings/link", null);
    }

    // Games.

    public Models.GamesData games(String room) throws ApiException { return Models.games(get(room(room) + "/games")); }

    public void gamesSettings(String room, boolean enabled, int questionSeconds, int turnSeconds, boolean hintsEnabled,
                              boolean initialHintEnabled, int stopSeconds, boolean stopAnnounceTurns,
                              boolean stopAiEnabled, int speedSeconds, int speedRounds, int guessSeconds,
                              int guessQuestions, int guessGuesses) throws ApiException {
        // All thirteen settings go in one PUT, each under a key matching its parameter name. They
        // are primitives, so no key is ever left out.
        send("PUT", room(room) + "/games/settings", object("enabled", enabled, "questionSeconds", questionSeconds,
                "turnSeconds", turnSeconds, "hintsEnabled", hintsEnabled, "initialHintEnabled", initialHintEnabled,
                "stopSeconds", stopSeconds, "stopAnnounceTurns", stopAnnounceTurns, "stopAiEnabled", stopAiEnabled,
                "speedSeconds", speedSeconds, "speedRounds", speedRounds, "guessSeconds", guessSeconds,
                "guessQuestions", guessQuestions, "guessGuesses", guessGuesses));
    }

    public JSONObject gamesManage(String room, JSONObject body) throws ApiException {
        return send("POST", room(room) + "/games", body);
    }

    public JSONObject gamesRoster(String room) throws ApiException { return get(room(room) + "/games/roster"); }

    // Panel: per-room features.

    public JSONObject djInvites(String room) throws ApiException { return get(room(room) + "/dj"); }

    public JSONObject approveDjRequest(String room, String requestId, String imvuRoomId) throws ApiException {
        // requestId is encoded into the path, while the second argument goes in the body as
        // "roomId".
        return send("POST", room(room) + "/dj/requests/" + segment(requestId) + "/approve", object("roomId", imvuRoomId));
    }

    public JSONObject declineDjRequest(String room, String requestId) throws ApiException {
        return send("POST", room(room) + "/dj/requests/" + segment(requestId) + "/decline", null);
    }

    public void revokeDjInvite(String room, String inviteId) throws ApiException {
        send("DELETE", room(room) + "/dj/invites/" + segment(inviteId), null);
    }

    public JSONObject saveAutopilot(String room, JSONObject settings) throws ApiException {
        return send("PUT", room(room) + "/autopilot", settings);
    }

    public JSONObject levels(String room) throws ApiException { return get(room(room) + "/levels"); }

    public JSONObject saveLevels(String room, JSONObject settings) throws ApiException {
        return send("PUT", room(room) + "/levels/settings", settings);
    }

    public JSONObject levelsPeople(String room, String query) throws ApiException {
        return get(room(room) + "/levels/people?q=" + query(query));
    }

    public JSONObject levelsAdjust(String room, JSONObject body) throws ApiException {
        return send("POST", room(room) + "/levels/adjust", body);
    }

    public JSONObject commandsHistory(String room, int limit) throws ApiException {
        return get(room(room) + "/commands/history?limit=" + limit);
    }

    public JSONObject commandsPermissions(String room) throws ApiException { return get(room(room) + "/commands/permissions"); }

    public JSONObject commandsControl(String room) throws ApiException { return get(room(room) + "/commands/control"); }

    public JSONObject commandsDranonix() throws ApiException { return get("/api/commands/dranonix"); }

    public JSONObject saveCommandsDranonix(List<String> commands) throws ApiException {
        return send("PUT", "/api/commands/dranonix", object("commands", new JSONArray(commands)));
    }

    public JSONObject setCommandsControlEnabled(String room, boolean enabled) throws ApiException {
        return send("PUT", room(room) + "/commands/control", object("enabled", enabled));
    }

    public JSONObject addControlUser(String room, JSONObject user) throws ApiException {
        return send("POST", room(room) + "/commands/control/users", user);
    }

    public void removeControlUser(String room, String userId) throws ApiException {
        send("DELETE", room(room) + "/commands/control/users/" + segment(userId), null);
    }

    public JSONObject saveCommandPermission(String room, String command, JSONObject permission) throws ApiException {
        // The command name becomes a path segment, so spaces or '/' in it are encoded rather than
        // changing the path.
        return send("PUT", room(room) + "/commands/permissions/" + segment(command), permission);
    }

    public JSONObject social(String room) throws ApiException { return get(room(room) + "/social"); }

    public void socialSave(String room, String section, JSONObject body) throws ApiException {
        // section is encoded into the path and picks which sub-resource of /social the body
        // replaces.
        send("PUT", room(room) + "/social/" + segment(section), body);
    }

    public JSONObject saveMemoryFact(String room, JSONObject fact) throws ApiException {
        return send("POST", room(room) + "/social/memory", fact);
    }

    public void clearRoomMemory(String room) throws ApiException { send("DELETE", room(room) + "/social/memory", null); }

    public JSONObject aiHealth(String room) throws ApiException { return get(room(room) + "/ai/health"); }

    public JSONObject dances(String room) throws ApiException { return get(room(room) + "/dances"); }

    public JSONObject saveDances(String room, JSONArray dances) throws ApiException {
        return send("PUT", room(room) + "/dances", object("dances", dances));
    }

    public JSONObject checkDance(String room, String name, boolean runInRoom) throws ApiException {
        // runInRoom is sent under the key "run".
        return send("POST", room(room) + "/dances/check", object("name", name, "run", runInRoom));
    }

    public JSONObject security(String room) throws ApiException { return get(room(room) + "/security"); }

    public JSONObject toggleRaidShield(String room, boolean active) throws ApiException {
        return send("POST", room(room) + "/security/raid-shield", object("active", active));
    }

    public JSONObject saveSecurity(String room, JSONObject policy) throws ApiException {
        return send("PUT", room(room) + "/security/policy", policy);
    }

    public void unblockSecurityCid(String room, String cid) throws ApiException {
        send("DELETE", room(room) + "/security/cids/" + segment(cid), null);
    }

    public JSONObject chatMessages(String room, String day, String query, long beforeId) throws ApiException {
        // day and q are always present, a null becoming an empty value. beforeId is added only
        // when positive, so 0 or a negative value leaves it out.
        return get(room(room) + "/chat?day=" + query(day) + "&q=" + query(query)
                + (beforeId > 0 ? "&beforeId=" + beforeId : ""));
    }

    // Panel: system and global.

    public JSONObject aiKeys() throws ApiException { return get("/api/ai/keys"); }

    public JSONObject addAiKey(String provider, String label, String secret) throws ApiException {
        // provider, label and secret go in the JSON body, never into the URL.
        return send("POST", "/api/ai/keys", object("provider", provider, "label", label, "secret", secret));
    }

    public JSONObject toggleAiKey(String keyId, boolean enabled) throws ApiException {
        return send("PUT", "/api/ai/keys/" + segment(keyId), object("enabled", enabled));
    }

    public JSONObject deleteAiKey(String keyId) throws ApiException {
        return send("DELETE", "/api/ai/keys/" + segment(keyId), null);
    }

    public JSONObject accounts() throws ApiException { return get("/api/accounts"); }

    public JSONObject addAccount(String accountId, String username, String password) throws ApiException {
        // accountId is sent under "id".
        return send("POST", "/api/accounts", object("id", accountId, "username", username, "password", password));
    }

    public void deleteAccount(String accountId) throws ApiException {
        send("DELETE", "/api/accounts/" + segment(accountId), null);
    }

    public JSONObject cache(String room) throws ApiException { return get(room(room) + "/cache"); }

    public void setDeleteAfterPlayback(String room, boolean enabled) throws ApiException {
        // This writes to the room's general /settings path, not to /cache/settings like
        // saveCacheSettings.
        send("PUT", room(room) + "/settings", object("deleteAfterPlayback", enabled));
    }

    public JSONObject saveCacheSettings(String room, JSONObject settings) throws ApiException {
        return send("PUT", room(room) + "/cache/settings", settings);
    }

    public JSONObject cleanupCache(String room) throws ApiException { return send("POST", room(room) + "/cache/cleanup", null); }

    public JSONObject systemHealth(String room) throws ApiException { return get(room(room) + "/system/health"); }

    public JSONObject backups(String room) throws ApiException { return get(room(room) + "/system/backups"); }

    public JSONObject systemAction(String room, String action) throws ApiException {
        return send("POST", room(room) + "/system/actions", object("action", action));
    }

    public JSONObject createBackup(String room) throws ApiException { return send("POST", room(room) + "/system/backups", null); }

    public JSONObject restoreBackup(String room, String fileName) throws ApiException {
        return send("POST", room(room) + "/system/backups/restore", object("fileName", fileName));
    }

    public JSONObject subscribers() throws ApiException { return get("/api/subscribers"); }

    public JSONObject subscriberAction(JSONObject body) throws ApiException { return send("POST", "/api/subscribers", body); }

    // Requests.

    private JSONObject get(String path) throws ApiException {
        // Uses ApiClient.get with its own timeout, while send always passes
        // ApiClient.DEFAULT_TIMEOUT_MS.
        return parse(client.get(path));
    }

    private JSONObject send(String method, String path, JSONObject body) throws ApiException {
        return parse(client.request(method, path, body, ApiClient.DEFAULT_TIMEOUT_MS));
    }

    /** Every answer is one JSON object; anything else is a bad reply. */
    private static JSONObject parse(ApiClient.Response response) throws ApiException {
        try {
            // new JSONObject throws JSONException for a JSON array, a bare value or malformed
            // text, and each of these becomes BAD_RESPONSE.
            return new JSONObject(response.body);
        } catch (JSONException e) {
            throw badResponse();
        }
    }

    /**
     * A new exception with status 0 and a fixed message is built on every call.
     */
    private static ApiException badResponse() {
        return new ApiException(ApiException.Kind.BAD_RESPONSE, 0, "Resposta inesperada do servidor.");
    }

    /**
     * For example, key "lounge_2" gives "/api/rooms/lounge_2"; characters allowed by ROOM_KEY need
     * no encoding and pass through unchanged.
     */
    private static String room(String key) { return "/api/rooms/" + segment(key); }

    private static String playlist(String room, String playlistId) {
        return room(room) + "/playlists/" + segment(playlistId);
    }

    /**
     * URLEncoder does form encoding and writes spaces as '+', which a path would keep literally,
     * so '+' is replaced by %20. A real '+' in the input was already %2B and is unaffected. For
     * example, "rock & roll" → "rock+%26+roll" → "rock%20%26%20roll".
     */
    private static String segment(String value) { return query(value).replace("+", "%20"); }

    private static String query(String value) {
        try {
            // Null becomes an empty string, so a missing value yields "q=" rather than "null".
            // Every Java platform supports UTF-8, so the catch below is not reached in practice.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds {k1: v1, k2: v2, …}; a null value leaves its key out. */
    private static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // pairs must alternate String keys and values. An odd count throws
            // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
            // Values go in as given, so JSONObject, JSONArray, Boolean and Number nest directly. A
            // JSONException, such as for a NaN double, is rethrown unchecked.
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
