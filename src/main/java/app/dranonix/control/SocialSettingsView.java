/*
 * Room settings panel that loads the selected room's social configuration through the host, lets
 * the user edit its welcome and profile groups, and saves each group on its own. Every checkbox
 * and field reports user changes to a dirty flag for its group and to an edit counter. The
 * applying flag mutes those reports while code fills the controls. A generation counter makes
 * pending loads stale after a reset, save or memory clear, so only the latest response is applied.
 * The edit counter keeps a load or save that was in flight from overwriting or clearing changes
 * typed meanwhile. state() recomputes which controls are enabled after each such step.
 */
package app.dranonix.control;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class SocialSettingsView extends LinearLayout {
    private final MainActivity host;
    private final TextView feedback;
    private final Button refresh;
    private final CheckBox welcomeOn, firstOnly, returnOn, aiOn, memoryOn;
    private final EditText message, delay, returnMessage, returnLevel, instagram, instructions;
    private final Button saveWelcome, saveProfile, clearMemory, showDetails;
    private final TextView memoryInfo, details;

    /**
     * Last loaded server response, or null until a load succeeds; each save starts from a copy of
     * one of its groups, so saving stays blocked while it is null.
     */
    private JSONObject data;
    /**
     * loading stops overlapping loads; applying is true while code sets controls, so their
     * listeners ignore the change; editingProfile is read by check and input at creation to choose
     * which group a control marks dirty.
     */
    private boolean loading, applying, editingProfile;
    private boolean welcomeDirty, profileDirty;
    /**
     * generation is bumped to make in-flight load callbacks stale; edits counts every user change
     * and is compared against a snapshot taken when a load or save starts.
     */
    private int generation, edits;

    SocialSettingsView(MainActivity host) {
        super(host);
        this.host = host;
        setOrientation(VERTICAL);
        addView(Ui.title(host, "Jeito da Dranonix", 20));
        addView(Ui.text(host, "Boas-vindas, personalidade e mem\u00f3ria da sala selecionada. Conversa por IA permite interpretar pedidos naturais no chat; as a\u00e7\u00f5es seguem as permiss\u00f5es e os comandos liberados no painel.", 13,
                Ui.MUTED), Ui.lp(host, 6));
        feedback = Ui.text(host, "", 14, Ui.ACCENT);
        Ui.setLive(feedback);
        addView(feedback, Ui.lp(host, 8));

        refresh = Ui.button(host, "Atualizar configura\u00e7\u00f5es", Ui.GHOST);
        refresh.setOnClickListener(v -> {
            // With unsaved edits the user must confirm first, and the flags are cleared so the new
            // load fills the controls instead of keeping the edits.
            if (dirty()) {
                host.confirm("Descartar edi\u00e7\u00f5es?", "As altera\u00e7\u00f5es ainda n\u00e3o salvas ser\u00e3o substitu\u00eddas pelas configura\u00e7\u00f5es da sala.", "Atualizar", () -> {
                    welcomeDirty = false;
                    profileDirty = false;
                    refresh();
                });
            } else refresh();
        });
        addView(refresh, Ui.lp(host, 8));

        welcomeOn = check("Dar boas-vindas a quem chegar");
        firstOnly = check("Mensagem longa s\u00f3 na primeira visita");
        returnOn = check("Dizer wb a quem retorna");
        message = input("Mensagem de boas-vindas \u00b7 #name#, #username#, #room#", 600, true);
        // A length limit of 3 with a numeric keyboard fits the 0 to 120 range, but the range
        // itself is only checked when saving.
        delay = input("Atraso em segundos (0\u2013120)", 3, false);
        returnMessage = input("Mensagem de retorno", 220, true);
        returnLevel = input("N\u00edvel m\u00ednimo para reconhecer um retorno (1\u2013100)", 3, false);
        saveWelcome = Ui.button(host, "Salvar boas-vindas", Ui.PRIMARY);
        saveWelcome.setOnClickListener(v -> save("welcome"));
        addView(saveWelcome, Ui.lp(host, 12));

        addView(Ui.title(host, "Conversa e mem\u00f3ria", 20), Ui.lp(host, 22));
        // Controls created from here on mark the profile group dirty; those created above mark the
        // welcome group.
        editingProfile = true;
        aiOn = check("Conversas por IA nesta sala");
        memoryOn = check("Usar mem\u00f3ria de conversa recente");
        instagram = input("Instagram da Dranonix \u00b7 @ sem link", 31, true);
        instructions = input("Instru\u00e7\u00f5es adicionais de tom e estilo", 4000, true);
        instructions.setMinLines(3);
        saveProfile = Ui.button(host, "Salvar personalidade", Ui.PRIMARY);
        saveProfile.setOnClickListener(v -> save("profile"));
        addView(saveProfile, Ui.lp(host, 12));

        memoryInfo = Ui.text(host, "", 13, Ui.MUTED);
        addView(memoryInfo, Ui.lp(host, 14));
        showDetails = Ui.button(host, "Ver personalidade e mem\u00f3ria atuais", Ui.GHOST);
        details = Ui.text(host, "", 13, Ui.MUTED);
        details.setTextIsSelectable(true);
        details.setVisibility(GONE);
        showDetails.setOnClickListener(v -> {
            details.setVisibility(details.getVisibility() == VISIBLE ? GONE : VISIBLE);
            showDetails.setText(details.getVisibility() == VISIBLE ? "Ocultar detalhes" : "Ver personalidade e mem\u00f3ria atuais");
        });
        addView(showDetails, Ui.lp(host, 8));
        addView(details, Ui.lp(host, 8));
        clearMemory = Ui.button(host, "Limpar conversa recente da sala", Ui.GHOST);
        clearMemory.setOnClickListener(v -> {
            // Key and name are read at tap time, so the confirmed clear targets the room shown
            // when the button was pressed.
            String key = host.roomKey(), name = host.roomName();
            host.confirm("Limpar mem\u00f3ria desta sala?", "A Dranonix deixar\u00e1 de usar as falas recentes da sala. Os registros de chat e as mem\u00f3rias de outras salas s\u00e3o preservados.", "Limpar",
                    () -> host.write(key, name, "Limpando mem\u00f3ria", api -> { api.clearRoomMemory(key); return null; }, "Mem\u00f3ria recente da sala limpa", null, () -> { generation++; loading = false; refresh(); }));
        });
        addView(clearMemory, Ui.lp(host, 8));
        // No data exists yet, so all edit and save controls start disabled until the first load.
        state();
    }

    private boolean dirty() { return welcomeDirty || profileDirty; }
    /**
     * Changes made while applying are ignored; each user change bumps edits even if its group was
     * already dirty, which lets load and save callbacks notice typing that happened while they
     * ran.
     */
    private void edited(boolean profile) { if (!applying) { if (profile) profileDirty = true; else welcomeDirty = true; edits++; } }
    private CheckBox check(String label) {
        // Captures the current group now, because editingProfile changes after the welcome
        // controls are built.
        boolean profile = editingProfile; final CheckBox box = new CheckBox(host);
        box.setText(label); box.setTextColor(Ui.TEXT); box.setTextSize(14);
        box.setMinHeight(Ui.dp(host, 48));
        box.setOnCheckedChangeListener((b, checked) -> edited(profile));
        addView(box, Ui.lp(host, 6)); return box;
    }
    private EditText input(String hint, int max, boolean multiline) {
        boolean profile = editingProfile; addView(Ui.text(host, hint, 13, Ui.MUTED), Ui.lp(host, 10));
        // Multiline fields take plain text without suggestions; the others get a number keyboard.
        // The hint text serves as both the label above and the field hint.
        EditText field = Ui.input(host, hint, multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                : InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        if (multiline) { field.setSingleLine(false); }
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { edited(profile); }
            @Override public void afterTextChanged(Editable s) { }
        });
        addView(field, Ui.lp(host, 4)); return field;
    }

    void reset() {
        // Bumping generation makes any in-flight load response be dropped, and clearing loading
        // lets the next refresh start at once.
        generation++; data = null; welcomeDirty = profileDirty = loading = false;
        feedback.setText(""); details.setText(""); details.setVisibility(GONE); memoryInfo.setText("");
        // Clearing the controls under applying keeps the reset from marking either group dirty.
        applying = true;
        for (EditText field : new EditText[]{message, delay, returnMessage, returnLevel, instructions, instagram}) field.setText("");
        for (CheckBox box : new CheckBox[]{welcomeOn, firstOnly, returnOn, aiOn, memoryOn}) box.setChecked(false);
        applying = false; state();
    }

    void refresh() {
        // Does nothing while a load runs, when logged out, or with no room selected.
        if (loading || !host.loggedIn() || host.roomKey() == null) return;
        // Snapshots generation and edits: the response is dropped if the generation moved, and
        // controls are filled only if nothing was edited meanwhile, e.g. marker 5 with edits now 6
        // keeps what the user typed.
        loading = true; state(); int local = generation, marker = edits;
        final String key = host.roomKey();
        host.call(true, api -> api.social(key), result -> {
            if (local != generation) return; loading = false; data = result;
            if (!dirty() && marker == edits) populate();
            // Details and memory info always come from the new data, even when the controls keep
            // local edits.
            renderDetails(); feedback.setText(dirty() ? "Edi\u00e7\u00f5es locais preservadas. Salve ou atualize para descart\u00e1-las." : "Configura\u00e7\u00f5es da sala carregadas.");
            state();
        }, e -> { if (local != generation) return; loading = false; feedback.setText(e.getMessage()); state(); });
    }

    private void populate() {
        // Both groups must be present; otherwise the controls keep their values and only a message
        // is shown.
        JSONObject welcome = data.optJSONObject("welcome"), profile = data.optJSONObject("profile");
        if (welcome == null || profile == null) { feedback.setText("Configura\u00e7\u00f5es indispon\u00edveis."); return; }
        applying = true;
        welcomeOn.setChecked(welcome.optBoolean("enabled"));
        firstOnly.setChecked(welcome.optBoolean("firstVisitOnly"));
        // Missing keys fall back to defaults: return greeting on, delay 10 seconds, return level 2
        // and a default return message.
        returnOn.setChecked(welcome.optBoolean("returnEnabled", true));
        message.setText(welcome.optString("message"));
        delay.setText(String.valueOf(welcome.optInt("delaySeconds", 10)));
        returnMessage.setText(welcome.optString("returnMessage", "wb, #name#."));
        returnLevel.setText(String.valueOf(welcome.optInt("returnMinLevel", 2)));
        aiOn.setChecked(profile.optBoolean("enabled"));
        memoryOn.setChecked(profile.optBoolean("memoryEnabled"));
        instagram.setText(profile.optString("instagramUsername", "dranonix_bot"));
        instructions.setText(profile.optString("customInstructions"));
        applying = false;
    }

    private void renderDetails() {
        JSONObject memory = data.optJSONObject("memory"), personality = data.optJSONObject("personality");
        JSONArray entries = memory == null ? null : memory.optJSONArray("roomEntries");
        // The count covers all entries, although the list below shows at most 30.
        memoryInfo.setText("Mem\u00f3ria de curto prazo: " + (entries == null ? 0 : entries.length()) + " falas recentes. Ela \u00e9 perdida ao reiniciar. Os registros de chat s\u00e3o independentes.");
        StringBuilder text = new StringBuilder(personality == null ? "" : personality.optString("effectiveInstructions"))
                .append("\n\nConversa recente:\n");
        // Lists the first 30 entries, numbered from 1; a null entry is skipped but still uses its
        // number.
        if (entries != null) for (int i = 0; i < entries.length() && i < 30; i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) text.append(i + 1).append(". ").append(entry.optString("speaker")).append(": ")
                    .append(entry.optString("text")).append('\n');
        }
        details.setText(text);
    }

    void busyChanged() { state(); }
    private void state() {
        // Writing needs loaded data, a logged-in user, a selected room and no other host write
        // running; busyChanged re-runs this when the host's busy state changes.
        boolean write = data != null && host.loggedIn() && host.roomKey() != null && !host.writeBusy;
        saveWelcome.setEnabled(write); saveProfile.setEnabled(write); clearMemory.setEnabled(write);
        showDetails.setEnabled(data != null);
        // Refresh does not depend on data, so a failed first load can be retried.
        refresh.setEnabled(!loading && host.loggedIn() && host.roomKey() != null);
        for (EditText field : new EditText[]{message, delay, returnMessage, returnLevel, instructions, instagram}) field.setEnabled(write);
        for (CheckBox box : new CheckBox[]{welcomeOn, firstOnly, returnOn, aiOn, memoryOn}) box.setEnabled(write);
    }

    /**
     * Returns the parsed value only inside min..max; otherwise it sets an error on the field and
     * returns -1, which callers treat as invalid because every range used starts at 0 or more.
     * E.g. "150" for the delay gives -1.
     */
    private int number(EditText field, int min, int max) {
        try {
            int value = Integer.parseInt(field.getText().toString());
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException ignored) { }
        field.setError("Use " + min + " a " + max + "."); return -1;
    }
    private void save(final String type) {
        if (data == null || host.writeBusy) return;
        final JSONObject body;
        try {
            // Copies the group by a string round trip, so keys the form does not edit are sent
            // back unchanged and data itself is not altered; a missing group throws and leads to
            // the refresh message below.
            body = new JSONObject(data.getJSONObject(type).toString());
            if (type.equals("welcome")) {
                int seconds = number(delay, 0, 120), level = number(returnLevel, 1, 100);
                // Both numbers are parsed before the check, so both fields can show their errors
                // at once.
                if (seconds < 0 || level < 0) return;
                body.put("enabled", welcomeOn.isChecked()).put("firstVisitOnly", firstOnly.isChecked())
                        .put("returnEnabled", returnOn.isChecked()).put("message", message.getText().toString())
                        .put("delaySeconds", seconds).put("returnMessage", returnMessage.getText().toString())
                        .put("returnMinLevel", level);
            } else {
                body.put("enabled", aiOn.isChecked()).put("memoryEnabled", memoryOn.isChecked())
                        .put("instagramUsername", instagram.getText().toString())
                        .put("customInstructions", instructions.getText().toString());
            }
        } catch (Exception e) { feedback.setText("Atualize as configura\u00e7\u00f5es antes de salvar."); return; }
        // Snapshots edits: after the write, the group's dirty flag is cleared only if nothing
        // changed since, e.g. typing during the save keeps it dirty.
        final String key = host.roomKey(); final int marker = edits;
        host.write(key, host.roomName(), "Salvando " + (type.equals("welcome") ? "boas-vindas" : "personalidade"), api -> { api.socialSave(key, type, body); return null; },
                "Configura\u00e7\u00e3o salva", null, () -> {
                    if (marker == edits) { if (type.equals("welcome")) welcomeDirty = false; else profileDirty = false; }
                    // A load still pending predates this save, so it is dropped and a new one runs.
                    generation++; loading = false; refresh();
                });
    }
}
