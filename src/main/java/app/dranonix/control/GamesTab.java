/*
 * Builds a scrolling games screen for the current room with a manager view, the running game, a
 * foldable block of room defaults and a list of recent results. Game state comes in from refresh,
 * which loads it through host.call, or from applyGameUpdate, which receives the JSON returned by
 * manager actions and by cancelling. Each path stores the parsed state in data, copies values into
 * the form through populate, and redraws through render. A shared seq counter makes late replies
 * from older loads be ignored, inFlight allows only one load at a time, and dirty keeps the user's
 * unsaved edits from being overwritten by server values.
 */
package app.dranonix.control;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.dranonix.control.net.ApiException;
import app.dranonix.control.net.Models;

import java.util.Map;

import org.json.JSONObject;

/**
 * Aba de jogos da sala: gerenciador, jogo em andamento, ajustes padrão e
 * resultados recentes.
 */
final class GamesTab extends Tab {

    private final ScrollView scroll;
    private final LinearLayout activeBox;
    private final LinearLayout recentBox;
    private final GameManagerView manager;
    private final TextView notice;
    private final Button refreshBtn;
    private final Button saveBtn;
    private final Button cancelBtn;
    private final Switch enabledSwitch;
    private final Switch hintsSwitch;
    private final Switch initialHintSwitch;
    private final Switch stopAnnounceSwitch;
    private final Switch stopAiSwitch;
    private final EditText questionInput;
    private final EditText turnInput;
    private final EditText stopSecondsInput;
    /**
     * The five inputs are indexed in the same order as the labels array in the constructor, the
     * values array in populate and the parse calls in onSave, so reordering one of these means
     * reordering all of them.
     */
    private final EditText[] newGameInputs = new EditText[5];

    /**
     * Stays null until a load succeeds and is cleared again by reset; render treats null as not
     * loaded and disables every setting.
     */
    private Models.GamesData data;
    /**
     * Set when the games endpoint answers NOT_FOUND, so render shows the unavailable text instead
     * of the loading placeholder.
     */
    private boolean missing;
    /**
     * Set by every switch and text listener when the user edits something; populate returns early
     * while it is set, and only reset and a completed save clear it.
     */
    private boolean dirty;
    /** Enquanto os campos são preenchidos pelo servidor, mudanças não marcam edição. */
    private boolean populating;
    /**
     * Blocks a second refresh while one is pending; reset, applyGameUpdate and onSave clear it so
     * a new load can start even if an older reply is still on its way.
     */
    private boolean inFlight;
    /**
     * Generation token: each load captures the value it incremented, and its callbacks do nothing
     * if any other step has bumped the counter since then.
     */
    private int seq;
    /**
     * An empty string means no error; render hides the notice whenever its text ends up empty.
     */
    private String loadError = "";
    GamesTab(MainActivity a) {
        super(a);

        scroll = new ScrollView(a);
        scroll.setClipToPadding(false);
        LinearLayout col = Ui.column(a);
        int pad = Ui.dp(a, 16);
        col.setPadding(pad, Ui.dp(a, 8), pad, pad);
        scroll.addView(col);

        LinearLayout intro = Ui.column(a);
        col.addView(intro, Ui.lp(a, 4));
        intro.addView(Ui.title(a, "Jogos da sala", 20));
        TextView guide = Ui.text(a,
            "Escolha o jogo e quem vai participar. No chat, .infojg nome explica as regras.",
            14, Ui.MUTED);
        intro.addView(guide, Ui.lp(a, 6));
        notice = Ui.text(a, "", 15, Ui.ACCENT);
        Ui.setLive(notice);
        intro.addView(notice, Ui.lp(a, 8));
        refreshBtn = Ui.button(a, "Atualizar jogos", Ui.GHOST);
        refreshBtn.setOnClickListener(v -> refresh());
        intro.addView(refreshBtn, Ui.lp(a, 10));

        LinearLayout managerCard = Ui.card(a);
        // As ações do gerenciador devolvem o estado novo dos jogos, aplicado direto na aba.
        manager = new GameManagerView(a, this::applyGameUpdate);
        managerCard.addView(manager);
        col.addView(managerCard, Ui.lp(a, 12));

        LinearLayout active = Ui.card(a);
        col.addView(active, Ui.lp(a, 12));
        active.addView(Ui.title(a, "Jogo em andamento", 20));
        activeBox = Ui.column(a);
        active.addView(activeBox, Ui.lp(a, 6));
        cancelBtn = Ui.button(a, "Cancelar jogo", Ui.DANGER);
        cancelBtn.setOnClickListener(v -> onCancel());
        active.addView(cancelBtn, Ui.lp(a, 12));

        LinearLayout settings = Ui.card(a);
        col.addView(Ui.fold(a, "Configurações dos jogos",
            "Dicas, tempos, rodadas e avisos", settings), Ui.lp(a, 12));
        settings.addView(Ui.title(a, "Padrões da sala", 20));

        enabledSwitch = new Switch(a);
        enabledSwitch.setText("Jogos habilitados nesta sala");
        enabledSwitch.setTextColor(Ui.TEXT);
        enabledSwitch.setTextSize(16);
        enabledSwitch.setMinHeight(Ui.dp(a, 48));
        settings.addView(enabledSwitch, Ui.lp(a, 8));

        hintsSwitch = new Switch(a);
        hintsSwitch.setText("Permitir dicas na Forca (inclui .dica)");
        hintsSwitch.setTextColor(Ui.TEXT);
        hintsSwitch.setTextSize(15);
        hintsSwitch.setMinHeight(Ui.dp(a, 48));
        settings.addView(hintsSwitch, Ui.lp(a, 8));

        initialHintSwitch = new Switch(a);
        initialHintSwitch.setText("Mostrar dica ao iniciar a Forca");
        initialHintSwitch.setTextColor(Ui.TEXT);
        initialHintSwitch.setTextSize(15);
        initialHintSwitch.setMinHeight(Ui.dp(a, 48));
        // Like the other listeners, this only counts a change as an edit when populate is not the
        // one changing it.
        initialHintSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (!populating) dirty = true;
        });
        settings.addView(initialHintSwitch, Ui.lp(a, 8));

        // This listener is attached only after initialHintSwitch exists because it enables that
        // switch directly, using the same rule render applies: hints on and no write running.
        hintsSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (!populating) dirty = true;
            initialHintSwitch.setEnabled(
                checked && !a.writeBusy);
        });

        settings.addView(
            Ui.bold(a, "Segundos por pergunta (15–120)", 14, Ui.MUTED),
            Ui.lp(a, 10));
        questionInput = Ui.input(a, "Segundos por pergunta", InputType.TYPE_CLASS_NUMBER);
        settings.addView(questionInput, Ui.lp(a, 4));

        settings.addView(
            Ui.bold(a, "Segundos por turno (30–180)", 14, Ui.MUTED),
            Ui.lp(a, 10));
        turnInput = Ui.input(a, "Segundos por vez", InputType.TYPE_CLASS_NUMBER);
        settings.addView(turnInput, Ui.lp(a, 4));

        settings.addView(
            Ui.bold(a, "Segundos por vez no Stop (5–120)", 14, Ui.MUTED),
            Ui.lp(a, 10));
        stopSecondsInput = Ui.input(a, "10 segundos", InputType.TYPE_CLASS_NUMBER);
        settings.addView(stopSecondsInput, Ui.lp(a, 4));

        stopAnnounceSwitch = new Switch(a);
        stopAnnounceSwitch.setText("Anunciar de quem é a vez no Stop");
        stopAnnounceSwitch.setTextColor(Ui.TEXT);
        stopAnnounceSwitch.setMinHeight(Ui.dp(a, 48));
        settings.addView(stopAnnounceSwitch, Ui.lp(a, 8));

        stopAiSwitch = new Switch(a);
        stopAiSwitch.setText("IA para conferir grafias duvidosas no Stop");
        stopAiSwitch.setTextColor(Ui.TEXT);
        stopAiSwitch.setMinHeight(Ui.dp(a, 48));
        settings.addView(stopAiSwitch, Ui.lp(a, 8));

        stopAnnounceSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (!populating) dirty = true;
        });
        stopAiSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (!populating) dirty = true;
        });

        // Each label serves both as the bold heading and as the text passed to Ui.input, and its
        // range in parentheses matches the bounds checked in onSave.
        String[] labels = {
            "Perguntados: segundos (5–120)",
            "Perguntados: rodadas (1–15)",
            "Adivinhe: segundos por vez (10–120)",
            "Adivinhe: perguntas (1–10)",
            "Adivinhe: palpites (1–5)"
        };
        for (int i = 0; i < labels.length; i++) {
            settings.addView(Ui.bold(a, labels[i], 14, Ui.MUTED), Ui.lp(a, 10));
            newGameInputs[i] = Ui.input(a, labels[i], InputType.TYPE_CLASS_NUMBER);
            settings.addView(newGameInputs[i], Ui.lp(a, 4));
        }

        saveBtn = Ui.button(a, "Salvar ajustes", Ui.PRIMARY);
        saveBtn.setOnClickListener(v -> onSave());
        settings.addView(saveBtn, Ui.lp(a, 14));

        // A single watcher is shared by all eight numeric fields; afterTextChanged also fires for
        // setText calls made by populate, which is why it checks populating.
        TextWatcher markDirty = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (!populating) dirty = true;
            }
        };
        for (EditText input : newGameInputs) input.addTextChangedListener(markDirty);
        questionInput.addTextChangedListener(markDirty);
        turnInput.addTextChangedListener(markDirty);
        stopSecondsInput.addTextChangedListener(markDirty);
        enabledSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (!populating) dirty = true;
        });

        LinearLayout recent = Ui.card(a);
        col.addView(recent, Ui.lp(a, 12));
        recent.addView(Ui.title(a, "Resultados recentes", 20));
        recentBox = Ui.column(a);
        recent.addView(recentBox, Ui.lp(a, 6));

        // data is still null here, so the first draw shows the loading placeholders and disabled
        // controls.
        render();
    }

    @Override
    View view() {
        return scroll;
    }

    @Override
    void onShown() {
        // refresh does nothing when logged out, when no room is selected or when a load is already
        // running, so render still runs right away to reflect the current state.
        refresh();
        render();
    }

    @Override
    void onBusy() {
        // Called when the host's write lock changes; render reads host.writeBusy to enable or
        // disable the controls.
        render();
    }

    @Override
    void onRoomChanged() {
        // Clearing first bumps seq, so a reply still pending for the previous room is dropped and
        // cannot show its data under the new room name.
        reset();
        render();
        // When the tab is hidden, nothing loads now; onShown loads the new room later.
        if (host.isGamesTabVisible()) {
            refresh();
        }
    }

    @Override
    void onLoggedOut() {
        reset();
        render();
    }

    private void reset() {
        // Bumping seq invalidates any pending load. dirty is cleared so that values from the next
        // room fill the form instead of the old room's edits being kept.
        seq++;
        inFlight = false;
        data = null;
        manager.reset();
        missing = false;
        loadError = "";
        dirty = false;
    }

    void refresh() {
        if (!host.loggedIn() || host.roomKey() == null || inFlight) {
            return;
        }
        // Example: this load takes seq 3, the user switches rooms and reset makes it 4, so the old
        // reply compares 3 with 4 and returns without touching the tab.
        final int expected = ++seq;
        // The room key is captured now, so the request targets the room that was selected when the
        // load started.
        final String room = host.roomKey();
        inFlight = true;
        host.call(true,
            api -> api.games(room),
            result -> {
                if (expected != seq) {
                    return;
                }
                inFlight = false;
                data = result;
                missing = false;
                loadError = "";
                // populate runs before render so the form holds fresh values when the enabled
                // states are set; it still skips the fields if the user has pending edits.
                populate();
                render();
            },
            error -> {
                if (expected != seq) {
                    return;
                }
                inFlight = false;
                // Only NOT_FOUND discards the data. Other errors leave the last loaded state on
                // screen and add the message to the notice.
                if (error.kind == ApiException.Kind.NOT_FOUND) {
                    data = null;
                    missing = true;
                } else {
                    loadError = error.getMessage();
                }
                render();
            });
    }

    /** Aplica o resultado devolvido por uma ação do gerenciador de jogos. */
    private void applyGameUpdate(JSONObject raw) {
        // The state passed in is newer than anything a pending refresh would return, so seq is
        // bumped to drop that reply and inFlight is cleared to allow the next load.
        seq++;
        inFlight = false;
        data = Models.games(raw);
        missing = false;
        loadError = "";
        populate();
        render();
    }

    /**
     * Writes server values into every switch and field. setChecked and setText fire the listeners,
     * so populating is raised around the writes to stop them from setting dirty.
     */
    private void populate() {
        if (data == null || dirty) {
            return;
        }
        populating = true;
        enabledSwitch.setChecked(data.enabled);
        // Setting this switch also runs its listener, which updates initialHintSwitch's enabled
        // state; render later recomputes that state anyway.
        hintsSwitch.setChecked(data.hintsEnabled);
        initialHintSwitch.setChecked(data.initialHintEnabled);

        stopSecondsInput.setText(String.valueOf(data.stopSeconds));
        stopAnnounceSwitch.setChecked(data.stopAnnounceTurns);
        stopAiSwitch.setChecked(data.stopAiEnabled);

        questionInput.setText(String.valueOf(data.questionSeconds));
        turnInput.setText(String.valueOf(data.turnSeconds));
        int[] values = {
            data.speedSeconds, data.speedRounds,
            data.guessSeconds, data.guessQuestions, data.guessGuesses
        };
        for (int i = 0; i < values.length; i++) {
            newGameInputs[i].setText(String.valueOf(values[i]));
        }
        populating = false;
    }

    private void render() {
        // A running write locks all inputs, and ready requires both loaded data and a logged-in
        // session.
        boolean locked = host.writeBusy;
        boolean ready = data != null && host.loggedIn();

        // The NOT_FOUND message takes priority; otherwise the notice shows loadError, which is
        // empty when there is no error.
        notice.setText(missing
            ? "Este servidor ainda não tem o motor de jogos (404). "
            + "É preciso publicar a versão nova antes de usar esta aba."
            : loadError);
        notice.setVisibility(notice.getText().length() == 0
            ? View.GONE : View.VISIBLE);

        refreshBtn.setEnabled(host.loggedIn() && host.roomKey() != null);
        saveBtn.setEnabled(ready && !locked);
        enabledSwitch.setEnabled(ready && !locked);
        hintsSwitch.setEnabled(ready && !locked);
        initialHintSwitch.setEnabled(
            ready && !locked && hintsSwitch.isChecked());
        stopSecondsInput.setEnabled(ready && !locked);
        stopAnnounceSwitch.setEnabled(ready && !locked);
        stopAiSwitch.setEnabled(ready && !locked);
        for (EditText input : newGameInputs) {
            input.setEnabled(ready && !locked);
        }
        questionInput.setEnabled(ready && !locked);
        turnInput.setEnabled(ready && !locked);
        // data.active is only read after ready has passed, and ready guarantees data is not null.
        cancelBtn.setEnabled(ready && !locked && data.active != null);
        cancelBtn.setVisibility(ready && data.active != null
            ? View.VISIBLE : View.GONE);
        manager.update(data == null ? null : data.raw);

        // Both lists are rebuilt from scratch on every render, so nothing from the previous state
        // remains.
        activeBox.removeAllViews();
        recentBox.removeAllViews();
        if (data == null) {
            activeBox.addView(Ui.text(host,
                missing ? "Indisponível neste servidor."
                    : "Carregando…", 15, Ui.MUTED));
            recentBox.addView(Ui.text(host, "—", 15, Ui.MUTED));
            return;
        }

        Models.ActiveGame active = data.active;
        if (active == null) {
            activeBox.addView(
                Ui.text(host, "Nenhum jogo em andamento em "
                    + host.roomName() + ".", 15, Ui.MUTED));
        } else {
            addLine(activeBox, active.title, true);
            // An empty phase produces no label, and an unknown phase falls back to the generic
            // challenge text. The "cidade" phase uses cityPhase for its own sub-label.
            String phase = active.phase.isEmpty() ? ""
                : "Etapa: " + switch (active.phase) {
                    case "question" -> "Respondendo";
                    case "reveal" -> "Resultado da rodada";
                    case "stop" -> "Vez de responder";
                    case "stop-review" -> "Revisão do organizador";
                    case "hangman" -> "Descobrindo a palavra";
                    case "deduction" -> "Perguntas e palpites";
                    case "cidade" -> switch (active.cityPhase) {
                        case "entrega" -> "Enviando papéis";
                        case "confirmação" -> "Confirmação no privado";
                        case "discussão" -> "Discussão";
                        case "votação" -> "Votação";
                        case "noite" -> "Noite";
                        default -> "Cidade Dorme em andamento";
                    };
                    case "choice" -> "Escolhendo verdade ou desafio";
                    case "lobby" -> "Preparando participantes";
                    default -> "Desafio em andamento";
                };
            // Example: phase "question", round "2" and totalRounds "5" give "Etapa: Respondendo ·
            // Rodada 2/5". An empty phase with round "3" and no total gives "Rodada 3".
            if (!active.round.isEmpty()) {
                phase += (phase.isEmpty() ? "" : " · ")
                    + "Rodada " + active.round
                    + (active.totalRounds.isEmpty() ? ""
                    : "/" + active.totalRounds);
            }
            addLine(activeBox, phase, false);
            if (!active.questionText.isEmpty()) {
                addLine(activeBox, active.questionText, true);
                // Options are lettered in order, so the third label is shown as "C) " followed by
                // its text.
                char option = 'A';
                for (String label : active.options) {
                    addLine(activeBox, option + ") " + label, false);
                    option++;
                }
            }
            if (!active.answeredCount.isEmpty()) {
                addLine(activeBox,
                    "Respostas recebidas: " + active.answeredCount, false);
            }
            if (!active.turnName.isEmpty()) {
                addLine(activeBox, "Vez de: " + active.turnName, false);
            }
            if (!active.prompt.isEmpty()) {
                addLine(activeBox, active.prompt, false);
            }
            if (!active.word.isEmpty()) {
                addLine(activeBox, "Palavra: " + active.word, true);
            }
            if (!active.mistakes.isEmpty()) {
                addLine(activeBox, "Erros: " + active.mistakes, false);
            }
            if (!active.letters.isEmpty()) {
                addLine(activeBox, "Letras: " + active.letters, false);
            }
            // The player score list is skipped during the "cidade" phase. An empty points value is
            // shown as "0", for example "Ana — 0 pts · 1 acertos/turnos".
            if (!active.players.isEmpty() && !"cidade".equals(active.phase)) {
                addLine(activeBox, "Jogadores", true);
                for (Models.Player player : active.players) {
                    addLine(activeBox, player.name + " — "
                        + (player.points.isEmpty() ? "0" : player.points)
                        + " pts · " + player.correct
                        + " acertos/turnos", false);
                }
            }
        }

        // With no results, only the message is added and the loop below does nothing.
        if (data.recent.isEmpty()) {
            recentBox.addView(Ui.text(host,
                "Ainda não há resultados registrados.", 15, Ui.MUTED));
        }
        for (Models.RecentGame recent : data.recent) {
            LinearLayout item = Ui.column(host);
            item.setPadding(0, Ui.dp(host, 8), 0, Ui.dp(host, 8));
            // The heading is the game kind, followed by " · " and the time only when at is not
            // empty.
            addLine(item, recent.kind
                + (recent.at.isEmpty() ? "" : " · " + recent.at), true);
            if (!recent.summary.isEmpty()) {
                addLine(item, recent.summary, false);
            }
            if (!recent.players.isEmpty()) {
                addLine(item, "Jogadores: " + recent.players, false);
            }
            recentBox.addView(item);
        }
    }

    /**
     * Null or empty text adds nothing, which lets callers pass optional fields without checking
     * them. For example, an empty phase at the "Etapa" line leaves no blank row.
     */
    private void addLine(LinearLayout box, String text, boolean emphasize) {
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView view = emphasize
            ? Ui.bold(host, text, 16, Ui.TEXT)
            : Ui.text(host, text, 15, Ui.MUTED);
        box.addView(view, Ui.lp(host, 3));
    }

    /**
     * Returns the trimmed integer when it lies within the inclusive range. Otherwise it sets an
     * error on the field and returns -1, which works as a failure marker because every minimum is
     * at least 1. Example: " 45 " with 15–120 returns 45, while "200" or an empty field gets the
     * error "Pergunta: use um número entre 15 e 120." and returns -1.
     */
    private int parseSeconds(EditText input, String label, int minimum, int maximum) {
        try {
            int value = Integer.parseInt(input.getText().toString().trim());
            if (value >= minimum && value <= maximum) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        input.setError(label + ": use um número entre "
            + minimum + " e " + maximum + ".");
        return -1;
    }

    /**
     * Checking happens in two groups. All three timing fields are parsed first, so each invalid
     * one shows its error, but the five fields in the second group are only checked once the first
     * group passes.
     */
    private void onSave() {
        int questionSeconds = parseSeconds(questionInput, "Pergunta", 15, 120);
        int turnSeconds = parseSeconds(turnInput, "Turno", 30, 180);
        int stopSeconds = parseSeconds(stopSecondsInput, "Stop", 5, 120);
        if (questionSeconds < 0 || turnSeconds < 0 || stopSeconds < 0) {
            return;
        }
        int speedSeconds = parseSeconds(newGameInputs[0], "Perguntados", 5, 120);
        int speedRounds = parseSeconds(newGameInputs[1], "Rodadas", 1, 15);
        int guessSeconds = parseSeconds(newGameInputs[2], "Adivinhe", 10, 120);
        int guessQuestions = parseSeconds(newGameInputs[3], "Perguntas", 1, 10);
        int guessGuesses = parseSeconds(newGameInputs[4], "Palpites", 1, 5);
        if (speedSeconds < 0 || speedRounds < 0 || guessSeconds < 0
            || guessQuestions < 0 || guessGuesses < 0) {
            return;
        }

        // The values are read here as local variables so the write lambda captures a snapshot of
        // the form.
        final boolean stopAnnounce = stopAnnounceSwitch.isChecked();
        final boolean stopAi = stopAiSwitch.isChecked();

        boolean enabled = enabledSwitch.isChecked();
        boolean initialHint = initialHintSwitch.isChecked();
        boolean hints = hintsSwitch.isChecked();
        String key = host.roomKey();
        // Drops any pending load reply so an older state cannot arrive while the save is in
        // progress.
        seq++;
        inFlight = false;
        // The work lambda returns null because saving settings produces no result for the tab to
        // use.
        host.write(key, host.roomName(), "Salvando ajustes de jogos",
            api -> {
                api.gamesSettings(key, enabled, questionSeconds, turnSeconds,
                    hints, initialHint, stopSeconds, stopAnnounce, stopAi,
                    speedSeconds, speedRounds, guessSeconds, guessQuestions,
                    guessGuesses);
                return null;
            },
            "Ajustes de jogos salvos",
            "Atualize antes de tentar de novo.",
            () -> {
                // Clearing dirty before refresh lets the reload fill the form with the values the
                // server now stores.
                seq++;
                dirty = false;
                inFlight = false;
                refresh();
            });
    }

    private void onCancel() {
        // Nothing happens when no game is running or when the raw state has no "active" object to
        // read the id from.
        if (data == null || data.active == null) {
            return;
        }
        String key = host.roomKey();
        String roomName = host.roomName();
        String title = data.active.title;
        JSONObject rawActive = data.raw.optJSONObject("active");
        if (rawActive == null) {
            return;
        }
        // Pede ao servidor o cancelamento do jogo ativo pelo seu id.
        JSONObject request = new JSONObject(Map.of("action", "cancel", "gameId",
            rawActive.optString("id")));
        // The room key, name and request are captured before the dialog. The cancel call is sent
        // only if the user confirms, and its result goes to applyGameUpdate, which updates the tab
        // without a separate refresh.
        host.confirm("Cancelar o jogo?",
            "Sala: " + roomName
                + "\nJogo: " + (title.isEmpty() ? "em andamento" : title)
                + "\n\nA partida será encerrada para todos os jogadores.",
            "Cancelar jogo",
            () -> host.writeWithResult(key, roomName, "Cancelando o jogo",
                api -> api.gamesManage(key, request),
                "Jogo cancelado", "Atualize antes de tentar de novo.",
                this::applyGameUpdate));
    }
}
