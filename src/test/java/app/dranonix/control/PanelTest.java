/*
 * Drives each PanelFeatureActivity section end to end under Robolectric. Each test reaches a
 * section the way the app does, from the Mais tab. It then types into fields, taps buttons and
 * dialogs, and waits until both the screen text and the fake server's JSON data show the change.
 * The fields section and p hold the one section a test opens, and closeSection tears it down
 * afterwards. Most sections are first given invalid input to show their refusal message, then
 * valid input to show the write reaching the server.
 */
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
    /**
     * Controller of the section built by open; stays null in tests that never open one, and then
     * closeSection has nothing to tear down.
     */
    private ActivityController<PanelFeatureActivity> section;
    /**
     * The opened activity itself, which is the target of most clicks, field lookups and text
     * checks.
     */
    private PanelFeatureActivity p;

    @After public void closeSection() {
        // The lifecycle is only run down when the activity is not already destroyed. p is read
        // only once section is non-null, because open sets both together.
        if (section != null && !p.isDestroyed()) section.pause().stop().destroy();
    }

    /** Mais → the section's button; the started intent opens the section. */
    private PanelFeatureActivity open(String button) {
        // Logs in as admin only when no main activity exists yet, so tests that set up their own
        // session first (a member login or a room switch) keep it.
        if (app == null) loginAdmin();
        click(app, "Mais, aba");
        click(app, button);
        // The Mais button only starts an intent on the main activity's shadow. The section is
        // built from that same intent so it gets exactly what the app would pass, and setup
        // carries it through to resumed.
        Intent intent = shadowOf(app).getNextStartedActivity();
        section = Robolectric.buildActivity(PanelFeatureActivity.class, intent).setup();
        p = section.get();
        return p;
    }

    /**
     * Waits like waitFor, but on timeout prints every TextView's shown state and text, prefixed
     * DBG, before rethrowing, so the failure log shows what the screen held.
     */
    private void waitIn(Activity activity, String text) {
        try { waitFor(() -> textShown(activity, text)); }
        catch (AssertionError e) {
            for (android.view.View v : all(root(activity))) if (v instanceof android.widget.TextView) System.out.println("DBG " + shown(v) + " " + ((android.widget.TextView) v).getText());
            throw e;
        }
    }

    private static void toggle(Activity activity, String label) {
        // The cast fails for a label that is not on a switch or checkbox. idle afterwards lets the
        // queued work from the change handler run before the caller starts waiting.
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
        // Presence off must be stored in the primary room's data as bot.enabled false, not only
        // shown as Desligada.
        assertFalse(room("primary").getJSONObject("bot").getBoolean("enabled"));
        click(p, "Ligar Dranonix na sala");
        waitIn(p, "Conectada");
        click(p, "Reconectar");
        // A single Reconectar tap must count exactly one reconnect on the server.
        waitFor(() -> room("primary").optJSONObject("bot").optInt("reconnects") == 1);
        toggle(p, "Reconexão automática ao cair");
        waitFor(() -> !room("primary").optJSONObject("bot").optBoolean("autoReconnect"));
        field(p, "Novo ID da sala no IMVU").setText("555");
        click(p, "Trocar sala da Dranonix");
        // Changing the room asks for confirmation first. Only after that does the label show the
        // new ID 555.
        confirmDialog();
        waitIn(p, "Sala IMVU: 555");
        // Messages that begin with . ! or / are refused on the phone with the shown hint, and
        // /kick trips that rule.
        field(p, "Mensagem para o chat (até 220 caracteres)").setText("/kick");
        click(p, "Enviar no chat");
        waitIn(p, "Digite uma mensagem válida (sem iniciar com . ! /).");
        field(p, "Mensagem para o chat (até 220 caracteres)").setText("Olá, sala!");
        click(p, "Enviar no chat");
        // The chat array is fetched once before waiting, and the condition reads the last entry of
        // that same array object on each check.
        JSONArray chat = room("primary").getJSONArray("chat");
        waitFor(() -> "Olá, sala!".equals(chat.optJSONObject(chat.length() - 1).optString("content")));
    }

    @Test public void automationSavesTheAutopilotAndWeeklySlots() throws Exception {
        open("Programação semanal");
        waitIn(p, "PILOTO AUTOMÁTICO");
        // The field labelled 3 holds the autopilot queue size, which ends up in targetQueueSize. A
        // non-number such as x makes the save refuse.
        field(p, "3").setText("x");
        click(p, "Salvar programação");
        waitIn(p, "Confira os campos de horário e quantidade.");
        field(p, "3").setText("5");
        click(p, "Salvar programação");
        waitFor(() -> room("primary").optJSONObject("autopilot").optInt("targetQueueSize") == 5);
        waitIn(p, "AGENDA SEMANAL (0 FAIXAS DE HORÁRIO)");
        // Adding a slot goes through a confirm dialog and raises the header count from 0 to 1. The
        // new slot takes playlist pl-1.
        click(p, "+ Adicionar horário semanal");
        confirmDialog();
        waitIn(p, "AGENDA SEMANAL (1 FAIXAS DE HORÁRIO)");
        JSONObject slot = room("primary").getJSONObject("autopilot").getJSONArray("weeklyProgram").getJSONObject(0);
        assertEquals("pl-1", slot.getString("playlistId"));
        // Removing the only slot brings the header back to 0.
        click(p, "Remover");
        waitIn(p, "AGENDA SEMANAL (0 FAIXAS DE HORÁRIO)");
    }

    @Test public void historyFiltersAndPutsATrackBack() throws Exception {
        open("Histórico da rádio");
        // The summary header counts the two tracks in the history.
        waitIn(p, "RESUMO DAS ÚLTIMAS 2 FAIXAS");
        field(p, "Filtrar histórico por título ou quem pediu").setText("nirvana-nada");
        // A filter that matches no title or requester shows the empty-filter line instead of rows.
        waitIn(p, "Nenhuma faixa corresponde ao filtro.");
        field(p, "Filtrar histórico por título ou quem pediu").setText("");
        // Clearing the filter brings the rows back. The put-back button is matched by the start of
        // its label, because each row's label continues past that text. One tap adds a single
        // entry, so the queue grows to 3.
        clickStarting(p, "+ Voltar para a fila");
        waitFor(() -> room("primary").optJSONArray("queue").length() == 3);
    }

    @Test public void levelsRankSaveRulesAndAdjustXpWithPreview() throws Exception {
        open("Níveis e XP");
        waitIn(p, "RANKING GLOBAL");
        // Ranking lines pad the position to two digits and write EXP with a dot for thousands, as
        // in 3.200.
        assertTrue(textShown(p, "01. Fábio · Nível 6 (3.200 EXP)"));
        // abc is not a number, so the EXP rules are refused before any request.
        field(p, "EXP por mensagem (0–100)").setText("abc");
        click(p, "Salvar regras de EXP");
        waitIn(p, "Informe números válidos para as regras de EXP.");
        field(p, "EXP por mensagem (0–100)").setText("8");
        click(p, "Salvar regras de EXP");
        // The save's reload redraws the screen, so the search waits for it.
        waitFor(() -> room("primary").optJSONObject("levels").optInt("messageXp") == 8 && find(p, "Atualizar").isEnabled());
        // A single letter is below the 2-character search minimum.
        field(p, "Nome, @usuário ou CID").setText("e");
        click(p, "Buscar pessoa");
        waitIn(p, "Digite ao menos 2 caracteres para buscar.");
        field(p, "Nome, @usuário ou CID").setText("elisa");
        click(p, "Buscar pessoa");
        waitFor(() -> findOrNull(root(p), "Elisa · Nível 1 (90 EXP)") != null);
        click(p, "Elisa · Nível 1 (90 EXP)");
        // The adjust dialog adds the typed value to the current EXP. Elisa's 90 plus 110 gives
        // 200, which the preview shows as level 1 becoming level 2.
        field(dialogView(), "Valor (EXP ou nível)").setText("110");
        click(dialogView(), "Ver prévia");
        waitFor(() -> textShown(dialogView(), "PRÉVIA: Nível 1 (90 EXP) → Nível 2 (200 EXP)"));
        click(dialogView(), "Aplicar alteração");
        // The change lands on the third presence entry in the server data, at 200 EXP.
        waitFor(() -> server.api.data.optJSONArray("presence").optJSONObject(2).optLong("xp") == 200);
    }

    @Test public void djInvitesApproveAndRevoke() throws Exception {
        loginAdmin();
        // The target room is switched first: item 1 of the room chooser is lounge, where Bruno's
        // pending DJ request lives. Because app then exists, open does not log in again.
        click(app, "Sala de destino: Rádio Principal. Toque para trocar.");
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> "lounge".equals(app.roomKey()));
        open("Convites de DJ");
        waitIn(p, "PEDIDOS PENDENTES DE DJ");
        click(p, "Aprovar");
        // Bruno's dj object is fetched once. The later waits read its status as it moves to active
        // and then to revoked.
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
        // Creating with both fields empty is refused first.
        click(p, "Criar rádio");
        waitIn(p, "Informe nome e ID da sala.");
        field(p, "Nome da rádio (ex.: Blu.)").setText("Blu");
        field(p, "ID da sala no IMVU").setText("777");
        click(p, "Criar rádio");
        waitFor(() -> server.api.findRoom("blu") != null);
        JSONObject blu = server.api.findRoom("blu");
        // A new radio gets the principal account by default.
        assertEquals("principal", blu.getString("account"));
        waitFor(() -> findOrNull(root(p), "Blu") != null);
        // Several radio cards carry the same buttons, so clickNear aims at the Renomear that
        // belongs to the Blu card.
        clickNear(p, "Blu", "Renomear");
        field(dialogView(), "Novo nome").setText("Blu Lounge");
        confirmDialog();
        waitFor(() -> "Blu Lounge".equals(blu.optString("name")));
        // Renaming keeps the key blu; only the shown name changes.
        waitIn(p, "Chave: blu");
        waitIn(p, "Blu Lounge");
        clickNear(p, "Blu Lounge", "Trocar conta");
        // Item 1 of the account chooser is reserva.
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> "reserva".equals(blu.optString("account")) && textShown(p, "Conta: reserva"));
        clickNear(p, "Blu Lounge", "Remover rádio");
        confirmDialog();
        waitFor(() -> server.api.findRoom("blu") == null);
        waitFor(() -> findOrNull(root(p), "Lounge") != null);
        // Controlar makes the section finish with a result instead of switching rooms itself.
        clickNear(p, "Lounge", "Controlar");
        assertTrue(p.isFinishing());
        // The section was built apart from the main activity, so its result intent is handed over
        // by hand. The main activity then switches to lounge and loads the bot state.
        shadowOf(app).receiveResult(new Intent(app, PanelFeatureActivity.class), Activity.RESULT_OK,
                shadowOf(p).getResultIntent());
        waitFor(() -> "lounge".equals(app.roomKey()) && app.botState != null);
    }

    @Test public void socialSavesWelcomeEditsAFactAndClearsMemory() throws Exception {
        open("Personalidade e memória");
        waitIn(p, "SAÚDE DA IA");
        // The welcome text keeps the #name# placeholder exactly as typed.
        field(p, "Mensagem (#name#, #username#, #room#)").setText("Chegou #name#!");
        click(p, "Salvar boas-vindas");
        JSONObject social = room("primary").getJSONObject("social");
        waitFor(() -> "Chegou #name#!".equals(social.optJSONObject("welcome").optString("message")));
        waitIn(p, "Carla gosta de rock");
        // The only Editar tapped is the first fact's, Carla's, which is index 0 in memory.facts.
        click(p, "Editar");
        field(dialogView(), "Texto do fato").setText("Carla gosta de rock e samba");
        confirmDialog();
        waitFor(() -> "Carla gosta de rock e samba".equals(social.optJSONObject("memory").optJSONArray("facts").optJSONObject(0).optString("fact")));
        waitIn(p, "Carla gosta de rock e samba");
        // Clearing memory is confirmed first and leaves no facts.
        click(p, "Limpar memória recente desta sala");
        confirmDialog();
        waitFor(() -> social.optJSONObject("memory").optJSONArray("facts").length() == 0);
    }

    @Test public void dancesAreRegisteredCheckedTestedAndRemoved() throws Exception {
        open("Danças da Dranonix");
        // The seeded catalog shows Salsa with item 12345.
        waitIn(p, "Item 12345 · trigger !salsa");
        field(p, "Nome da dança (ex.: Piseiro)").setText("Piseiro");
        // An empty PID makes the save refuse, even though name and trigger are valid.
        field(p, "PID do item vestido").setText("");
        field(p, "Trigger da ação (sem espaços)").setText("!piseiro");
        click(p, "Salvar dança");
        waitIn(p, "Preencha nome, PID numérico e trigger sem espaços.");
        field(p, "PID do item vestido").setText("4242");
        click(p, "Salvar dança");
        waitIn(p, "Item 4242 · trigger !piseiro");
        // Three dances after the save: the two seeded ones, salsa and valsa, plus Piseiro.
        assertEquals(3, server.api.data.getJSONArray("dances").length());
        clickNear(p, "Item 12345 · trigger !salsa", "Verificar");
        waitIn(p, "Dança Salsa verificada: produto 12345 disponível.");
        clickNear(p, "Item 12345 · trigger !salsa", "Testar na sala");
        waitIn(p, "Dança Salsa executada na sala.");
        // Removing valsa after confirmation leaves two dances.
        clickNear(p, "Item 67890 · trigger !valsa", "Remover do catálogo");
        confirmDialog();
        waitFor(() -> server.api.data.optJSONArray("dances").length() == 2);
    }

    @Test public void commandsHistoryConversationRolesAndPermissions() throws Exception {
        open("Comandos e permissões");
        // Command history rows show the sender and the command they typed.
        waitIn(p, "Diego · !tocar despacito");
        ((CheckBox) find(p, "Pular faixa")).performClick();
        waitFor(() -> !server.api.data.optJSONArray("dranonixCommands").toString().contains("pular"));
        // Turning role control off is stored as control.enabled false.
        toggle(p, "Ativar controle por cargo (DJs, Moderadores e Donos)");
        JSONObject control = room("primary").getJSONObject("control");
        waitFor(() -> !control.optBoolean("enabled"));
        field(p, "Nome de usuário no IMVU").setText("novo_dj");
        click(p, "+ Adicionar usuário");
        waitIn(p, "novo_dj · DJ");
        // After novo_dj is added and carla removed, one user remains in control.users.
        clickNear(p, "carla · MODERATOR", "Remover");
        confirmDialog();
        waitFor(() -> control.optJSONArray("users").length() == 1);
        // Restringir on Pedir música sets the first permission entry's access to control.
        clickNear(p, "Pedir música", "Restringir");
        JSONObject permission = room("primary").getJSONArray("permissions").getJSONObject(0);
        waitFor(() -> "control".equals(permission.optString("access")));
        // A load that fails says so and leaves the cards as they were read.
        waitFor(() -> find(p, "Atualizar").isEnabled());
        // With the server closed, the next reload fails, and the novo_dj card read earlier must
        // still be on screen.
        server.close();
        click(p, "Atualizar");
        waitIn(p, "Sem conexão com o servidor.");
        assertTrue(textShown(p, "novo_dj · DJ"));
    }

    @Test public void securityShieldPolicyAndNotedCids() throws Exception {
        open("Moderação e segurança");
        // The shield starts in automatic standby.
        waitIn(p, "Em espera (automático)");
        // Turning the shield on by hand sets raidShieldActive and switches the label to alert
        // mode.
        click(p, "Ativar Escudo Agora");
        JSONObject security = room("primary").getJSONObject("security");
        waitFor(() -> security.optBoolean("raidShieldActive"));
        waitIn(p, "Modo Alerta ATIVO");
        // x is not a number, so the security save is refused.
        field(p, "Idade mínima em minutos (ex.: 60)").setText("x");
        click(p, "Salvar segurança da sala");
        waitIn(p, "Confira os números de segurança.");
        field(p, "Idade mínima em minutos (ex.: 60)").setText("90");
        click(p, "Salvar segurança da sala");
        // A valid 90 is stored under policy.accountAge.minAccountAgeMinutes.
        waitFor(() -> security.optJSONObject("policy").optJSONObject("accountAge").optInt("minAccountAgeMinutes") == 90);
        // Liberar empties rememberedCids.
        click(p, "Liberar");
        waitFor(() -> security.optJSONArray("rememberedCids").length() == 0);
    }

    @Test public void aiKeysAreAddedPausedAndRemoved() throws Exception {
        open("Provedores e chaves de IA");
        waitIn(p, "COFRE CIFRADO DE IA");
        field(p, "Nome para identificar (ex.: Groq reserva)").setText("Groq reserva");
        // A five-letter key is under the 15-character minimum, so nothing is sent.
        field(p, "Chave de API (campo oculto, nunca salvo localmente)").setText("curta");
        click(p, "Adicionar chave ao cofre");
        waitIn(p, "Informe um rótulo e uma chave válida (mínimo 15 caracteres).");
        field(p, "Nome para identificar (ex.: Groq reserva)").setText("Groq reserva");
        // This key has 20 characters, over the minimum, so it is accepted and the vault grows from
        // 2 to 3.
        field(p, "Chave de API (campo oculto, nunca salvo localmente)").setText("gsk_0123456789abcdef");
        click(p, "Adicionar chave ao cofre");
        JSONArray keys = server.api.data.getJSONArray("aiKeys");
        waitFor(() -> keys.length() == 3);
        // After a successful add, the hidden key field is emptied on the phone.
        assertEquals("", field(p, "Chave de API (campo oculto, nunca salvo localmente)").getText().toString());
        waitIn(p, "Gemini gerenciada");
        clickNear(p, "Gemini gerenciada", "Pausar");
        // Pausar on Gemini gerenciada turns off enabled on the second key in the array.
        waitFor(() -> !keys.optJSONObject(1).optBoolean("enabled"));
        // Only TextViews that are not EditTexts count, so text still typed in the label field
        // cannot satisfy the wait before the new key's card is drawn.
        waitFor(() -> all(root(p)).stream().anyMatch(v -> v instanceof android.widget.TextView && !(v instanceof android.widget.EditText)
                && ((android.widget.TextView) v).getText().toString().contains("Groq reserva")));
        clickNear(p, "Groq reserva", "Remover");
        confirmDialog();
        waitFor(() -> keys.length() == 2);
    }

    @Test public void imvuAccountsAreAddedAndRemoved() throws Exception {
        open("Contas IMVU (global)");
        waitIn(p, "ADICIONAR CONTA IMVU");
        click(p, "Cadastrar conta");
        // All three fields are required, so the first empty submit is refused.
        waitIn(p, "Informe apelido, usuário e senha.");
        field(p, "Apelido da conta (ex.: sec-01)").setText("sec-01");
        field(p, "E-mail ou usuário IMVU").setText("DranonixBot3");
        field(p, "Senha IMVU (enviada via HTTPS e limpa)").setText("s3nha");
        click(p, "Cadastrar conta");
        JSONArray accounts = server.api.data.getJSONArray("accounts");
        // Two accounts existed before, so a successful add makes three.
        waitFor(() -> accounts.length() == 3);
        waitIn(p, "ID: sec-01 · Usuário: DranonixBot3");
        // Removing sec-01 after confirmation brings the count back to two.
        clickNear(p, "ID: sec-01 · Usuário: DranonixBot3", "Remover conta");
        confirmDialog();
        waitFor(() -> accounts.length() == 2);
    }

    @Test public void storageCacheUsagePolicyAndCleanup() throws Exception {
        open("Armazenamento e cache");
        waitIn(p, "CACHE DE ÁUDIO");
        // The toggle is stored as settings.deleteAfterPlayback on the room.
        toggle(p, "Apagar áudio após tocar nesta sala");
        waitFor(() -> room("primary").optJSONObject("settings").optBoolean("deleteAfterPlayback"));
        // muito is not a number, so the policy save is refused.
        field(p, "Limite em MB (ex.: 2048)").setText("muito");
        click(p, "Salvar política");
        waitIn(p, "Informe números válidos.");
        field(p, "Limite em MB (ex.: 2048)").setText("1024");
        click(p, "Salvar política");
        JSONObject cache = room("primary").getJSONObject("cache");
        // A valid 1024 MB is stored under cache.settings.maxSizeMb.
        waitFor(() -> cache.optJSONObject("settings").optInt("maxSizeMb") == 1024);
        click(p, "Limpar cache");
        confirmDialog();
        // Clearing the cache after confirmation brings totalBytes to 0.
        waitFor(() -> cache.optLong("totalBytes") == 0);
    }

    @Test public void systemHealthActionsAndBackups() throws Exception {
        open("Saúde e backups");
        waitIn(p, "SAÚDE DO SISTEMA");
        // Repair asks for confirmation, then records repair-room as the room's lastAction.
        click(p, "Reparar sala");
        confirmDialog();
        waitFor(() -> "repair-room".equals(room("primary").optString("lastAction")));
        click(p, "Criar backup agora");
        JSONArray backups = room("primary").getJSONArray("backups");
        // One backup exists beforehand, so creating one makes two.
        waitFor(() -> backups.length() == 2);
        waitFor(() -> findOrNull(root(p), "Restaurar") != null);
        click(p, "Restaurar");
        confirmDialog();
        // A restore records a lastAction that begins with Restaurado de.
        waitFor(() -> room("primary").optString("lastAction").startsWith("Restaurado de "));
    }

    @Test public void subscribersGrantSuspendAndApproveInvoices() throws Exception {
        open("Assinantes (global)");
        waitIn(p, "GESTÃO DE ASSINANTES");
        JSONObject ana = server.api.findMember("ana-0001-member"), bruno = server.api.findMember("bruno-0002-member");
        // Adding 30 days brings ana to 57, so she had 27 days left before.
        clickNear(p, "ana@example.com", "+30 dias");
        confirmDialog();
        waitFor(() -> ana.optInt("daysRemaining") == 57);
        waitIn(p, "bruno@example.com");
        clickNear(p, "bruno@example.com", "Suspender");
        // A suspension is stored as the number 1, not as a boolean.
        waitFor(() -> bruno.optInt("suspended") == 1);
        waitFor(() -> findOrNull(root(p), "Aprovar cobrança manual") != null);
        click(p, "Aprovar cobrança manual");
        // Approving the manual charge marks the first invoice as paid.
        waitFor(() -> "paid".equals(server.api.data.optJSONArray("invoices").optJSONObject(0).optString("status")));
    }

    @Test public void memberSeesTheirSubscriptionAndRenewsInTheBrowser() {
        // Logs in as the member ana instead of admin. Because app then exists, open skips
        // loginAdmin.
        launch();
        login("ana@example.com", "ana-senha-123", false);
        waitFor(() -> app.loggedIn() && app.memberProfile() != null);
        open("Minha assinatura e sala");
        waitIn(p, "MINHA ASSINATURA");
        assertTrue(textShown(p, "Sala cadastrada: primary"));
        click(p, "Renovar ou pagar no navegador");
        // Renewal opens the browser at the server's /assinatura path, read from the section's next
        // started intent.
        assertEquals(server.url() + "/assinatura", shadowOf(p).getNextStartedActivity().getDataString());
    }

    @Test public void anExpiredSessionEndsTheSectionAndRefusalsClose() {
        open("Sala e conexão");
        waitIn(p, "PRESENÇA NA SALA");
        // Clearing the server's sessions invalidates the login, so the next refresh meets an
        // expired session.
        server.api.sessions.clear();
        click(p, "Atualizar");
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(textShown(p, "Sua sessão expirou. Volte e entre novamente."));
        // Dismissing the expiry dialog finishes the section.
        confirmDialog();
        assertTrue(p.isFinishing());
        // ai is admin-only and global, bot is neither, and account is global but not admin-only.
        assertTrue(PanelFeatureActivity.isAdminOnlySection("ai") && PanelFeatureActivity.isGlobalSection("ai"));
        assertFalse(PanelFeatureActivity.isAdminOnlySection("bot") || PanelFeatureActivity.isGlobalSection("bot"));
        assertTrue(PanelFeatureActivity.isGlobalSection("account") && !PanelFeatureActivity.isAdminOnlySection("account"));
    }
}
