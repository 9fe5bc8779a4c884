/*
 * Covers sign-in, the server address, room switching, session lifetime, the back gesture and links
 * shared into the app, all through MainActivity against the test server. Session state is checked
 * on screen, in SecureStore and in the "dranonix_session" preferences. This lets a test restart or
 * age a session between steps. Shared links arrive as ACTION_SEND intents, either at launch or
 * through newIntent on the running activity.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.dranonix.control.security.SecureStore;

/** Jobs A1–A5 (login, server, signup, room switch, session) and B1–B4 (shared links). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
    @Test public void adminLogsInAndSeesTheRoom() {
        loginAdmin();
        waitForText("Conectado");
        assertEquals("primary", app.roomKey());
        assertTrue(textShown(app, "Never Gonna Give You Up"));
        // A successful login clears the password field.
        assertEquals("", field(app, "Senha").getText().toString());
    }

    @Test public void memberLogsInWithEmailAndGetsTheirRoom() {
        launch();
        login("ana@example.com", "ana-senha-123", false);
        // A member's room comes from the server rather than a chooser, so the wait covers both the
        // room key and the loaded bot state.
        waitFor(() -> "primary".equals(app.roomKey()) && app.botState != null);
        assertTrue(app.isSubscriber());
        assertEquals("member:ana-0001-member", app.musicPrincipal());
        assertTrue(textShown(app, "Sala: Rádio Principal"));
        // Members cannot switch rooms, so the chooser is disabled for them.
        assertFalse(find(app, "Sala de destino: Rádio Principal").isEnabled());
    }

    @Test public void refusesWrongPasswordEmptyFieldsAndBadServer() {
        launch();
        login("admin", "errada", true);
        waitForText("Usuário ou senha incorretos.");
        assertFalse(app.loggedIn());
        field(app, "Senha").setText("");
        click(app, "Entrar");
        assertTrue(textShown(app, "Informe usuário e senha."));
        field(app, "https://servidor[:porta]").setText("http://127.0.0.1/painel");
        field(app, "Senha").setText("x");
        click(app, "Entrar");
        assertTrue(textShown(app, "Endereço inválido. Use https://host[:porta], sem caminho, usuário ou parâmetros."));
    }

    @Test public void serverPresetsAndSignupLink() {
        launch();
        click(app, "Conexão · alterar servidor");
        click(app, "Usar o servidor da tailnet");
        assertEquals("https://tailnet-host.example:8443", field(app, "https://servidor[:porta]").getText().toString());
        click(app, "Criar conta ou recuperar acesso");
        Intent browser = Shadows.shadowOf(app).getNextStartedActivity();
        // The signup link is the chosen server plus "/assinatura", so it follows the preset picked
        // above.
        assertEquals("https://tailnet-host.example:8443/assinatura", browser.getDataString());
    }

    @Test public void adminSwitchesRoom() {
        loginAdmin();
        click(app, "Sala de destino: Rádio Principal. Toque para trocar.");
        Shadows.shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> "lounge".equals(app.roomKey()) && app.botState != null);
        waitForText("Uptown Funk");
        // The chosen room is kept in SecureStore, so it outlasts a restart.
        assertEquals("lounge", new SecureStore(app).getRoom());
    }

    @Test public void sessionSurvivesARestartAndExpiresAfterTwelveHours() {
        loginAdmin();
        // Destroying and relaunching the activity checks that the stored session brings the user
        // back without a new login.
        controller.pause().stop().destroy();
        launch();
        waitFor(() -> app.loggedIn() && app.botState != null);
        assertTrue(textShown(app, "Never Gonna Give You Up"));
        // Twelve hours pass: the stored login time moves back by that much.
        android.content.SharedPreferences prefs = app.getSharedPreferences("dranonix_session", 0);
        // "issued" holds the login time in milliseconds; moving it back twelve hours makes the
        // next check see an expired session.
        prefs.edit().putLong("issued", prefs.getLong("issued", 0) - Duration.ofHours(12).toMillis()).commit();
        // Pause then resume makes the activity check the session age again.
        controller.pause().resume();
        waitForText("Sua sessão expirou. Entre novamente.");
        assertFalse(app.loggedIn());
        assertNull(new SecureStore(app).loadCookie());
    }

    @Test public void anAuthErrorEndsTheSession() {
        loginAdmin();
        // With the server's sessions gone, the next poll fails authentication, and the app must
        // sign out and delete the stored cookie.
        server.api.sessions.clear();
        waitPolling(() -> textShown(app, "Sua sessão expirou. Entre novamente."));
        assertNull(new SecureStore(app).loadCookie());
    }

    @Test public void backClosesThePlayerThenReturnsToStart() {
        loginAdmin();
        // From the Mais tab with the room player open, back first collapses the player, then
        // returns to Início, and never finishes the activity.
        app.selectTab(3);
        app.openRoomPlayer();
        pressBack();
        assertTrue(findOrNull(root(app), "Recolher player") == null);
        assertFalse(app.isMusicTabVisible());
        assertTrue(find(app, "Mais, aba selecionada").isSelected());
        pressBack();
        assertTrue(find(app, "Início, aba selecionada").isSelected());
        assertFalse(app.isFinishing());
    }

    private void pressBack() {
        // Invokes the top back callback as a system back gesture would, then idles so the views
        // update.
        app.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        idle();
    }

    private void share(String text) {
        // newIntent hands the share to the activity already running, as when another app shares
        // text while this one is open.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        idle();
    }

    /**
     * The activity is built with the share before any login, so the link must wait as pending
     * until sign-in succeeds.
     */
    @Test public void sharedVideoWaitsForLoginThenIsQueued() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                        "Olha essa: https://youtu.be/fJ9rUzIMcZQ?list=RDfJ9rUzIMcZQ")).setup();
        app = controller.get();
        assertTrue(textShown(app, "Há um link compartilhado aguardando."));
        login("admin", "dranonix-admin", true);
        waitForText("Link compartilhado");
        waitForText("Bohemian Rhapsody");
        // The link also carries a list parameter, yet only the single video is offered.
        assertTrue(textShown(app, "O link também continha uma playlist/mix. Somente este vídeo será adicionado."));
        click(app, "Adicionar à fila de Rádio Principal");
        confirmDialog();
        waitFor(() -> contains(room("primary").optJSONArray("queue"), "Bohemian Rhapsody"));
    }

    @Test public void sharedPlaylistInvalidTextAndDiscard() throws Exception {
        loginAdmin();
        // A playlist link is not queued as a video; the app offers to open it instead.
        share("https://www.youtube.com/playlist?list=PLrAXtmErZgOeiKm4sgNOknGvNjby9efdf");
        waitForText("Isto é uma playlist, não um vídeo.");
        assertTrue(findOrNull(root(app), "Abrir playlist") != null);
        click(app, "Descartar");
        assertNull(app.pendingShare);
        share("nada para ver aqui");
        waitForText("Nenhum link válido do YouTube ou YouTube Music (vídeo ou playlist) foi encontrado.");
        // Two different links in one text are refused.
        share("https://youtu.be/dQw4w9WgXcQ e https://youtu.be/kJQP7kiw5Fk");
        waitForText("O texto tem mais de um link diferente. Compartilhe um item por vez.");
        click(app, "Descartar");
        assertFalse(textShown(app, "Link compartilhado"));
    }

    /**
     * Returns whether any track in the array has exactly this title; a null array counts as empty.
     */
    static boolean contains(JSONArray tracks, String title) {
        for (int i = 0; tracks != null && i < tracks.length(); i++)
            if (title.equals(tracks.optJSONObject(i).optString("title"))) return true;
        return false;
    }
}
