/*
 * Turns playback seconds into a clock label and turns absent text into a dash for display; the two
 * helpers share no state.
 */
package app.dranonix.control.util;

import java.util.Locale;

/** Display helpers. */
public final class Format {
  private Format() {}

  /** Seconds to a clock label: "m:ss", or "h:mm:ss" for an hour or more. */
  public static String duration(double seconds) {
    if (seconds < 0 || Double.isNaN(seconds) || Double.isInfinite(seconds)) return "--:--";
    // Rounding comes before the split, so 3725.4 becomes 3725, giving h=1, m=2, s=5 and "1:02:05".
    // 59.6 rounds to 60 and gives "1:00".
    long total = Math.round(seconds);
    long h = total / 3600;
    long m = (total % 3600) / 60;
    long s = total % 60;
    return h > 0
        ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        : String.format(Locale.ROOT, "%d:%02d", m, s);
  }

  /** A neutral placeholder for absent textual metadata. */
  public static String orDash(String value) {
    return value == null || value.isEmpty() ? "—" : value;
  }
}
