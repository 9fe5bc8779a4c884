/*
 * Turns JSON objects from the control server into plain mutable data holders for rooms, bot
 * playback state, search results, playlists, playback history and games. Every parser reads
 * through the small helpers text, flag, number and join. These map a null object, a missing key or
 * JSON null to an empty string, false or a caller-given fallback, so the parsers seldom test for
 * absence themselves. Most list parsers drop entries that lack a key field such as id, sourceUrl
 * or title. botState also caps how many array entries it reads.
 */
package app.dranonix.control.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Models {
    private Models() {}

    public static final class Room {
        public String key = "", name = "", roomId = "", status = "";
    }

    public static final class Track {
        public String id = "", title = "", sourceUrl = "", requestedBy = "", thumbnailUrl = "";
        /**
         * Holds the id value exactly as it appeared in the JSON (number, string or anything else),
         * while id holds its text form from text().
         */
        public Object rawId;
        /**
         * -1 stands for a missing or non-numeric duration, as set by track().
         */
        public double durationSeconds = -1;
    }

    public static final class BotState {
        public boolean enabled, ready, autoDjEnabled, autoDjPreparing, autoDjAvailable, roomChanging;
        public String status = "", roomId = "", lastError = "";
        public Track nowPlaying;
        /**
         * Set to true only when the stream object carried a transport object; positionSeconds and
         * paused are filled only in that case.
         */
        public boolean hasTransport;
        public double positionSeconds;
        public boolean paused;
        public List<Track> queue = new ArrayList<>();
        public List<PreparingTrack> preparingQueue = new ArrayList<>();
        public List<MusicBatch> recentBatches = new ArrayList<>();
        /**
         * botState replaces this with the server's maxPendingRequests, falling back to 200 when
         * the key is missing or not an int.
         */
        public int maxPendingRequests = 200;
        /**
         * Stays -1 when the response has no stream object or no numeric listenerCount.
         */
        public int listenerCount = -1;
    }

    public static final class PreparingTrack {
        public final String id;
        public final String title;
        PreparingTrack(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public static final class MusicBatch {
        public String id, title;
        public boolean finished, interruptedByRestart, shuffled;
        public int attempt;
        /**
         * Filled from the batch's counts object and left at zero when that object is absent;
         * retryable also includes cancelled.
         */
        public int total, verified, preparing, added, duplicate, unavailable, outOfLimit, cancelled, interrupted, retryable;
        /**
         * One formatted line per batch item, built in botState from the item's position, title,
         * status label and optional message.
         */
        public final List<String> details = new ArrayList<>();
    }

    public static final class PlaybackHistoryItem {
        public String id = "", title = "", sourceUrl = "", thumbnailUrl = "", requestedBy = "", endReason = "", finishedAt = "";
        public double durationSeconds = -1;
    }

    public static final class GamesData {
        /**
         * These initial values match the defaults games() uses when the settings object or a
         * single key is missing.
         */
        public boolean enabled, hintsEnabled = true, initialHintEnabled = true;
        public int speedSeconds = 20, speedRounds = 10, guessSeconds = 30, guessQuestions = 10, guessGuesses = 3, stopSeconds = 10, questionSeconds = 30, turnSeconds = 30;
        public boolean stopAnnounceTurns = false, stopAiEnabled = true;
        public JSONObject raw = new JSONObject();
        public ActiveGame active;
        public List<RecentGame> recent = new ArrayList<>();
    }

    public static final class ActiveGame {
        public String title = "", phase = "", cityPhase = "", round = "", totalRounds = "";
        public List<Player> players = new ArrayList<>();
        public String questionText = "", answeredCount = "";
        public List<String> options = new ArrayList<>();
        public String turnName = "", prompt = "", word = "", mistakes = "", letters = "";
    }

    public static final class Player {
        public String name = "", points = "";
        public int correct;
    }

    public static final class RecentGame {
        public String kind = "", summary = "", at = "", players = "";
    }

    public static final class SearchResult {
        public String sourceId = "", sourceUrl = "", title = "", channel = "", kind = "", thumbnailUrl = "", matchBasis = "";
        public double durationSeconds = -1;
    }

    public static final class RoomPlaylist {
        public String id = "", name = "", updatedAt = "";
        public List<Track> tracks = new ArrayList<>();
    }

    public static String extractVideoId(String value) {
        String text = value == null ? "" : value.trim();
        if (text.matches("^[A-Za-z0-9_-]{11}$")) return text;
        Matcher match = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{11})").matcher(text);
        return match.find() ? match.group(1) : "";
    }

    /**
     * Reads any value as display text. A null object, a missing key or JSON null gives an empty
     * string, an array is flattened by join, and numbers or booleans use their string form, so 3
     * becomes "3".
     */
    static String text(JSONObject object, String key) {
        if (object == null) return "";
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONArray) return join((JSONArray) value);
        return String.valueOf(value);
    }

    static boolean flag(JSONObject object, String key) { return object != null && object.optBoolean(key, false); }

    /**
     * Only a real JSON number is used; a numeric string such as "12", a missing key or a null
     * object returns fallback.
     */
    static double number(JSONObject object, String key, double fallback) {
        if (object == null) return fallback;
        Object value = object.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /**
     * Joins entries with ", ", using the name field of objects that have one and skipping entries
     * that turn into empty text. For ["a", {"name":"b"}, null] it returns "a, b".
     */
    static String join(JSONArray array) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            String item = value instanceof JSONObject && ((JSONObject) value).has("name") ? text((JSONObject) value, "name") : (value == null || value == JSONObject.NULL ? "" : String.valueOf(value));
            if (item.isEmpty()) continue;
            if (builder.length() > 0) builder.append(", ");
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * roomId and status come from the nested bot object and stay empty when it is absent; a room
     * without a name shows its key instead.
     */
    static Room room(JSONObject value) {
        Room room = new Room();
        room.key = text(value, "key");
        room.name = text(value, "name");
        JSONObject bot = value.optJSONObject("bot");
        room.roomId = text(bot, "roomId");
        room.status = text(bot, "status");
        if (room.name.isEmpty()) room.name = room.key;
        return room;
    }

    /**
     * A null object gives null, so callers must check; every caller in this class also discards
     * tracks whose id text is empty.
     */
    static Track track(JSONObject value) {
        if (value == null) return null;
        Track track = new Track();
        track.rawId = value.opt("id");
        track.id = text(value, "id");
        track.title = text(value, "title");
        track.thumbnailUrl = text(value, "thumbnailUrl");
        track.sourceUrl = text(value, "sourceUrl");
        track.requestedBy = text(value, "requestedBy");
        track.durationSeconds = number(value, "durationSeconds", -1);
        return track;
    }

    static BotState botState(JSONObject value) {
        BotState state = new BotState();
        // The bot, autoDj and stream sections are each optional; flags read from a missing section
        // stay false and strings stay empty.
        JSONObject bot = value.optJSONObject("bot");
        state.enabled = flag(bot, "enabled");
        state.status = text(bot, "status");
        state.roomId = text(bot, "roomId");
        state.roomChanging = flag(bot, "roomChanging");
        JSONObject autoDj = value.optJSONObject("autoDj");
        // Tells a missing autoDj section apart from one that is present but disabled.
        state.autoDjAvailable = autoDj != null;
        state.autoDjEnabled = flag(autoDj, "enabled");
        state.autoDjPreparing = flag(autoDj, "preparing");
        state.lastError = text(bot, "lastError");
        state.nowPlaying = track(value.optJSONObject("nowPlaying"));
        // A nowPlaying object without an id is treated as nothing playing.
        if (state.nowPlaying != null && state.nowPlaying.id.isEmpty()) state.nowPlaying = null;
        JSONArray queue = value.optJSONArray("queue");
        if (queue != null) for (int i = 0; i < queue.length(); i++) {
            Track track = track(queue.optJSONObject(i));
            if (track != null && !track.id.isEmpty()) state.queue.add(track);
        }
        JSONArray preparing = value.optJSONArray("preparingQueue");
        if (preparing != null) {
            // Only the first 100 array positions are inspected, even if fewer than 100 were
            // accepted. An entry is kept only with a non-empty id and title and a status of
            // received or preparing.
            for (int i = 0; i < Math.min(preparing.length(), 100); i++) {
                JSONObject item = preparing.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id");
                String title = item.optString("title");
                String status = item.optString("status");
                if (!id.isEmpty() && !title.isEmpty() && ("received".equals(status) || "preparing".equals(status))) state.preparingQueue.add(new PreparingTrack(id, title));
            }
        }
        state.maxPendingRequests = value.optInt("maxPendingRequests", 200);
        JSONArray batches = value.optJSONArray("recentBatches");
        if (batches != null) {
            // Only the first six array positions are read, and an entry skipped for lacking an id
            // still uses up one of those six.
            for (int i = 0; i < Math.min(batches.length(), 6); i++) {
                JSONObject source = batches.optJSONObject(i);
                if (source == null || text(source, "id").isEmpty()) continue;
                MusicBatch batch = new MusicBatch();
                batch.id = text(source, "id");
                batch.title = text(source, "playlistName");
                // The title prefers playlistName, then title, then the literal Playlist.
                if (batch.title.isEmpty()) batch.title = source.optString("title", "Playlist");
                batch.finished = flag(source, "finished");
                batch.interruptedByRestart = flag(source, "interruptedByRestart");
                batch.shuffled = flag(source, "shuffled");
                batch.attempt = source.optInt("attempt", 1);
                JSONObject counts = source.optJSONObject("counts");
                if (counts != null) {
                    batch.total = counts.optInt("total");
                    batch.verified = counts.optInt("verified");
                    // When preparing is absent it is derived as total minus verified, never below
                    // zero: total 10 and verified 4 give 6.
                    batch.preparing = counts.optInt("preparing", Math.max(0, batch.total - batch.verified));
                    batch.added = counts.optInt("added");
                    batch.duplicate = counts.optInt("duplicate");
                    batch.unavailable = counts.optInt("unavailable");
                    batch.outOfLimit = counts.optInt("outOfLimit");
                    batch.cancelled = counts.optInt("cancelled");
                    batch.interrupted = counts.optInt("interrupted");
                    // Cancelled items count as retryable on top of the server's own count:
                    // retryable 2 and cancelled 3 give 5.
                    batch.retryable = counts.optInt("retryable") + batch.cancelled;
                }
                JSONArray items = source.optJSONArray("items");
                // Up to 200 items become detail lines. Numbering follows the array position, so a
                // skipped non-object entry leaves a gap in the numbers.
                if (items != null) for (int itemIndex = 0; itemIndex < Math.min(items.length(), 200); itemIndex++) {
                    JSONObject item = items.optJSONObject(itemIndex);
                    if (item != null) {
                        String status = text(item, "status");
                        String reason = text(item, "reason");
                        // The label is chosen by precedence. A queued or playing status comes
                        // first, then a cancelled status, then the reasons duplicate, out_of_limit
                        // and interrupted, then a failed status. Anything else gets the
                        // in-preparation label.
                        String label = "queued".equals(status) || "playing".equals(status) ? "Adicionada" : "cancelled".equals(status) ? "Cancelada" : "duplicate".equals(reason) ? "Duplicada" : "out_of_limit".equals(reason) ? "Fora do limite" : "interrupted".equals(reason) ? "Para retomar" : "failed".equals(status) ? "Indisponível" : "Em preparo";
                        String message = text(item, "message");
                        // The third item with a message reads like "03. Title · label — message";
                        // without a message the dash part is omitted.
                        batch.details.add(String.format(Locale.ROOT, "%02d. %s · %s%s", itemIndex + 1, text(item, "title"), label, message.isEmpty() ? "" : " — " + message));
                    }
                }
                state.recentBatches.add(batch);
            }
        }
        JSONObject stream = value.optJSONObject("stream");
        if (stream != null) {
            state.ready = flag(stream, "ready");
            // The cast truncates a fractional count; a missing or non-numeric count stays -1.
            state.listenerCount = (int) number(stream, "listenerCount", -1);
            JSONObject transport = stream.optJSONObject("transport");
            if (transport != null) {
                state.hasTransport = true;
                // A transport object without a numeric positionSeconds reports position 0.
                state.positionSeconds = number(transport, "positionSeconds", 0);
                state.paused = flag(transport, "paused");
            }
        }
        return state;
    }

    /**
     * A missing results array gives an empty list, and results without a sourceUrl are discarded.
     */
    static List<SearchResult> searchResults(JSONObject value) {
        List<SearchResult> results = new ArrayList<>();
        JSONArray items = value.optJSONArray("results");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject source = items.optJSONObject(i);
            if (source == null) continue;
            SearchResult item = new SearchResult();
            item.sourceId = text(source, "sourceId");
            item.sourceUrl = text(source, "sourceUrl");
            item.title = text(source, "title");
            item.channel = text(source, "channel");
            item.kind = text(source, "kind");
            item.thumbnailUrl = text(source, "thumbnailUrl");
            item.matchBasis = text(source, "matchBasis");
            item.durationSeconds = number(source, "durationSeconds", -1);
            if (!item.sourceUrl.isEmpty()) results.add(item);
        }
        return results;
    }

    /**
     * A missing playlists array gives an empty list. Tracks without an id are left out of their
     * playlist, and playlists without an id are left out of the result.
     */
    static List<RoomPlaylist> playlists(JSONObject value) {
        List<RoomPlaylist> result = new ArrayList<>();
        JSONArray items = value.optJSONArray("playlists");
        if (items == null) return result;
        for (int i = 0; i < items.length(); i++) {
            JSONObject source = items.optJSONObject(i);
            if (source == null) continue;
            RoomPlaylist playlist = new RoomPlaylist();
            playlist.id = text(source, "id");
            playlist.name = text(source, "name");
            playlist.updatedAt = text(source, "updatedAt");
            JSONArray tracks = source.optJSONArray("tracks");
            if (tracks != null) for (int j = 0; j < tracks.length(); j++) {
                Track track = track(tracks.optJSONObject(j));
                if (track != null && !track.id.isEmpty()) playlist.tracks.add(track);
            }
            if (!playlist.id.isEmpty()) result.add(playlist);
        }
        return result;
    }

    /**
     * Reads the history array, or the entries array when history is absent. Entries without a
     * title are discarded.
     */
    static List<PlaybackHistoryItem> playbackHistory(JSONObject value) {
        List<PlaybackHistoryItem> result = new ArrayList<>();
        JSONArray items = value.optJSONArray("history");
        if (items == null) items = value.optJSONArray("entries");
        if (items == null) return result;
        for (int i = 0; i < items.length(); i++) {
            JSONObject source = items.optJSONObject(i);
            if (source == null) continue;
            PlaybackHistoryItem item = new PlaybackHistoryItem();
            item.id = text(source, "id");
            item.title = text(source, "title");
            item.sourceUrl = text(source, "sourceUrl");
            item.thumbnailUrl = text(source, "thumbnailUrl");
            item.requestedBy = text(source, "requestedBy");
            item.endReason = text(source, "endReason");
            item.finishedAt = text(source, "finishedAt");
            item.durationSeconds = number(source, "durationSeconds", -1);
            if (!item.title.isEmpty()) result.add(item);
        }
        return result;
    }

    public static GamesData games(JSONObject value) {
        GamesData data = new GamesData();
        // The whole source object is kept alongside the parsed fields.
        data.raw = value;
        JSONObject settings = value.optJSONObject("settings");
        data.enabled = flag(settings, "enabled");
        // Each setting falls back to the same default as its field initializer when settings or
        // the key is missing.
        data.hintsEnabled = settings == null || settings.optBoolean("hintsEnabled", true);
        data.initialHintEnabled = settings == null || settings.optBoolean("initialHintEnabled", true);
        data.stopSeconds = settings == null ? 10 : settings.optInt("stopSeconds", 10);
        data.stopAnnounceTurns = settings != null && settings.optBoolean("stopAnnounceTurns");
        data.stopAiEnabled = settings == null || settings.optBoolean("stopAiEnabled", true);
        data.speedSeconds = settings == null ? 20 : settings.optInt("speedSeconds", 20);
        data.speedRounds = settings == null ? 10 : settings.optInt("speedRounds", 10);
        data.guessSeconds = settings == null ? 30 : settings.optInt("guessSeconds", 30);
        data.guessQuestions = settings == null ? 10 : settings.optInt("guessQuestions", 10);
        data.guessGuesses = settings == null ? 3 : settings.optInt("guessGuesses", 3);
        // These two go through number, so only a JSON number is used, a fractional value is
        // truncated and anything else gives 30.
        data.questionSeconds = (int) Models.number(settings,"questionSeconds",30);
        data.turnSeconds = (int) Models.number(settings,"turnSeconds",30);
        JSONObject source = value.optJSONObject("active");
        if (source != null) {
            ActiveGame active = new ActiveGame();
            active.title = text(source, "title");
            active.phase = text(source, "phase");
            active.round = text(source, "round");
            JSONObject city = source.optJSONObject("city");
            if (city != null) {
                active.cityPhase = text(city, "phase");
                // When a city object exists, its round replaces the top-level round, and a city
                // round that is zero or missing blanks it.
                active.round = city.optInt("round") > 0 ? text(city, "round") : "";
            }
            active.totalRounds = text(source, "totalRounds");
            // A total of "0" is shown as no total at all.
            if (active.totalRounds.equals("0")) active.totalRounds = "";
            JSONArray players = source.optJSONArray("players");
            if (players != null) for (int i = 0; i < players.length(); i++) {
                JSONObject item = players.optJSONObject(i);
                if (item == null) continue;
                Player player = new Player();
                player.name = text(item, "name");
                player.points = text(item, "points");
                Object correct = item.opt("correct");
                // Accepts either a count or a boolean: 3 stays 3, -2 clamps to 0, true gives 1 and
                // anything else gives 0.
                player.correct = correct instanceof Number
                        ? Math.max(0, ((Number) correct).intValue())
                        : Boolean.TRUE.equals(correct) ? 1 : 0;
                active.players.add(player);
            }
            JSONObject question = source.optJSONObject("question");
            if (question != null) {
                active.questionText = text(question, "text");
                JSONArray options = question.optJSONArray("options");
                // Each option is stored through String.valueOf, in array order.
                if (options != null) for (int i = 0; i < options.length(); i++) active.options.add(String.valueOf(options.opt(i)));
            }
            active.answeredCount = text(source, "answeredCount");
            active.turnName = text(source, "turnName");
            active.prompt = text(source, "prompt");
            active.word = text(source, "word");
            active.mistakes = text(source, "mistakes");
            active.letters = text(source, "letters");
            data.active = active;
        }
        JSONArray recent = value.optJSONArray("recent");
        // Every object entry is kept; a players array is flattened to a comma-separated string by
        // text and join.
        if (recent != null) for (int i = 0; i < recent.length(); i++) {
            JSONObject item = recent.optJSONObject(i);
            if (item == null) continue;
            RecentGame game = new RecentGame();
            game.kind = text(item, "kind");
            game.summary = text(item, "summary");
            game.at = text(item, "at");
            game.players = text(item, "players");
            data.recent.add(game);
        }
        return data;
    }
}
