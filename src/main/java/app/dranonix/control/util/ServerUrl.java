/*
 * Reduces a typed server address to a bare https origin string and tests other URLs against such
 * an origin. normalize first screens the raw characters and refuses extra URI parts. Both
 * normalize and isSameOrigin then build the origin through originOf, so a normalized base and a
 * checked candidate are written in the same form.
 */
package app.dranonix.control.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Normalizes user-entered server addresses to a safe HTTPS origin. */
public final class ServerUrl {
  private ServerUrl() {}

  public static final String DEFAULT_SERVER =
      "https://server.example:8443";

  public static final String ALTERNATE_SERVER = "https://alternate.example";

  public static String normalize(String input) {
    if (input == null) return null;
    String text = input.trim();
    if (text.isEmpty() || text.length() > 200) return null;
    for (int index = 0; index < text.length(); index++) {
      char character = text.charAt(index);
      if (Character.isWhitespace(character) || Character.isISOControl(character) || character == '\\') {
        return null;
      }
    }
    URI uri;
    try {
      uri = new URI(text);
    } catch (URISyntaxException error) {
      return null;
    }
    if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
    if (uri.getRawUserInfo() != null
        || uri.getRawQuery() != null
        || uri.getRawFragment() != null) return null;
    String path = uri.getRawPath();
    if (path != null && !path.isEmpty() && !path.equals("/")) return null;
    return originOf(uri);
  }

  /**
   * baseUrl is compared as a plain string, so it must already be in normalize's output form. The
   * candidate's path and query are ignored and only its rebuilt origin counts.
   */
  public static boolean isSameOrigin(String baseUrl, String candidateUrl) {
    if (baseUrl == null || candidateUrl == null) return false;
    try {
      URI uri = new URI(candidateUrl);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) {
        return false;
      }
      String origin = originOf(uri);
      return origin != null && origin.equals(baseUrl);
    } catch (URISyntaxException error) {
      return false;
    }
  }

  private static String originOf(URI uri) {
    String host = uri.getHost();
    if (host == null || host.isEmpty()) return null;
    int port = uri.getPort();
    // No port and port 443 both give the bare origin and so compare equal. Any other valid port
    // stays as ":port".
    if (port != -1 && (port < 1 || port > 65535)) return null;
    String value = "https://" + host.toLowerCase(Locale.ROOT);
    return port == -1 || port == 443 ? value : value + ":" + port;
  }
}
