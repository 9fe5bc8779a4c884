package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs C1–C11 (Início) and D1–D3 (mini player), as an admin against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlTabTest extends AppTest {
    private long nowPlayingId() { return room("primary").optJSONObject("nowPlaying").optLong("id"); }

    @Test public void showsTheRoomsLiveState() throws Exception {
        loginAdmin();
        waitForText("Conectado — Rádio Principal");
        assertTrue(textShown(app, "AGORA NA RÁDIO"));
        assertTrue(textShown(app, "Pedido por Diego"));
        assertTrue(textShown(app, "Sala do bot: 100200300"));
        assertTrue(textShown(app, "Pronta"));
    }

    @Test public void pausesAndResumes() throws Exception {
        loginAdmin();
        click(app, "Pausar");
        waitForText("Pausado (sala: Rádio Principal)");
        assertTrue(room("primary").getJSONObject("nowPlaying").optLong("_pausedAt") > 0);
        waitForText("PAUSADA NA RÁDIO");
        click(app, "Retomar");
        waitForText("Retomado (sala: Rádio Principal)");
        assertEquals(0, room("primary").getJSONObject("nowPlaying").optLong("_pausedAt"));
    }

    @Test public void skipsAfterConfirmingAndRefusesWhenTheTrackChanged() throws Exception {
        loginAdmin();
        long before = nowPlayingId();
        click(app, "Pular faixa");
        assertTrue(textShown(dialogView(), "Faixa: Never Gonna Give You Up"));
        confirmDialog();
        waitForText("Faixa pulada (sala: Rádio Principal)");
        assertEquals("Despacito", room("primary").getJSONObject("nowPlaying").getString("title"));
        waitForText("Despacito");
        // The track changes on the server while the dialog is open.
        click(app, "Pular faixa");
        server.api.advance(room("primary"), "completed");
        waitPolling(() -> app.botState != null && app.botState.nowPlaying.title.equals("Gangnam Style"));
        confirmDialog();
        waitForText("A faixa mudou enquanto você confirmava. Revise e tente de novo.");
        assertEquals("Gangnam Style", room("primary").getJSONObject("nowPlaying").getString("title"));
        assertTrue(before != nowPlayingId());
    }

    @Test public void turnsTheBotOffAndOnAndReconnects() throws Exception {
        loginAdmin();
        click(app, "Reconectar");
        waitForText("Reconexão solicitada (sala: Rádio Principal)");
        assertEquals(1, room("primary").getJSONObject("bot").getInt("reconnects"));
        click(app, "Desligar");
        confirmDialog();
        waitForText("Bot desligado (sala: Rádio Principal)");
        assertFalse(room("primary").getJSONObject("bot").getBoolean("enabled"));
        waitForText("Desligado — Rádio Principal");
        assertFalse(find(app, "Reconectar").isEnabled());
        click(app, "Ligar");
        waitForText("Bot ligado (sala: Rádio Principal)");
        assertTrue(room("primary").getJSONObject("bot").getBoolean("enabled"));
    }

    @Test public void togglesAutoDj() throws Exception {
        loginAdmin();
        waitForText("Ligar AutoDJ · Desligado");
        click(app, "Ligar AutoDJ · Desligado");
        waitForText("AutoDJ ligado nesta sala (sala: Rádio Principal)");
        assertTrue(room("primary").getJSONObject("autoDj").getBoolean("enabled"));
        waitForText("Desligar AutoDJ · Ligado");
    }

    @Test public void opensMusicAndRefreshesTheState() throws Exception {
        loginAdmin();
        click(app, "Ajustes e anúncio");
        room("primary").getJSONObject("bot").put("lastError", "Falha ao conectar no IMVU");
        click(app, "Atualizar estado");
        waitForText("Último erro: Falha ao conectar no IMVU");
        click(app, "Abrir Música");
        assertTrue(app.isMusicTabVisible());
    }

    @Test public void movesTheBotToAnotherRoomAndRefusesABadId() throws Exception {
        loginAdmin();
        click(app, "Ajustes e anúncio");
        click(app, "Trocar sala do bot…");
        EditText input = field(dialogView(), "ID da nova sala do bot");
        input.setText("sala com espaço");
        confirmDialog();
        assertEquals("Informe um ID de sala válido, sem espaços.", String.valueOf(input.getError()));
        assertTrue(dialog().isShowing());
        input.setText("987654321");
        confirmDialog();
        waitForText("Troca de sala solicitada (sala: Rádio Principal)");
        assertEquals("987654321", room("primary").getJSONObject("bot").getString("roomId"));
    }

    @Test public void announcesInTheRoomAndChecksTheText() throws Exception {
        loginAdmin();
        click(app, "Ajustes e anúncio");
        EditText say = field(app, "Mensagem (até 220 caracteres)");
        say.setText("   ");
        click(app, "Anunciar em Rádio Principal");
        assertEquals("Digite de 1 a 220 caracteres.", String.valueOf(say.getError()));
        say.setText("!pular");
        click(app, "Anunciar em Rádio Principal");
        assertEquals("A mensagem não pode começar com . ! ou /", String.valueOf(say.getError()));
        say.setText("Boa noite, sala!");
        assertTrue(textShown(app, "16/220"));
        click(app, "Anunciar em Rádio Principal");
        confirmDialog();
        waitForText("Anúncio enviado (sala: Rádio Principal)");
        JSONObject last = room("primary").getJSONArray("chat").getJSONObject(room("primary").getJSONArray("chat").length() - 1);
        assertEquals("Boa noite, sala!", last.getString("content"));
        assertEquals("", say.getText().toString());
    }

    @Test public void miniPlayerShowsTheTrackPausesSkipsAndOpensThePlayer() throws Exception {
        loginAdmin();
        waitForText("Na sala · Rádio Principal");
        click(app, "Pausar música na sala");
        waitForText("Pausado (sala: Rádio Principal)");
        waitForText("Pausada · Rádio Principal");
        click(app, "Próxima música na sala");
        confirmDialog();
        waitForText("Faixa pulada (sala: Rádio Principal)");
        click(app, "Abrir player em tela cheia");
        assertTrue(findOrNull(root(app), "Recolher player") != null);
    }

    @Test public void writesRunOneAtATimeAndOnlyForTheSelectedRoom() throws Exception {
        loginAdmin();
        java.util.concurrent.atomic.AtomicInteger sent = new java.util.concurrent.atomic.AtomicInteger();
        app.write("lounge", "Lounge", "Outra sala", api -> { sent.incrementAndGet(); return null; }, "ok", null, null);
        idle();
        assertFalse(app.writeBusy);
        app.write("primary", "Rádio Principal", "Primeira", api -> { sent.incrementAndGet(); return null; }, "Feita", null, null);
        assertTrue(app.writeBusy);
        assertFalse(find(app, "Pausar").isEnabled());
        app.write("primary", "Rádio Principal", "Segunda", api -> { sent.incrementAndGet(); return null; }, "Outra", null, null);
        waitForText("Feita (sala: Rádio Principal)");
        assertEquals(1, sent.get());
        assertFalse(app.writeBusy);
    }
}
