package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Section Q: every PanelFeatureActivity section, opened from Mais as the app does. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest extends AppTest {
    private ActivityController<PanelFeatureActivity> section;
    private PanelFeatureActivity p;

    @After public void closeSection() {
        if (section != null && !p.isDestroyed()) section.pause().stop().destroy();
    }

    /** Mais → the section's button; the started intent opens the section. */
    private PanelFeatureActivity open(String button) {
        if (app == null) loginAdmin();
        click(app, "Mais, aba");
        click(app, button);
        Intent intent = shadowOf(app).getNextStartedActivity();
        section = Robolectric.buildActivity(PanelFeatureActivity.class, intent).setup();
        p = section.get();
        return p;
    }

    private void waitIn(Activity activity, String text) {
        try { waitFor(() -> textShown(activity, text)); }
        catch (AssertionError e) {
            for (android.view.View v : all(root(activity))) if (v instanceof android.widget.TextView) System.out.println("DBG " + shown(v) + " " + ((android.widget.TextView) v).getText());
            throw e;
        }
    }

    private static void toggle(Activity activity, String label) {
        CompoundButton button = (CompoundButton) find(activity, label);
        button.performClick();
        idle();
    }

    @Test public void botSectionShowsPresenceTogglesReconnectsMovesAndSpeaks() throws Exception {
        open("Sala e conexão");
        waitIn(p, "PRESENÇA NA SALA");
        waitIn(p, "Conectada");
        click(p, "Desligar presença");
        waitIn(p, "Desligada");
        assertFalse(room("primary").getJSONObject("bot").getBoolean("enabled"));
        click(p, "Ligar Dranonix na sala");
        waitIn(p, "Conectada");
        click(p, "Reconectar");
        waitFor(() -> room("primary").optJSONObject("bot").optInt("reconnects") == 1);
        toggle(p, "Reconexão automática ao cair");
        waitFor(() -> !room("primary").optJSONObject("bot").optBoolean("autoReconnect"));
        field(p, "Novo ID da sala no IMVU").setText("555");
        click(p, "Trocar sala da Dranonix");
        confirmDialog();
        waitIn(p, "Sala IMVU: 555");
        field(p, "Mensagem para o chat (até 220 caracteres)").setText("/kick");
        click(p, "Enviar no chat");
        waitIn(p, "Digite uma mensagem válida (sem iniciar com . ! /).");
        field(p, "Mensagem para o chat (até 220 caracteres)").setText("Olá, sala!");
        click(p, "Enviar no chat");
        JSONArray chat = room("primary").getJSONArray("chat");
        waitFor(() -> "Olá, sala!".equals(chat.optJSONObject(chat.length() - 1).optString("content")));
    }

    @Test public void automationSavesTheAutopilotAndWeeklySlots() throws Exception {
        open("Programação semanal");
        waitIn(p, "PILOTO AUTOMÁTICO");
        field(p, "3").setText("x");
        click(p, "Salvar programação");
        waitIn(p, "Confira os campos de horário e quantidade.");
        field(p, "3").setText("5");
        click(p, "Salvar programação");
        waitFor(() -> room("primary").optJSONObject("autopilot").optInt("targetQueueSize") == 5);
        waitIn(p, "AGENDA SEMANAL (0 FAIXAS DE HORÁRIO)");
        click(p, "+ Adicionar horário semanal");
        confirmDialog();
        waitIn(p, "AGENDA SEMANAL (1 FAIXAS DE HORÁRIO)");
        JSONObject slot = room("primary").getJSONObject("autopilot").getJSONArray("weeklyProgram").getJSONObject(0);
        assertEquals("pl-1", slot.getString("playlistId"));
        click(p, "Remover");
        waitIn(p, "AGENDA SEMANAL (0 FAIXAS DE HORÁRIO)");
    }

    @Test public void historyFiltersAndPutsATrackBack() throws Exception {
        open("Histórico da rádio");
        waitIn(p, "RESUMO DAS ÚLTIMAS 2 FAIXAS");
        field(p, "Filtrar histórico por título ou quem pediu").setText("nirvana-nada");
        waitIn(p, "Nenhuma faixa corresponde ao filtro.");
        field(p, "Filtrar histórico por título ou quem pediu").setText("");
        clickStarting(p, "+ Voltar para a fila");
        waitFor(() -> room("primary").optJSONArray("queue").length() == 3);
    }

    @Test public void levelsRankSaveRulesAndAdjustXpWithPreview() throws Exception {
        open("Níveis e XP");
        waitIn(p, "RANKING GLOBAL");
        assertTrue(textShown(p, "01. Fábio · Nível 6 (3.200 EXP)"));
        field(p, "EXP por mensagem (0–100)").setText("abc");
        click(p, "Salvar regras de EXP");
        waitIn(p, "Informe números válidos para as regras de EXP.");
        field(p, "EXP por mensagem (0–100)").setText("8");
        click(p, "Salvar regras de EXP");
        waitFor(() -> room("primary").optJSONObject("levels").optInt("messageXp") == 8);
        field(p, "Nome, @usuário ou CID").setText("e");
        click(p, "Buscar pessoa");
        waitIn(p, "Digite ao menos 2 caracteres para buscar.");
        field(p, "Nome, @usuário ou CID").setText("elisa");
        click(p, "Buscar pessoa");
        waitFor(() -> findOrNull(root(p), "Elisa · Nível 1 (90 EXP)") != null);
        click(p, "Elisa · Nível 1 (90 EXP)");
        field(dialogView(), "Valor (EXP ou nível)").setText("110");
        click(dialogView(), "Ver prévia");
        waitFor(() -> textShown(dialogView(), "PRÉVIA: Nível 1 (90 EXP) → Nível 2 (200 EXP)"));
        click(dialogView(), "Aplicar alteração");
        waitFor(() -> server.api.data.optJSONArray("presence").optJSONObject(2).optLong("xp") == 200);
    }

    @Test public void djInvitesApproveAndRevoke() throws Exception {
        loginAdmin();
        click(app, "Sala de destino: Rádio Principal. Toque para trocar.");
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> "lounge".equals(app.roomKey()));
        open("Convites de DJ");
        waitIn(p, "PEDIDOS PENDENTES DE DJ");
        click(p, "Aprovar");
        JSONObject dj = server.api.findMember("bruno-0002-member").getJSONObject("dj");
        waitFor(() -> "active".equals(dj.optString("status")));
        waitIn(p, "DJS ATIVOS NESTA RÁDIO");
        waitFor(() -> findOrNull(root(p), "Revogar acesso") != null);
        click(p, "Revogar acesso");
        confirmDialog();
        waitFor(() -> "revoked".equals(dj.optString("status")));
    }

    @Test public void radiosAreCreatedRenamedMovedControlledAndRemoved() throws Exception {
        open("Gerenciar rádios (global)");
        waitIn(p, "CRIAR NOVA RÁDIO");
        click(p, "Criar rádio");
        waitIn(p, "Informe nome e ID da sala.");
        field(p, "Nome da rádio (ex.: Blu.)").setText("Blu");
        field(p, "ID da sala no IMVU").setText("777");
        click(p, "Criar rádio");
        waitFor(() -> server.api.findRoom("blu") != null);
        JSONObject blu = server.api.findRoom("blu");
        assertEquals("principal", blu.getString("account"));
        waitFor(() -> findOrNull(root(p), "Blu") != null);
        clickNear(p, "Blu", "Renomear");
        field(dialogView(), "Novo nome").setText("Blu Lounge");
        confirmDialog();
        waitFor(() -> "Blu Lounge".equals(blu.optString("name")));
        waitIn(p, "Chave: blu");
        waitIn(p, "Blu Lounge");
        clickNear(p, "Blu Lounge", "Trocar conta");
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> "reserva".equals(blu.optString("account")) && textShown(p, "Conta: reserva"));
        clickNear(p, "Blu Lounge", "Remover rádio");
        confirmDialog();
        waitFor(() -> server.api.findRoom("blu") == null);
        waitFor(() -> findOrNull(root(p), "Lounge") != null);
        clickNear(p, "Lounge", "Controlar");
        assertTrue(p.isFinishing());
        shadowOf(app).receiveResult(new Intent(app, PanelFeatureActivity.class), Activity.RESULT_OK,
                shadowOf(p).getResultIntent());
        waitFor(() -> "lounge".equals(app.roomKey()) && app.botState != null);
    }
}
