/*
 * Drives the Google account screen and MainActivity's handling of its results through Robolectric.
 * openAccountScreen logs in as admin, walks the Music tab to the connection button and takes the
 * Intent that MainActivity started for a result. A test then either builds YouTubeAccountActivity
 * from that Intent or hands it back to MainActivity with receiveResult to play the screen's
 * answer. After that it waits for the status text MainActivity shows. Only the WebView's requested
 * URLs are checked, because no page content loads here.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Jobs E16–E17 and Y: the Google account screen, up to its WebView (YouTube can't be reached and
 * Robolectric's WebView runs no JavaScript), and what MainActivity does with its results.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeAccountTest extends AppTest {
    private Intent openAccountScreen() {
        loginAdmin();
        click(app, "Música, aba");
        click(app, "Sua conexão do YouTube Music");
        click(app, "Gerenciar conexão Google");
        // This reads the start that MainActivity recorded for a result. Its Intent is later passed
        // back to receiveResult, so Robolectric can match the answer to that request.
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("https://music.youtube.com/", intent.getStringExtra("url"));
        return intent;
    }

    private static WebView webView(Activity activity) {
        // Searches the whole view tree and returns the first WebView, or null when the screen
        // built none. The refused-address case relies on that null.
        return (WebView) all(root(activity)).stream().filter(v -> v instanceof WebView).findFirst().orElse(null);
    }

    @Test public void opensTheMusicPageInItsOwnProfileAndRefusesOtherAddresses() {
        Intent intent = openAccountScreen();
        // The manifest runs this screen in the ":youtube" process.
        ShadowApplication.setProcessName("app.dranonix.control:youtube");
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been asked to load its first page.
        ActivityController<YouTubeAccountActivity> screen = Robolectric.buildActivity(YouTubeAccountActivity.class, intent).setup();
        WebView web = webView(screen.get());
        assertEquals("https://music.youtube.com/", shadowOf(web).getLastLoadedUrl());
        click(screen.get(), "Entrar");
        // The sign-in button sends the WebView to the Google sign-in address. Only the URL's
        // prefix is asserted.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://accounts.google.com/ServiceLogin"));
        screen.pause().stop().destroy();
        // A hand-made Intent whose url extra is not the YouTube Music address gets an error text
        // and no WebView at all.
        ActivityController<YouTubeAccountActivity> refused = Robolectric.buildActivity(YouTubeAccountActivity.class,
                new Intent(app, YouTubeAccountActivity.class).putExtra("url", "https://evil.example/")).setup();
        assertTrue(textShown(refused.get(), "Endereço do YouTube inválido."));
        assertEquals(null, webView(refused.get()));
        refused.pause().stop().destroy();
    }

    @Test public void removingTheGoogleSessionReturnsCodeTwo() {
        Intent intent = openAccountScreen();
        ActivityController<YouTubeAccountActivity> screen = Robolectric.buildActivity(YouTubeAccountActivity.class, intent).setup();
        click(screen.get(), "Remover sessão do Google deste app");
        assertTrue(screen.get().isFinishing());
        // The result code 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so MainActivity can
        // tell a removed session apart from a normal close.
        assertEquals(2, shadowOf(screen.get()).getResultCode());
        // The code is delivered with no data Intent, which is enough for MainActivity to show the
        // removal message.
        shadowOf(app).receiveResult(intent, 2, null);
        waitForText("Sessão do Google removida deste app. Os dados do YouTube carregados foram descartados.");
    }

    @Test public void aCapturedSelectionIsLoadedIntoMusic() {
        Intent intent = openAccountScreen();
        String json = "{\"v\":1,\"loggedIn\":true,\"identity\":\"38b29a057b262903\",\"shelves\":[{\"title\":\"Ouvir de novo\",\"items\":["
                + "{\"kind\":\"video\",\"id\":\"dQw4w9WgXcQ\",\"title\":\"Never Gonna\",\"subtitle\":\"Rick Astley\",\"thumb\":\"\"},"
                + "{\"kind\":\"album\",\"id\":\"MPREb_abcdEFGH1\",\"title\":\"Um álbum\",\"subtitle\":\"\",\"thumb\":\"\"},"
                + "{\"kind\":\"playlist\",\"id\":\"PLrAXtmErZgOeiKm4sgNOknGvNjby9efdf\",\"title\":\"Clássicos\",\"subtitle\":\"\",\"thumb\":\"\"}]}]}";
        // One shelf holds three items of three different kinds, and the expected text counts 3
        // items in 1 section. So video, album and playlist items are all accepted.
        shadowOf(app).receiveResult(intent, Activity.RESULT_OK,
                new Intent().putExtra("json", json).putExtra("captured_at", System.currentTimeMillis()));
        waitForText("YouTube carregado: 3 itens em 1 seções.");
        // This second result has an empty shelf list and no captured_at, and it fails validation.
        // The message and the still non-null ytSelection show that the earlier selection is kept.
        shadowOf(app).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("json", "{\"shelves\":[]}"));
        waitForText("Os dados do YouTube não puderam ser validados. Nada mudou; os anteriores continuam.");
        assertFalse(app.ytSelection == null);
    }
}
