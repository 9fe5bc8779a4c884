/*
 * Side-effect-free checks for music sync: a fixed period of 900,000 ms, the exact shape a pairing
 * token must match, and which account state, if any, blocks syncing.
 */
package app.dranonix.control.util;

/** Pure synchronization rules. */
public final class MusicSyncRules {
  public static final long PERIOD_MS = 15L * 60L * 1000L;

  private MusicSyncRules() {}

  public static boolean validToken(String token) {
    return token != null && token.matches("CACAUSYNC1\\.[a-f0-9]{24}\\.[A-Za-z0-9_-]{43}");
  }

  public static String accountProblem(
      boolean present, String pairedDigest, String currentDigest) {
    // Checks run in order and the first failure wins. Null means no problem. A null or empty
    // paired digest never counts as a change.
    if (!present) return "signed-out";
    if (currentDigest == null || !currentDigest.matches("[a-f0-9]{16}")) return "unavailable";
    if (pairedDigest != null && !pairedDigest.isEmpty() && !pairedDigest.equals(currentDigest)) {
      return "account-changed";
    }
    return null;
  }
}
