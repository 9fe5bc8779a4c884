/*
 * Tests SecureStore and MusicSyncStore against the application's SharedPreferences. An in-memory
 * AndroidKeyStore provider is installed before each test and its keys are dropped after, so no key
 * carries over. Some tests read or rewrite the raw "dranonix_session" preferences. This checks
 * that the cookie is not stored in plain text, and back-dates its issue time so expiry can be
 * tested without waiting.
 */
package app.dranonix.control.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.Security;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

/** The rules of the session store and the music-sync store. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private static final String TOKEN = "CACAUSYNC1.0123456789abcdef01234567.abcdefghijABCDEFGHIJ0123456789_-abcdefghijk";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void keystore() { AndroidKeyStoreProvider.install(); }
    @After public void forget() { AndroidKeyStoreProvider.forgetKeys(); }

    @Test public void sessionIsSealedAndLastsTwelveHours() {
        SecureStore store = new SecureStore(context);
        store.saveServer("https://127.0.0.1:8443");
        store.saveCookie("abc.DEF-123", true);
        store.saveRoom("primary");
        assertEquals("abc.DEF-123", store.loadCookie());
        assertTrue(store.isMemberSession());
        // remainingSeconds starts at twelve hours; the 5-second slack covers the time between the
        // save and the check.
        assertTrue(store.remainingSeconds() > 12 * 3600 - 5 && store.remainingSeconds() <= 12 * 3600);
        String stored = context.getSharedPreferences("dranonix_session", 0).getString("cookie", "");
        // The raw "cookie" preference must not contain the plain value, because the store seals it
        // with a keystore key.
        assertFalse(stored.contains("abc.DEF-123"));
        // An issue time exactly twelve hours back already counts as expired. loadCookie gives
        // null, the member flag reads false and remainingSeconds is 0.
        issuedAgo(12 * 3600_000L);
        assertNull(store.loadCookie());
        assertFalse(store.isMemberSession());
        assertEquals(0, store.remainingSeconds());
    }

    @Test public void clearingKeepsOnlyTheServer() {
        SecureStore store = new SecureStore(context);
        store.saveServer("https://127.0.0.1:8443");
        store.saveCookie("token", false);
        store.saveRoom("lounge");
        // clearSession drops the cookie, the member flag and the room, but keeps the server
        // address.
        store.clearSession();
        assertEquals("https://127.0.0.1:8443", store.getServer());
        assertNull(store.loadCookie());
        assertNull(store.getRoom());
        assertFalse(store.isMemberSession());
    }

    @Test public void futureIssueTimesLostKeysAndNoKeystoreAreRefused() {
        SecureStore store = new SecureStore(context);
        store.saveCookie("token", false);
        // An issue time one minute in the future makes the saved cookie load as null.
        issuedAgo(-60_000);
        assertNull(store.loadCookie());
        store.saveCookie("token", false);
        // Losing the keystore entry leaves a sealed cookie that can no longer be opened.
        // loadCookie then returns null instead of throwing.
        AndroidKeyStoreProvider.forgetKeys();
        assertNull(store.loadCookie());
        // With no AndroidKeyStore provider at all, saving throws rather than storing the cookie
        // some other way.
        Security.removeProvider("AndroidKeyStore");
        assertThrows(RuntimeException.class, () -> store.saveCookie("token", false));
    }

    @Test public void musicSyncPairingRules() throws Exception {
        MusicSyncStore store = new MusicSyncStore(context);
        assertTrue(store.enabled());
        assertNull(store.load());
        // save checks the token format and the push path. A malformed token and an unknown path
        // each throw IllegalArgumentException, while the admin and mobile push paths are accepted.
        assertThrows(IllegalArgumentException.class, () -> store.save("https://h", "CACAUSYNC1.bad", "/api/music-home/sync/push", "admin"));
        assertThrows(IllegalArgumentException.class, () -> store.save("https://h", TOKEN, "/api/other", "admin"));
        store.save("https://h", TOKEN, "/api/music-home/sync/push", "admin");
        JSONObject pairing = store.load();
        assertEquals(TOKEN, pairing.getString("token"));
        assertEquals("https://h", pairing.getString("server"));
        assertEquals("admin", pairing.getString("principal"));
        // A fresh pairing has no identity until bindIdentity succeeds.
        assertFalse(pairing.has("identity"));
        // bindIdentity refuses a token other than the saved one. The first identity binds, and the
        // same identity again still succeeds. A different identity is refused and the bound one
        // stays.
        assertFalse(store.bindIdentity("CACAUSYNC1.other", "0123456789abcdef"));
        assertTrue(store.bindIdentity(TOKEN, "0123456789abcdef"));
        assertTrue(store.bindIdentity(TOKEN, "0123456789abcdef"));
        assertFalse(store.bindIdentity(TOKEN, "fedcba9876543210"));
        assertEquals("0123456789abcdef", store.load().getString("identity"));
        // Saving a new pairing, here with the member path and principal, drops the bound identity.
        store.save("https://h", TOKEN, "/api/mobile/v1/music-home/sync/push", "member:ana-0001-member");
        assertFalse(store.load().has("identity"));
        // After disable, load returns null even though a pairing was saved.
        store.disable();
        assertFalse(store.enabled());
        assertNull(store.load());
    }

    private void issuedAgo(long millis) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("dranonix_session", 0);
        // commit() writes synchronously, so the store sees the new issue time at once. The time
        // written is now minus millis, so a negative argument puts it in the future.
        prefs.edit().putLong("issued", System.currentTimeMillis() - millis).commit();
    }
}
