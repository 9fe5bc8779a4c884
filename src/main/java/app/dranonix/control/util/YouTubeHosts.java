/*
 * Decides by exact host which URLs may load as pages, serve as a first address, or supply artwork.
 * Every check goes through cleanHost, which either yields a lowercase host from a strict https
 * form or refuses the URL. The public predicates then look that host up in one of the fixed sets.
 * blockReason repeats cleanHost's steps in the same order to name the first one that fails.
 * describeBlocked wraps that reason in a host-only summary.
 */
package app.dranonix.control.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Exact-host allowlists deciding which pages may be shown, and which initial addresses
 * and thumbnail images are acceptable. Hosts are matched exactly, never by suffix.
 */
public final class YouTubeHosts {

  /** The YouTube Music home page. */
  public static final String HOME = "https://music.youtube.com/";

  /** The Google sign-in page, continuing to YouTube Music. */
  public static final String LOGIN =
      "https://accounts.google.com/ServiceLogin?continue=https%3A%2F%2Fmusic.youtube.com%2F";

  /** Largest page URL that is inspected. Longer values are denied rather than truncated. */
  static final int MAX_PAGE_URL = 16_384;

  /**
   * Length cap for the one-argument cleanHost, which start, thumbnail and external checks use;
   * page checks use MAX_PAGE_URL.
   */
  private static final int MAX_URL = 2_048;

  /** Hosts of the Google sign-in, account and consent pages, including regional
   *  accounts hosts. */
  private static final Set<String> AUTH_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "accounts.google.com", "accounts.youtube.com",
      "consent.google.com", "consent.youtube.com", "myaccount.google.com",
      "accounts.google.com.br", "accounts.google.pt", "accounts.google.es",
      "accounts.google.com.mx", "accounts.google.com.ar", "accounts.google.co.uk",
      "accounts.google.de", "accounts.google.fr", "accounts.google.it",
      "accounts.google.ca", "accounts.google.co.in", "accounts.google.co.jp"
  )));

  /** Hosts a page may be on: the auth hosts plus the product hosts. */
  private static final Set<String> PAGE_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "music.youtube.com", "www.youtube.com"
  )) {{
    // Runs in an anonymous HashSet initializer before the set is wrapped. AUTH_HOSTS is declared
    // above, so static initialization has already filled it by this point.
    addAll(AUTH_HOSTS);
  }});

  /** Hosts an initial address may use. */
  private static final Set<String> START_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "music.youtube.com", "www.youtube.com"
  )));

  /** Thumbnail CDNs accepted for artwork. */
  private static final Set<String> THUMB_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "yt3.googleusercontent.com", "lh3.googleusercontent.com", "i.ytimg.com"
  )));

  /** Host[:443] only. */
  private static final Pattern AUTHORITY = Pattern.compile("^[A-Za-z0-9.-]{1,253}(:443)?$");

  private static final Pattern BAD_CHARS = Pattern.compile("[\\s\\\\\\p{Cntrl}]");

  private YouTubeHosts() {}

  /** The bare host of an acceptable https URL, or null if the URL must be refused. */
  static String cleanHost(String url) {
    return cleanHost(url, MAX_URL);
  }

  static String cleanHost(String url, int maxUrlLength) {
    if (url == null || url.length() > maxUrlLength || BAD_CHARS.matcher(url).find()) return null;
    if (url.length() < 9 || !url.substring(0, 8).toLowerCase(Locale.ROOT).equals("https://")) return null;
    int authorityEnd = url.length();
    for (int i = 8; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c == '/' || c == '?' || c == '#') { authorityEnd = i; break; }
    }
    String authority = url.substring(8, authorityEnd);
    if (!AUTHORITY.matcher(authority).matches()) return null;
    if (authority.endsWith(":443")) authority = authority.substring(0, authority.length() - 4);
    // Refuses ".example.com", "example.com." and "a..b", which the character pattern alone would
    // let through.
    if (authority.isEmpty() || authority.startsWith(".") || authority.endsWith(".") || authority.contains("..")) {
      return null;
    }
    return authority.toLowerCase(Locale.ROOT);
  }

  /** May a page with this URL be shown? */
  public static boolean isAllowedPage(String url) {
    String host = cleanHost(url, MAX_PAGE_URL);
    return host != null && PAGE_HOSTS.contains(host);
  }

  /** True when the URL is on a Google accounts or consent host. */
  public static boolean isAuthPage(String url) {
    String host = cleanHost(url, MAX_PAGE_URL);
    return host != null && AUTH_HOSTS.contains(host);
  }

  /**
   * A short category for a denied navigation, {@code null} when the navigation is permitted.
   * Over-long URLs are denied rather than truncated.
   */
  public static String blockReason(String url) {
    if (url == null || url.isEmpty()) return "empty";
    if (url.length() > MAX_PAGE_URL) return "too-long";
    if (BAD_CHARS.matcher(url).find()) return "bad-chars";
    if (url.length() < 9 || !url.substring(0, 8).toLowerCase(Locale.ROOT).equals("https://")) return "scheme";
    int authorityEnd = url.length();
    for (int i = 8; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c == '/' || c == '?' || c == '#') { authorityEnd = i; break; }
    }
    if (url.substring(8, authorityEnd).indexOf('@') >= 0) return "userinfo";
    if (cleanHost(url, MAX_PAGE_URL) == null) return "malformed-authority";
    return isAllowedPage(url) ? null : "host-not-allowed";
  }

  /** Diagnostics for a denied navigation: scheme, host, length and reason only. URL paths,
   *  queries, fragments, ports and userinfo are left out. */
  public static String describeBlocked(String url) {
    if (url == null) return "scheme=- host=- length=0 reason=empty";
    int delimiter = url.indexOf(':');
    // The scheme is shown only when ':' falls within the first 16 characters and the text before
    // it is scheme-shaped. Otherwise it prints "?".
    String scheme = delimiter > 0 && delimiter <= 16
        && url.substring(0, delimiter).matches("[A-Za-z][A-Za-z0-9+.-]*")
        ? url.substring(0, delimiter).toLowerCase(Locale.ROOT) : "?";
    String host = "-";
    if (url.regionMatches(true, 0, "https://", 0, 8)
        || url.regionMatches(true, 0, "http://", 0, 7)) {
      // Everything through the last '@' and from the last ':' is removed, so credentials and the
      // port never reach the output. Anything left that is not plain host characters prints as
      // "?".
      int start = url.indexOf("//") + 2;
      int end = url.length();
      for (int i = start; i < url.length(); i++) {
        char c = url.charAt(i);
        if (c == '/' || c == '?' || c == '#' || c == '\\') { end = i; break; }
      }
      String authority = url.substring(start, end);
      authority = authority.substring(authority.lastIndexOf('@') + 1);
      int colon = authority.lastIndexOf(':');
      if (colon >= 0) authority = authority.substring(0, colon);
      authority = authority.toLowerCase(Locale.ROOT);
      host = authority.matches("[a-z0-9.-]{1,253}") ? authority : "?";
    }
    String reason = blockReason(url);
    return "scheme=" + scheme + " host=" + host + " length=" + url.length()
        + " reason=" + (reason == null ? "allowed" : reason);
  }

  /** True when the URL is an acceptable initial address. */
  public static boolean isAllowedStart(String url) {
    // Uses the 2,048-character cap and admits neither the auth hosts nor the regional ones.
    String host = cleanHost(url);
    return host != null && START_HOSTS.contains(host);
  }

  /** True when url is on music.youtube.com. */
  public static boolean isMusicPage(String url) {
    return "music.youtube.com".equals(cleanHost(url, MAX_PAGE_URL));
  }

  /** True when url is an acceptable https URL whose host contains a dot after its first
   *  character. */
  public static boolean isExternalHttps(String url) {
    String host = cleanHost(url);
    // cleanHost already refuses a leading dot, so this just requires a dot: a single-label host
    // such as "localhost" is refused.
    return host != null && host.indexOf('.') > 0;
  }

  /** The artwork URL with its fragment dropped, or "" when it is not from an allowed
   *  thumbnail CDN. */
  public static String cleanThumbnail(String url) {
    String host = cleanHost(url);
    if (host == null || !THUMB_HOSTS.contains(host)) return "";
    // Only the host is vetted; the path and query pass through unchanged.
    int fragment = url.indexOf('#');
    return fragment >= 0 ? url.substring(0, fragment) : url;
  }
}
