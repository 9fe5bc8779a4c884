/*
 * Builds four room screens of the control panel: commands, social/AI, dances and security. Each
 * screen is a loader that fetches JSON through the activity's runNet, then clears the activity's
 * body and rebuilds cards from the result. Every bind method stores its loader with
 * setReloadAction and runs it once. Most successful edits call the same bind method again, so the
 * screen redraws from fresh server data instead of patching views in place. The activity supplies
 * the room key, admin flag, status line and dialogs, and only admins see the global editing cards
 * on the commands and dances screens.
 */
package app.dranonix.control;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static screen builders; the private constructor keeps it from being instantiated.
 */
final class PanelRoomScreens {
  private PanelRoomScreens() {
  }

  /**
   * Loads the room's command history and, for admins, the permission list, access-control settings
   * and the set of chat-triggered commands. It merges them into one JSON object whose keys the
   * render step reads back.
   */
  static void bindCommands(final PanelFeatureActivity a) {
    // A failing call fails the whole load, which then shows its error and leaves the screen as it
    // was, so no card is drawn empty over settings that could not be read.
    Runnable load = () -> a.runNet("Carregando comandos…", api -> {
      JSONObject out = new JSONObject();
      try {
        // Passes 40 as the history size, while the render loop below caps display at 30, so with
        // 40 entries returned only the first 30 are drawn.
        out.put("history", api.commandsHistory(a.roomKey(), 40).optJSONArray("history"));
        // Non-admins get only the history key, so every opt lookup on the other keys returns null
        // and the admin cards are skipped.
        if (a.isAdmin()) {
          out.put("permissions", api.commandsPermissions(a.roomKey()).optJSONArray("permissions"));
          out.put("control", api.commandsControl(a.roomKey()).optJSONObject("control"));
          out.put("dranonix", api.commandsDranonix().optJSONArray("commands"));
        }
      } catch (JSONException ignored) {
      }
      return out;
    }, data -> {
      a.setStatus("", false);
      LinearLayout body = a.body();
      // The body is cleared before drawing so a reload replaces the cards instead of stacking new
      // ones under the old.
      body.removeAllViews();
      if (a.isAdmin()) {
        JSONArray permissions = data.optJSONArray("permissions");
        JSONArray selected = data.optJSONArray("dranonix");
        JSONObject control = data.optJSONObject("control");
        LinearLayout dranonixBox = Ui.card(a);
        dranonixBox.addView(Ui.kicker(a, "GLOBAL · COMANDOS POR CONVERSA", Ui.ACCENT));
        dranonixBox.addView(Ui.text(a, "Escolha o que a Dranonix pode acionar quando alguém pedir naturalmente no chat.", 13, Ui.MUTED), Ui.lp(a, 4));
        // This list is the snapshot from this load; each checkbox change builds a fresh full list
        // from it, sends the whole list and then reloads, so the snapshot is rebuilt rather than
        // edited.
        final List<String> selectedCommands = new ArrayList<>();
        if (selected != null) for (int i = 0; i < selected.length(); i++) selectedCommands.add(selected.optString(i));
        if (permissions != null) for (int i = 0; i < permissions.length(); i++) {
          JSONObject item = permissions.optJSONObject(i);
          // Entries whose command is conversation get no checkbox here but still get a row in the
          // permission card below.
          if (item == null || "conversation".equals(item.optString("command"))) continue;
          final String cmd = item.optString("command");
          CheckBox box = new CheckBox(a);
          box.setText(item.optString("label", cmd));
          box.setTextColor(Ui.TEXT);
          box.setTextSize(14);
          box.setMinHeight(Ui.dp(a, 48));
          box.setChecked(selectedCommands.contains(cmd));
          box.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Example: with snapshot [play, skip], unchecking skip sends [play], and checking stop
            // sends [play, skip, stop].
            List<String> next = new ArrayList<>(selectedCommands);
            if (isChecked && !next.contains(cmd)) next.add(cmd);
            if (!isChecked) next.remove(cmd);
            a.runNet("Salvando comando da Dranonix…", api -> api.saveCommandsDranonix(next), saved -> {
              a.setStatus("Comandos por conversa salvos.", false);
              bindCommands(a);
            });
          });
          dranonixBox.addView(box);
        }
        body.addView(dranonixBox, Ui.lp(a, 4));

        LinearLayout controlBox = Ui.card(a);
        controlBox.addView(Ui.kicker(a, "GLOBAL · CARGOS E CONTROLE DE ACESSO", Ui.ACCENT));
        // The switch starts off when no control object was loaded.
        final Switch enabled = a.toggle("Ativar controle por cargo (DJs, Moderadores e Donos)",
            control != null && control.optBoolean("enabled"));
        // Toggling saves at once and does not reload, so the rest of the card keeps its loaded
        // state.
        enabled.setOnCheckedChangeListener((buttonView, isChecked) -> a.runNet(
            "Atualizando controle…",
            api -> api.setCommandsControlEnabled(a.roomKey(), isChecked),
            saved -> a.setStatus(isChecked ? "Controle de acesso ativado." : "Controle desativado: todos podem usar comandos.", false)));
        controlBox.addView(enabled, Ui.lp(a, 4));
        EditText username = Ui.input(a, "Nome de usuário no IMVU", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // roleIds and roleNames are index-aligned, so spinner position 1 (Moderador) is sent as
        // moderator.
        final String[] roleIds = {"dj", "moderator", "owner"};
        String[] roleNames = {"DJ", "Moderador", "Dono"};
        Spinner role = new Spinner(a);
        role.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, roleNames));
        controlBox.addView(username, Ui.lp(a, 8));
        controlBox.addView(role, Ui.lp(a, 6));
        Button add = Ui.button(a, "+ Adicionar usuário", Ui.PRIMARY);
        add.setOnClickListener(v -> {
          String name = username.getText().toString().trim();
          // Blank or whitespace-only names are ignored without any status message.
          if (name.isEmpty()) return;
          try {
            // Math.max guards against the spinner's INVALID_POSITION of -1 by falling back to dj;
            // the timezone is a fixed literal, America/Sao_Paulo.
            JSONObject user = new JSONObject().put("username", name)
                .put("role", roleIds[Math.max(0, role.getSelectedItemPosition())])
                .put("timezone", "America/Sao_Paulo");
            a.runNet("Salvando cargo…", api -> api.addControlUser(a.roomKey(), user), saved -> {
              a.setStatus(name + " adicionado ao controle.", false);
              bindCommands(a);
            });
          } catch (Exception ignored) {
          }
        });
        controlBox.addView(add, Ui.lp(a, 8));
        JSONArray controlUsers = control == null ? null : control.optJSONArray("users");
        if (controlUsers != null) for (int i = 0; i < controlUsers.length(); i++) {
          JSONObject user = controlUsers.optJSONObject(i);
          if (user == null) continue;
          // The id is what the removal call uses, while the username is only shown in the row and
          // the dialogs.
          final String id = user.optString("id"), label = user.optString("username");
          LinearLayout row = new LinearLayout(a);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.addView(Ui.text(a, label + " · " + user.optString("role").toUpperCase(Locale.ROOT), 14, Ui.TEXT),
              new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
          Button remove = Ui.button(a, "Remover", Ui.DANGER);
          remove.setOnClickListener(v -> a.confirm("Remover acesso?", "Remover " + label + " do controle?", "Remover",
              () -> a.runNet("Removendo…", api -> {
                api.removeControlUser(a.roomKey(), id);
                return null;
              }, ignored -> {
                a.setStatus(label + " removido.", false);
                bindCommands(a);
              })));
          row.addView(remove);
          controlBox.addView(row, Ui.lp(a, 8));
        }
        body.addView(controlBox, Ui.lp(a, 12));

        LinearLayout permissionBox = Ui.card(a);
        permissionBox.addView(Ui.kicker(a, "GLOBAL · PERMISSÕES POR COMANDO", Ui.ACCENT));
        if (permissions != null) for (int i = 0; i < permissions.length(); i++) {
          JSONObject item = permissions.optJSONObject(i);
          if (item == null) continue;
          final String command = item.optString("command");
          // Only an access value of everyone counts as open; any other or missing value shows
          // Somente controle, and the button then offers Liberar.
          final boolean open = "everyone".equals(item.optString("access"));
          LinearLayout row = new LinearLayout(a);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.addView(Ui.text(a, item.optString("label", command) + "\n" + (open ? "Todos na sala" : "Somente controle"), 13, Ui.TEXT),
              new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
          Button toggle = Ui.button(a, open ? "Restringir" : "Liberar", Ui.SECONDARY);
          toggle.setOnClickListener(v -> {
            // The saved object carries all six fields, each taken from the stored item or a
            // default (enabled true, minimumRole dj, cooldown and hourly limit 0), and flips only
            // access.
            try {
              // Restricting resets the skip mode; opening keeps the stored one.
              JSONObject next = new JSONObject()
                  .put("enabled", item.optBoolean("enabled", true))
                  .put("access", open ? "control" : "everyone")
                  .put("skipMode", !open ? item.optString("skipMode", "direct") : "direct")
                  .put("minimumRole", item.optString("minimumRole", "dj"))
                  .put("cooldownSeconds", item.optInt("cooldownSeconds", 0))
                  .put("hourlyLimit", item.optInt("hourlyLimit", 0));
              a.runNet("Salvando permissão…", api -> api.saveCommandPermission(a.roomKey(), command, next), saved -> {
                a.setStatus("Permissão de " + item.optString("label", command) + " atualizada.", false);
                bindCommands(a);
              });
            } catch (Exception ignored) {
            }
          });
          row.addView(toggle);
          permissionBox.addView(row, Ui.lp(a, 8));
        }
        body.addView(permissionBox, Ui.lp(a, 12));
      }

      LinearLayout history = Ui.card(a);
      history.addView(Ui.kicker(a, "HISTÓRICO DE COMANDOS · " + a.roomName(), Ui.ACCENT));
      JSONArray entries = data.optJSONArray("history");
      // A missing or empty history draws a placeholder line so the card is never blank.
      if (entries == null || entries.length() == 0) {
        history.addView(Ui.text(a, "Nenhum comando registrado recentemente nesta sala.", 13, Ui.MUTED), Ui.lp(a, 6));
      } else {
        for (int i = 0; i < Math.min(entries.length(), 30); i++) {
          JSONObject item = entries.optJSONObject(i);
          if (item != null) history.addView(Ui.text(a, item.optString("senderDisplayName", "Visitante") + " · " + item.optString("rawContent") + " (" + item.optString("status") + ")", 13, Ui.TEXT), Ui.lp(a, 5));
        }
      }
      body.addView(history, Ui.lp(a, 12));
    });
    // Registering the loader lets the activity's reload control rerun the same fetch and render.
    a.setReloadAction(load);
    load.run();
  }

  /**
   * Fetches the room's social settings and, in a separate call, an AI health report, then renders
   * the health, welcome, personality and memory cards from the merged object.
   */
  static void bindSocial(final PanelFeatureActivity a) {
    Runnable load = () -> a.runNet("Carregando personalidade e memória…", api -> {
      JSONObject data = api.social(a.roomKey());
      JSONObject health = null;
      // A failing health call is swallowed so the rest of the screen still loads; the health card
      // is then left out.
      try { health = api.aiHealth(a.roomKey()); } catch (Exception ignored) {}
      if (health != null) {
        try { data.put("aiHealth", health); } catch (Exception ignored) {}
      }
      return data;
    }, data -> {
      a.setStatus("", false);
      LinearLayout body = a.body();
      body.removeAllViews();

      JSONObject health = data.optJSONObject("aiHealth");
      if (health != null) {
        LinearLayout healthBox = Ui.card(a);
        healthBox.addView(Ui.kicker(a, "SAÚDE DA IA", Ui.ACCENT));
        // A missing provider prints a dash, and the Gemini note appears only when geminiFallback
        // is true.
        healthBox.addView(Ui.text(a,
            "Provedor: " + health.optString("provider", "—")
            + " · Status: " + (health.optBoolean("enabled") ? "Ativa" : "Desativada")
            + (health.optBoolean("geminiFallback") ? " · Gemini reserva" : ""),
            14, Ui.TEXT), Ui.lp(a, 4));
        body.addView(healthBox, Ui.lp(a, 4));
      }
      JSONObject welcome = data.optJSONObject("welcome");
      JSONObject profile = data.optJSONObject("profile");
      // The welcome and personality cards are drawn only when the server returns those objects.
      if (welcome != null) {
        LinearLayout box = Ui.card(a);
        box.addView(Ui.kicker(a, "BOAS-VINDAS E WB", Ui.ACCENT));
        final Switch enabled = a.toggle("Dar boas-vindas a quem chega", welcome.optBoolean("enabled"));
        final Switch once = a.toggle("Mensagem longa só na primeira visita", welcome.optBoolean("firstVisitOnly"));
        // returnEnabled defaults to on when missing, unlike the other two switches, which default
        // to off.
        final Switch returns = a.toggle("Dizer wb para quem retorna", welcome.optBoolean("returnEnabled", true));
        final EditText message = Ui.input(a, "Mensagem (#name#, #username#, #room#)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        message.setSingleLine(false);
        message.setText(welcome.optString("message"));
        final EditText returnMessage = Ui.input(a, "Mensagem de retorno (wb)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A missing return message is prefilled with the wb template using the #name# placeholder.
        returnMessage.setText(welcome.optString("returnMessage", "wb, #name#."));
        box.addView(enabled); box.addView(once); box.addView(returns);
        box.addView(message, Ui.lp(a, 6));
        box.addView(returnMessage, Ui.lp(a, 6));
        Button save = Ui.button(a, "Salvar boas-vindas", Ui.PRIMARY);
        save.setOnClickListener(v -> {
          try {
            // Copying through toString gives an independent object that keeps any fields this form
            // does not edit and overwrites only the five shown. This save does not reload the
            // screen.
            JSONObject next = new JSONObject(welcome.toString())
                .put("enabled", enabled.isChecked()).put("firstVisitOnly", once.isChecked())
                .put("returnEnabled", returns.isChecked()).put("message", message.getText().toString())
                .put("returnMessage", returnMessage.getText().toString());
            a.runNet("Salvando boas-vindas…", api -> { api.socialSave(a.roomKey(), "welcome", next); return null; }, ignored -> a.setStatus("Boas-vindas salvas.", false));
          } catch (Exception ignored) {
          }
        });
        box.addView(save, Ui.lp(a, 10));
        body.addView(box, Ui.lp(a, 12));
      }

      if (profile != null) {
        LinearLayout box = Ui.card(a);
        box.addView(Ui.kicker(a, "PERSONALIDADE E CONVERSA", Ui.ACCENT));
        final Switch enabled = a.toggle("Conversas por IA nesta sala", profile.optBoolean("enabled"));
        final Switch memory = a.toggle("Usar memória de conversa recente", profile.optBoolean("memoryEnabled"));
        final EditText instagram = Ui.input(a, "Instagram da Dranonix (@ sem link)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        instagram.setText(profile.optString("instagramUsername", "dranonix_bot"));
        final EditText instructions = Ui.input(a, "Instruções de tom e estilo", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        instructions.setSingleLine(false); instructions.setMinLines(3); instructions.setText(profile.optString("customInstructions"));
        box.addView(enabled); box.addView(memory); box.addView(instagram, Ui.lp(a, 6));
        box.addView(instructions, Ui.lp(a, 6));
        Button save = Ui.button(a, "Salvar personalidade", Ui.PRIMARY);
        save.setOnClickListener(v -> {
          try {
            // As with welcome, unedited profile fields are carried over. The Instagram name is
            // trimmed, while the instructions keep their whitespace.
            JSONObject next = new JSONObject(profile.toString()).put("enabled", enabled.isChecked())
                .put("memoryEnabled", memory.isChecked()).put("instagramUsername", instagram.getText().toString().trim())
                .put("customInstructions", instructions.getText().toString());
            a.runNet("Salvando personalidade…", api -> { api.socialSave(a.roomKey(), "profile", next); return null; }, ignored -> a.setStatus("Personalidade salva.", false));
          } catch (Exception ignored) {
          }
        });
        box.addView(save, Ui.lp(a, 10));
        body.addView(box, Ui.lp(a, 12));
      }

      LinearLayout memoryBox = Ui.card(a);
      memoryBox.addView(Ui.kicker(a, "MEMÓRIA E FATOS APRENDIDOS", Ui.ACCENT));
      JSONObject mem = data.optJSONObject("memory");
      JSONArray facts = mem == null ? null : mem.optJSONArray("facts");
      JSONArray roomMemory = mem == null ? null : mem.optJSONArray("roomEntries");
      // The counts use the full arrays, though at most 20 facts are listed below; with 35 facts
      // the line says 35 and 20 rows appear.
      memoryBox.addView(Ui.text(a, "Falas recentes em memória: " + (roomMemory == null ? 0 : roomMemory.length()) + " · Fatos persistentes: " + (facts == null ? 0 : facts.length()), 13, Ui.MUTED), Ui.lp(a, 4));
      if (facts != null && facts.length() > 0) for (int i = 0; i < Math.min(facts.length(), 20); i++) {
        JSONObject item = facts.optJSONObject(i);
        if (item == null) continue;
        final String id = item.optString("id");
        // The text falls back from fact to text to an empty string, and the subject falls back
        // from subject to displayName to Sala.
        final String text = item.optString("fact", item.optString("text", ""));
        final String who = item.optString("subject", item.optString("displayName", "Sala"));
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(a, who + ": " + text, 13, Ui.TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button edit = Ui.button(a, "Editar", Ui.GHOST);
        edit.setOnClickListener(v -> {
          EditText input = Ui.input(a, "Texto do fato", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          input.setText(text);
          // The input is wrapped in a padded column so it does not sit against the dialog edges.
          LinearLayout content = Ui.column(a); int pad = Ui.dp(a, 18); content.setPadding(pad, Ui.dp(a, 8), pad, 0); content.addView(input);
          a.showDialog(new AlertDialog.Builder(a).setTitle("Editar fato aprendido").setView(content)
              .setPositiveButton("Salvar", (dialog, which) -> {
                try {
                  // Only the id and the trimmed text are sent; the subject shown in the row is not
                  // part of the edit.
                  JSONObject next = new JSONObject().put("id", id).put("fact", input.getText().toString().trim());
                  a.runNet("Salvando fato…", api -> api.saveMemoryFact(a.roomKey(), next), ignored -> { a.setStatus("Fato atualizado.", false); bindSocial(a); });
                } catch (Exception ignored) {}
              }).setNegativeButton("Cancelar", null).show());
        });
        row.addView(edit); memoryBox.addView(row, Ui.lp(a, 6));
      }
      Button clear = Ui.button(a, "Limpar memória recente desta sala", Ui.DANGER);
      // Clearing asks for confirmation first and reloads afterwards, so the count line shows the
      // server's new state.
      clear.setOnClickListener(v -> a.confirm("Limpar memória?", "Limpa as falas recentes em memória da sala " + a.roomName() + ".", "Limpar",
          () -> a.runNet("Limpando memória…", api -> { api.clearRoomMemory(a.roomKey()); return null; }, ignored -> { a.setStatus("Memória recente limpa.", false); bindSocial(a); })));
      memoryBox.addView(clear, Ui.lp(a, 10));
      body.addView(memoryBox, Ui.lp(a, 12));
    });
    a.setReloadAction(load); load.run();
  }

  /**
   * Loads the dance catalog. Admins get a form to add or replace a dance and a delete button per
   * entry, and every user can verify or test each dance in the room.
   */
  static void bindDances(final PanelFeatureActivity a) {
    Runnable load = () -> a.runNet("Carregando danças…", api -> api.dances(a.roomKey()), data -> {
      a.setStatus("", false);
      LinearLayout body = a.body(); body.removeAllViews();
      JSONArray dances = data.optJSONArray("dances");
      // A missing array becomes empty so current is never null. current is the catalog as loaded,
      // and both save and delete rebuild the whole list from it.
      if (dances == null) dances = new JSONArray();
      final JSONArray current = dances;
      if (a.isAdmin()) {
        LinearLayout box = Ui.card(a); box.addView(Ui.kicker(a, "GLOBAL · CADASTRAR DANÇA", Ui.ACCENT));
        final EditText name = Ui.input(a, "Nome da dança (ex.: Piseiro)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final EditText productId = Ui.input(a, "PID do item vestido", InputType.TYPE_CLASS_NUMBER);
        final EditText trigger = Ui.input(a, "Trigger da ação (sem espaços)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        box.addView(name, Ui.lp(a, 8)); box.addView(productId, Ui.lp(a, 6)); box.addView(trigger, Ui.lp(a, 6));
        Button save = Ui.button(a, "Salvar dança", Ui.PRIMARY);
        save.setOnClickListener(v -> {
          String n = name.getText().toString().trim(), p = productId.getText().toString().trim(), t = trigger.getText().toString().trim();
          // The trigger is rejected only for containing the space character, and the PID is
          // checked here only for being non-empty.
          if (n.isEmpty() || p.isEmpty() || t.isEmpty() || t.contains(" ")) { a.setStatus("Preencha nome, PID numérico e trigger sem espaços.", true); return; }
          try {
            JSONArray next = new JSONArray();
            // Any entry whose name matches ignoring case is dropped and the new one appended last.
            // For example, saving Piseiro over piseiro replaces it and moves it to the end. The
            // product id is stored as a string.
            for (int i = 0; i < current.length(); i++) {
              JSONObject item = current.optJSONObject(i);
              if (item != null && !item.optString("name").equalsIgnoreCase(n)) next.put(item);
            }
            next.put(new JSONObject().put("name", n).put("productId", p).put("trigger", t));
            a.runNet("Salvando dança…", api -> api.saveDances(a.roomKey(), next), ignored -> { a.setStatus("Dança “" + n + "” salva no catálogo.", false); bindDances(a); });
          } catch (Exception ignored) {}
        });
        box.addView(save, Ui.lp(a, 10)); body.addView(box, Ui.lp(a, 4));
      }
      // The early return skips the list, but the admin form above has already been added.
      if (current.length() == 0) {
        body.addView(Ui.text(a, "Nenhuma dança cadastrada.", 14, Ui.MUTED), Ui.lp(a, 12)); return;
      }
      for (int i = 0; i < current.length(); i++) {
        JSONObject item = current.optJSONObject(i);
        if (item == null) continue;
        final String name = item.optString("name");
        LinearLayout box = Ui.card(a); box.addView(Ui.bold(a, name, 16, Ui.TEXT));
        box.addView(Ui.text(a, "Item " + item.optString("productId") + " · trigger " + item.optString("trigger"), 13, Ui.MUTED), Ui.lp(a, 3));
        LinearLayout actions = new LinearLayout(a); Button verify = Ui.button(a, "Verificar", Ui.SECONDARY);
        // Verify and test call the same endpoint and differ only in the boolean; the server's
        // message, when present, becomes the status.
        verify.setOnClickListener(v -> a.runNet("Verificando item…", api -> api.checkDance(a.roomKey(), name, false), data2 -> a.setStatus(data2.optString("message", "Item verificado."), false)));
        actions.addView(verify, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button test = Ui.button(a, "Testar na sala", Ui.PRIMARY);
        test.setOnClickListener(v -> a.runNet("Testando dança…", api -> api.checkDance(a.roomKey(), name, true), data2 -> a.setStatus(data2.optString("message", "Dança testada na sala."), false)));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); tp.leftMargin = Ui.dp(a, 8); actions.addView(test, tp);
        box.addView(actions, Ui.lp(a, 10));
        if (a.isAdmin()) {
          Button delete = Ui.button(a, "Remover do catálogo", Ui.DANGER);
          // Deletion sends the loaded catalog minus entries whose name matches exactly, case
          // included, then reloads.
          delete.setOnClickListener(v -> a.confirm("Remover dança?", "Remover “" + name + "” de todas as salas?", "Remover", () -> {
            JSONArray next = new JSONArray();
            for (int j = 0; j < current.length(); j++) { JSONObject entry = current.optJSONObject(j); if (entry != null && !name.equals(entry.optString("name"))) next.put(entry); }
            a.runNet("Removendo…", api -> api.saveDances(a.roomKey(), next), ignored -> { a.setStatus("Dança removida.", false); bindDances(a); });
          }));
          box.addView(delete, Ui.lp(a, 8));
        }
        body.addView(box, Ui.lp(a, 8));
      }
    });
    a.setReloadAction(load); load.run();
  }

  /**
   * Loads the room's security state and renders the shield status, the four-layer policy editor,
   * the noted CIDs and recent events.
   */
  static void bindSecurity(final PanelFeatureActivity a) {
    Runnable load = () -> a.runNet("Carregando segurança da sala…", api -> api.security(a.roomKey()), data -> {
      a.setStatus("", false);
      LinearLayout body = a.body(); body.removeAllViews();
      JSONObject policy = data.optJSONObject("policy");
      // Without a policy the body stays cleared and only an error status is shown.
      if (policy == null) { a.setStatus("Segurança indisponível.", true); return; }
      boolean active = data.optBoolean("raidShieldActive");
      LinearLayout status = Ui.card(a);
      status.addView(Ui.kicker(a, "ESCUDO ANTI-RAID", active ? Ui.RED : Ui.ACCENT));
      status.addView(Ui.title(a, active ? "Modo Alerta ATIVO" : "Em espera (automático)", 20), Ui.lp(a, 4));
      status.addView(Ui.text(a, "Permissão na sala: " + data.optString("permission", "unknown") + (data.optBoolean("monitoring") ? " · Monitorando" : " · Aguardando conexão"), 13, Ui.MUTED), Ui.lp(a, 4));
      Button action = Ui.button(a, active ? "Desativar Escudo" : "Ativar Escudo Agora", active ? Ui.DANGER : Ui.PRIMARY);
      // active is captured when the card is drawn, so the button requests the opposite of that
      // state and reloads to show the result.
      action.setOnClickListener(v -> a.runNet("Atualizando escudo…", api -> api.toggleRaidShield(a.roomKey(), !active), ignored -> { a.setStatus(active ? "Escudo desativado." : "Escudo anti-raid ativado.", false); bindSecurity(a); }));
      status.addView(action, Ui.lp(a, 10)); body.addView(status, Ui.lp(a, 4));

      JSONObject age = policy.optJSONObject("accountAge"), speech = policy.optJSONObject("hateSpeech"), flood = policy.optJSONObject("flood"), raid = policy.optJSONObject("raidShield");
      LinearLayout box = Ui.card(a); box.addView(Ui.kicker(a, "DEFESA EM 4 CAMADAS", Ui.ACCENT));
      final Switch enabled = a.toggle("Ativar proteção automática desta sala", policy.optBoolean("enabled"));
      // Each layer switch is off when its block is missing, but on when the block exists without
      // an enabled key.
      final Switch ageEnabled = a.toggle("01 · Barreira de conta recém-criada", age != null && age.optBoolean("enabled", true));
      // Shows 60 when the age block or its minutes field is missing.
      final EditText minutes = Ui.input(a, "Idade mínima em minutos (ex.: 60)", InputType.TYPE_CLASS_NUMBER); minutes.setText(String.valueOf(age == null ? 60 : age.optInt("minAccountAgeMinutes", 60)));
      final Switch speechEnabled = a.toggle("02 · Filtro instantâneo de racismo/ódio", speech != null && speech.optBoolean("enabled", true));
      final EditText terms = Ui.input(a, "Termos extras (um por linha)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); terms.setSingleLine(false); terms.setText(joinLines(speech == null ? null : speech.optJSONArray("terms")));
      final Switch raidEnabled = a.toggle("03 · Escudo anti-raid automático", raid != null && raid.optBoolean("enabled", true));
      final Switch floodEnabled = a.toggle("04 · Anti-flood e repetição", flood != null && flood.optBoolean("enabled", true));
      final EditText exempt = Ui.input(a, "CIDs isentos (um por linha)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); exempt.setSingleLine(false); exempt.setText(joinLines(policy.optJSONArray("exemptCids")));
      box.addView(enabled); box.addView(ageEnabled); box.addView(minutes, Ui.lp(a, 4)); box.addView(speechEnabled, Ui.lp(a, 6)); box.addView(terms, Ui.lp(a, 4));
      box.addView(raidEnabled, Ui.lp(a, 6)); box.addView(floodEnabled, Ui.lp(a, 4));
      box.addView(Ui.text(a, "CIDs isentos da moderação", 12, Ui.MUTED), Ui.lp(a, 8)); box.addView(exempt, Ui.lp(a, 4));
      Button save = Ui.button(a, "Salvar segurança da sala", Ui.PRIMARY);
      save.setOnClickListener(v -> {
        try {
          // Each block is copied so its unknown keys survive; a missing block is recreated with
          // only the fields this form sets.
          JSONObject nextPolicy = new JSONObject(policy.toString());
          nextPolicy.put("enabled", enabled.isChecked()); nextPolicy.put("exemptCids", splitLines(exempt.getText().toString()));
          // parseInt throws on empty or non-numeric text, which lands in the catch and shows the
          // numbers hint; a negative result is clamped to 0.
          JSONObject nextAge = age == null ? new JSONObject() : new JSONObject(age.toString()); nextAge.put("enabled", ageEnabled.isChecked()); nextAge.put("minAccountAgeMinutes", Math.max(0, Integer.parseInt(minutes.getText().toString().trim()))); nextPolicy.put("accountAge", nextAge);
          JSONObject nextSpeech = speech == null ? new JSONObject() : new JSONObject(speech.toString()); nextSpeech.put("enabled", speechEnabled.isChecked()); nextSpeech.put("terms", splitLines(terms.getText().toString())); nextPolicy.put("hateSpeech", nextSpeech);
          JSONObject nextRaid = raid == null ? new JSONObject() : new JSONObject(raid.toString()); nextRaid.put("enabled", raidEnabled.isChecked()); nextPolicy.put("raidShield", nextRaid);
          JSONObject nextFlood = flood == null ? new JSONObject() : new JSONObject(flood.toString()); nextFlood.put("enabled", floodEnabled.isChecked()); nextPolicy.put("flood", nextFlood);
          a.runNet("Salvando segurança…", api -> api.saveSecurity(a.roomKey(), nextPolicy), ignored -> { a.setStatus("Segurança da sala salva.", false); bindSecurity(a); });
        } catch (Exception ignored) { a.setStatus("Confira os números de segurança.", true); }
      });
      box.addView(save, Ui.lp(a, 12)); body.addView(box, Ui.lp(a, 12));

      // The heading shows the full count while at most 20 rows are drawn, so 35 CIDs give a
      // heading of (35) and 20 rows.
      JSONArray blocked = data.optJSONArray("rememberedCids");
      if (blocked != null && blocked.length() > 0) {
        LinearLayout cids = Ui.card(a); cids.addView(Ui.kicker(a, "CIDS ANOTADOS (" + blocked.length() + ")", Ui.ACCENT));
        for (int i = 0; i < Math.min(blocked.length(), 20); i++) {
          String cid = blocked.optString(i); LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
          row.addView(Ui.text(a, "CID " + cid, 14, Ui.TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
          Button unblock = Ui.button(a, "Liberar", Ui.SECONDARY); unblock.setOnClickListener(v -> a.runNet("Liberando CID…", api -> { api.unblockSecurityCid(a.roomKey(), cid); return null; }, ignored -> { a.setStatus("CID " + cid + " liberado.", false); bindSecurity(a); }));
          row.addView(unblock); cids.addView(row, Ui.lp(a, 6));
        }
        body.addView(cids, Ui.lp(a, 12));
      }
      JSONArray events = data.optJSONArray("events");
      LinearLayout eventBox = Ui.card(a); eventBox.addView(Ui.kicker(a, "EVENTOS RECENTES", Ui.ACCENT));
      if (events == null || events.length() == 0) eventBox.addView(Ui.text(a, "Nenhum evento de segurança registrado.", 13, Ui.MUTED), Ui.lp(a, 6));
      else for (int i = 0; i < Math.min(events.length(), 20); i++) {
        JSONObject event = events.optJSONObject(i); if (event == null) continue;
        // The name falls back to the CID, and the reason falls back to the code, with the message
        // on a second line.
        eventBox.addView(Ui.text(a, event.optString("displayName", event.optString("cid")) + " · " + event.optString("reason", event.optString("code")) + "\n" + event.optString("message"), 13, Ui.TEXT), Ui.lp(a, 6));
      }
      body.addView(eventBox, Ui.lp(a, 12));
    });
    a.setReloadAction(load); load.run();
  }

  /**
   * Joins the items with newlines and adds no trailing newline, so [a, b] gives a, newline, b;
   * null gives an empty string.
   */
  private static String joinLines(JSONArray array) { if (array == null) return ""; StringBuilder out = new StringBuilder(); for (int i = 0; i < array.length(); i++) { if (out.length() > 0) out.append('\n'); out.append(array.optString(i)); } return out.toString(); }

  /**
   * Splits on LF or CRLF, trims each line and drops blank ones, so a, an empty line and b give [a,
   * b]; null gives an empty array. This is the reverse of joinLines for the exempt CID and term
   * fields.
   */
  private static JSONArray splitLines(String value) { JSONArray out = new JSONArray(); if (value == null) return out; for (String part : Arrays.asList(value.split("\\r?\\n"))) { String trimmed = part.trim(); if (!trimmed.isEmpty()) out.put(trimmed); } return out; }
}
