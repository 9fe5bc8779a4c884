/*
 * Builds a scrolling screen of card sections (radios, music, room, settings, account) whose
 * buttons mostly hand off to MainActivity navigation methods, and keeps their visibility and
 * enabled state in step with the host's login, room, subscriber and DJ flags. The constructor
 * creates every view once and ends with refresh(). After that, each of the five lifecycle hooks
 * calls refresh() again, so refresh() is the one place where the access rules are applied. The
 * embedded music, social and DJ access views hold their own data and are refreshed or reset from
 * those same hooks.
 */
package app.dranonix.control;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

final class MoreTab extends Tab {
    private final ScrollView scroll;
    /**
     * refresh() rewrites this text, either naming the controlled radio or asking the user to
     * select one.
     */
    private final TextView scopeNote;
    private final LinearLayout radiosSection;
    private final Button manageRadiosBtn;
    private final Button botConnectionBtn;
    private final LinearLayout musicSection;
    private final Button musicQueueBtn;
    private final Button playlistsBtn;
    private final Button djInvitesBtn;
    private final Button automationBtn;
    private final Button historyBtn;
    private final LinearLayout roomSection;
    private final Button messagesBtn;
    private final Button socialBtn;
    private final Button dancesBtn;
    private final Button gamesBtn;
    private final Button levelsBtn;
    private final Button commandsBtn;
    private final Button securityBtn;
    private final LinearLayout settingsSection;
    private final Button aiKeysBtn;
    private final Button imvuAccountsBtn;
    private final Button storageBtn;
    private final Button systemBtn;
    private final Button panelBtn;
    /**
     * musicSettings holds the content and musicOptions is the fold that wraps it. refresh()
     * toggles visibility on the fold, while the hooks refresh or reset the inner view.
     */
    private final MusicSettingsView musicSettings;
    private final View musicOptions;
    /**
     * socialSettings and socialOptions follow the same split between the inner view and its
     * wrapping fold.
     */
    private final SocialSettingsView socialSettings;
    private final View socialOptions;
    /**
     * This is the summary text at the top of the account card, filled by refresh() from the member
     * profile.
     */
    private final TextView account;
    private final DjAccessView djAccess;
    private final Button subscription;
    private final Button subscribersBtn;
    private final Button refreshAccountBtn;
    private final Button googleBtn;

    /**
     * Creates every section and button up front. No state is set here except through the final
     * refresh(), so each button only works once refresh() has read the host's current flags.
     */
    MoreTab(MainActivity host) {
        super(host);
        scroll = new ScrollView(host);
        scroll.setClipToPadding(false);
        LinearLayout body = Ui.column(host);
        int pad = Ui.dp(host, 16f);
        body.setPadding(pad, Ui.dp(host, 8f), pad, pad);
        scroll.addView(body);

        body.addView(heading(host, "Mais"), Ui.lp(host, 4));
        scopeNote = Ui.text(host, "", 13, Ui.MUTED);
        body.addView(scopeNote, Ui.lp(host, 2));

        radiosSection = Ui.card(host);
        radiosSection.addView(heading(host, "Rádios"));
        manageRadiosBtn = navBtn(host, "Gerenciar rádios (global)", "Gerenciar rádios de toda a Dranonix",
                () -> host.openNativeFeature("radios"));
        radiosSection.addView(manageRadiosBtn, Ui.lp(host, 10));
        botConnectionBtn = navBtn(host, "Sala e conexão", "Sala, presença, reconexão e falar como Dranonix",
                () -> host.openNativeFeature("bot"));
        radiosSection.addView(botConnectionBtn, Ui.lp(host, 8));
        body.addView(radiosSection, Ui.lp(host, 10));

        musicSection = Ui.card(host);
        musicSection.addView(heading(host, "Música"));
        musicQueueBtn = navBtn(host, "Biblioteca, músicas e fila", "Abrir biblioteca musical e fila da rádio",
                host::openMusicTab);
        musicSection.addView(musicQueueBtn, Ui.lp(host, 10));
        playlistsBtn = navBtn(host, "Playlists e importação", "Playlists salvas da sala e importação YouTube/Spotify",
                host::openMusicPlaylists);
        musicSection.addView(playlistsBtn, Ui.lp(host, 8));
        djInvitesBtn = navBtn(host, "Convites de DJ", "Aprovar pedidos e gerenciar DJs desta rádio",
                () -> host.openNativeFeature("dj"));
        musicSection.addView(djInvitesBtn, Ui.lp(host, 8));
        automationBtn = navBtn(host, "Programação semanal", "Piloto automático e agenda da rádio",
                () -> host.openNativeFeature("automation"));
        musicSection.addView(automationBtn, Ui.lp(host, 8));
        historyBtn = navBtn(host, "Histórico da rádio", "Faixas tocadas e motivo de encerramento",
                () -> host.openNativeFeature("history"));
        musicSection.addView(historyBtn, Ui.lp(host, 8));
        body.addView(musicSection, Ui.lp(host, 12));

        roomSection = Ui.card(host);
        roomSection.addView(heading(host, "Conversa e sala"));
        messagesBtn = navBtn(host, "Mensagens da sala", "Registros de chat por data e busca", host::openRoomMessages);
        roomSection.addView(messagesBtn, Ui.lp(host, 10));
        socialBtn = navBtn(host, "Personalidade e memória", "Boas-vindas, instruções, fatos aprendidos e IA",
                () -> host.openNativeFeature("social"));
        roomSection.addView(socialBtn, Ui.lp(host, 8));
        dancesBtn = navBtn(host, "Danças da Dranonix", "Catálogo universal, verificar e testar na sala",
                () -> host.openNativeFeature("dances"));
        roomSection.addView(dancesBtn, Ui.lp(host, 8));
        gamesBtn = navBtn(host, "Jogos da sala", "Gerenciar partidas e regras dos jogos", host::openGamesTab);
        roomSection.addView(gamesBtn, Ui.lp(host, 8));
        levelsBtn = navBtn(host, "Níveis e XP", "Regras de EXP, ranking e ajuste com prévia",
                () -> host.openNativeFeature("levels"));
        roomSection.addView(levelsBtn, Ui.lp(host, 8));
        commandsBtn = navBtn(host, "Comandos e permissões", "Permissões, cargos, comandos por conversa e histórico",
                () -> host.openNativeFeature("commands"));
        roomSection.addView(commandsBtn, Ui.lp(host, 8));
        securityBtn = navBtn(host, "Moderação e segurança", "Escudo anti-raid, 4 camadas e eventos da sala",
                () -> host.openNativeFeature("security"));
        roomSection.addView(securityBtn, Ui.lp(host, 8));
        body.addView(roomSection, Ui.lp(host, 12));

        settingsSection = Ui.card(host);
        settingsSection.addView(heading(host, "Configurações"));
        aiKeysBtn = navBtn(host, "Provedores e chaves de IA", "Diagnóstico global e cofre de chaves",
                () -> host.openNativeFeature("ai"));
        settingsSection.addView(aiKeysBtn, Ui.lp(host, 10));
        imvuAccountsBtn = navBtn(host, "Contas IMVU (global)", "Gerenciar contas vinculadas às rádios",
                () -> host.openNativeFeature("accounts"));
        settingsSection.addView(imvuAccountsBtn, Ui.lp(host, 8));
        storageBtn = navBtn(host, "Armazenamento e cache", "Política de cache e limpeza de áudios", () -> host.openNativeFeature("storage"));
        settingsSection.addView(storageBtn, Ui.lp(host, 8));
        systemBtn = navBtn(host, "Saúde e backups", "Diagnóstico, reparo, reinício e backups", () -> host.openNativeFeature("system"));
        settingsSection.addView(systemBtn, Ui.lp(host, 8));
        // The panel path is chosen when the button is clicked, not when it is built, so it follows
        // the subscriber status at that moment.
        panelBtn = navBtn(host, "Painel web", "Abrir o painel da Dranonix neste app",
                () -> host.openPanel(host.isSubscriber() ? "/assinatura" : "/dashboard"));
        settingsSection.addView(panelBtn, Ui.lp(host, 8));
        musicSettings = new MusicSettingsView(host);
        musicOptions = Ui.fold(host, "Pedidos de música", "Conta IMVU, nome de quem pediu e avisos na sala",
                musicSettings);
        settingsSection.addView(musicOptions, Ui.lp(host, 10));
        socialSettings = new SocialSettingsView(host);
        socialOptions = Ui.fold(host, "Jeito da Dranonix", "Boas-vindas, personalidade e memória da sala", socialSettings);
        settingsSection.addView(socialOptions, Ui.lp(host, 10));
        LinearLayout applicationPreferences = Ui.column(host);
        // The switch's checked state is read from the host only here. refresh() never touches it,
        // and each toggle writes straight back through confirmMusicActions(boolean).
        Switch confirmationSwitch = new Switch(host);
        confirmationSwitch.setText("Confirmar ao adicionar ou tocar uma faixa");
        confirmationSwitch.setTextColor(Ui.TEXT);
        confirmationSwitch.setTextSize(14);
        confirmationSwitch.setMinHeight(Ui.dp(host, 48f));
        confirmationSwitch.setChecked(host.confirmMusicActions());
        confirmationSwitch.setOnCheckedChangeListener((v, checked) -> host.confirmMusicActions(checked));
        applicationPreferences.addView(confirmationSwitch);
        applicationPreferences.addView(Ui.text(host,
                "Desative para enviar a ação com um toque. Vale neste aparelho.\n\nDranonix Control · 1.1.5",
                12, Ui.MUTED), Ui.lp(host, 4));
        // This fold is not kept in a field, so refresh() never hides it and every role sees it.
        settingsSection.addView(Ui.fold(host, "Preferências do aplicativo",
                "Confirmação rápida e versão 1.1.5", applicationPreferences), Ui.lp(host, 10));
        body.addView(settingsSection, Ui.lp(host, 12));

        LinearLayout accountSection = Ui.card(host);
        accountSection.addView(heading(host, "Conta"));
        account = Ui.text(host, "", 14, Ui.MUTED);
        accountSection.addView(account, Ui.lp(host, 6));
        djAccess = new DjAccessView(host);
        accountSection.addView(djAccess, Ui.lp(host, 12));
        // This uses a plain primary button rather than navBtn, so it has no trailing icon and no
        // hint in its content description.
        subscription = Ui.button(host, "Minha assinatura e sala", Ui.PRIMARY);
        subscription.setOnClickListener(v -> host.openNativeFeature("account"));
        accountSection.addView(subscription, Ui.lp(host, 10));
        subscribersBtn = navBtn(host, "Assinantes (global)", "Gerenciar clientes, dias e cobranças",
                () -> host.openNativeFeature("subscribers"));
        accountSection.addView(subscribersBtn, Ui.lp(host, 10));
        refreshAccountBtn = Ui.button(host, "Atualizar meu acesso", Ui.GHOST);
        // Reloads the member profile and passes loadRooms as the follow-up, so the rooms load
        // after the profile.
        refreshAccountBtn.setOnClickListener(v -> host.loadMemberProfile(host::loadRooms));
        accountSection.addView(refreshAccountBtn, Ui.lp(host, 8));
        googleBtn = Ui.button(host, "Conexão do YouTube Music", Ui.GHOST);
        googleBtn.setOnClickListener(v -> host.openMusicConnection());
        accountSection.addView(googleBtn, Ui.lp(host, 10));
        Button logout = Ui.button(host, "Sair e trocar servidor", Ui.DANGER);
        // The logout runnable is handed to host.confirm with the "Sair" label instead of being run
        // directly.
        logout.setOnClickListener(v -> host.confirm("Sair?",
                "A sessão será apagada do aparelho e os dados locais serão limpos. Para usar outro servidor, informe o endereço na tela de login.",
                "Sair", host::logout));
        accountSection.addView(logout, Ui.lp(host, 10));
        body.addView(accountSection, Ui.lp(host, 12));
        // This must come last, because refresh() reads and writes every field assigned above.
        refresh();
    }

    /**
     * Makes the standard navigation row: a secondary-style button with start-aligned text and a
     * relative end icon, which flips side in right-to-left layouts. The content description joins
     * label and hint, so screen readers announce, for example, "Jogos da sala. Gerenciar partidas
     * e regras dos jogos" even though only the label is drawn.
     */
    private static Button navBtn(MainActivity host, String label, String hint, Runnable action) {
        Button button = Ui.button(host, label, Ui.SECONDARY);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setContentDescription(label + ". " + hint);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                DranonixBrand.icon(host, 11, ColorStateList.valueOf(Ui.ACCENT)), null);
        button.setCompoundDrawablePadding(Ui.dp(host, 8));
        button.setOnClickListener(v -> action.run());
        return button;
    }
    /**
     * Section title at size 22. It is marked as an accessibility heading only on API 28 and later,
     * where View.setAccessibilityHeading exists; older devices get a plain title.
     */
    private static TextView heading(MainActivity host, String text) {
        TextView view = Ui.title(host, text, 22);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        return view;
    }
    @Override View view() { return scroll; }
    /**
     * Music and social settings refresh only for non-DJs, matching the folds hidden for DJs in refresh().
     */
    @Override void onShown() { refresh(); if (!host.isDj()) { musicSettings.refresh(); socialSettings.refresh(); } }
    @Override void onBusy() { refresh(); }
    @Override void onRoomChanged() {
        refresh();
        // Music and social settings belong to the previous room, so they are reset rather than refreshed.
        musicSettings.reset();
        socialSettings.reset();
    }
    /**
     * The embedded views are reset so no previous account's data survives logout.
     */
    @Override void onLoggedOut() {
        refresh();
        djAccess.reset();
        musicSettings.reset();
        socialSettings.reset();
    }
    @Override void onState() { refresh(); }

    /**
     * Rules kept here: DJs lose the radios, music and room sections, the music options fold and
     * the YouTube Music and web panel buttons. Subscribers lose every "(global)" item plus storage
     * and system. Room-scoped buttons need a login and a selected room, while global ones need only a login.
     */
    private void refresh() {
        String origin = host.origin();
        boolean subscriber = host.isSubscriber();
        boolean dj = host.isDj();
        // Room-scoped controls need both a login and a non-null room key, so a stored room key
        // alone after logout does not enable them.
        boolean room = host.loggedIn() && host.roomKey() != null;
        // Example: a subscriber in room "Lounge" sees "Rádio em controle: Lounge", while an
        // administrator also gets the sentence about (global) items.
        scopeNote.setText(room ? "Rádio em controle: " + host.roomName() + (subscriber ? "" : " · Itens marcados como (global) valem para toda a Dranonix.") : "Selecione uma rádio para liberar os controles da sala.");
        radiosSection.setVisibility(dj ? View.GONE : View.VISIBLE);
        manageRadiosBtn.setVisibility(subscriber ? View.GONE : View.VISIBLE);
        // Managing all radios is global, so only a login is required, not a selected room.
        manageRadiosBtn.setEnabled(host.loggedIn());
        botConnectionBtn.setEnabled(room);
        musicSection.setVisibility(dj ? View.GONE : View.VISIBLE);
        musicQueueBtn.setEnabled(room);
        playlistsBtn.setEnabled(room);
        djInvitesBtn.setVisibility(subscriber ? View.GONE : View.VISIBLE);
        djInvitesBtn.setEnabled(room);
        automationBtn.setEnabled(room);
        historyBtn.setEnabled(room);
        roomSection.setVisibility(dj ? View.GONE : View.VISIBLE);
        messagesBtn.setEnabled(room);
        socialBtn.setEnabled(room);
        dancesBtn.setEnabled(room);
        gamesBtn.setEnabled(room);
        levelsBtn.setEnabled(room);
        commandsBtn.setEnabled(room);
        securityBtn.setEnabled(room);
        aiKeysBtn.setVisibility(subscriber ? View.GONE : View.VISIBLE);
        aiKeysBtn.setEnabled(host.loggedIn());
        imvuAccountsBtn.setVisibility(subscriber ? View.GONE : View.VISIBLE);
        imvuAccountsBtn.setEnabled(host.loggedIn());
        storageBtn.setVisibility(subscriber ? View.GONE : View.VISIBLE);
        // Storage and system sit among the settings but are gated by the room flag, not by login
        // alone.
        storageBtn.setEnabled(room);
        systemBtn.setVisibility(subscriber ? View.GONE : View.VISIBLE);
        systemBtn.setEnabled(room);
        panelBtn.setVisibility(dj ? View.GONE : View.VISIBLE);
        panelBtn.setEnabled(host.loggedIn());
        musicOptions.setVisibility(dj ? View.GONE : View.VISIBLE);
        socialOptions.setVisibility(dj ? View.GONE : View.VISIBLE);
        // The subscription button is the reverse of most items: it is shown only to subscribers
        // who are not DJs.
        subscription.setVisibility(subscriber && !dj ? View.VISIBLE : View.GONE);
        subscription.setEnabled(host.loggedIn());
        subscribersBtn.setVisibility(subscriber ? View.GONE : View.VISIBLE);
        subscribersBtn.setEnabled(host.loggedIn());
        // This button is shown to subscribers only and is never disabled.
        refreshAccountBtn.setVisibility(subscriber ? View.VISIBLE : View.GONE);
        googleBtn.setVisibility(dj ? View.GONE : View.VISIBLE);
        // The profile may be null before it loads, and the account object may be absent; both
        // cases are treated as having no account info.
        JSONObject profile = host.memberProfile();
        JSONObject accountInfo = profile == null ? null : profile.optJSONObject("account");
        // && binds tighter than ||, so the view shows for any subscribing DJ, or for a subscriber
        // whose account stage is neither "ready" nor "suspended". optString returns "" for a
        // missing stage, so a missing stage also shows it. Example: stage "verify-room" shows the
        // view, while "ready" hides it.
        djAccess.setVisibility(subscriber && (dj || accountInfo != null && !"ready".equals(accountInfo.optString("stage"))
                && !"suspended".equals(accountInfo.optString("stage"))) ? View.VISIBLE : View.GONE);
        // DJ access data is refreshed even while the view is hidden, so it is current whenever it
        // becomes visible.
        djAccess.refresh(host.djProfile());
        // Administrators, and subscribers whose account info has not arrived, get a three-line
        // fallback with "—" for a null origin. Returning here skips the stage text.
        if (!subscriber || accountInfo == null) {
            account.setText((subscriber ? "Carregando sua assinatura…" : "Administrador")
                    + "\nServidor: " + (origin == null ? "—" : origin)
                    + "\nSala de destino: " + host.roomName());
            return;
        }
        String stage = accountInfo.optString("stage");
        // Any unlisted or empty stage falls to the default "being prepared" text. optInt gives 0
        // when daysRemaining is missing.
        String stageText = switch (stage) {
            case "ready" -> "Assinatura ativa · " + accountInfo.optInt("daysRemaining") + " dias restantes";
            case "subscription" -> "Renove sua assinatura para liberar os controles.";
            case "verify-room" -> "Confirme a propriedade da sala em Minha assinatura.";
            case "suspended" -> "Acesso suspenso. Consulte sua assinatura ou o suporte.";
            default -> "Sua rádio está sendo preparada. Atualize o acesso em instantes.";
        };
        String header = accountInfo.optString("name") + "\n" + accountInfo.optString("email");
        // DJs and the "verify-room" stage see only name and email. Others also get the stage line
        // and room, with "—" as the default. Example: stage "ready" with daysRemaining 12 adds
        // "Assinatura ativa · 12 dias restantes".
        account.setText(dj || "verify-room".equals(stage) ? header
                : header + "\n\n" + stageText + "\nSala: " + accountInfo.optString("room", "—"));
    }

}
