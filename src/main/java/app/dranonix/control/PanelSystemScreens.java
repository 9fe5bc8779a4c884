/*
 * Builds the panel screens for AI keys, IMVU accounts, the audio cache, system health and backups,
 * subscribers, and the member's own subscription inside a PanelFeatureActivity. Each bind method
 * creates a reload Runnable, registers it with setReloadAction and then runs it once. The reload
 * passes runNet a loading message, a network step that receives the api and returns one value, and
 * a UI step that clears the status, empties activity.body() and rebuilds the cards from that
 * value. Most buttons start a further runNet. On success, many of them call the same bind method
 * again, which registers a new reload and fetches fresh data. The storage and system screens read
 * activity.roomKey() on every call, so they always act on the room currently selected in the
 * activity.
 */
package app.dranonix.control;

import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import app.dranonix.control.net.ApiException;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder for static screen builders only; the private constructor keeps it from being
 * instantiated.
 */
final class PanelSystemScreens {
    private PanelSystemScreens() {}

    /**
     * Shows the AI key vault: a status card, a provider health card, a form for adding a key and
     * one card per stored key. Adding, toggling or removing a key calls this method again, so the
     * screen is rebuilt from fresh server data.
     */
    static void bindAiKeys(PanelFeatureActivity activity) {
        // The network step fetches the key list first and then the health report for "primary".
        // Both results reach the UI step together.
        Runnable reload = () -> activity.runNet("Consultando provedores e chaves de IA…",
                api -> {
                    JSONObject keys = api.aiKeys();
                    JSONObject health;
                    // Health diagnostics are optional; only an auth failure aborts the load.
                    try { health = api.aiHealth("primary"); }
                    catch (ApiException exc) {
                        // A 401 is rethrown so that runNet handles the whole load as failed. Any
                        // other ApiException leaves health null, and providerHealth then shows its
                        // "unavailable" card.
                        if (exc.status == 401) throw exc;
                        health = null;
                    }
                    // runNet hands a single value to the UI step, so the two responses are packed
                    // into one AiDiagnostics.
                    return new AiDiagnostics(keys, health);
                }, diagnostics -> {
                    JSONObject data = diagnostics.keys;
                    // Clears any earlier status line and empties the body, so a reload replaces
                    // the old cards instead of adding a second copy below them.
                    activity.setStatus("", false);
                    LinearLayout body = activity.body();
                    body.removeAllViews();
                    LinearLayout info = Ui.card(activity);
                    info.addView(Ui.kicker(activity, "COFRE CIFRADO DE IA", Ui.ACCENT));
                    // With enabled true, provider "groq" and geminiFallback true, the text becomes
                    // "Provedor principal: groq · Gemini em reserva" followed by the vault notice.
                    // With enabled false it starts with "IA desativada".
                    info.addView(Ui.text(activity, (data.optBoolean("enabled") ? "Provedor principal: "
                            + data.optString("provider", "—") : "IA desativada")
                            + (data.optBoolean("geminiFallback") ? " · Gemini em reserva" : "")
                            + "\nAs chaves são cifradas no servidor e nunca ficam salvas nem exibidas neste aparelho.",
                            13, Ui.MUTED), Ui.lp(activity, 4));
                    // "available" counts as true when the field is missing. Only an explicit false
                    // shows this warning and also disables the save button further down.
                    if (!data.optBoolean("available", true)) {
                        info.addView(Ui.text(activity, "Cofre de chaves indisponível no servidor.",
                                13, Ui.RED), Ui.lp(activity, 6));
                    }
                    body.addView(info, Ui.lp(activity, 4));

                    body.addView(providerHealth(activity, diagnostics.health),
                            Ui.lp(activity, 12));

                    LinearLayout add = Ui.card(activity);
                    add.addView(Ui.kicker(activity, "ADICIONAR NOVA CHAVE", Ui.ACCENT));
                    // ids and labels are parallel arrays. The spinner shows labels, and its
                    // selected position indexes ids, so both arrays must keep the same order and
                    // length.
                    String[] ids = {"groq", "gemini", "openai"};
                    String[] labels = {"Groq", "Gemini", "OpenAI"};
                    Spinner provider = new Spinner(activity);
                    provider.setAdapter(new ArrayAdapter<>(activity,
                            android.R.layout.simple_spinner_dropdown_item, labels));
                    EditText label = Ui.input(activity, "Nome para identificar (ex.: Groq reserva)",
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    // The password input variation masks the typed key on screen.
                    EditText secret = Ui.input(activity, "Chave de API (campo oculto, nunca salvo localmente)",
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    add.addView(provider, Ui.lp(activity, 6));
                    add.addView(label, Ui.lp(activity, 6));
                    add.addView(secret, Ui.lp(activity, 6));
                    Button save = Ui.button(activity, "Adicionar chave ao cofre", Ui.PRIMARY);
                    save.setEnabled(data.optBoolean("available", true));
                    // Reads both fields and then validates them. On success it sends the key to
                    // the vault and rebuilds the screen.
                    save.setOnClickListener(v -> {
                        String name = label.getText().toString().trim();
                        String key = secret.getText().toString().trim();
                        // The secret field is cleared before validation, so the typed key leaves
                        // the field even when it is rejected and must be entered again.
                        secret.setText("");
                        // The label must be non-empty and the trimmed key at least 15 characters
                        // long. A 14-character key is rejected with an error status and no network
                        // call is made.
                        if (name.isEmpty() || key.length() < 15) {
                            activity.setStatus("Informe um rótulo e uma chave válida (mínimo 15 caracteres).", true);
                            return;
                        }
                        // getSelectedItemPosition can return -1 when nothing is selected. Math.max
                        // turns that into index 0, so the request then goes out for "groq".
                        String chosen = ids[Math.max(0, provider.getSelectedItemPosition())];
                        activity.runNet("Salvando chave no cofre…",
                                api -> api.addAiKey(chosen, name, key), ignored -> {
                                    activity.setStatus("Chave cadastrada no cofre cifrado.", false);
                                    // Rebinding registers a new reload and fetches the list again,
                                    // so the new key appears without a manual refresh.
                                    bindAiKeys(activity);
                                });
                    });
                    add.addView(save, Ui.lp(activity, 10));
                    body.addView(add, Ui.lp(activity, 12));

                    // An empty or missing list shows a message and returns early. The add form has
                    // already been added, so it stays usable.
                    JSONArray keys = data.optJSONArray("keys");
                    if (keys == null || keys.length() == 0) {
                        body.addView(Ui.text(activity, "Nenhuma chave cadastrada.",
                                14, Ui.MUTED), Ui.lp(activity, 10));
                        return;
                    }
                    for (int i = 0; i < keys.length(); i++) {
                        JSONObject key = keys.optJSONObject(i);
                        // Entries that are not JSON objects are skipped instead of producing an
                        // empty card.
                        if (key == null) continue;
                        String id = key.optString("id");
                        // The card title falls back to the key id when no label is stored.
                        String name = key.optString("label", id);
                        boolean enabled = key.optBoolean("enabled");
                        LinearLayout card = Ui.card(activity);
                        card.addView(Ui.bold(activity, name, 15, Ui.TEXT));
                        // The checks run in a fixed order: disabled first, then rate-limited, then
                        // a last status of 401, otherwise active. For example, an enabled key with
                        // limited true and lastStatus 401 shows "Aguardando limite".
                        String status = !enabled ? "Pausada"
                                : key.optBoolean("limited") ? "Aguardando limite"
                                : key.optInt("lastStatus") == 401 ? "Recusada (401)" : "Ativa";
                        card.addView(Ui.text(activity, key.optString("provider").toUpperCase(Locale.ROOT)
                                + " · " + status, 13, Ui.MUTED), Ui.lp(activity, 3));
                        // Only keys flagged "managed" get the pause and remove buttons; any other
                        // key is listed read-only.
                        if (key.optBoolean("managed")) {
                            LinearLayout row = new LinearLayout(activity);
                            Button toggle = Ui.button(activity, enabled ? "Pausar" : "Ativar", Ui.SECONDARY);
                            // enabled is captured for this card, so the request sends its inverse.
                            // The success message is also chosen from the old state, for example
                            // "Chave pausada." when the key was enabled.
                            toggle.setOnClickListener(v -> activity.runNet("Atualizando chave…",
                                    api -> api.toggleAiKey(id, !enabled), ignored -> {
                            activity.setStatus(enabled ? "Chave pausada." : "Chave ativada.", false); bindAiKeys(activity); }));
                            // A width of 0 with weight 1 on both buttons makes them share the row
                            // equally.
                            row.addView(toggle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            Button remove = Ui.button(activity, "Remover", Ui.DANGER);
                            // Removal runs only after the user accepts the confirmation dialog.
                            // Success rebinds the screen so the card disappears.
                            remove.setOnClickListener(v -> activity.confirm("Remover chave?",
                                    "Remover “" + name + "” do cofre de IA?", "Remover",
                                    () -> activity.runNet("Removendo chave…", api -> api.deleteAiKey(id), ignored -> {
                            activity.setStatus("Chave removida.", false); bindAiKeys(activity); })));
                            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                            // The 8 dp left margin on the second button is the only gap between
                            // the two buttons.
                            rp.leftMargin = Ui.dp(activity, 8);
                            row.addView(remove, rp);
                            card.addView(row, Ui.lp(activity, 8));
                        }
                        body.addView(card, Ui.lp(activity, 8));
                    }
                });
        activity.setReloadAction(reload);
        reload.run();
    }

    /**
     * Builds the "conversation health" card from the aiHealth response. A null response gives a
     * card holding just the unavailable notice.
     */
    private static LinearLayout providerHealth(PanelFeatureActivity activity,
                                                JSONObject data) {
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.title(activity, "Saúde da conversa", 20));
        if (data == null) {
            card.addView(Ui.text(activity, "Diagnóstico indisponível nesta conexão.",
                    13, Ui.MUTED), Ui.lp(activity, 6));
            return card;
        }
        JSONObject internal = data.optJSONObject("internalLimit");
        // The daily-limit line appears only when limit is above 0, so a missing object or a limit
        // of 0 hides it. With used 120 and limit 500 it reads "… 120 de 500 chamadas".
        if (internal != null && internal.optLong("limit") > 0) {
            card.addView(Ui.text(activity, "Limite diário da Dranonix · "
                            + internal.optLong("used") + " de "
                            + internal.optLong("limit") + " chamadas",
                    13, Ui.MUTED), Ui.lp(activity, 6));
        }
        JSONArray providers = data.optJSONArray("providers");
        // A missing or empty provider list returns the card with a placeholder, after the optional
        // limit line.
        if (providers == null || providers.length() == 0) {
            card.addView(Ui.text(activity, "Ainda sem respostas de provedores registradas.",
                    13, Ui.MUTED), Ui.lp(activity, 6));
            return card;
        }
        for (int i = 0; i < providers.length(); i++) {
            JSONObject row = providers.optJSONObject(i);
            if (row == null) continue;
            String name = row.optString("provider").toUpperCase(Locale.ROOT);
            int status = row.optInt("status");
            // Any status from 200 to 299 counts as a response and shows elapsedMs. Then 429 maps
            // to the limit message, 401 or 403 to refused access, and 0 to a connection failure.
            // Anything else shows the raw code, so 503 becomes "Falha HTTP 503".
            String text = status >= 200 && status < 300
                    ? "Respondeu · " + row.optLong("elapsedMs") + " ms"
                    : status == 429 ? "Limite de uso atingido"
                    : status == 401 || status == 403 ? "Acesso recusado (" + status + ")"
                    : status == 0 ? "Falha de conexão" : "Falha HTTP " + status;
            // optLong returns 0 for a missing field, so the retry note appears only when the
            // server reports a positive wait.
            long retry = row.optLong("retryAfterSeconds");
            if (retry > 0) text += " · espera informada: " + retry + " s";
            // The has and isNull checks are needed because optLong alone would turn a missing or
            // null field into 0. With the checks, an explicit 0 still shows "0 requisições
            // restantes", while an absent field adds nothing.
            if (row.has("remainingRequests") && !row.isNull("remainingRequests")) {
                text += " · " + row.optLong("remainingRequests") + " requisições restantes";
            }
            card.addView(Ui.bold(activity, name, 14, Ui.TEXT), Ui.lp(activity, 10));
            card.addView(Ui.text(activity, text, 13, Ui.MUTED), Ui.lp(activity, 2));
        }
        return card;
    }

    /**
     * Lists the IMVU accounts and offers a form to register a new one. Adding or removing an
     * account calls this method again to refetch the list.
     */
    static void bindAccounts(PanelFeatureActivity activity) {
        Runnable reload = () -> activity.runNet("Carregando contas IMVU…",
                api -> api.accounts(), data -> {
                    activity.setStatus("", false);
                    LinearLayout body = activity.body();
                    body.removeAllViews();
                    LinearLayout add = Ui.card(activity);
                    add.addView(Ui.kicker(activity, "ADICIONAR CONTA IMVU", Ui.ACCENT));
                    EditText id = Ui.input(activity, "Apelido da conta (ex.: sec-01)",
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    EditText username = Ui.input(activity, "E-mail ou usuário IMVU",
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    EditText password = Ui.input(activity, "Senha IMVU (enviada via HTTPS e limpa)",
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    add.addView(id, Ui.lp(activity, 6));
                    add.addView(username, Ui.lp(activity, 6));
                    add.addView(password, Ui.lp(activity, 6));
                    Button save = Ui.button(activity, "Cadastrar conta", Ui.PRIMARY);
                    // The alias and username are trimmed, but the password is kept exactly as
                    // typed, spaces included.
                    save.setOnClickListener(v -> {
                        String accountId = id.getText().toString().trim();
                        String user = username.getText().toString().trim();
                        String secret = password.getText().toString();
                        // The password field is emptied before validation, so it is cleared even
                        // when the request is never sent.
                        password.setText("");
                        // All three values must be non-empty; otherwise an error status is shown
                        // and nothing is sent.
                        if (accountId.isEmpty() || user.isEmpty() || secret.isEmpty()) {
                            activity.setStatus("Informe apelido, usuário e senha.", true);
                            return;
                        }
                        activity.runNet("Cadastrando conta…",
                                api -> api.addAccount(accountId, user, secret), ignored -> {
                                    activity.setStatus("Conta “" + accountId + "” cadastrada.", false);
                                    bindAccounts(activity);
                                });
                    });
                    add.addView(save, Ui.lp(activity, 10));
                    body.addView(add, Ui.lp(activity, 4));

                    // With no accounts, a message is shown under the form and the method returns
                    // early.
                    JSONArray accounts = data.optJSONArray("accounts");
                    if (accounts == null || accounts.length() == 0) {
                        body.addView(Ui.text(activity, "Nenhuma conta IMVU adicional cadastrada.",
                                14, Ui.MUTED), Ui.lp(activity, 10));
                        return;
                    }
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject account = accounts.optJSONObject(i);
                        if (account == null) continue;
                        String accountId = account.optString("id");
                        // The display name falls back to the account id when "name" is absent.
                        String name = account.optString("name", accountId);
                        LinearLayout card = Ui.card(activity);
                        card.addView(Ui.bold(activity, name, 15, Ui.TEXT));
                        card.addView(Ui.text(activity, "ID: " + accountId
                                + " · Usuário: " + account.optString("username", "—"),
                                13, Ui.MUTED), Ui.lp(activity, 3));
                        // The account with id "principal" gets no remove button; every other
                        // account does.
                        if (!"principal".equals(accountId)) {
                            Button delete = Ui.button(activity, "Remover conta", Ui.DANGER);
                            delete.setOnClickListener(v -> activity.confirm("Remover conta IMVU?",
                                    "Remover a conta “" + name + "”?", "Remover",
                                    () -> activity.runNet("Removendo conta…",
                                            api -> { api.deleteAccount(accountId); return null; }, ignored -> {
                                activity.setStatus("Conta removida.", false); bindAccounts(activity); })));
                            card.addView(delete, Ui.lp(activity, 8));
                        }
                        body.addView(card, Ui.lp(activity, 8));
                    }
                });
        activity.setReloadAction(reload);
        reload.run();
    }

    /**
     * Shows the room's audio cache size, its cleanup policy and the delete-after-playback
     * preference. Saving the policy or cleaning the cache rebuilds the screen.
     */
    static void bindStorage(PanelFeatureActivity activity) {
        Runnable reload = () -> activity.runNet("Consultando armazenamento…", api -> {
            // Two requests for the same room are made here. The cache response is returned with
            // one extra field copied in from the room state.
            JSONObject cache = api.cache(activity.roomKey());
            JSONObject state = api.stateRaw(activity.roomKey());
            try {
                // deleteAfterPlayback is true only when state has a "settings" object whose flag
                // is true. A missing settings object gives false.
                cache.put("deleteAfterPlayback", state.optJSONObject("settings") != null
                        && state.optJSONObject("settings").optBoolean("deleteAfterPlayback"));
            } catch (Exception ignored) {}
            return cache;
        }, data -> {
                    activity.setStatus("", false);
                    LinearLayout body = activity.body();
                    body.removeAllViews();
                    // The cache data is taken from a nested "cache" object when one exists,
                    // otherwise from the top level. deleteAfterPlayback is still read from the top
                    // level, where the network step placed it.
                    JSONObject cache = data.optJSONObject("cache");
                    if (cache == null) cache = data;
                    JSONObject settings = cache.optJSONObject("settings");
                    // Converts bytes to MiB. For example, 3145728 bytes becomes 3.0, and the pt-BR
                    // format prints it as "3,0 MB".
                    double totalMb = cache.optDouble("totalBytes", 0) / (1024.0 * 1024.0);
                    LinearLayout card = Ui.card(activity);
                    card.addView(Ui.kicker(activity, "CACHE DE ÁUDIO", Ui.ACCENT));
                    card.addView(Ui.bold(activity, String.format(Locale.forLanguageTag("pt-BR"),
                            "%.1f MB em %d arquivos", totalMb, cache.optInt("fileCount")), 18, Ui.TEXT),
                            Ui.lp(activity, 4));
                    Switch delete = activity.toggle("Apagar áudio após tocar nesta sala",
                            data.optBoolean("deleteAfterPlayback"));
                    // The listener is attached only after toggle has returned with its initial
                    // state, so building the screen sends no save. Each later flip saves at once
                    // and only updates the status; it does not reload.
                    delete.setOnCheckedChangeListener((button, checked) ->
                            activity.runNet("Salvando preferência…",
                                    api -> { api.setDeleteAfterPlayback(activity.roomKey(), checked); return null; },
                                    x -> activity.setStatus(checked ? "Áudios serão removidos após tocar."
                                            : "Áudios mantidos no cache.", false)));
                    card.addView(delete, Ui.lp(activity, 8));
                    EditText maxSize = Ui.input(activity, "Limite em MB (ex.: 2048)", InputType.TYPE_CLASS_NUMBER);
                    // Each numeric field shows the server value, or 2048 MB, 30 days and 2
                    // prefetched files when settings or the field is missing.
                    maxSize.setText(String.valueOf(settings != null ? settings.optInt("maxSizeMb", 2048) : 2048));
                    EditText maxAge = Ui.input(activity, "Dias máximos (ex.: 30)", InputType.TYPE_CLASS_NUMBER);
                    maxAge.setText(String.valueOf(settings != null ? settings.optInt("maxAgeDays", 30) : 30));
                    EditText prefetch = Ui.input(activity, "Pré-carregamento (ex.: 2)", InputType.TYPE_CLASS_NUMBER);
                    prefetch.setText(String.valueOf(settings != null ? settings.optInt("prefetchCount", 2) : 2));
                    Switch auto = activity.toggle("Limpeza automática de cache",
                            settings == null || settings.optBoolean("autoCleanup", true));
                    card.addView(maxSize, Ui.lp(activity, 6));
                    card.addView(maxAge, Ui.lp(activity, 6));
                    card.addView(prefetch, Ui.lp(activity, 6));
                    card.addView(auto, Ui.lp(activity, 6));
                    LinearLayout actions = new LinearLayout(activity);
                    Button save = Ui.button(activity, "Salvar política", Ui.PRIMARY);
                    save.setOnClickListener(v -> {
                        // Integer.parseInt throws on an empty field, on non-digits or on a value
                        // beyond int range, such as "99999999999". The catch below then shows the
                        // validation message and sends nothing.
                        try {
                            JSONObject next = new JSONObject()
                                    .put("maxSizeMb", Integer.parseInt(maxSize.getText().toString().trim()))
                                    .put("maxAgeDays", Integer.parseInt(maxAge.getText().toString().trim()))
                                    .put("prefetchCount", Integer.parseInt(prefetch.getText().toString().trim()))
                                    .put("autoCleanup", auto.isChecked());
                            activity.runNet("Salvando política de cache…",
                                    api -> api.saveCacheSettings(activity.roomKey(), next), ignored -> {
                                        activity.setStatus("Política do cache atualizada.", false);
                                        // On success the screen is rebuilt, so the fields show the
                                        // values the server now holds.
                                        bindStorage(activity);
                                    });
                        } catch (Exception exc) {
                            activity.setStatus("Informe números válidos.", true);
                        }
                    });
                    actions.addView(save, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    Button cleanup = Ui.button(activity, "Limpar cache", Ui.DANGER);
                    // Cleanup runs only after confirmation and then rebuilds the screen, so the
                    // size and file count are refreshed.
                    cleanup.setOnClickListener(v -> activity.confirm("Limpar cache de áudio?",
                            "Remove arquivos de mídia armazenados fora da reprodução atual.", "Limpar",
                            () -> activity.runNet("Limpando cache…", api -> api.cleanupCache(activity.roomKey()),
                                    ignored -> {
                                        activity.setStatus("Limpeza concluída.", false);
                                        bindStorage(activity);
                                    })));
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    cp.leftMargin = Ui.dp(activity, 8);
                    actions.addView(cleanup, cp);
                    card.addView(actions, Ui.lp(activity, 10));
                    body.addView(card, Ui.lp(activity, 4));
                });
        activity.setReloadAction(reload);
        reload.run();
    }

    /**
     * Shows system health components, three maintenance actions and the backup list for the
     * current room. Only creating a backup rebuilds the screen.
     */
    static void bindSystem(PanelFeatureActivity activity) {
        Runnable reload = () -> activity.runNet("Consultando saúde e backups…", api -> {
            JSONObject health = api.systemHealth(activity.roomKey());
            JSONObject backups = api.backups(activity.roomKey());
            // Merges both responses into one object, with "health" and the "backups" array. When
            // the backups response has no array, the UI step finds none and shows its empty
            // message.
            JSONObject both = new JSONObject();
            try { both.put("health", health); both.put("backups", backups.optJSONArray("backups")); }
            catch (Exception ignored) {}
            return both;
        }, data -> {
                    activity.setStatus("", false);
                    LinearLayout body = activity.body();
                    body.removeAllViews();
                    JSONObject health = data.optJSONObject("health");
                    LinearLayout card = Ui.card(activity);
                    // The header shows the overall status in upper case, or "—" when there is no
                    // health object or no overall field.
                    card.addView(Ui.kicker(activity, "SAÚDE DO SISTEMA · "
                            + (health != null ? health.optString("overall", "—").toUpperCase(Locale.ROOT) : "—"),
                            Ui.ACCENT));
                    JSONArray components = health == null ? null : health.optJSONArray("components");
                    if (components != null) {
                        for (int i = 0; i < components.length(); i++) {
                            JSONObject component = components.optJSONObject(i);
                            if (component == null) continue;
                            String status = component.optString("status");
                            // Only a status of exactly "error" is drawn in red; every other value
                            // uses the normal text color.
                            int color = "error".equals(status) ? Ui.RED : Ui.TEXT;
                            card.addView(Ui.text(activity, component.optString("label") + " · "
                                    + status.toUpperCase(Locale.ROOT) + "\n"
                                    + component.optString("message"), 13, color), Ui.lp(activity, 6));
                        }
                    }
                    LinearLayout actions = new LinearLayout(activity);
                    Button repair = Ui.button(activity, "Reparar sala", Ui.SECONDARY);
                    // Repair, reinstall and restart each send a different action name through
                    // systemAction after a confirmation. They only set a status line and do not
                    // reload the health data.
                    repair.setOnClickListener(v -> activity.confirm("Reparar sala?",
                            "Reconecta e sincroniza a rádio em " + activity.roomName() + ".",
                            "Reparar", () -> activity.runNet("Reparando sala…",
                                    api -> api.systemAction(activity.roomKey(), "repair-room"),
                                    ignored -> activity.setStatus("Reparo solicitado.", false))));
                    actions.addView(repair, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    Button install = Ui.button(activity, "Reinstalar rádio", Ui.SECONDARY);
                    install.setOnClickListener(v -> activity.confirm("Reinstalar rádio?",
                            "Reenvia a URL do stream para a sala IMVU.", "Reinstalar",
                            () -> activity.runNet("Reinstalando rádio…",
                                    api -> api.systemAction(activity.roomKey(), "reinstall-radio"),
                                    ignored -> activity.setStatus("Reinstalação concluída.", false))));
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    ip.leftMargin = Ui.dp(activity, 8);
                    actions.addView(install, ip);
                    card.addView(actions, Ui.lp(activity, 10));
                    // The restart button sits alone below the two-button row.
                    Button restart = Ui.button(activity, "Reiniciar motor da Dranonix", Ui.DANGER);
                    restart.setOnClickListener(v -> activity.confirm("Reiniciar motor?",
                            "Reinicia o processo do agente. O áudio pode pausar por alguns segundos.",
                            "Reiniciar", () -> activity.runNet("Reiniciando motor…",
                                    api -> api.systemAction(activity.roomKey(), "restart-engine"),
                                    ignored -> activity.setStatus("Reinício solicitado.", false))));
                    card.addView(restart, Ui.lp(activity, 8));
                    body.addView(card, Ui.lp(activity, 4));

                    LinearLayout backups = Ui.card(activity);
                    backups.addView(Ui.kicker(activity, "BACKUPS", Ui.ACCENT));
                    Button create = Ui.button(activity, "Criar backup agora", Ui.PRIMARY);
                    // Creating a backup needs no confirmation. Success rebinds the screen so the
                    // new file shows up in the list.
                    create.setOnClickListener(v -> activity.runNet("Criando backup…",
                            api -> api.createBackup(activity.roomKey()), ignored -> {
                        activity.setStatus("Backup criado.", false); bindSystem(activity); }));
                    backups.addView(create, Ui.lp(activity, 8));
                    JSONArray list = data.optJSONArray("backups");
                    if (list == null || list.length() == 0) {
                        backups.addView(Ui.text(activity, "Nenhum backup disponível.",
                                13, Ui.MUTED), Ui.lp(activity, 8));
                    }
                    // The null check in the loop condition makes a missing list run zero times. At
                    // most 15 entries are shown in array order, so with 20 backups the last 5 are
                    // not listed.
                    for (int i = 0; list != null && i < Math.min(list.length(), 15); i++) {
                        JSONObject backup = list.optJSONObject(i);
                        if (backup == null) continue;
                        String fileName = backup.optString("fileName");
                        // sizeBytes is converted to MiB, so 52428800 bytes is shown as " (50,0
                        // MB)".
                        double mb = backup.optDouble("sizeBytes", 0) / (1024.0 * 1024.0);
                        LinearLayout row = new LinearLayout(activity);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.addView(Ui.text(activity, fileName + String.format(Locale.forLanguageTag("pt-BR"),
                                " (%.1f MB)", mb), 13, Ui.TEXT), new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        Button restore = Ui.button(activity, "Restaurar", Ui.DANGER);
                        // Restoring only schedules the backup for the next restart, after
                        // confirmation. The list is not reloaded.
                        restore.setOnClickListener(v -> activity.confirm("Restaurar backup?",
                                "Agendar restauração de “" + fileName + "” no próximo reinício?", "Restaurar",
                                () -> activity.runNet("Agendando restauração…",
                                        api -> api.restoreBackup(activity.roomKey(), fileName),
                                        ignored -> activity.setStatus("Restauração agendada.", false))));
                        row.addView(restore);
                        backups.addView(row, Ui.lp(activity, 8));
                    }
                    body.addView(backups, Ui.lp(activity, 12));
                });
        activity.setReloadAction(reload);
        reload.run();
    }

    /**
     * Lists subscribers with grant and suspend buttons, followed by pending invoices. Every
     * successful action calls this method again to refetch the data.
     */
    static void bindSubscribers(PanelFeatureActivity activity) {
        Runnable reload = () -> activity.runNet("Carregando assinantes…",
                api -> api.subscribers(), data -> {
                    activity.setStatus("", false);
                    LinearLayout body = activity.body();
                    body.removeAllViews();
                    JSONArray members = data.optJSONArray("members");
                    JSONArray invoices = data.optJSONArray("invoices");
                    // The header counts every array entry, including null entries and members past
                    // the display cap. With 55 members it says 55 while only 40 cards are drawn.
                    int memberCount = members == null ? 0 : members.length();
                    LinearLayout header = Ui.card(activity);
                    header.addView(Ui.kicker(activity, "GESTÃO DE ASSINANTES", Ui.ACCENT));
                    header.addView(Ui.bold(activity, memberCount + " assinantes cadastrados",
                            18, Ui.TEXT), Ui.lp(activity, 4));
                    body.addView(header, Ui.lp(activity, 4));
                    // At most 40 member cards are built, in array order.
                    for (int i = 0; members != null && i < Math.min(members.length(), 40); i++) {
                        JSONObject member = members.optJSONObject(i);
                        if (member == null) continue;
                        String userId = member.optString("id");
                        // The name falls back first to the email and then to the id.
                        String name = member.optString("name", member.optString("email", userId));
                        // suspended is read as an integer flag: any non-zero value means
                        // suspended, and a missing field means active.
                        boolean suspended = member.optInt("suspended", 0) != 0;
                        LinearLayout card = Ui.card(activity);
                        card.addView(Ui.bold(activity, name + (suspended ? " · SUSPENSA" : ""),
                                15, suspended ? Ui.RED : Ui.TEXT));
                        card.addView(Ui.text(activity, member.optString("email") + "\nSala: "
                                + member.optString("room", "—") + " · Rádio: "
                                + member.optString("radio_key", "não vinculada"), 13, Ui.MUTED),
                                Ui.lp(activity, 3));
                        LinearLayout row = new LinearLayout(activity);
                        Button grant = Ui.button(activity, "+30 dias", Ui.PRIMARY);
                        // The grant runs only after confirmation. It sends action "grant" with 30
                        // days and the reason "App Android".
                        grant.setOnClickListener(v -> activity.confirm("Conceder +30 dias?",
                                "Adicionar 30 dias de assinatura para " + name + "?", "Conceder", () -> {
                                    try {
                                        JSONObject body2 = new JSONObject().put("action", "grant")
                                                .put("id", userId).put("days", 30).put("reason", "App Android");
                                        activity.runNet("Concedendo dias…", api -> api.subscriberAction(body2),
                                                ignored -> {
                                                    activity.setStatus("+30 dias concedidos para " + name + ".", false);
                                                    bindSubscribers(activity);
                                                });
                                    } catch (Exception ignored) {}
                                }));
                        row.addView(grant, new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        Button suspend = Ui.button(activity, suspended ? "Reativar" : "Suspender",
                                suspended ? Ui.SECONDARY : Ui.DANGER);
                        // Suspend and reactivate run without confirmation. The request sends the
                        // inverse of the current flag, along with the member's instance_label, or
                        // "" when it has none.
                        suspend.setOnClickListener(v -> {
                            try {
                                JSONObject body2 = new JSONObject().put("action", "member")
                                        .put("id", userId).put("suspended", !suspended)
                                        .put("instance_label", member.optString("instance_label", ""));
                                activity.runNet("Atualizando assinante…", api -> api.subscriberAction(body2),
                                        ignored -> {
                                            activity.setStatus(name + (suspended ? " reativada." : " suspensa."), false);
                                            bindSubscribers(activity);
                                        });
                            } catch (Exception ignored) {}
                        });
                        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        sp.leftMargin = Ui.dp(activity, 8);
                        row.addView(suspend, sp);
                        card.addView(row, Ui.lp(activity, 8));
                        body.addView(card, Ui.lp(activity, 8));
                    }
                    // The invoice card is added only when the invoices array exists and is
                    // non-empty.
                    if (invoices != null && invoices.length() > 0) {
                        LinearLayout pending = Ui.card(activity);
                        pending.addView(Ui.kicker(activity, "COBRANÇAS PENDENTES", Ui.ACCENT));
                        int shown = 0;
                        // Only entries with status "pending" or "review" count toward the limit of
                        // 10. The loop ends once 10 have been shown, and other statuses are
                        // skipped without counting.
                        for (int i = 0; i < invoices.length() && shown < 10; i++) {
                            JSONObject invoice = invoices.optJSONObject(i);
                            if (invoice == null) continue;
                            String status = invoice.optString("status");
                            if (!"pending".equals(status) && !"review".equals(status)) continue;
                            shown++;
                            String id = invoice.optString("id");
                            pending.addView(Ui.text(activity, invoice.optString("name") + " · "
                                    + status + " (" + invoice.optString("payment_provider") + ")",
                                    13, Ui.TEXT), Ui.lp(activity, 6));
                            // Only invoices whose payment_provider is "manual" get an approve
                            // button. Approving sends action "approve" with the reference
                            // "Android".
                            if ("manual".equals(invoice.optString("payment_provider"))) {
                                Button approve = Ui.button(activity, "Aprovar cobrança manual",
                                        Ui.PRIMARY);
                                approve.setOnClickListener(v -> {
                                    try {
                                        JSONObject body2 = new JSONObject().put("action", "approve")
                                                .put("id", id).put("reference", "Android");
                                        activity.runNet("Aprovando cobrança…", api -> api.subscriberAction(body2),
                                                ignored -> {
                                                    activity.setStatus("Cobrança aprovada.", false);
                                                    bindSubscribers(activity);
                                                });
                                    } catch (Exception ignored) {}
                                });
                                pending.addView(approve, Ui.lp(activity, 4));
                            }
                        }
                        // shown is 0 when the array has entries but none of them is pending or
                        // under review. In that case the card shows a placeholder instead of
                        // staying empty.
                        if (shown == 0) {
                            pending.addView(Ui.text(activity, "Nenhuma cobrança manual pendente.",
                                    13, Ui.MUTED), Ui.lp(activity, 4));
                        }
                        body.addView(pending, Ui.lp(activity, 12));
                    }
                });
        activity.setReloadAction(reload);
        reload.run();
    }

    /**
     * Shows the signed-in member's subscription and a button that opens checkout in the browser.
     */
    static void bindAccount(PanelFeatureActivity activity) {
        Runnable reload = () -> activity.runNet("Consultando sua assinatura…",
                api -> api.memberAccount(), data -> {
                    activity.setStatus("", false);
                    LinearLayout body = activity.body();
                    body.removeAllViews();
                    JSONObject account = data.optJSONObject("account");
                    // Without an "account" object, the body stays empty after being cleared, and
                    // only an error status is shown.
                    if (account == null) {
                        activity.setStatus("Dados da assinatura indisponíveis.", true);
                        return;
                    }
                    LinearLayout card = Ui.card(activity);
                    card.addView(Ui.kicker(activity, "MINHA ASSINATURA", Ui.ACCENT));
                    card.addView(Ui.title(activity, account.optString("name", "Assinante"), 20),
                            Ui.lp(activity, 4));
                    // roomVerified false or missing shows "Pendente", and a missing daysRemaining
                    // shows 0.
                    card.addView(Ui.text(activity, account.optString("email")
                            + "\nSala cadastrada: " + account.optString("room", "—")
                            + "\nVerificação da sala: " + (account.optBoolean("roomVerified") ? "Confirmada" : "Pendente")
                            + "\nDias restantes: " + account.optInt("daysRemaining", 0),
                            14, Ui.MUTED), Ui.lp(activity, 6));
                    Button checkout = Ui.button(activity, "Renovar ou pagar no navegador", Ui.PRIMARY);
                    checkout.setContentDescription("Abrir checkout externo de renovação no navegador");
                    // Passes the relative path "/assinatura" to the activity, which opens it in an
                    // external browser.
                    checkout.setOnClickListener(v -> activity.openExternalBrowser("/assinatura"));
                    card.addView(checkout, Ui.lp(activity, 12));
                    body.addView(card, Ui.lp(activity, 4));
                });
        activity.setReloadAction(reload);
        reload.run();
    }

    /**
     * Pairs the key-list response with the health response so both can pass through runNet's
     * single result.
     */
    private static final class AiDiagnostics {
        final JSONObject keys;
        /**
         * Null when aiHealth failed with any status other than 401.
         */
        final JSONObject health;
        AiDiagnostics(JSONObject keys, JSONObject health) {
            this.keys = keys;
            this.health = health;
        }
    }
}
