/*
 * Turns an untyped tree of maps and lists, such as parsed JSON, into a bounded and validated list
 * of music shelves, and turns that back into a tree. fromTree walks the root's "shelves" list,
 * cleans each shelf title and hands every raw item to parseItem. parseItem checks the id against a
 * pattern for its kind and builds the item's link. clean limits display text, and sanitizeTime
 * limits the capture time. toTree writes the same keys that fromTree reads, adds a version key and
 * leaves out url, so parsing rebuilds links from kind and id.
 */
package app.dranonix.control.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class YouTubeSelection {
    public static final int MAX_SHELVES = 10;
    public static final int MAX_ITEMS_PER_SHELF = 18;
    public static final int MAX_JSON_CHARS = 128 * 1024;
    static final int MAX_SHELF_TITLE = 80;
    static final int MAX_TITLE = 120;
    static final int MAX_SUBTITLE = 160;
    /**
     * One day is 86,400,000 ms.
     */
    private static final long MAX_AGE_MS = 24 * 60 * 60 * 1000L;
    /**
     * The id must be exactly 11 characters from the letters, digits, '_' and '-'.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    private static final Pattern LIST_ID = Pattern.compile("^[A-Za-z0-9_-]{10,64}$");
    private static final Pattern ALBUM_ID = Pattern.compile("^MPRE[A-Za-z0-9_-]{4,60}$");
    private static final Pattern ARTIST_ID = Pattern.compile("^UC[A-Za-z0-9_-]{10,40}$");
    // Bidirectional control, zero-width and BOM characters stripped from display text.
    private static final Pattern BIDI = Pattern.compile("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069\\u200b-\\u200d\\ufeff]");

    /**
     * Of these kinds, only SONG makes queueable() true.
     */
    public enum Kind { SONG, ALBUM, PLAYLIST, ARTIST }

    public static final class Shelf {
        public final String title;
        public final List<Item> items;
        /**
         * unmodifiableList gives a read-only view of the passed list and does not copy it.
         */
        Shelf(String title, List<Item> items) { this.title = title; this.items = Collections.unmodifiableList(items); }
    }

    public static final class Item {
        public final Kind kind;
        public final String id;
        public final String title;
        public final String subtitle;
        public final String thumbnailUrl;
        public final String url;
        Item(Kind kind, String id, String title, String subtitle, String thumbnailUrl, String url) {
            this.kind = kind; this.id = id; this.title = title; this.subtitle = subtitle; this.thumbnailUrl = thumbnailUrl; this.url = url;
        }
        public boolean queueable() { return kind == Kind.SONG; }
    }

    public final List<Shelf> shelves;
    /**
     * This is null when the tree has no Boolean under "loggedIn", and toTree then leaves that key
     * out.
     */
    public final Boolean loggedIn;
    public final long capturedAtMs;

    private YouTubeSelection(List<Shelf> shelves, Boolean loggedIn, long capturedAtMs) {
        this.shelves = Collections.unmodifiableList(shelves); this.loggedIn = loggedIn; this.capturedAtMs = capturedAtMs;
    }

    public int itemCount() { int n = 0; for (Shelf s : shelves) n += s.items.size(); return n; }

    /**
     * Returns null when the root is not a map, "shelves" is not a list, or no shelf keeps at least
     * one item.
     */
    public static YouTubeSelection fromTree(Object tree, long capturedAtMs, long nowMs) {
        if (!(tree instanceof Map<?, ?>)) return null;
        Map<?, ?> root = (Map<?, ?>) tree;
        Object rawShelves = root.get("shelves");
        if (!(rawShelves instanceof List<?>)) return null;
        Boolean logged = root.get("loggedIn") instanceof Boolean ? (Boolean) root.get("loggedIn") : null;
        List<Shelf> out = new ArrayList<>();
        for (Object shelfObj : (List<?>) rawShelves) {
            // The cap counts shelves that were kept, not raw entries, so skipped malformed shelves
            // do not use up the ten slots.
            if (out.size() >= MAX_SHELVES) break;
            if (!(shelfObj instanceof Map<?, ?>)) continue;
            Map<?, ?> rawShelf = (Map<?, ?>) shelfObj;
            Object rawItems = rawShelf.get("items");
            if (!(rawItems instanceof List<?>)) continue;
            String title = clean(rawShelf.get("title"), MAX_SHELF_TITLE);
            List<Item> items = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Object itemObj : (List<?>) rawItems) {
                // This cap also counts only accepted unique items, so dropped or duplicate entries
                // do not shorten the shelf.
                if (items.size() >= MAX_ITEMS_PER_SHELF) break;
                Item item = parseItem(itemObj);
                if (item == null) continue;
                // The key includes the kind, so one id under two kinds gives two items. The seen
                // set is new for each shelf, so duplicates are removed only within a shelf.
                String key = item.kind + ":" + item.id;
                if (seen.add(key)) items.add(item);
            }
            // A shelf left with no items is dropped. A title that is blank after cleaning becomes
            // the fallback name.
            if (!items.isEmpty()) out.add(new Shelf(title.isEmpty() ? "Sem nome" : title, items));
        }
        if (out.isEmpty()) return null;
        return new YouTubeSelection(out, logged, sanitizeTime(capturedAtMs, nowMs));
    }

    private static Item parseItem(Object obj) {
        if (!(obj instanceof Map<?, ?>)) return null;
        Map<?, ?> raw = (Map<?, ?>) obj;
        String title = clean(raw.get("title"), MAX_TITLE);
        if (title.isEmpty()) return null;
        // A missing or non-string id becomes "", which fails every id pattern, so the item is
        // rejected.
        String id = raw.get("id") instanceof String ? (String) raw.get("id") : "";
        String declared = raw.get("kind") instanceof String ? ((String) raw.get("kind")).toLowerCase(Locale.ROOT) : "";
        Kind kind; String url;
        switch (declared) {
            // "video" is treated as a song, and both use the watch link.
            case "song": case "video":
                if (!VIDEO_ID.matcher(id).matches()) return null;
                kind = Kind.SONG; url = "https://music.youtube.com/watch?v=" + id; break;
            case "playlist":
                if (!LIST_ID.matcher(id).matches()) return null;
                kind = Kind.PLAYLIST;
                // An id starting with "VL" is linked as a browse page instead of a list query.
                url = id.startsWith("VL") ? "https://music.youtube.com/browse/" + id
                        : "https://music.youtube.com/playlist?list=" + id;
                break;
            case "album": case "artist": case "browse":
                // Browse ids are classified by their prefix rather than the declared kind.
                if (ALBUM_ID.matcher(id).matches()) { kind = Kind.ALBUM; url = "https://music.youtube.com/browse/" + id; }
                else if (ARTIST_ID.matcher(id).matches()) { kind = Kind.ARTIST; url = "https://music.youtube.com/browse/" + id; }
                else if (id.startsWith("VL") && LIST_ID.matcher(id).matches()) {
                    kind = Kind.PLAYLIST; url = "https://music.youtube.com/browse/" + id;
                } else return null;
                break;
            // An unknown or missing kind rejects the item.
            default: return null;
        }
        String thumb = raw.get("thumb") instanceof String ? YouTubeHosts.cleanThumbnail((String) raw.get("thumb")) : "";
        return new Item(kind, id, title, clean(raw.get("subtitle"), MAX_SUBTITLE), thumb, url);
    }

    static String clean(Object value, int max) {
        if (!(value instanceof String)) return "";
        String s = BIDI.matcher((String) value).replaceAll("");
        s = s.replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        return s.length() > max ? s.substring(0, max).trim() + "\u2026" : s;
    }

    /**
     * Uses LinkedHashMap so keys come out in a fixed insertion order.
     */
    public Map<String, Object> toTree() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("v", 1);
        if (loggedIn != null) root.put("loggedIn", loggedIn);
        List<Object> shelfList = new ArrayList<>();
        for (Shelf shelf : shelves) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("title", shelf.title);
            List<Object> itemList = new ArrayList<>();
            for (Item item : shelf.items) {
                Map<String, Object> i = new LinkedHashMap<>();
                // Writes the lowercase enum name, which parseItem accepts again. ALBUM and ARTIST
                // go back through the prefix check.
                i.put("kind", item.kind.name().toLowerCase(Locale.ROOT));
                i.put("id", item.id);
                i.put("title", item.title);
                i.put("subtitle", item.subtitle);
                i.put("thumb", item.thumbnailUrl);
                itemList.add(i);
            }
            s.put("items", itemList);
            shelfList.add(s);
        }
        root.put("shelves", shelfList);
        return root;
    }

    // Keeps the capture time only if it is positive, not in the future and at most a day old.
    public static long sanitizeTime(long capturedAtMs, long nowMs) {
        // Example: with now at 100,000,000 and capture at 20,000,000, the gap of 80,000,000 is
        // within a day, so the capture is kept. A capture of 0, or one later than now, becomes
        // now.
        return capturedAtMs > 0 && capturedAtMs <= nowMs && nowMs - capturedAtMs <= MAX_AGE_MS
                ? capturedAtMs : nowMs;
    }
}
