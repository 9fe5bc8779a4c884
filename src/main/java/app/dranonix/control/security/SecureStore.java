package app.dranonix.control.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The login session on this device: the server origin, the last room and, for 12 h from login,
 * the session cookie sealed by an Android Keystore key. The password is never stored. Clearing the
 * session keeps the server, so a later login can tell whether the server changed.
 */
public final class SecureStore {
    static final long SESSION_MS = 12L * 60 * 60 * 1000;
    private static final String FILE = "dranonix_session";
    private static final String ALIAS = "dranonix_session";
    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getServer() { return prefs.getString("server", null); }

    public void saveServer(String origin) { prefs.edit().putString("server", origin).commit(); }

    public String getRoom() { return prefs.getString("room", null); }

    public void saveRoom(String roomKey) { prefs.edit().putString("room", roomKey).commit(); }

    /** Throws IllegalStateException when the cookie cannot be sealed or written. */
    public void saveCookie(String token, boolean member) {
        try {
            String sealed = KeystoreCipher.seal(ALIAS, token);
            if (!prefs.edit().putString("cookie", sealed).putLong("issued", System.currentTimeMillis())
                    .putBoolean("member", member).commit()) throw new IOException("write failed");
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("session not stored", e);
        }
    }

    /** The cookie, or null when there is none, it is over 12 h old, or it can't be opened. */
    public String loadCookie() {
        return remainingSeconds() > 0 ? KeystoreCipher.open(ALIAS, prefs.getString("cookie", null)) : null;
    }

    public boolean isMemberSession() { return remainingSeconds() > 0 && prefs.getBoolean("member", false); }

    /** Seconds until the session ends; 0 without one, and for an issue time in the future. */
    public long remainingSeconds() {
        long issued = prefs.getLong("issued", 0), now = System.currentTimeMillis();
        if (!prefs.contains("cookie") || issued <= 0 || issued > now) return 0;
        return Math.max(0, (issued + SESSION_MS - now) / 1000);
    }

    public void clearSession() {
        prefs.edit().remove("cookie").remove("issued").remove("member").remove("room").commit();
    }
}
