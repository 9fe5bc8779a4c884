/*
 * Finds URLs in shared text and turns each into a video or playlist target when it matches one of
 * the accepted host and path forms. It then reduces the results to exactly one target. parse
 * drives the scan and removes duplicates. parseOne checks each URL with the help of parseQuery and
 * singleSegment. cleanTitle turns the subject into the title that every result carries.
 */
package app.dranonix.control.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure parser for the Android share sheet. It accepts only HTTPS links to YouTube / YouTube
 * Music videos and playlists. URLs that are not a supported target are skipped; the shared item
 * is invalid when no supported link, or more than one distinct one, is found.
 */
public final class SharedLinkParser {
  /**
   * Every URL match counts toward this limit, supported or not, so a text full of links stops
   * after ten.
   */
  private static final int MAX_CANDIDATES = 10;
  private static final int MAX_TITLE = 120;
  /**
   * Also matches http so those links are counted; parseOne refuses them. Whitespace, angle
   * brackets, quotes and backticks end a match.
   */
  private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"'`]+", Pattern.CASE_INSENSITIVE);
  private static final Pattern VIDEO_ID = Pattern.compile("^[A-Za-z0-9_-]{11}$");
  private static final Pattern LIST_ID = Pattern.compile("^[A-Za-z0-9_-]{10,64}$");
  // Unicode bidirectional controls.
  private static final Pattern BIDI =
      Pattern.compile("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]");

  private SharedLinkParser() {}

  public static SharedLink parse(String sharedText, String subject) {
    String optionalTitle = cleanTitle(subject);
    // Each part is cut to 4000 characters. The newline keeps a URL at the end of the shared text
    // from running into the subject, because the URL pattern stops at whitespace.
    String text =
        (sharedText == null ? "" : sharedText.substring(0, Math.min(sharedText.length(), 4000)))
            + "\n"
            + (subject == null ? "" : subject.substring(0, Math.min(subject.length(), 4000)));
    if (text == null || text.trim().isEmpty()) {
      return SharedLink.invalid("O compartilhamento não trouxe nenhum texto.", optionalTitle);
    }
    Map<String, SharedLink> accepted = new LinkedHashMap<>();
    Matcher matcher = URL.matcher(text);
    int inspected = 0;
    while (matcher.find() && inspected < MAX_CANDIDATES) {
      inspected++;
      SharedLink link = parseOne(stripTrailing(matcher.group()), optionalTitle);
      if (link == null) continue; // not a supported YouTube/YouTube Music target
      // Keys by target, not by URL text. youtu.be/{id} and watch?v={id} both become "v:{id}" and
      // collapse to the first one seen. A video carrying list=X and a playlist X get different
      // keys, which makes the share invalid.
      String key = link.kind == SharedLink.Kind.VIDEO ? "v:" + link.videoId : "l:" + link.listId;
      accepted.putIfAbsent(key, link);
    }
    if (accepted.isEmpty()) {
      return SharedLink.invalid(
          "Nenhum link válido do YouTube ou YouTube Music (vídeo ou playlist) foi encontrado.",
          optionalTitle);
    }
    if (accepted.size() > 1) {
      return SharedLink.invalid(
          "O texto tem mais de um link diferente. Compartilhe um item por vez.", optionalTitle);
    }
    return accepted.values().iterator().next();
  }

  /**
   * One HTTPS YouTube / YouTube Music candidate -> a video or playlist SharedLink, or null when
   * it is not a supported target. Canonical video URLs: youtu.be/{id},
   * youtube.com/watch?v={id} (music.youtube.com for a music URL, www otherwise),
   * youtube.com/shorts/{id} (list= dropped). Playlists carry only their list id.
   */
  static SharedLink parseOne(String raw, String title) {
    URI uri;
    try { uri = new URI(raw); } catch (URISyntaxException error) { return null; }
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return null;
    String host = uri.getHost();
    if (host == null) return null;
    host = host.toLowerCase(Locale.ROOT);
    int port = uri.getPort();
    if (port != -1 && port != 443) return null;
    String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
    Map<String, String> query = parseQuery(uri.getRawQuery());
    if (query == null) return null; // duplicate parameters are ambiguous
    String v = query.get("v");
    String list = query.get("list");
    // A malformed list value is dropped rather than refusing the link. A video with a too-short
    // list= still parses, just without a playlist.
    String listId = list != null && LIST_ID.matcher(list).matches() ? list : null;
    // youtu.be takes its id only from a single path segment and ignores v=. A deeper path such as
    // /abcdefghijk/x yields null.
    if (host.equals("youtu.be")) {
      String id = singleSegment(rawPath);
      return id == null || !VIDEO_ID.matcher(id).matches()
          ? null : video(id, "https://youtu.be/" + id, listId, title);
    }
    boolean music = host.equals("music.youtube.com");
    boolean youtube = host.equals("youtube.com") || host.equals("www.youtube.com")
        || host.equals("m.youtube.com");
    if (!music && !youtube) return null;
    String path = rawPath;
    // One trailing slash is trimmed so "/watch/" still matches. The path stays percent-encoded, so
    // an encoded id never passes the id patterns.
    if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
    if (path.equals("/watch")) {
      // A present but malformed v= makes the whole link null, even when a valid list= is present.
      if (v != null) {
        if (!VIDEO_ID.matcher(v).matches()) return null;
        String host2 = music ? "https://music.youtube.com/watch?v=" : "https://www.youtube.com/watch?v=";
        return video(v, host2 + v, listId, title);
      }
      return listId != null ? playlist(listId, title) : null;
    }
    if (path.equals("/playlist")) {
      return v == null && listId != null ? playlist(listId, title) : null;
    }
    // Shorts are accepted only on the youtube hosts, not on music. The id must be the whole rest
    // of the path, so /shorts/{id}/x fails, and any list= is dropped.
    if (youtube && path.startsWith("/shorts/")) {
      String id = path.substring("/shorts/".length());
      if (!VIDEO_ID.matcher(id).matches()) return null;
      return video(id, "https://www.youtube.com/shorts/" + id, null, title);
    }
    return null;
  }

  private static SharedLink video(String id, String canonical, String listId, String title) {
    return new SharedLink(SharedLink.Kind.VIDEO, id, listId, canonical, title, null,
        listId != null);
  }

  private static SharedLink playlist(String listId, String title) {
    return new SharedLink(SharedLink.Kind.PLAYLIST, null, listId, null, title, null, false);
  }

  /** The single non-empty path segment ("/{segment}"), or null for a deeper/empty path. */
  private static String singleSegment(String rawPath) {
    if (!rawPath.startsWith("/")) return null;
    String path = rawPath.substring(1);
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    return path.isEmpty() || path.indexOf('/') >= 0 ? null : path;
  }

  /** Null when any parameter repeats ambiguously (e.g. two `v=` ids). */
  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> map = new HashMap<>();
    if (rawQuery == null || rawQuery.isEmpty()) return map;
    // Values stay percent-encoded. Parts with no '=' or with an empty key are skipped. "v=a&v=a"
    // keeps a map, while "v=a&v=b" returns null.
    for (String part : rawQuery.split("&")) {
      int mark = part.indexOf('=');
      if (mark <= 0) continue;
      String key = part.substring(0, mark);
      String value = part.substring(mark + 1);
      String previous = map.get(key);
      if (previous != null && !previous.equals(value)) return null;
      map.put(key, value);
    }
    return map;
  }

  private static String stripTrailing(String url) {
    int end = url.length();
    while (end > 0 && ".,;:!?)]}".indexOf(url.charAt(end - 1)) >= 0) end--;
    return url.substring(0, end);
  }

  /**
   * Titles become inert UI data: no control characters, no bidirectional controls, collapsed
   * single-line whitespace, and a strict length bound.
   */
  public static String cleanTitle(String title) {
    if (title == null) return "";
    // Bidirectional controls are deleted outright, while other controls become spaces that the
    // whitespace collapse then folds together.
    String clean = BIDI.matcher(title).replaceAll("").replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]", " ")
        .replaceAll("\\s+", " ").trim();
    // A shortened title is 120 characters, trimmed, plus the ellipsis, so a result is at most 121
    // characters long.
    return clean.length() > MAX_TITLE ? clean.substring(0, MAX_TITLE).trim() + "…" : clean;
  }
}
