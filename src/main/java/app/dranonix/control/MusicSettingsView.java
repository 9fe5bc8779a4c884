/*
 * Shows and edits one room's music request preferences and the link between the user's IMVU
 * account and that room. refresh loads settings through host.call and reschedules itself on a
 * main-thread handler, every 5 seconds while a link code is pending and every 20 seconds
 * otherwise; apply copies a reply into the widgets. save, issueLink and unlink are writes: each
 * sets writing and bumps generation so that older replies are ignored, and on success it applies
 * the reply or calls refresh. User edits go through changed(), which marks the form dirty so later
 * polls stop overwriting it until a save succeeds or reset runs.
 */
package app.dranonix.control;

import android.content.ClipData;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Music request settings for the selected room. While shown it polls the server, and each callback
 * checks generation so that responses issued before reset() or a write are dropped.
 */
final class MusicSettingsView extends LinearLayout {
    private final MainActivity host;
    private final TextView account;
    private final Button link;
    private final TextView code;
    private final Button copy;
    private final Button unlink;
    private final RadioGroup modes;
    private final EditText custom;
    private final CheckBox silent;
    private final CheckBox showName;
    private final TextView feedback;
    private final Button save;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::refresh;
    /**
     * Last reply from the server, or null until one arrives for the current room; save stays
     * disabled and refuses to run while it is null.
     */
    private JSONObject current;
    /**
     * Set only at the end of the constructor, so listener and visibility callbacks that fire while
     * widgets are still being built do nothing.
     */
    private boolean ready;
    /**
     * True while code sets the widgets itself, so changed() does not count those updates as user
     * edits.
     */
    private boolean applying;
    /**
     * Unsaved user edits exist; while true, apply leaves the form widgets alone and refreshes only
     * the account section.
     */
    private boolean dirty;
    /**
     * A save, link or unlink request is in flight; it blocks other writes and stops poll ticks
     * from sending requests.
     */
    private boolean writing;
    private boolean loading;
    private boolean pendingLink;
    /**
     * Raised by reset and by each write; every callback compares it with the value it captured and
     * quits if they differ.
     */
    private int generation;
    /**
     * Counts user edits, so save can tell whether more edits arrived while its request was in
     * flight.
     */
    private int edits;
    /**
     * Command returned by the last link request, which the copy button puts on the clipboard.
     */
    private String pendingCommand = "";

    MusicSettingsView(MainActivity host) {
        super(host);
        this.host = host;
        setOrientation(VERTICAL);
        addView(Ui.title(host, "Pedidos de música", 20));
        addView(Ui.text(host, "Estas opções valem para a sala selecionada. O modo silencioso também "
                + "controla os avisos dos pedidos pelo chat.", 13, Ui.MUTED), Ui.lp(host, 6));
        account = Ui.text(host, "Carregando identificação…", 14, Ui.MUTED);
        addView(account, Ui.lp(host, 14));

        link = Ui.button(host, "Vincular minha conta do IMVU", Ui.SECONDARY);
        link.setOnClickListener(view -> issueLink());
        addView(link, Ui.lp(host, 8));
        code = Ui.text(host, "", 14, Ui.ACCENT);
        code.setTextIsSelectable(true);
        code.setVisibility(GONE);
        addView(code, Ui.lp(host, 6));
        copy = Ui.button(host, "Copiar comando de vínculo", Ui.GHOST);
        copy.setVisibility(GONE);
        copy.setOnClickListener(view -> copyLink());
        addView(copy, Ui.lp(host, 4));
        unlink = Ui.button(host, "Desvincular conta nesta sala", Ui.GHOST);
        unlink.setOnClickListener(view -> host.confirm("Desvincular conta?",
                "Os pedidos anteriores mantêm seu registro. Os novos usarão a identificação "
                        + "configurada sem o vínculo com o IMVU.", "Desvincular", this::unlink));
        addView(unlink, Ui.lp(host, 6));

        addView(Ui.bold(host, "Identificação dos meus pedidos pelo app", 14, Ui.TEXT),
                Ui.lp(host, 18));
        modes = new RadioGroup(host);
        modes.setOrientation(VERTICAL);
        // The id at each index pairs with the label at the same index in the array below.
        int[] ids = new int[] {R.id.music_name_imvu, R.id.music_name_custom, R.id.music_name_app};
        String[] labels = new String[] {
                "Nome da conta IMVU vinculada", "Nome escolhido por mim", "Aplicativo Dranonix"};
        for (int index = 0; index < ids.length; index++) {
            RadioButton option = new RadioButton(host);
            option.setId(ids[index]);
            option.setText(labels[index]);
            option.setTextColor(Ui.TEXT);
            option.setTypeface(Ui.body(host, 400));
            option.setTextSize(14);
            option.setMinHeight(Ui.dp(host, 48));
            option.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
            modes.addView(option);
        }
        addView(modes, Ui.lp(host, 4));
        addView(Ui.text(host, "Nome personalizado", 13, Ui.MUTED), Ui.lp(host, 8));
        custom = Ui.input(host, "Ex.: May Morningstar",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Limits the custom name to 40 characters as it is typed.
        custom.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
        addView(custom, Ui.lp(host, 4));
        silent = checkbox("Modo silencioso da rádio");
        showName = checkbox("Mostrar quem escolheu a música");
        addView(silent, Ui.lp(host, 14));
        addView(Ui.text(host, "Não envia Música adicionada nem Tocando agora. "
                        + "A reprodução continua e a fila segue visível no aplicativo.",
                13, Ui.MUTED), Ui.lp(host, 2));
        addView(showName, Ui.lp(host, 10));
        addView(Ui.text(host, "Ao ocultar o nome, os avisos mostram somente a música. "
                + "Sem uma conta vinculada, o modo IMVU usa Aplicativo Dranonix.",
                13, Ui.MUTED), Ui.lp(host, 2));

        feedback = Ui.text(host, "", 13, Ui.MUTED);
        Ui.setLive(feedback);
        addView(feedback, Ui.lp(host, 8));
        save = Ui.button(host, "Salvar preferências de música", Ui.PRIMARY);
        save.setEnabled(false);
        save.setOnClickListener(view -> save());
        addView(save, Ui.lp(host, 8));

        // Listeners are attached only after every widget exists, because changed() reads save,
        // custom, modes, silent and showName.
        silent.setOnCheckedChangeListener((button, checked) -> changed());
        showName.setOnCheckedChangeListener((button, checked) -> changed());
        modes.setOnCheckedChangeListener((group, checked) -> changed());
        custom.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                changed();
            }
            public void afterTextChanged(Editable value) {}
        });
        ready = true;
    }

    private CheckBox checkbox(String text) {
        CheckBox value = new CheckBox(host);
        value.setText(text);
        value.setTextColor(Ui.TEXT);
        value.setTextSize(14);
        value.setTypeface(Ui.body(host, 400));
        value.setMinHeight(Ui.dp(host, 48));
        value.setButtonTintList(ColorStateList.valueOf(Ui.ACCENT));
        return value;
    }

    /**
     * Besides marking the form dirty, it recomputes which inputs are enabled: the custom name only
     * in custom mode, and the requester-name option only when silent mode is off.
     */
    private void changed() {
        if (!ready || applying) return;
        dirty = true;
        edits++;
        save.setEnabled(!writing && current != null);
        custom.setEnabled(modes.getCheckedRadioButtonId() == R.id.music_name_custom);
        showName.setEnabled(!silent.isChecked());
    }

    /**
     * Clears state for a room change. Bumping generation drops replies to any request already
     * sent, and the default widget values are set under applying so they do not count as edits.
     */
    void reset() {
        generation++;
        writing = false;
        loading = false;
        dirty = false;
        current = null;
        pendingLink = false;
        timer.removeCallbacks(poll);
        applying = true;
        silent.setChecked(false);
        showName.setChecked(true);
        custom.setText("");
        modes.check(R.id.music_name_imvu);
        applying = false;
        code.setText("");
        code.setVisibility(GONE);
        pendingCommand = "";
        copy.setVisibility(GONE);
        account.setText("Selecione uma sala para carregar a identificação.");
        save.setEnabled(false);
        save.setText("Salvar preferências de música");
        link.setEnabled(true);
        unlink.setEnabled(false);
        feedback.setText("");
        // Starts loading the new room at once if the view is visible.
        if (isShown()) refresh();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ready) refresh();
    }

    @Override protected void onDetachedFromWindow() {
        timer.removeCallbacks(poll);
        super.onDetachedFromWindow();
    }

    /**
     * Hiding the view stops polling; showing it again loads at once.
     */
    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (ready) {
            timer.removeCallbacks(poll);
            if (isShown()) refresh();
        }
    }

    void refresh() {
        timer.removeCallbacks(poll);
        // Without a visible view, a login or a room, no poll is scheduled, which ends the polling
        // loop until something calls refresh again.
        if (!ready || !isShown() || !host.loggedIn() || host.roomKey() == null) return;
        // The next poll is scheduled before the busy check, so polling continues even when this
        // tick skips the request because a load or write is running.
        timer.postDelayed(poll, pendingLink ? 5000 : 20000);
        if (loading || writing) return;
        loading = true;
        int operation = generation;
        host.call(true, api -> api.musicSettings(host.roomKey()), value -> {
            // A reply from before a reset or write is discarded, leaving loading as that later
            // step set it.
            if (operation != generation) return;
            loading = false;
            apply(value);
        }, error -> {
            if (operation != generation) return;
            loading = false;
            feedback.setText(error.getMessage());
        });
    }

    private void apply(JSONObject value) {
        current = value;
        JSONObject settings = value.optJSONObject("settings");
        JSONObject linked = value.optJSONObject("linkedAccount");
        // A reply without settings still becomes current, but the widgets and pendingLink are left
        // unchanged.
        if (settings == null) return;
        long until = value.optLong("pendingLinkUntil", 0);
        // pendingLinkUntil is compared with the clock in milliseconds; when it is absent it
        // defaults to 0, which is never in the future.
        pendingLink = until > System.currentTimeMillis();
        account.setText(linked == null
                ? "Conta IMVU ainda não vinculada nesta sala."
                : "Conta confirmada na sala: " + linked.optString("displayName")
                + " · ID " + linked.optString("cid"));
        unlink.setEnabled(linked != null && !writing);
        link.setEnabled(!writing);
        link.setText(linked == null ? "Vincular minha conta do IMVU" : "Vincular outra conta do IMVU");
        // Once no link is pending, the shown command and the copy button are hidden.
        if (!pendingLink) {
            code.setText("");
            code.setVisibility(GONE);
            pendingCommand = "";
            copy.setVisibility(GONE);
        }
        // Server values replace the form only when there are no unsaved edits; any nameMode other
        // than custom or app selects the IMVU option.
        if (!dirty) {
            applying = true;
            silent.setChecked(settings.optBoolean("silent"));
            showName.setChecked(settings.optBoolean("showRequester", true));
            custom.setText(settings.optString("customName"));
            String mode = settings.optString("nameMode", "imvu");
            modes.check(mode.equals("custom") ? R.id.music_name_custom
                    : mode.equals("app") ? R.id.music_name_app : R.id.music_name_imvu);
            applying = false;
            save.setEnabled(false);
        }
        // Recomputed here because changes made under applying skip changed().
        custom.setEnabled(modes.getCheckedRadioButtonId() == R.id.music_name_custom);
        showName.setEnabled(!silent.isChecked());
    }

    private void save() {
        if (writing || current == null) return;
        JSONObject body = new JSONObject();
        // JSONObject.put declares a checked exception; if it is thrown, nothing is sent.
        try {
            body.put("silent", silent.isChecked())
                    .put("showRequester", showName.isChecked())
                    .put("nameMode", modes.getCheckedRadioButtonId() == R.id.music_name_custom
                            ? "custom"
                            : modes.getCheckedRadioButtonId() == R.id.music_name_app
                            ? "app" : "imvu")
                    .put("customName", custom.getText().toString());
        } catch (Exception error) {
            return;
        }
        // This check runs before writing is set, so a blank custom name leaves the view idle with
        // a prompt instead of sending.
        if (modes.getCheckedRadioButtonId() == R.id.music_name_custom
                && custom.getText().toString().trim().isEmpty()) {
            feedback.setText("Escreva o nome que aparecerá nos pedidos.");
            custom.requestFocus();
            return;
        }
        writing = true;
        save.setEnabled(false);
        save.setText("Salvando…");
        // A poll still in flight predates this write, so its reply is dropped along with its
        // loading flag. The same holds for the link and unlink writes.
        loading = false;
        int operation = ++generation;
        // Snapshot of the edit count: if it was 4 when sent and the user types once more during
        // the request, edits is 5 on reply, so dirty stays true and save stays enabled.
        int saved = edits;
        String roomKey = host.roomKey();
        host.call(true, api -> api.saveMusicSettings(roomKey, body), value -> {
            if (operation != generation) return;
            writing = false;
            if (saved == edits) dirty = false;
            apply(value);
            save.setEnabled(dirty);
            save.setText("Salvar preferências de música");
            feedback.setText("Preferências salvas para " + host.roomName() + ".");
            // Loads again right away, because poll ticks during the write skipped their request.
            refresh();
        }, error -> {
            if (operation != generation) return;
            writing = false;
            // On failure the edits are kept and save is enabled again for another try.
            save.setEnabled(true);
            save.setText("Salvar preferências de música");
            feedback.setText(error.getMessage());
        });
    }

    private void issueLink() {
        if (writing) return;
        writing = true;
        link.setEnabled(false);
        loading = false;
        int operation = ++generation;
        String roomKey = host.roomKey();
        host.call(true, api -> api.linkMusicAccount(roomKey), value -> {
            if (operation != generation) return;
            writing = false;
            link.setEnabled(true);
            // Marking the link as pending makes the refresh below poll every 5 seconds until a
            // reply shows that pendingLinkUntil has passed.
            pendingLink = true;
            pendingCommand = value.optString("command");
            copy.setVisibility(VISIBLE);
            code.setText("Pela sua conta do IMVU, envie nesta sala:\n\n"
                    + value.optString("command")
                    + "\n\nCódigo válido por 10 minutos. "
                    + "Mantenha esta tela aberta para conferir a confirmação.");
            code.setVisibility(VISIBLE);
            feedback.setText("Aguardando o comando enviado pela sua conta na sala.");
            refresh();
        }, error -> {
            if (operation != generation) return;
            writing = false;
            link.setEnabled(true);
            feedback.setText(error.getMessage());
        });
    }

    /**
     * Copies the command from the last link request; the button is visible only between a
     * successful link request and the moment apply or reset hides it.
     */
    private void copyLink() {
        android.content.ClipboardManager manager =
                host.getSystemService(android.content.ClipboardManager.class);
        manager.setPrimaryClip(ClipData.newPlainText("Vincular Dranonix", pendingCommand));
        feedback.setText("Comando copiado. Cole no chat desta sala pela sua conta do IMVU.");
    }

    /**
     * Reached through the confirmation dialog that the unlink button opens.
     */
    private void unlink() {
        if (writing) return;
        writing = true;
        loading = false;
        int operation = ++generation;
        String roomKey = host.roomKey();
        host.call(true, api -> api.unlinkMusicAccount(roomKey), value -> {
            if (operation != generation) return;
            writing = false;
            // The reply is applied like a poll result, which updates the account line, the link
            // button and the unlink button.
            apply(value);
            feedback.setText("Conta desvinculada desta sala.");
        }, error -> {
            if (operation != generation) return;
            writing = false;
            feedback.setText(error.getMessage());
        });
    }
}
