/*
 * Shows one control-panel section named by an intent extra. onCreate first checks the stored
 * session, the member or admin role and, for room sections, the room key, and closes the screen at
 * once if any check fails. It then builds a header with back and refresh buttons, a status line
 * and a scrolling body, and dispatchSection passes the activity to a per-section binder in the
 * screen helper classes. Background calls go through runNet on one worker thread. A generation
 * counter, bumped by each runNet and by onDestroy, drops results that arrive after a newer request
 * or after teardown.
 */
package app.dranonix.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.dranonix.control.net.AgentApi;
import app.dranonix.control.net.ApiClient;
import app.dranonix.control.net.ApiException;
import app.dranonix.control.security.SecureStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tela de uma seção do menu do app. Recebe a seção como extra e monta a tela
 * correspondente. Cada tela: rede em fundo, com estado de erro e carregando;
 * o "Atualizar" re-busca só esta tela; erro de sessão pede novo login.
 */
public class PanelFeatureActivity extends Activity {
    /** Seção a abrir. */
    public static final String EXTRA_SECTION = "section";
    /**
     * The room key and its display name; onCreate requires a valid key only for sections that are
     * not global.
     */
    public static final String EXTRA_RADIO = "radio";
    public static final String EXTRA_RADIO_NAME = "radioName";
    /** Preenchido em result: qual sala o usuário escolheu. */
    public static final String EXTRA_SELECTED_ROOM = "selectedRoom";

    /** Seções cuja configuração é global (não dependem de qual rádio está aberto). */
    static boolean isGlobalSection(String section) {
        // Global sections skip the room key check in onCreate and show a global subtitle instead
        // of the room name; "account" gets its own subtitle.
        return "radios".equals(section)
                || "ai".equals(section)
                || "accounts".equals(section)
                || "subscribers".equals(section)
                || "account".equals(section);
    }

    /**
     * A null or unknown section falls back to "Dranonix".
     */
    static String titleFor(String section) {
        if (section == null) {
            return "Dranonix";
        }
        // Matching is case-sensitive because a String switch uses equals, so "History" falls
        // through to the default title.
        switch (section) {
            case "history":
                return "Histórico da rádio";
            case "automation":
                return "Programação semanal";
            case "commands":
                return "Comandos e permissões";
            case "security":
                return "Moderação e segurança";
            case "social":
                return "Personalidade e memória";
            case "levels":
                return "Níveis e XP";
            case "dances":
                return "Danças da Dranonix";
            case "ai":
                return "Chaves de IA";
            case "system":
                return "Saúde e backups";
            case "radios":
                return "Gerenciar rádios";
            case "dj":
                return "Convites de DJ";
            case "storage":
                return "Armazenamento e cache";
            case "bot":
                return "Sala e conexão";
            case "accounts":
                return "Contas IMVU";
            case "subscribers":
                return "Assinantes";
            case "account":
                return "Minha assinatura";
            default:
                return "Dranonix";
        }
    }

    /** Seções restritas a administradores; fecham em sessão de assinante. */
    static boolean isAdminOnlySection(String section) {
        // Checked only for member sessions, so an admin session may open every section. "account"
        // is global but open to members, while "radios", "ai", "accounts" and "subscribers" are
        // both global and admin-only.
        return "radios".equals(section)
                || "dj".equals(section)
                || "ai".equals(section)
                || "accounts".equals(section)
                || "storage".equals(section)
                || "system".equals(section)
                || "subscribers".equals(section);
    }

    private String section;
    private String roomKey;
    /** Nome legível da rádio, mostrado no cabeçalho. */
    private String roomName;
    /**
     * Server origin from the secure store; openExternalBrowser also prefixes it to relative paths.
     */
    private String origin;
    /**
     * True for subscriber sessions; drives the admin-only gate, isSubscriber and isAdmin.
     */
    private boolean memberSession;
    private AgentApi api;
    private TextView statusView;
    private LinearLayout content;
    private Button refreshBtn;
    /**
     * A single thread, so network tasks run one at a time in submission order; onDestroy shuts it
     * down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Each UI callback compares this value with the token it captured, so only the newest request
     * can update the screen.
     */
    private int generation = 0;
    /**
     * Set when runNet starts and cleared only by the callback of the current generation.
     */
    private boolean busy = false;
    /**
     * Run by the refresh button; null until a binder registers one.
     */
    private Runnable reloadAction;
    /**
     * The only dialog tracked, so it can be dismissed on replacement or destroy.
     */
    private AlertDialog activeDialog;
    private SecureStore store;

    /**
     * Runs on the worker thread; an ApiException it throws becomes a status message or the
     * session-expired dialog.
     */
    interface NetWork<T> {
        T run(AgentApi api) throws ApiException;
    }

    /**
     * Called on the UI thread, and only for the current generation.
     */
    interface NetDone<T> {
        void ok(T data);
    }

    /**
     * These read from store, so store must be created first, as onCreate does before calling them.
     */
    String sessionOrigin() { return store.getServer(); }

    String sessionCookie() { return store.loadCookie(); }

    boolean sessionIsMember() { return store.isMemberSession(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SecureStore(this);
        origin = sessionOrigin();
        String cookie = sessionCookie();
        memberSession = sessionIsMember();
        section = getIntent().getStringExtra(EXTRA_SECTION);
        roomKey = getIntent().getStringExtra(EXTRA_RADIO);
        roomName = getIntent().getStringExtra(EXTRA_RADIO_NAME);
        // Fallback name: key "primary" shows "Principal", any other key shows itself, and a null
        // key shows "Rádio".
        if (roomName == null || roomName.trim().isEmpty()) {
            roomName = ("Principal".equals(roomKey) || "primary".equals(roomKey))
                    ? "Principal" : (roomKey != null ? roomKey : "Rádio");
        }
        // Without an origin or cookie there is no stored session, and a blank section has nothing
        // to show; returning here builds neither the UI nor api.
        if (origin == null || cookie == null || section == null || section.trim().isEmpty()) {
            finish();
            return;
        }
        if (memberSession && isAdminOnlySection(section)) {
            finish();
            return;
        }
        // Room-scoped sections need a key that AgentApi accepts, otherwise the screen closes.
        if (!isGlobalSection(section) && !AgentApi.isValidRoomKey(roomKey)) {
            finish();
            return;
        }
        // Built only after every check passes, so later methods can treat api as non-null.
        api = new AgentApi(new ApiClient(origin, cookie, memberSession));

        LinearLayout root = Ui.column(this);
        final int pad = Ui.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Ui.BG);
        // On API 30 and later the window draws behind the system bars. The listener adds bar,
        // cutout and keyboard insets to the base padding, and returning CONSUMED keeps child views
        // from applying them again. Older versions get only the fixed padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                // The bottom uses the ime inset too, so an open keyboard lifts the content above
                // it.
                view.setPadding(safe.left + pad, safe.top + pad, safe.right + pad, pad + safe.bottom);
                return WindowInsets.CONSUMED;
            });
        }

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = Ui.button(this, "Voltar", Ui.SECONDARY);
        back.setContentDescription("Voltar para o menu");
        back.setOnClickListener(v -> finish());
        header.addView(back);
        LinearLayout titles = Ui.column(this);
        titles.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = Ui.title(this, titleFor(section), 19);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        titles.addView(title);
        // "account" shows the subscriber label, other global sections show the global label, and
        // room sections show "RÁDIO · " followed by roomName.
        TextView sub = Ui.kicker(this, isGlobalSection(section)
                ? ("account".equals(section) ? "CONTA DE ASSINANTE" : "GLOBAL · TODA A DRANONIX") : "RÁDIO · " + roomName, Ui.ACCENT);
        sub.setMaxLines(1);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setGravity(Gravity.CENTER);
        titles.addView(sub, Ui.lp(this, 2));
        // Zero width with weight 1 lets the titles take the space left between the back and
        // refresh buttons.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = Ui.dp(this, 8);
        tlp.rightMargin = Ui.dp(this, 8);
        header.addView(titles, tlp);
        refreshBtn = Ui.button(this, "Atualizar", Ui.GHOST);
        refreshBtn.setContentDescription("Atualizar dados da tela");
        // Does nothing until a binder calls setReloadAction.
        refreshBtn.setOnClickListener(v -> {
            if (reloadAction != null) {
                reloadAction.run();
            }
        });
        header.addView(refreshBtn);
        root.addView(header);

        statusView = Ui.text(this, "", 13, Ui.MUTED);
        Ui.setLive(statusView);
        // Hidden until setStatus receives a non-blank message.
        statusView.setVisibility(View.GONE);
        root.addView(statusView, Ui.lp(this, 8));

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        content = Ui.column(this);
        content.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 24));
        scroll.addView(content);
        // Width MATCH_PARENT with height 0 and weight 1 makes the scroll area fill whatever
        // height the header and status leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Called last so the body, status line and refresh button already exist for the binder.
        dispatchSection();
    }

    private void dispatchSection() {
        // section is non-null here because onCreate returned otherwise. An unknown value leaves
        // the body empty and shows an error.
        switch (section) {
            case "bot": PanelMusicScreens.bindBot(this); break;
            case "automation": PanelMusicScreens.bindAutomation(this); break;
            case "security": PanelRoomScreens.bindSecurity(this); break;
            case "history": PanelMusicScreens.bindHistory(this); break;
            case "social": PanelRoomScreens.bindSocial(this); break;
            case "levels": PanelMusicScreens.bindLevels(this); break;
            case "dances": PanelRoomScreens.bindDances(this); break;
            case "commands": PanelRoomScreens.bindCommands(this); break;
            case "ai": PanelSystemScreens.bindAiKeys(this); break;
            case "system": PanelSystemScreens.bindSystem(this); break;
            case "radios": PanelMusicScreens.bindRadios(this); break;
            case "dj": PanelMusicScreens.bindDj(this); break;
            case "storage": PanelSystemScreens.bindStorage(this); break;
            case "accounts": PanelSystemScreens.bindAccounts(this); break;
            case "subscribers": PanelSystemScreens.bindSubscribers(this); break;
            case "account": PanelSystemScreens.bindAccount(this); break;
            default:
                setStatus("Tela não encontrada.", true);
                break;
        }
    }

    /** Sala desta superfície (validada no onCreate para seções por rádio). */
    String roomKey() { return roomKey; }
    String roomName() { return roomName; }
    String origin() { return origin; }
    boolean isSubscriber() { return memberSession; }
    /**
     * Simply the inverse of isSubscriber; there is no third role.
     */
    boolean isAdmin() { return !memberSession; }
    LinearLayout body() { return content; }

    /**
     * Replaces any earlier action; the refresh button always runs the latest one.
     */
    void setReloadAction(Runnable action) { reloadAction = action; }

    /** Devolve a sala escolhida como resultado e fecha a tela. */
    void selectRadioAndFinish(String key) {
        // Invalid keys are ignored: no result is set and the screen stays open.
        if (!AgentApi.isValidRoomKey(key)) {
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_ROOM, key));
        finish();
    }

    void setStatus(String message, boolean error) {
        // A null or blank message hides and clears the line instead of showing an empty row.
        if (message == null || message.trim().isEmpty()) {
            statusView.setVisibility(View.GONE);
            statusView.setText("");
            return;
        }
        statusView.setTextColor(error ? Ui.RED : Ui.ACCENT);
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
    }

    <T> void runNet(String loading, NetWork<T> work, NetDone<T> done) {
        // Pre-increment gives the first call token 1. If a second call starts before the first
        // returns, generation becomes 2 and the first result is dropped.
        final int token = ++generation;
        busy = true;
        // Only the matching callback re-enables the button, so a superseded request cannot
        // re-enable it while a newer one is pending.
        refreshBtn.setEnabled(false);
        if (loading != null) {
            setStatus(loading, false);
        }
        io.execute(() -> {
            try {
                T result = work.run(api);
                runOnUiThread(() -> {
                    // The result is also dropped once the activity is finishing or destroyed, so
                    // views are not touched after teardown.
                    if (token != generation || isFinishing() || isDestroyed()) {
                        return;
                    }
                    busy = false;
                    refreshBtn.setEnabled(true);
                    done.ok(result);
                });
            } catch (ApiException e) {
                runOnUiThread(() -> {
                    if (token != generation || isFinishing() || isDestroyed()) {
                        return;
                    }
                    busy = false;
                    refreshBtn.setEnabled(true);
                    // An AUTH failure clears the stored session, so a later open of any section
                    // finishes in onCreate until the user logs in again.
                    if (e.kind == ApiException.Kind.AUTH) {
                        // Sessão recusada: limpa o cofre e pede novo login.
                        store.clearSession();
                        setStatus("Sua sessão expirou. Volte e entre novamente.", true);
                        // The dialog cannot be cancelled; its only button closes the screen.
                        showDialog(new AlertDialog.Builder(PanelFeatureActivity.this)
                                .setTitle("Sessão expirada")
                                .setMessage("Entre novamente no aplicativo para continuar.")
                                .setPositiveButton("Entrar", (d, w) -> finish())
                                .setCancelable(false)
                                .show());
                        return;
                    }
                    // Other failures replace the loading text with the exception message in red.
                    setStatus(e.getMessage(), true);
                });
            }
        });
    }

    /**
     * The action runs only on the positive button; "Cancelar" just closes the dialog.
     */
    void confirm(String title, String message, String positive, Runnable action) {
        showDialog(new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (d, w) -> action.run())
                .setNegativeButton("Cancelar", null)
                .show());
    }
    /** Mantém referência ao alerta para poder fechá-lo se a Activity terminar. */
    void showDialog(AlertDialog dialog) {
        // The caller passes a dialog that is already shown; any earlier visible dialog is
        // dismissed so only one stays open.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = dialog;
    }
    /**
     * Abre o endereço no navegador do aparelho; caminhos relativos são
     * resolvidos a partir da origem da sessão.
     */
    void openExternalBrowser(String path) {
        // Full http or https URLs pass through unchanged; "docs" and "/docs" both become origin +
        // "/docs".
        String url = (path.startsWith("http://") || path.startsWith("https://")) ? path : origin + (path.startsWith("/") ? path : "/" + path);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            setStatus("Nenhum navegador disponível neste aparelho.", true);
        }
    }

    Switch toggle(String label, boolean value) {
        Switch sw = new Switch(this);
        sw.setText(label);
        sw.setTextColor(Ui.TEXT);
        sw.setTextSize(14);
        // A minimum height of 48 dp keeps the switch an easy touch target; the caller adds it to a
        // layout and listens for changes.
        sw.setMinHeight(Ui.dp(this, 48));
        sw.setChecked(value);
        return sw;
    }

    /**
     * True from the start of runNet until the current request's callback runs; a dropped stale
     * result does not clear it.
     */
    boolean isBusy() { return busy; }

    @Override protected void onDestroy() {
        // Bumped first, so UI callbacks already queued see a mismatch and return without touching
        // views.
        generation++;
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        // shutdownNow interrupts the running task and discards queued ones.
        io.shutdownNow();
        super.onDestroy();
    }
}
