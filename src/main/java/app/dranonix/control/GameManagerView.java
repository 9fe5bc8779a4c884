/*
 * Builds the room panel that organizes a game. It has a setup form for kind, theme, per-kind
 * options and players, and a status area that shows the running game with management buttons. Room
 * state comes in through update(snapshot), which sets defaults, stop theme groups, city limits and
 * the active game, then redraws. The roster comes from loadRoster, whose reply fills people,
 * canManage and the selection. Every write goes through send, which posts a body built by
 * buildCreate, body or with and passes the returned snapshot to the changed callback. The fields
 * formKind, selected and game link these parts, and the create buttons enable only when the kind
 * spinner matches formKind, no game is running and the user can manage.
 */
package app.dranonix.control;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its state across snapshots. reset returns it to an empty state and bumps generation so
 * that a late roster reply is ignored.
 */
final class GameManagerView extends LinearLayout {
    /**
     * Position of Cidade Dorme in the kind spinner and in kinds. That form sends no theme and uses
     * cityLimits for its player counts.
     */
    private static final int CITY_KIND_POSITION = 6;
    private static final String[] GENERAL_THEME_IDS = {
            "todos", "geografia", "historia", "entretenimento", "ciencias", "gerais"};

    private final MainActivity host;
    /**
     * Receives the snapshot returned by each successful manage request.
     */
    private final Consumer<JSONObject> changed;
    private final TextView heading;
    private final TextView catalogInfo;
    private final TextView catalogSources;
    private final TextView feedback;
    private final Button roster;
    private final LinearLayout setup;
    private final TextView roundsLabel;
    private final TextView questionsLabel;
    private final TextView guessesLabel;
    private final LinearLayout optionsPanel;
    private final EditText optionTime;
    private final EditText optionRounds;
    private final EditText optionQuestions;
    private final EditText optionGuesses;
    private final Spinner optionMode;
    private final Spinner kind;
    private final Spinner theme;
    private final TextView themeLabelView;
    private final TextView cityHelp;
    private final Spinner stopLetter;
    private final EditText stopTime;
    private final LinearLayout stopOptions;
    private final TextView selectionCount;
    private final Button all;
    private final Button clearSelection;
    private final LinearLayout choices;
    private final Button create;
    private final Button prepare;
    private final LinearLayout active;
    /**
     * Wire ids sent as kind, indexed by the kind spinner position, so the two arrays must keep the
     * same order: 0 stop, 1 milhao, 2 forca, 3 vd, 4 perguntados, 5 adivinhe, 6 cidade.
     */
    private final String[] kinds = {"stop", "milhao", "forca", "vd", "perguntados", "adivinhe", "cidade"};
    /**
     * Built-in stop theme ids. update replaces them with the ids from stopThemeGroups once a
     * snapshot carries them.
     */
    private String[] stopIds = {"filmes", "animais", "frutas", "paises", "cidades", "comidas",
            "profissoes", "objetos"};
    /**
     * Starts as the ids themselves. update fills it with "group › label" strings in the same order
     * as stopIds.
     */
    private String[] stopLabels = stopIds;
    /**
     * JSON text of the last stopThemeGroups applied. It lets update skip rebuilding the theme
     * spinner when the groups have not changed.
     */
    private String categoriesSignature = "";
    /**
     * Ids parallel to the theme spinner entries, so a spinner position maps directly to the id
     * sent as theme.
     */
    private String[] themeIds = stopIds;
    /**
     * Selected player cids in insertion order. The players array follows the picking order, and
     * solo mode keeps the earliest pick.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private JSONArray people = new JSONArray();
    private JSONObject gameDefaults = new JSONObject();
    /**
     * Active game from the last snapshot; null means the setup form is shown instead of the
     * running game.
     */
    private JSONObject game;
    /**
     * Holds min and max player counts for Cidade Dorme. It is null when the snapshot lacks them,
     * which blocks creating that kind.
     */
    private JSONObject cityLimits;
    private boolean canManage;
    /**
     * False until the first roster reply, which then selects everyone present.
     */
    private boolean loaded;
    /**
     * Prevents overlapping roster requests; cleared by either callback or by reset.
     */
    private boolean loading;
    /**
     * Kind position that the theme and mode lists are currently built for. It starts at 0,
     * matching the initial stop theme list.
     */
    private int formKind;
    /**
     * Incremented by reset. A roster reply whose captured token differs from this value is
     * dropped.
     */
    private int generation;

    GameManagerView(MainActivity host, Consumer<JSONObject> changed) {
        super(host);
        this.host = host;
        this.changed = changed;
        setOrientation(VERTICAL);
        heading = Ui.title(host, "Organizar partida", 20);
        addView(heading);
        catalogInfo = Ui.text(host, "", 12, Ui.MUTED);
        catalogSources = Ui.text(host,
                "Stop: Wikidata (CC0), IBGE, GeoNames (CC BY 4.0) e OpenWN-PT / OMW com "
                        + "WordNet 3.0 (CC BY-SA 3.0).", 12, Ui.MUTED);
        feedback = Ui.text(host, "", 13, Ui.MUTED);
        Ui.setLive(feedback);
        addView(feedback, Ui.lp(host, 6));
        roster = Ui.button(host, "Atualizar presentes", Ui.SECONDARY);
        // The same roster reload is also offered inside a running game by renderGame.
        roster.setOnClickListener(v -> loadRoster());

        setup = Ui.column(host);
        addView(setup);
        roundsLabel = Ui.text(host, "Quantidade de rodadas", 13, Ui.MUTED);
        questionsLabel = Ui.text(host, "Máximo de perguntas de sim/não", 13, Ui.MUTED);
        guessesLabel = Ui.text(host, "Palpites de palavra", 13, Ui.MUTED);
        optionsPanel = Ui.column(host);
        optionTime = Ui.input(host, "Segundos por vez", InputType.TYPE_CLASS_NUMBER);
        optionRounds = Ui.input(host, "Rodadas", InputType.TYPE_CLASS_NUMBER);
        optionQuestions = Ui.input(host, "Perguntas", InputType.TYPE_CLASS_NUMBER);
        optionGuesses = Ui.input(host, "Palpites", InputType.TYPE_CLASS_NUMBER);
        // These initial entries match the kind-4 list. configureForm swaps them whenever the kind
        // changes.
        optionMode = spinner(new String[]{"misto", "alternativas", "abertas"});
        kind = spinner(new String[]{"Stop por turnos", "Milhão", "Forca", "Verdade ou desafio",
                "Perguntados", "Adivinhe em 10", "Cidade Dorme"});
        // Starts with the stop labels because formKind starts at 0.
        theme = spinner(stopLabels);
        themeLabelView = Ui.text(host, "Tema ou clima", 13, Ui.MUTED);
        cityHelp = Ui.text(host, "", 13, Ui.MUTED);
        setup.addView(Ui.text(host, "Jogo", 13, Ui.MUTED), Ui.lp(host, 10));
        setup.addView(kind);
        setup.addView(themeLabelView, Ui.lp(host, 8));
        setup.addView(theme);
        setup.addView(cityHelp, Ui.lp(host, 8));

        // Index 0 means a drawn letter, and indices 1 to 26 map to A to Z; for example, i = 1
        // gives 'A' + 0 = A. buildCreate sends the selected text as letra.
        String[] letters = new String[27];
        letters[0] = "Sorteio";
        for (int i = 1; i < letters.length; i++) letters[i] = String.valueOf((char) ('A' + i - 1));
        stopLetter = spinner(letters);
        stopTime = Ui.input(host, "Padrão da sala", InputType.TYPE_CLASS_NUMBER);
        stopOptions = Ui.column(host);
        stopOptions.addView(Ui.text(host, "Letra do Stop", 13, Ui.MUTED), Ui.lp(host, 8));
        stopOptions.addView(stopLetter);
        stopOptions.addView(Ui.text(host, "Segundos por vez", 13, Ui.MUTED), Ui.lp(host, 8));
        stopOptions.addView(stopTime);
        setup.addView(stopOptions);

        optionsPanel.addView(Ui.bold(host, "Opções da partida", 16, Ui.TEXT));
        optionsPanel.addView(Ui.text(host, "Tempo em segundos", 13, Ui.MUTED), Ui.lp(host, 8));
        optionsPanel.addView(optionTime);
        optionsPanel.addView(Ui.text(host, "Modo", 13, Ui.MUTED), Ui.lp(host, 8));
        optionsPanel.addView(optionMode);
        optionsPanel.addView(roundsLabel, Ui.lp(host, 8));
        optionsPanel.addView(optionRounds);
        optionsPanel.addView(questionsLabel, Ui.lp(host, 8));
        optionsPanel.addView(optionQuestions);
        optionsPanel.addView(guessesLabel, Ui.lp(host, 8));
        optionsPanel.addView(optionGuesses);
        // Only shown for kinds 4 and 5; renderGame sets the visibility.
        optionsPanel.setVisibility(GONE);
        setup.addView(optionsPanel, Ui.lp(host, 12));
        // Also fires on the first layout with position 0. The form is rebuilt only when the kind
        // actually changes, so typed options survive a repeated selection.
        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int p, long id) {
                if (p != formKind) configureForm(p);
                renderGame();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        selectionCount = Ui.bold(host, "Quem vai jogar", 15, Ui.TEXT);
        setup.addView(selectionCount, Ui.lp(host, 16));
        setup.addView(roster, Ui.lp(host, 6));
        all = Ui.button(host, "Todos os presentes", Ui.GHOST);
        // Solo allows one player, so selecting everyone first switches the mode spinner back to
        // its first entry.
        all.setOnClickListener(v -> {
            if (isSolo()) optionMode.setSelection(0);
            selected.clear();
            for (int i = 0; i < people.length(); i++)
                selected.add(people.optJSONObject(i).optString("cid"));
            renderPeople();
        });
        clearSelection = Ui.button(host, "Limpar seleção", Ui.GHOST);
        clearSelection.setOnClickListener(v -> { selected.clear(); renderPeople(); });
        LinearLayout selectionActions = new LinearLayout(host);
        selectionActions.addView(all,
                new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        selectionActions.addView(clearSelection,
                new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        setup.addView(selectionActions, Ui.lp(host, 4));
        choices = Ui.column(host);
        setup.addView(choices, Ui.lp(host, 6));
        create = Ui.button(host, "Começar partida", Ui.PRIMARY);
        create.setOnClickListener(v -> submitCreate(true));
        // Both create buttons stay disabled until updateCreateEnabled finds a valid setup.
        create.setEnabled(false);
        setup.addView(create, Ui.lp(host, 8));
        prepare = Ui.button(host, "Só preparar", Ui.GHOST);
        prepare.setOnClickListener(v -> submitCreate(false));
        prepare.setEnabled(false);
        setup.addView(prepare);

        active = Ui.column(host);
        addView(active, Ui.lp(host, 10));
        addView(catalogInfo, Ui.lp(host, 4));
        addView(catalogSources, Ui.lp(host, 4));
        // Switching to solo with several people chosen keeps only the earliest pick; for example,
        // {a, b, c} becomes {a}. The checkboxes are then redrawn to match.
        optionMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int p, long id) {
                if (isSolo() && selected.size() > 1) {
                    String first = selected.iterator().next();
                    selected.clear();
                    selected.add(first);
                    renderPeople();
                }
                updateCreateEnabled();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * True only for Adivinhe em 10 with the second mode entry, which configureForm sets to solo
     * for that kind.
     */
    private boolean isSolo() {
        return kind.getSelectedItemPosition() == 5
                && optionMode.getSelectedItemPosition() == 1;
    }

    /**
     * Both bounds are inclusive; for example, min 4 and max 12 accept 4 through 12 players. A
     * missing min or max reads as 0.
     */
    private boolean validCitySelection() {
        return cityLimits != null
                && selected.size() >= cityLimits.optInt("min")
                && selected.size() <= cityLimits.optInt("max");
    }

    /**
     * Refreshes the player count label and the enabled state of the selection and create buttons.
     * Stop needs 2 or more players. Adivinhe em 10 needs exactly 1 in solo and 2 or more in group.
     * Cidade Dorme follows cityLimits, and every other kind needs at least 1.
     */
    private void updateCreateEnabled() {
        int kindPosition = kind.getSelectedItemPosition();
        int playersSelected = selected.size();
        selectionCount.setText("Quem vai jogar · " + playersSelected
                + " de " + people.length());
        all.setEnabled(!host.writeBusy && people.length() > 0);
        clearSelection.setEnabled(!host.writeBusy && playersSelected > 0);
        boolean valid;
        if (kindPosition == 5) {
            valid = isSolo() ? playersSelected == 1 : playersSelected >= 2;
        } else {
            valid = playersSelected >= (kindPosition == 0 ? 2 : 1);
        }
        // Cidade Dorme replaces the count rule above; for example, limits 4 to 12 with 3 selected
        // make it false. The help text shows those limits, or a notice when they are absent.
        if (kindPosition == 6) {
            valid = validCitySelection();
            cityHelp.setText(cityLimits == null
                    ? "Privado do IMVU indisponível nesta sala."
                    : "De " + cityLimits.optInt("min") + " a "
                    + cityLimits.optInt("max")
                    + " jogadores. A Dranonix confirma a presença pelo privado do perfil.");
        }
        // The spinner position must equal formKind so that a create is never built from theme or
        // option lists meant for another kind.
        boolean ready = game == null && kindPosition == formKind
                && canManage && !host.writeBusy && valid;
        create.setEnabled(ready);
        prepare.setEnabled(ready);
    }

    /**
     * buildCreate returns null on invalid input, and then nothing is sent; field errors or the
     * feedback line explain why.
     */
    private void submitCreate(boolean startImmediately) {
        JSONObject body = buildCreate(startImmediately);
        if (body != null) send(body);
    }

    /**
     * Rebuilds the theme and mode lists for a kind and clears the option fields. Stop shows its
     * catalog labels directly. The other kinds map their ids through themeLabel, so theme position
     * i always matches themeIds[i].
     */
    private void configureForm(int position) {
        formKind = position;
        themeIds = position == 0 ? stopIds
                : position == 3 ? new String[]{"festa", "leve", "intimo"}
                : position == 5 ? new String[]{"todos", "animais", "objetos", "frutas"}
                : GENERAL_THEME_IDS;
        setOptions(theme, position == 0 ? stopLabels
                : Arrays.stream(themeIds)
                .map(GameManagerView::themeLabel)
                .toArray(String[]::new));
        // Kind 4 offers three modes and shows the rounds field. Other kinds offer group or solo
        // and show the question and guess limits instead.
        boolean deductive = position == 4;
        setOptions(optionMode, deductive
                ? new String[]{"misto", "alternativas", "abertas"}
                : new String[]{"grupo cooperativo", "solo"});
        for (EditText option : new EditText[]{optionTime, optionRounds, optionQuestions, optionGuesses})
            option.setText("");
        // Once the fields are cleared, the hints show the current defaults as placeholders.
        updateOptionHints();
        roundsLabel.setVisibility(deductive ? VISIBLE : GONE);
        optionRounds.setVisibility(deductive ? VISIBLE : GONE);
        questionsLabel.setVisibility(deductive ? GONE : VISIBLE);
        optionQuestions.setVisibility(deductive ? GONE : VISIBLE);
        guessesLabel.setVisibility(deductive ? GONE : VISIBLE);
        optionGuesses.setVisibility(deductive ? GONE : VISIBLE);
    }

    /**
     * Display name for a theme id. Ids without a case, such as festa or animais, are returned
     * unchanged.
     */
    private static String themeLabel(String theme) {
        return switch (theme) {
            case "historia" -> "História";
            case "entretenimento" -> "Entretenimento";
            case "ciencias" -> "Ciências";
            case "todos" -> "Todos";
            case "intimo" -> "Íntimo";
            case "gerais" -> "Conhecimentos Gerais";
            case "geografia" -> "Geografia";
            default -> theme;
        };
    }

    /**
     * Kind 4 reads speedSeconds and falls back to 20. Every other kind reads guessSeconds and
     * falls back to 30.
     */
    private int defaultTime() {
        return gameDefaults.optInt(formKind == 4 ? "speedSeconds" : "guessSeconds",
                formKind == 4 ? 20 : 30);
    }

    /**
     * Hints mirror the fallbacks that numberOrDefault uses in buildCreate, so an empty field sends
     * the value shown.
     */
    private void updateOptionHints() {
        optionTime.setHint(String.valueOf(defaultTime()));
        optionRounds.setHint(String.valueOf(gameDefaults.optInt("speedRounds", 10)));
        optionQuestions.setHint(String.valueOf(gameDefaults.optInt("guessQuestions", 10)));
        optionGuesses.setHint(String.valueOf(gameDefaults.optInt("guessGuesses", 3)));
    }

    /**
     * Accepts an integer within min..max inclusive and clears any error. Empty, non-numeric or
     * out-of-range text sets an error naming the range and returns -1; for example, 130 with
     * 5..120 gives "Use 5 a 120." Every caller passes a min of 1 or more, so -1 never collides
     * with a valid value.
     */
    private int number(EditText input, int min, int max) {
        try {
            int value = Integer.parseInt(input.getText().toString());
            if (value >= min && value <= max) {
                input.setError(null);
                return value;
            }
        } catch (NumberFormatException ignored) { }
        input.setError("Use " + min + " a " + max + ".");
        return -1;
    }

    /** Usa o padrão informado quando a entrada está vazia. */
    private int numberOrDefault(EditText input, int min, int max, int fallback) {
        // Typed text must pass the range check. An empty field clears a stale error and yields the
        // fallback.
        if (input.length() > 0) return number(input, min, max);
        input.setError(null);
        return fallback;
    }

    /** Monta o pedido de criação com início imediato. */
    JSONObject buildCreate() { return buildCreate(true); }

    /**
     * Returns null when the form can't be sent: a game is running, the kind differs from formKind,
     * the city limits fail, the theme index is out of range, or an option field is invalid.
     */
    private JSONObject buildCreate(boolean startImmediately) {
        int kindIndex = kind.getSelectedItemPosition();
        int themeIndex = theme.getSelectedItemPosition();
        if (game != null || kindIndex < 0 || kindIndex != formKind) return null;
        boolean city = kindIndex == CITY_KIND_POSITION;
        // Cidade Dorme has no theme, so only its player limits are checked.
        if (city ? !validCitySelection() : themeIndex < 0 || themeIndex >= themeIds.length)
            return null;
        try {
            JSONObject body = body("create")
                    .put("kind", kinds[kindIndex])
                    .put("players", new JSONArray(new ArrayList<>(selected)));
            if (!city) body.put("theme", themeIds[themeIndex]);
            body.put("startImmediately", startImmediately);
            // Stop sends the letter spinner text, either Sorteio or A to Z. It sends tempo only
            // when the field is filled, and only within 5 to 120 seconds.
            if (kindIndex == 0) {
                JSONObject stopOptions = new JSONObject()
                        .put("letra", String.valueOf(stopLetter.getSelectedItem()));
                if (stopTime.length() > 0) {
                    int seconds = number(stopTime, 5, 120);
                    if (seconds < 0) return null;
                    stopOptions.put("tempo", seconds);
                }
                body.put("options", stopOptions);
            }
            // Kinds 4 and 5 share the time field. Kind 4 accepts 5 to 120 seconds and kind 5
            // accepts 10 to 120, and an empty field uses defaultTime.
            if (kindIndex == 4 || kindIndex == 5) {
                boolean deductive = kindIndex == 4;
                int seconds = numberOrDefault(optionTime,
                        deductive ? 5 : 10, 120, defaultTime());
                if (seconds < 0) return null;
                JSONObject cardOptions = new JSONObject().put("tempo", seconds);
                if (deductive) {
                    int rounds = numberOrDefault(optionRounds, 1, 15,
                            gameDefaults.optInt("speedRounds", 10));
                    if (rounds < 0) return null;
                    // For kind 4, modo is the spinner text: misto, alternativas or abertas.
                    cardOptions.put("rodadas", rounds)
                            .put("modo", String.valueOf(optionMode.getSelectedItem()));
                } else {
                    int questions = numberOrDefault(optionQuestions, 1, 10,
                            gameDefaults.optInt("guessQuestions", 10));
                    int guesses = numberOrDefault(optionGuesses, 1, 5,
                            gameDefaults.optInt("guessGuesses", 3));
                    if (questions < 0 || guesses < 0) return null;
                    // The player count is checked again here with a feedback message, because this
                    // method does not rely on the create buttons being enabled.
                    if (isSolo() ? selected.size() != 1 : selected.size() < 2) {
                        feedback.setText("Solo exige uma pessoa; grupo exige pelo menos duas.");
                        return null;
                    }
                    cardOptions.put("perguntas", questions)
                            .put("palpites", guesses)
                            .put("modo", isSolo() ? "solo" : "grupo");
                }
                body.put("options", cardOptions);
            }
            return body;
        } catch (JSONException e) {
            feedback.setText("Não foi possível preparar as opções.");
            return null;
        }
    }

    private Spinner spinner(String[] values) {
        Spinner spinner = new Spinner(host);
        // Gives every spinner a 48dp minimum touch height.
        spinner.setMinimumHeight(Ui.dp(host, 48));
        setOptions(spinner, values);
        return spinner;
    }

    /**
     * Installing a new adapter also resets the selection, which is why update reselects the
     * previous stop theme afterwards. The dropdown rows and the closed view are styled with the
     * panel colors.
     */
    private void setOptions(Spinner spinner, String[] values) {
        spinner.setAdapter(new ArrayAdapter<>(host,
                android.R.layout.simple_spinner_dropdown_item, values) {
            @Override
            public View getDropDownView(int position, View convert, android.view.ViewGroup parent) {
                TextView row = (TextView) super.getDropDownView(position, convert, parent);
                row.setTextColor(Ui.TEXT);
                row.setBackgroundColor(Ui.BG);
                row.setMinHeight(Ui.dp(host, 48));
                return row;
            }

            @Override
            public View getView(int position, View convert, android.view.ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convert, parent);
                row.setTextColor(Ui.TEXT);
                row.setTextSize(15);
                return row;
            }
        });
    }

    /**
     * Returns the panel to its empty state. generation is bumped first so that an in-flight roster
     * reply is ignored. gameDefaults is cleared before configureForm, so the hints fall back to 30
     * seconds (20 for kind 4), 10 rounds, 10 questions and 3 guesses.
     */
    void reset() {
        generation++;
        stopLetter.setSelection(0);
        stopTime.setText("");
        gameDefaults = new JSONObject();
        configureForm(formKind);
        people = new JSONArray();
        game = null;
        cityLimits = null;
        selected.clear();
        canManage = false;
        loaded = false;
        loading = false;
        // Re-enabled here because the cancelled request's callback will no longer do it.
        roster.setEnabled(true);
        choices.removeAllViews();
        feedback.setText("");
        renderGame();
    }

    /**
     * Applies a room snapshot. A null snapshot clears the city limits, the catalog line and the
     * game, but keeps the last defaults and stop theme groups.
     */
    void update(JSONObject snapshot) {
        cityLimits = snapshot == null ? null : snapshot.optJSONObject("cityLimits");
        JSONObject snapshotSettings = snapshot == null
                ? null : snapshot.optJSONObject("settings");
        // Defaults are replaced only when the snapshot carries settings, and the hints are
        // refreshed to match.
        if (snapshotSettings != null) {
            gameDefaults = snapshotSettings;
            updateOptionHints();
        }
        JSONArray groups = snapshot == null
                ? null : snapshot.optJSONArray("stopThemeGroups");
        // Rebuilds the stop lists only when the groups' JSON text differs from the last one
        // applied.
        if (groups != null && groups.length() > 0
                && !groups.toString().equals(categoriesSignature)) {
            // Remembers the chosen stop theme id, or filmes when another kind's form is showing,
            // so the same id can be reselected after the adapter is replaced.
            int position = theme.getSelectedItemPosition();
            String currentId = formKind == 0 && position >= 0 && position < themeIds.length
                    ? themeIds[position] : "filmes";
            categoriesSignature = groups.toString();
            stopIds = new String[groups.length()];
            stopLabels = new String[groups.length()];
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                stopIds[i] = group.optString("id");
                // For a group G with label L, the entry reads "G › L".
                stopLabels[i] = group.optString("group") + " › "
                        + group.optString("label");
            }
            // Only the stop form updates the spinner now. Other forms pick up the new lists the
            // next time configureForm(0) runs.
            if (formKind == 0) {
                themeIds = stopIds;
                setOptions(theme, stopLabels);
                for (int i = 0; i < stopIds.length; i++)
                    if (stopIds[i].equals(currentId)) theme.setSelection(i);
            }
        }
        JSONObject catalog = snapshot == null ? null : snapshot.optJSONObject("stopCatalog");
        // Missing counts read as 0.
        catalogInfo.setText(catalog == null ? "" :
                "Catálogo local: " + catalog.optInt("filmes")
                        + " títulos de filmes · "
                        + catalog.optInt("cidades") + " nomes de cidades.");
        game = snapshot == null ? null : snapshot.optJSONObject("active");
        renderGame();
    }

    /**
     * Fetches who is present and whether the user may manage. It is skipped while a request is
     * pending or when there is no room key. The captured token lets reset invalidate the reply.
     */
    private void loadRoster() {
        if (loading || host.roomKey() == null) return;
        loading = true;
        roster.setEnabled(false);
        int token = generation;
        String room = host.roomKey();
        host.call(true, api -> api.gamesRoster(room), snapshot -> {
            if (token != generation) return;
            loading = false;
            roster.setEnabled(true);
            people = snapshot.optJSONArray("people");
            // A missing people array is treated as nobody present.
            if (people == null) people = new JSONArray();
            canManage = snapshot.optBoolean("canManage");
            Set<String> available = new HashSet<>();
            for (int i = 0; i < people.length(); i++)
                available.add(people.optJSONObject(i).optString("cid"));
            // The first reply selects everyone present. Later replies only drop cids that are no
            // longer present, so the user's own picks are kept.
            if (!loaded) {
                selected.addAll(available);
            } else {
                selected.retainAll(available);
            }
            loaded = true;
            // When managing is not allowed, the server's manageReason is shown, or a default
            // explanation if it is absent.
            feedback.setText(canManage ? "Presentes confirmados."
                    : snapshot.optString("manageReason",
                    "Vincule sua conta IMVU e entre nesta sala como dono ou moderador para organizar."));
            renderPeople();
            renderGame();
        }, e -> {
            if (token != generation) return;
            loading = false;
            roster.setEnabled(true);
            feedback.setText(e.getMessage());
        });
    }

    /**
     * Rebuilds one checkbox per person, checked from selected. setChecked runs before the listener
     * is attached, so drawing the list never changes the selection.
     */
    private void renderPeople() {
        choices.removeAllViews();
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            String cid = person.optString("cid");
            CheckBox box = new CheckBox(host);
            box.setText(person.optString("displayName"));
            box.setTextColor(Ui.TEXT);
            box.setMinHeight(Ui.dp(host, 48));
            box.setChecked(selected.contains(cid));
            // In solo, checking a box clears the others first, and the list is redrawn so the
            // other boxes uncheck. Otherwise only the button state needs updating.
            box.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    if (isSolo()) selected.clear();
                    selected.add(cid);
                } else {
                    selected.remove(cid);
                }
                if (isSolo()) renderPeople();
                else updateCreateEnabled();
            });
            choices.addView(box);
        }
        updateCreateEnabled();
    }

    /**
     * Base request with the action and, while a game is running, that game's id.
     */
    private JSONObject body(String action) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            if (game != null) body.put("gameId", game.optString("id"));
        } catch (JSONException ignored) { }
        return body;
    }

    /**
     * Adds a management button that sends body. Approve buttons are left out when the active
     * deduction game is in solo mode. Buttons are disabled unless the user can manage and no write
     * is pending.
     */
    private void actionButton(String label, JSONObject body) {
        if (game != null && game.optJSONObject("deduction") != null
                && "solo".equals(game.optJSONObject("deduction").optString("mode"))
                && "approve".equals(body.optString("action"))) return;
        Button button = Ui.button(host, label, Ui.SECONDARY);
        button.setEnabled(canManage && !host.writeBusy);
        button.setOnClickListener(v -> send(body));
        active.addView(button, Ui.lp(host, 6));
    }

    /**
     * Sends one manage request for the current room through the host's write helper. On success
     * the snapshot goes to changed, and its notice, or a default text, is shown in feedback.
     */
    private void send(JSONObject body) {
        String room = host.roomKey();
        host.writeWithResult(room, host.roomName(),
                "Gerenciando partida", api -> api.gamesManage(room, body),
                "Partida atualizada",
                "Confira o andamento antes de repetir.",
                snapshot -> {
                    changed.accept(snapshot);
                    feedback.setText(snapshot.optString("notice", "Partida atualizada."));
                });
    }

    /**
     * Base body for action plus one extra key; for example, with("remove", "number", 3) gives
     * action remove, the gameId and number 3.
     */
    private JSONObject with(String action, String key, Object value) {
        JSONObject body = body(action);
        try { body.put(key, value); } catch (JSONException ignored) { }
        return body;
    }

    /**
     * Redraws from game and formKind. With no game, the setup form is shown with the sections for
     * the chosen kind. With a game, setup is hidden and the active column is rebuilt from the game
     * JSON. updateCreateEnabled runs in both cases.
     */
    private void renderGame() {
        boolean running = game != null;
        heading.setText(running ? game.optString("title", "Participantes da partida")
                : "Organizar partida");
        setup.setVisibility(running ? GONE : VISIBLE);
        stopOptions.setVisibility(formKind == 0 ? VISIBLE : GONE);
        optionsPanel.setVisibility(formKind == 4 || formKind == 5 ? VISIBLE : GONE);
        boolean cityForm = formKind == CITY_KIND_POSITION;
        themeLabelView.setVisibility(cityForm ? GONE : VISIBLE);
        theme.setVisibility(cityForm ? GONE : VISIBLE);
        cityHelp.setVisibility(cityForm ? VISIBLE : GONE);
        // The catalog lines appear for a running game that has stop data or, before a game, on the
        // stop form.
        boolean showStopCatalog = running ? game.optJSONObject("stop") != null
                : formKind == 0;
        catalogSources.setVisibility(showStopCatalog ? VISIBLE : GONE);
        catalogInfo.setVisibility(showStopCatalog ? VISIBLE : GONE);
        active.removeAllViews();
        updateCreateEnabled();
        if (!running) return;
        String gameKind = game.optString("kind");
        JSONArray selectedThemes = game.optJSONArray("themes");
        if ("vd".equals(gameKind)) {
            active.addView(Ui.text(host, "Clima: " + themeLabel(game.optString("mood")),
                    14, Ui.MUTED), Ui.lp(host, 8));
        } else if (List.of("forca", "milhao", "perguntados").contains(gameKind)
                && selectedThemes != null && selectedThemes.length() > 0) {
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < selectedThemes.length(); i++)
                labels.add(themeLabel(selectedThemes.optString(i)));
            String summary = labels.size() == GENERAL_THEME_IDS.length - 1
                    ? "Todos" : String.join(", ", labels);
            active.addView(Ui.text(host, "Tema selecionado: " + summary, 14, Ui.MUTED),
                    Ui.lp(host, 8));
        }
        JSONObject hangman = game.optJSONObject("hangman");
        if (hangman != null) {
            // The drawn theme is shown only when more than one theme was chosen.
            if (selectedThemes != null && selectedThemes.length() > 1) {
                active.addView(Ui.bold(host,
                                "Tema sorteado: " + themeLabel(hangman.optString("theme")),
                                16, Ui.TEXT),
                        Ui.lp(host, 8));
            }
            String category = hangman.optString("category");
            if (!category.isEmpty()) {
                active.addView(Ui.text(host, "Tipo: " + category, 14, Ui.MUTED),
                        Ui.lp(host, 5));
            }
        }
        // A game still in the lobby phase gets a start button.
        if (game.optString("phase").equals("lobby"))
            actionButton("Começar partida", body("start"));
        JSONObject cityConfirmation = game.optJSONObject("city");
        // City games show only the confirmation list, so the refresh, removal and approval
        // controls below are skipped.
        if (cityConfirmation != null) {
            renderCityConfirmations(cityConfirmation);
            return;
        }
        // Lets the manager reload the roster that the approval buttons below are built from.
        Button refresh = Ui.button(host, "Atualizar presentes", Ui.GHOST);
        refresh.setOnClickListener(v -> loadRoster());
        active.addView(refresh, Ui.lp(host, 6));
        JSONObject deduction = game.optJSONObject("deduction");
        if (deduction != null) {
            // Shows the mode plus questions and guesses used against their limits, then each asked
            // question with its yes or no answer and the asker.
            active.addView(Ui.bold(host, "Adivinhe em 10 · "
                    + deduction.optString("mode"), 18, Ui.TEXT), Ui.lp(host, 8));
            active.addView(Ui.text(host, "Perguntas "
                            + deduction.optInt("questionsUsed") + "/"
                            + deduction.optInt("maxQuestions")
                            + " · Palpites "
                            + deduction.optInt("guessesUsed") + "/"
                            + deduction.optInt("maxGuesses"),
                    15, Ui.ACCENT), Ui.lp(host, 6));
            JSONArray history = deduction.optJSONArray("history");
            if (history != null) {
                for (int i = 0; i < history.length(); i++) {
                    JSONObject ask = history.optJSONObject(i);
                    active.addView(Ui.text(host,
                                    (i + 1) + ". " + ask.optString("question")
                                            + " "
                                            + (ask.optBoolean("answer") ? "Sim" : "Não")
                                            + " · " + ask.optString("name"),
                                    14, Ui.TEXT),
                            Ui.lp(host, 6));
                }
            }
            active.addView(Ui.text(host, "Na sua vez: .r pergunta de sim/não ou "
                            + ".palpite palavra. Perguntas abertas e características desconhecidas "
                            + "não gastam pergunta.",
                    13, Ui.MUTED), Ui.lp(host, 8));
        }
        JSONObject stop = game.optJSONObject("stop");
        if (stop != null) {
            // Falls back to the theme id when no themeLabel is given.
            active.addView(Ui.bold(host, "Stop · "
                            + stop.optString("themeLabel", stop.optString("theme"))
                            + " · letra " + stop.optString("letter"),
                    16, Ui.TEXT), Ui.lp(host, 8));
            JSONArray order = stop.optJSONArray("order");
            if (order != null) {
                for (int i = 0; i < order.length(); i++) {
                    JSONObject entry = order.optJSONObject(i);
                    active.addView(Ui.text(host, "#" + entry.optInt("number") + " "
                                    + entry.optString("name")
                                    + (entry.optBoolean("active") ? "" : " · fora"),
                            14, Ui.MUTED), Ui.lp(host, 3));
                }
            }
            JSONObject pendingReview = stop.optJSONObject("review");
            if (pendingReview != null) {
                active.addView(Ui.text(host,
                                "Tempo pausado: " + pendingReview.optString("answer"),
                                15, Ui.ACCENT),
                        Ui.lp(host, 8));
                // Review buttons are hidden while the answer is being checked. Each candidate
                // becomes "aceitar" plus its index; for example, index 2 sends the decision
                // "aceitar 2".
                if (!pendingReview.optBoolean("checking")) {
                    JSONArray candidates = pendingReview.optJSONArray("candidates");
                    if (candidates != null) {
                        for (int option = 0; option < candidates.length(); option++) {
                            JSONObject candidate = candidates.optJSONObject(option);
                            actionButton("Aceitar como " + candidate.optString("label"),
                                    with("review", "decision", "aceitar "
                                            + candidate.optInt("index")));
                        }
                    }
                    actionButton("Aceitar como resposta nova",
                            with("review", "decision", "aceitar nova"));
                    actionButton("Recusar e eliminar",
                            with("review", "decision", "recusar"));
                }
            }
        }
        // Players who are active or waiting to join get a removal button keyed by their number.
        // Their cids are collected so they are not offered for approval below.
        JSONArray gamePlayers = game.optJSONArray("players");
        Set<String> activeCids = new HashSet<>();
        if (gamePlayers != null) {
            for (int i = 0; i < gamePlayers.length(); i++) {
                JSONObject player = gamePlayers.optJSONObject(i);
                if (!player.optBoolean("active") && !player.optBoolean("pendingJoin"))
                    continue;
                activeCids.add(player.optString("cid"));
                actionButton("Retirar #" + player.optInt("number") + " "
                        + player.optString("name"), with("remove", "number",
                        player.optInt("number")));
            }
        }
        // Join requests are listed as text only; approving happens through the buttons built from
        // the roster.
        JSONArray pendingJoins = game.optJSONArray("joinRequests");
        if (pendingJoins != null) {
            for (int i = 0; i < pendingJoins.length(); i++) {
                JSONObject request = pendingJoins.optJSONObject(i);
                active.addView(Ui.text(host, "#" + request.optInt("number") + " "
                                + request.optString("name") + " pediu para jogar.",
                        14, Ui.ACCENT), Ui.lp(host, 5));
            }
        }
        // Everyone in the last loaded roster who is not in activeCids gets an approve button that
        // sends their cid.
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (!activeCids.contains(person.optString("cid")))
                actionButton("Aprovar entrada: " + person.optString("displayName"),
                        with("approve", "cid", person.optString("cid")));
        }
        active.addView(Ui.text(host, "Novas entradas exigem aprovação e presença na sala. "
                        + "No Stop, eliminados retornam na próxima partida; no Milhão, a "
                        + "entrada vale na próxima pergunta.",
                13, Ui.MUTED), Ui.lp(host, 10));
    }

    /**
     * Lists each player as Confirmado or Aguardando by matching cids against confirmedCids, with a
     * total such as "2 de 5 confirmaram". It draws nothing when the game has no players array.
     */
    private void renderCityConfirmations(JSONObject cityConfirmation) {
        JSONArray gamePlayers = game.optJSONArray("players");
        if (gamePlayers == null) return;
        Set<String> checked = new HashSet<>();
        JSONArray present = cityConfirmation.optJSONArray("confirmedCids");
        if (present != null) {
            for (int i = 0; i < present.length(); i++) checked.add(present.optString(i));
        }
        active.addView(Ui.bold(host, "Confirmações no privado", 16, Ui.TEXT));
        active.addView(Ui.text(host,
                checked.size() + " de " + gamePlayers.length() + " confirmaram",
                14, Ui.ACCENT), Ui.lp(host, 4));
        String code = cityConfirmation.optString("confirmationCode");
        // The confirmation code instruction is shown only when the snapshot supplies a code.
        if (!code.isEmpty()) {
            active.addView(Ui.text(host,
                    "Envie pronto " + code + " em Mensagem no perfil da Dranonix.",
                    13, Ui.MUTED), Ui.lp(host, 8));
        }
        for (int i = 0; i < gamePlayers.length(); i++) {
            JSONObject player = gamePlayers.optJSONObject(i);
            boolean confirmed = checked.contains(player.optString("cid"));
            String status = player.optInt("number") + ". "
                    + player.optString("name") + " · "
                    + (confirmed ? "Confirmado" : "Aguardando");
            active.addView(Ui.text(host, status, 14,
                    confirmed ? Ui.TEXT : Ui.MUTED), Ui.lp(host, 8));
        }
    }
}
