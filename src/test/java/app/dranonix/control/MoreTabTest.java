/*
 * Exercises the Mais tab for an admin, a subscribed member and a DJ. It covers the scope line,
 * links into the panel, preferences, sign-out, music request settings, the welcome form, room
 * messages and the web panel. Many entries start another activity; the tests read the intent
 * Robolectric recorded. For RoomMessagesActivity and WebPanelActivity they build that activity
 * from the same intent to check its content. Server data is changed in place through server.api to
 * drive what the app fetches next.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs P1–P11 (Mais), R1–R3 (room messages) and S1 (web panel), as admin, member and DJ. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends AppTest {
    private void openMore() {
        click(app, "Mais, aba");
    }

    /**
     * Members sign in by email instead of loginAdmin; the wait ends once their profile is loaded.
     */
    private void loginMember(String email, String password) {
        launch();
        login(email, password, false);
        waitFor(() -> app.loggedIn() && app.memberProfile() != null);
    }

    @Test public void adminSeesScopeAndOpensSectionsAndTabs() {
        loginAdmin();
        openMore();
        assertTrue(textShown(app, "Rádio em controle: Rádio Principal · Itens marcados como (global) valem para toda a Dranonix."));
        // The account line shows the role and the address of the server the app is connected to.
        assertTrue(textShown(app, "Administrador\nServidor: " + server.url()));
        click(app, "Sala e conexão");
        // This entry opens the panel on its "bot" section for the current room.
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals("bot", panel.getStringExtra("section"));
        assertEquals("primary", panel.getStringExtra("radio"));
        click(app, "Jogos da sala");
        // These entries switch tabs inside MainActivity instead of starting an activity.
        assertTrue(app.isGamesTabVisible());
        openMore();
        click(app, "Biblioteca, músicas e fila");
        assertTrue(app.isMusicTabVisible());
    }

    @Test public void memberSeesTheirSubscriptionAndIsRefusedAdminSections() throws Exception {
        loginMember("ana@example.com", "ana-senha-123");
        openMore();
        waitForText("Assinatura ativa · 27 dias restantes");
        // Admin-only entries are hidden from members, and opening one by key still shows a
        // refusal.
        assertNull(findOrNull(root(app), "Provedores e chaves de IA"));
        app.openNativeFeature("ai");
        assertTrue(textShown(app, "Este recurso pertence à administração."));
        click(app, "Minha assinatura e sala");
        assertEquals("account", shadowOf(app).getNextStartedActivity().getStringExtra("section"));
        // A change to the member's days on the server shows only after the refresh button asks
        // again.
        server.api.findMember("ana-0001-member").put("daysRemaining", 12);
        click(app, "Atualizar meu acesso");
        waitForText("Assinatura ativa · 12 dias restantes");
    }

    @Test public void quickConfirmationPreferenceSkipsTheDialog() throws Exception {
        loginAdmin();
        openMore();
        click(app, "Preferências do aplicativo");
        // With the preference off, adding runs without a dialog, which is why no confirmDialog
        // follows the add below.
        click(app, "Confirmar ao adicionar ou tocar uma faixa");
        assertFalse(app.confirmMusicActions());
        click(app, "Música, aba");
        field(app, "Título, artista, trecho ou link").setText("adele");
        click(app, "Buscar música");
        waitForText("1 resultado(s).");
        click(app, "Adicionar Hello à fila de Rádio Principal");
        waitFor(() -> queueCount(room("primary"), "Hello") == 1);
    }

    @Test public void signsOut() {
        loginAdmin();
        openMore();
        click(app, "Sair e trocar servidor");
        confirmDialog();
        assertFalse(app.loggedIn());
        assertTrue(find(app, "Entrar").isShown());
        waitFor(() -> server.api.sessions.isEmpty());
    }

    @Test public void musicRequestSettingsLinkCopyUnlinkAndSave() throws Exception {
        loginAdmin();
        openMore();
        click(app, "Pedidos de música");
        waitForText("Conta confirmada na sala: Carla · ID 1001");
        click(app, "Desvincular conta nesta sala");
        confirmDialog();
        waitForText("Conta desvinculada desta sala.");
        click(app, "Vincular minha conta do IMVU");
        waitForText("Aguardando o comando enviado pela sua conta na sala.");
        // The link code comes from the server, so the expected command is read from its data for
        // "admin@primary".
        String code = server.api.data.getJSONObject("musicSettings").getJSONObject("admin@primary").getString("_code");
        assertTrue(textShown(app, "!vincular " + code));
        click(app, "Copiar comando de vínculo");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("!vincular " + code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Choosing a custom name while its field is empty is refused before anything is saved.
        click(app, "Nome escolhido por mim");
        click(app, "Salvar preferências de música");
        waitForText("Escreva o nome que aparecerá nos pedidos.");
        field(app, "Ex.: May Morningstar").setText("DJ Carla");
        click(app, "Salvar preferências de música");
        waitForText("Preferências salvas para Rádio Principal.");
        JSONObject settings = server.api.data.getJSONObject("musicSettings").getJSONObject("admin@primary").getJSONObject("settings");
        assertEquals("custom", settings.getString("nameMode"));
        assertEquals("DJ Carla", settings.getString("customName"));
    }

    @Test public void djRequestsAccessCorrectsTheAtAndIsApproved() throws Exception {
        loginMember("bruno@example.com", "bruno-senha-123");
        // This member is a DJ whose access request is still pending, so the Música tab stays
        // closed.
        waitFor(() -> app.isDj());
        waitForText("Pedido enviado. A aba Música abre assim que seu acesso for aprovado.");
        click(app, "Corrigir meu @");
        // "@@errado" is refused, while a single leading @ as in "@bruno_dj" is accepted and stored
        // without it.
        field(app, "Seu @ do IMVU").setText("@@errado");
        click(app, "Pedir acesso");
        assertEquals("Digite seu nome de usuário do IMVU.", String.valueOf(field(app, "Seu @ do IMVU").getError()));
        field(app, "Seu @ do IMVU").setText("@bruno_dj");
        click(app, "Pedir acesso");
        waitFor(() -> "bruno_dj".equals(server.api.findMember("bruno-0002-member").optJSONObject("dj").optString("username")));
        waitFor(() -> textShown(app, "@bruno_dj"));
        // Approval on the server reaches the app only through its next profile poll.
        server.api.findMember("bruno-0002-member").getJSONObject("dj").put("status", "active");
        // The poll asks for the profile every 10 s while the request is pending.
        waitPolling(() -> "lounge".equals(app.roomKey()) && app.isMusicTabVisible());
        // Once approved, the DJ lands in their room's music tab and has no Início tab.
        assertNull(findOrNull(root(app), "Início, aba"));
    }

    @Test public void welcomeAndAiFormSavesTheRoomsWelcome() throws Exception {
        loginAdmin();
        openMore();
        click(app, "Jeito da Dranonix");
        waitForText("Configurações da sala carregadas.");
        // 500 is outside 0 to 120, so the form marks the field instead of saving.
        field(app, "Atraso em segundos (0–120)").setText("500");
        click(app, "Salvar boas-vindas");
        assertEquals("Use 0 a 120.", String.valueOf(field(app, "Atraso em segundos (0–120)").getError()));
        field(app, "Atraso em segundos (0–120)").setText("30");
        field(app, "Mensagem de boas-vindas · #name#, #username#, #room#").setText("Olá, #name#!");
        click(app, "Salvar boas-vindas");
        waitForText("Configuração salva");
        JSONObject welcome = room("primary").getJSONObject("social").getJSONObject("welcome");
        assertEquals("Olá, #name#!", welcome.getString("message"));
        assertEquals(30, welcome.getInt("delaySeconds"));
    }

    @Test public void roomMessagesShowADaySearchAndOlderPages() throws Exception {
        loginAdmin();
        openMore();
        JSONObject primary = room("primary");
        // Adds 25 messages one second apart from 08:00 today in São Paulo time, so all fall on the
        // day the screen opens on.
        for (int i = 0; i < 25; i++) primary.getJSONArray("chat").put(new JSONObject().put("id", 5000 + i).put("isSelf", false)
                .put("displayName", "Gi").put("observedAt", LocalDate.now(ZoneId.of("America/Sao_Paulo")).atTime(8, 0, i)
                        .atZone(ZoneId.of("America/Sao_Paulo")).toInstant().toString())
                .put("isWhisper", false).put("isCommand", false).put("content", "linha " + i));
        click(app, "Mensagens da sala");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<RoomMessagesActivity> messages = Robolectric.buildActivity(RoomMessagesActivity.class, intent).setup();
        RoomMessagesActivity screen = messages.get();
        ListView list = (ListView) all(root(screen)).stream().filter(v -> v instanceof ListView).findFirst().get();
        // The first page shows 20 rows, and loading earlier ones brings the list to 29.
        waitFor(() -> list.getAdapter().getCount() == 20);
        click(screen, "Carregar anteriores");
        waitFor(() -> list.getAdapter().getCount() == 29);
        field(screen, "Buscar nas mensagens").setText("queen");
        click(screen, "Buscar");
        // A search replaces the list with its matches, and just one message contains "queen".
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(((JSONObject) list.getAdapter().getItem(0)).getString("content").contains("queen"));
        messages.pause().stop().destroy();
    }

    /** Opens "Painel web" from Mais and checks the page it loads and the session cookie it hands on. */
    private void opensWebPanel(String path, String cookie) {
        openMore();
        click(app, "Painel web");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(path, intent.getStringExtra("path"));
        ActivityController<WebPanelActivity> panel = Robolectric.buildActivity(WebPanelActivity.class, intent).setup();
        idle();
        WebView web = (WebView) all(root(panel.get())).stream().filter(v -> v instanceof WebView).findFirst().get();
        assertEquals(server.url() + path, shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(server.url()).contains(cookie + "="));
        panel.pause().stop().destroy();
    }

    @Test public void webPanelOpensFromMaisWithTheSession() {
        loginAdmin();
        // A path containing ".." makes WebPanelActivity finish at once without loading anything.
        ActivityController<WebPanelActivity> refused = Robolectric.buildActivity(WebPanelActivity.class,
                new Intent(app, WebPanelActivity.class).putExtra("path", "/dashboard/../etc")).setup();
        assertTrue(refused.get().isFinishing());
        // Admins get "/dashboard" with "cacaubot_session", while members get "/assinatura" with
        // "dranonix_member".
        opensWebPanel("/dashboard", "cacaubot_session");
    }

    @Test public void memberWebPanelOpensTheSubscriptionPage() {
        loginMember("ana@example.com", "ana-senha-123");
        opensWebPanel("/assinatura", "dranonix_member");
    }
}
