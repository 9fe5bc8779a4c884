/*
 * Stand-in for the bot server's panel features: DJ invites, autopilot, levels, commands, social
 * settings and memory, dances, security, chat, AI keys, IMVU accounts, cache, health, backups and
 * subscribers. Each write changes what later reads return.
 */
package stubs.server;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initRoom seeds a room object with levels, control users, command permissions and history, social
 * settings and memory, security policy, cache figures and backups (permissions and backups copied
 * from api.seed), and routes registers handlers on Api that read and change that room object or
 * the shared api.data in place. Some handlers only set fields or return fixed numbers: AI health
 * always reports 180 ms and 500 or 0 remaining requests, cache cleanup zeroes the byte and file
 * counters, restore only records lastAction, and system actions mark the bot connected and ready.
 */
final class Panel {
    private static final int XP_STEP = 100;

    private Panel() {}

    static void initRoom(Api api, JSONObject room) throws JSONException {
        room.put("levels", new JSONObject().put("enabled", true).put("announceLevelUps", true).put("messageXp", 5)
                .put("messageCooldownSeconds", 60).put("presenceXpPerMinute", 2));
        room.put("control", new JSONObject().put("enabled", true).put("users", new JSONArray()
                .put(new JSONObject().put("id", "cu-1").put("username", "carla").put("role", "moderator"))));
        room.put("permissions", new JSONArray(api.seed.getJSONArray("commandPermissions").toString()));
        room.put("commandHistory", new JSONArray()
                .put(new JSONObject().put("senderDisplayName", "Diego").put("rawContent", "!tocar despacito").put("status", "executed"))
                .put(new JSONObject().put("senderDisplayName", "Elisa").put("rawContent", "!pular").put("status", "denied")));
        room.put("social", new JSONObject()
                .put("welcome", new JSONObject().put("enabled", true).put("firstVisitOnly", false).put("returnEnabled", true)
                        .put("message", "Bem-vindo, #name#!").put("returnMessage", "wb, #name#.").put("delaySeconds", 10).put("returnMinLevel", 2))
                .put("profile", new JSONObject().put("enabled", true).put("memoryEnabled", true)
                        .put("instagramUsername", "dranonix_bot").put("customInstructions", ""))
                .put("memory", new JSONObject().put("facts", new JSONArray()
                        .put(new JSONObject().put("id", "f-1").put("fact", "Carla gosta de rock").put("subject", "Carla")))
                        .put("roomEntries", new JSONArray().put(new JSONObject().put("speaker", "Diego").put("text", "pediu Despacito ontem")))));
        room.put("security", new JSONObject()
                .put("policy", new JSONObject().put("enabled", true).put("exemptCids", new JSONArray())
                        .put("accountAge", new JSONObject().put("enabled", true).put("minAccountAgeMinutes", 60))
                        .put("hateSpeech", new JSONObject().put("enabled", true).put("terms", new JSONArray().put("ofensa")))
                        .put("raidShield", new JSONObject().put("enabled", true)).put("flood", new JSONObject().put("enabled", true)))
                .put("raidShieldActive", false).put("permission", "moderator").put("monitoring", true)
                .put("rememberedCids", new JSONArray().put("666")).put("events", new JSONArray()
                        .put(new JSONObject().put("displayName", "Spammer").put("cid", "666").put("reason", "flood")
                                .put("code", "FLOOD").put("message", "Mensagens repetidas"))));
        room.put("cache", new JSONObject().put("totalBytes", 734003200L).put("fileCount", 112)
                .put("settings", new JSONObject().put("maxSizeMb", 2048).put("maxAgeDays", 30).put("prefetchCount", 2).put("autoCleanup", true)));
        room.put("backups", new JSONArray(api.seed.getJSONArray("backups").toString()));
        room.put("lastAction", "");
    }

    static void routes(Api api) {
        api.route("GET", "rooms/{room}/dj", true, r -> {
            JSONArray requests = new JSONArray(), invites = new JSONArray();
            for (JSONObject member : Api.each(api.data.getJSONArray("members"))) {
                JSONObject dj = member.optJSONObject("dj");
                if (dj == null || !dj.getString("room").equals(r.room.getString("key"))) continue;
                if (dj.getString("status").equals("pending"))
                    requests.put(new JSONObject().put("id", dj.getString("id")).put("username", dj.getString("username")).put("name", member.getString("name")));
                else if (!dj.getString("status").equals("declined"))
                    invites.put(new JSONObject().put("id", dj.getString("id")).put("username", dj.getString("username"))
                            .put("memberName", member.getString("name")).put("status", dj.getString("status")));
            }
            return new JSONObject().put("requests", requests).put("invites", invites);
        });
        api.route("POST", "rooms/{room}/dj/requests/{id}/approve", true, r -> dj(api, r, "pending").put("status", "active"));
        api.route("POST", "rooms/{room}/dj/requests/{id}/decline", true, r -> dj(api, r, "pending").put("status", "declined"));
        api.route("DELETE", "rooms/{room}/dj/invites/{id}", true, r -> dj(api, r, "active").put("status", "revoked"));
        api.route("PUT", "rooms/{room}/autopilot", false, r -> {
            r.number("targetQueueSize", 1, 10, "Fila desejada: 1 a 10.");
            JSONArray program = r.body.optJSONArray("weeklyProgram");
            for (JSONObject slot : Api.each(program))
                if (slot.optInt("day", -1) < 0 || slot.optInt("day") > 6 || !slot.optString("start").matches("\\d\\d:\\d\\d")
                        || !slot.optString("end").matches("\\d\\d:\\d\\d")) throw new Api.Fail(400, "Programação semanal inválida.");
            JSONObject autopilot = new JSONObject(r.body.toString());
            autopilot.put("status", autopilot.optBoolean("enabled") ? "running" : "disabled");
            r.room.put("autopilot", autopilot);
            return null;
        });

        api.route("GET", "rooms/{room}/levels", false, r -> {
            List<JSONObject> people = new ArrayList<>();
            for (JSONObject person : Api.each(api.data.getJSONArray("presence"))) people.add(person);
            people.sort((a, b) -> Long.compare(b.optLong("xp"), a.optLong("xp")));
            JSONArray board = new JSONArray();
            for (JSONObject person : people) board.put(person(person));
            return new JSONObject().put("settings", r.room.getJSONObject("levels")).put("leaderboard", board);
        });
        api.route("PUT", "rooms/{room}/levels/settings", false, r -> {
            r.room.put("levels", new JSONObject().put("enabled", r.flag("enabled")).put("announceLevelUps", r.flag("announceLevelUps"))
                    .put("messageXp", r.number("messageXp", 0, 1000, "XP por mensagem inválido."))
                    .put("messageCooldownSeconds", r.number("messageCooldownSeconds", 0, 3600, "Intervalo inválido."))
                    .put("presenceXpPerMinute", r.number("presenceXpPerMinute", 0, 1000, "XP por minuto inválido.")));
            return null;
        });
        api.route("GET", "rooms/{room}/levels/people", true, r -> {
            String q = Api.fold(r.query.getOrDefault("q", "").replaceFirst("^@", ""));
            if (q.length() < 2) throw new Api.Fail(400, "Digite ao menos 2 caracteres.");
            JSONArray people = new JSONArray();
            for (JSONObject person : Api.each(api.data.getJSONArray("presence")))
                if (Api.fold(person.getString("displayName")).contains(q) || Api.fold(person.getString("username")).contains(q)
                        || person.getString("cid").equals(q)) people.put(person(person));
            return new JSONObject().put("people", people);
        });
        api.route("POST", "rooms/{room}/levels/adjust", true, r -> {
            JSONObject person = Api.byCid(api.data.getJSONArray("presence"), r.text("cid"));
            if (person == null) throw new Api.Fail(404, "Pessoa não encontrada.");
            long xp = person.getLong("xp"), amount = r.body.optLong("amount", -1);
            if (amount < 0) throw new Api.Fail(400, "Quantidade inválida.");
            long after;
            switch (r.text("kind")) {
                case "add-xp": after = xp + amount; break;
                case "remove-xp": after = Math.max(0, xp - amount); break;
                case "set-xp": after = amount; break;
                case "set-level":
                    if (amount < 1 || amount > 1000) throw new Api.Fail(400, "Nível inválido.");
                    after = xpForLevel(amount); break;
                default: throw new Api.Fail(400, "Tipo de ajuste inválido.");
            }
            if (r.body.optBoolean("apply")) {
                if (r.body.optLong("expectedXp", -1) != xp) throw new Api.Fail(409, "O XP mudou desde a prévia. Confira de novo.");
                person.put("xp", after);
            }
            return new JSONObject().put("before", new JSONObject().put("level", level(xp)).put("xp", xp))
                    .put("after", new JSONObject().put("level", level(after)).put("xp", after));
        });

        api.route("GET", "rooms/{room}/commands/history", false, r -> {
            JSONArray all = r.room.getJSONArray("commandHistory"), out = new JSONArray();
            for (int i = all.length() - 1; i >= 0 && out.length() < Math.max(1, Api.intQuery(r, "limit", 40)); i--) out.put(all.get(i));
            return new JSONObject().put("history", out);
        });
        api.route("GET", "rooms/{room}/commands/permissions", false, r -> new JSONObject().put("permissions", r.room.getJSONArray("permissions")));
        api.route("PUT", "rooms/{room}/commands/permissions/{command}", false, r -> {
            JSONObject permission = null;
            for (JSONObject p : Api.each(r.room.getJSONArray("permissions"))) if (p.getString("command").equals(r.var("command"))) permission = p;
            if (permission == null) throw new Api.Fail(404, "Comando não encontrado.");
            String access = r.text("access");
            if (!access.equals("everyone") && !access.equals("control")) throw new Api.Fail(400, "Acesso inválido.");
            permission.put("enabled", r.flag("enabled")).put("access", access).put("skipMode", r.body.optString("skipMode", "direct"))
                    .put("minimumRole", r.body.optString("minimumRole", "dj"))
                    .put("cooldownSeconds", r.number("cooldownSeconds", 0, 86400, "Intervalo inválido."))
                    .put("hourlyLimit", r.number("hourlyLimit", 0, 1000, "Limite por hora inválido."));
            return null;
        });
        api.route("GET", "rooms/{room}/commands/control", false, r -> new JSONObject().put("control", r.room.getJSONObject("control")));
        api.route("PUT", "rooms/{room}/commands/control", false, r -> r.room.getJSONObject("control").put("enabled", r.flag("enabled")));
        api.route("POST", "rooms/{room}/commands/control/users", false, r -> {
            String username = r.text("username").trim().replaceFirst("^@", ""), role = r.text("role");
            if (!username.matches("[A-Za-z0-9_]{1,40}")) throw new Api.Fail(400, "Usuário inválido.");
            if (!role.matches("dj|moderator|owner")) throw new Api.Fail(400, "Papel inválido.");
            return Api.addItem(r.room.getJSONObject("control").getJSONArray("users"),
                    new JSONObject().put("id", "cu-" + api.nextId()).put("username", username).put("role", role));
        });
        api.route("DELETE", "rooms/{room}/commands/control/users/{id}", false, r -> {
            JSONArray users = r.room.getJSONObject("control").getJSONArray("users");
            JSONObject user = Api.byId(users, r.var("id"));
            if (user == null) throw new Api.Fail(404, "Pessoa não encontrada.");
            Api.remove(users, user);
            return null;
        });
        api.route("GET", "commands/dranonix", false, r -> new JSONObject().put("commands", api.data.getJSONArray("dranonixCommands"))
                .put("available", api.data.getJSONArray("availableCommands")));
        api.route("PUT", "commands/dranonix", true, r -> {
            JSONArray commands = r.body.optJSONArray("commands");
            if (commands == null) throw new Api.Fail(400, "Lista de comandos inválida.");
            for (String command : Api.strings(commands))
                if (!Api.contains(api.data.getJSONArray("availableCommands"), command)) throw new Api.Fail(400, "Comando desconhecido: " + command);
            api.data.put("dranonixCommands", commands);
            return null;
        });

        api.route("GET", "rooms/{room}/social", false, r -> Api.clean(r.room.getJSONObject("social")).put("personality",
                new JSONObject().put("effectiveInstructions", effectiveInstructions(r.room.getJSONObject("social").getJSONObject("profile")))));
        api.route("PUT", "rooms/{room}/social/{section}", false, r -> {
            String section = r.var("section");
            if (section.equals("welcome")) {
                r.number("delaySeconds", 0, 120, "Espera: 0 a 120 s.");
                r.number("returnMinLevel", 1, 100, "Nível mínimo: 1 a 100.");
                r.text("message");
            } else if (section.equals("profile")) {
                if (!r.text("instagramUsername").matches("[A-Za-z0-9_.]{0,30}")) throw new Api.Fail(400, "Instagram inválido.");
            } else throw new Api.Fail(404, "Seção desconhecida.");
            r.room.getJSONObject("social").put(section, new JSONObject(r.body.toString()));
            return null;
        });
        api.route("POST", "rooms/{room}/social/memory", false, r -> {
            JSONArray facts = r.room.getJSONObject("social").getJSONObject("memory").getJSONArray("facts");
            String text = r.text("fact").trim();
            JSONObject fact = Api.byId(facts, r.body.optString("id"));
            if (fact == null && text.isEmpty()) throw new Api.Fail(400, "Escreva o fato.");
            if (fact == null) return Api.addItem(facts, new JSONObject().put("id", "f-" + api.nextId()).put("fact", text).put("subject", ""));
            if (text.isEmpty()) Api.remove(facts, fact); else fact.put("fact", text);
            return null;
        });
        api.route("DELETE", "rooms/{room}/social/memory", false, r -> r.room.getJSONObject("social").put("memory",
                new JSONObject().put("facts", new JSONArray()).put("roomEntries", new JSONArray())));
        api.route("GET", "rooms/{room}/ai/health", false, r -> {
            JSONObject ai = api.data.getJSONObject("ai");
            JSONArray providers = new JSONArray();
            for (JSONObject key : Api.each(api.data.getJSONArray("aiKeys")))
                if (key.optBoolean("enabled")) providers.put(new JSONObject().put("provider", key.getString("provider"))
                        .put("status", key.optInt("lastStatus")).put("elapsedMs", 180).put("retryAfterSeconds", 0)
                        .put("remainingRequests", key.optBoolean("limited") ? 0 : 500));
            return new JSONObject().put("provider", ai.getString("provider")).put("enabled", ai.getBoolean("enabled"))
                    .put("geminiFallback", ai.getBoolean("geminiFallback"))
                    .put("internalLimit", new JSONObject().put("used", ai.getLong("used")).put("limit", ai.getLong("limit")))
                    .put("providers", providers);
        });

        api.route("GET", "rooms/{room}/dances", false, r -> new JSONObject().put("dances", api.data.getJSONArray("dances")));
        api.route("PUT", "rooms/{room}/dances", false, r -> {
            JSONArray dances = r.body.optJSONArray("dances");
            if (dances == null) throw new Api.Fail(400, "Lista de danças inválida.");
            for (JSONObject dance : Api.each(dances))
                if (dance.optString("name").trim().isEmpty() || !dance.optString("productId").matches("\\d{1,12}"))
                    throw new Api.Fail(400, "Cada dança precisa de nome e de um ID de produto numérico.");
            api.data.put("dances", dances);
            return null;
        });
        api.route("POST", "rooms/{room}/dances/check", false, r -> {
            String name = r.text("name");
            for (JSONObject dance : Api.each(api.data.getJSONArray("dances")))
                if (dance.getString("name").equalsIgnoreCase(name)) {
                    boolean run = r.body.optBoolean("run");
                    if (run && !r.room.getJSONObject("bot").optBoolean("enabled")) throw new Api.Fail(409, "O bot está desligado.");
                    return new JSONObject().put("message", run ? "Dança " + dance.getString("name") + " executada na sala."
                            : "Dança " + dance.getString("name") + " verificada: produto " + dance.getString("productId") + " disponível.");
                }
            throw new Api.Fail(404, "Dança não encontrada.");
        });

        api.route("GET", "rooms/{room}/security", false, r -> r.room.getJSONObject("security"));
        api.route("POST", "rooms/{room}/security/raid-shield", false, r -> r.room.getJSONObject("security").put("raidShieldActive", r.flag("active")));
        api.route("PUT", "rooms/{room}/security/policy", false, r -> {
            JSONObject age = r.body.optJSONObject("accountAge");
            if (age == null || age.optInt("minAccountAgeMinutes", -1) < 0) throw new Api.Fail(400, "Idade mínima da conta inválida.");
            r.room.getJSONObject("security").put("policy", new JSONObject(r.body.toString()));
            return null;
        });
        api.route("DELETE", "rooms/{room}/security/cids/{cid}", false, r -> {
            JSONArray cids = r.room.getJSONObject("security").getJSONArray("rememberedCids");
            for (int i = 0; i < cids.length(); i++) if (cids.optString(i).equals(r.var("cid"))) { cids.remove(i); return null; }
            throw new Api.Fail(404, "CID não está bloqueado.");
        });
        api.route("GET", "rooms/{room}/chat", false, r -> chat(r));

        api.route("GET", "ai/keys", true, r -> {
            JSONObject ai = api.data.getJSONObject("ai");
            return new JSONObject().put("enabled", ai.getBoolean("enabled")).put("provider", ai.getString("provider"))
                    .put("geminiFallback", ai.getBoolean("geminiFallback")).put("available", true).put("keys", api.data.getJSONArray("aiKeys"));
        });
        api.route("POST", "ai/keys", true, r -> {
            String provider = r.text("provider"), label = r.text("label").trim(), secret = r.text("secret").trim();
            if (!provider.matches("groq|gemini|openai")) throw new Api.Fail(400, "Provedor inválido.");
            if (label.isEmpty() || secret.length() < 15) throw new Api.Fail(400, "Informe um nome e uma chave válida.");
            Api.addItem(api.data.getJSONArray("aiKeys"), new JSONObject().put("id", "key-" + api.nextId()).put("label", label)
                    .put("provider", provider).put("enabled", true).put("limited", false).put("lastStatus", 0).put("managed", true));
            return null;
        });
        api.route("PUT", "ai/keys/{id}", true, r -> aiKey(api, r).put("enabled", r.flag("enabled")));
        api.route("DELETE", "ai/keys/{id}", true, r -> {
            JSONObject key = aiKey(api, r);
            if (!key.optBoolean("managed")) throw new Api.Fail(400, "Chaves da configuração do servidor não saem pelo app.");
            Api.remove(api.data.getJSONArray("aiKeys"), key);
            return null;
        });
        api.route("GET", "accounts", true, r -> new JSONObject().put("accounts", api.data.getJSONArray("accounts")));
        api.route("POST", "accounts", true, r -> {
            String id = r.text("id").trim(), username = r.text("username").trim(), password = r.text("password");
            if (!id.matches("[a-z0-9-]{2,32}") || username.isEmpty() || password.isEmpty())
                throw new Api.Fail(400, "Informe ID (letras minúsculas, números e -), usuário e senha.");
            if (Api.byId(api.data.getJSONArray("accounts"), id) != null) throw new Api.Fail(409, "Já existe uma conta com esse ID.");
            return Api.addItem(api.data.getJSONArray("accounts"), new JSONObject().put("id", id).put("name", id).put("username", username));
        });
        api.route("DELETE", "accounts/{id}", true, r -> {
            JSONObject account = api.account(r.var("id"));
            if (account.getString("id").equals("principal")) throw new Api.Fail(400, "A conta principal não pode ser removida.");
            for (JSONObject room : Api.each(api.data.getJSONArray("rooms")))
                if (room.getString("account").equals(account.getString("id"))) throw new Api.Fail(409, "Uma rádio ainda usa esta conta.");
            Api.remove(api.data.getJSONArray("accounts"), account);
            return null;
        });

        api.route("GET", "rooms/{room}/cache", true, r -> r.room.getJSONObject("cache"));
        api.route("PUT", "rooms/{room}/settings", true, r -> r.room.getJSONObject("settings").put("deleteAfterPlayback", r.flag("deleteAfterPlayback")));
        api.route("PUT", "rooms/{room}/cache/settings", true, r -> {
            r.room.getJSONObject("cache").put("settings", new JSONObject()
                    .put("maxSizeMb", r.number("maxSizeMb", 256, 100000, "Tamanho máximo inválido."))
                    .put("maxAgeDays", r.number("maxAgeDays", 1, 365, "Idade máxima inválida."))
                    .put("prefetchCount", r.number("prefetchCount", 0, 10, "Pré-carregamento inválido."))
                    .put("autoCleanup", r.flag("autoCleanup")));
            return null;
        });
        api.route("POST", "rooms/{room}/cache/cleanup", true, r -> {
            JSONObject cache = r.room.getJSONObject("cache");
            long freed = cache.getLong("totalBytes");
            cache.put("totalBytes", 0).put("fileCount", 0);
            return new JSONObject().put("freedBytes", freed);
        });
        api.route("GET", "rooms/{room}/system/health", true, r -> {
            JSONObject bot = r.room.getJSONObject("bot");
            JSONArray components = new JSONArray()
                    .put(component("Bot no IMVU", bot.optBoolean("enabled") ? "ok" : "error", bot.optBoolean("enabled") ? "Conectado" : "Desligado"))
                    .put(component("Transmissão", bot.optBoolean("radioStreamReady") ? "ok" : "error",
                            bot.optBoolean("radioStreamReady") ? "Pronta" : "Parada"))
                    .put(component("Última ação", "ok", r.room.getString("lastAction").isEmpty() ? "Nenhuma" : r.room.getString("lastAction")));
            boolean error = !bot.optBoolean("enabled") || !bot.optBoolean("radioStreamReady");
            return new JSONObject().put("overall", error ? "degraded" : "ok").put("components", components);
        });
        api.route("GET", "rooms/{room}/system/backups", true, r -> new JSONObject().put("backups", r.room.getJSONArray("backups")));
        api.route("POST", "rooms/{room}/system/backups", true, r -> Api.addItem(r.room.getJSONArray("backups"), new JSONObject()
                .put("fileName", "backup-" + Instant.now().toString().replace(":", "-") + ".tar.gz").put("sizeBytes", 4096 + r.room.toString().length())));
        api.route("POST", "rooms/{room}/system/backups/restore", true, r -> {
            String file = r.text("fileName");
            for (JSONObject backup : Api.each(r.room.getJSONArray("backups")))
                if (backup.getString("fileName").equals(file)) return r.room.put("lastAction", "Restaurado de " + file);
            throw new Api.Fail(404, "Backup não encontrado.");
        });
        api.route("POST", "rooms/{room}/system/actions", true, r -> {
            String action = r.text("action");
            if (!action.matches("repair-room|reinstall-radio|restart-engine")) throw new Api.Fail(400, "Ação desconhecida.");
            r.room.getJSONObject("bot").put("enabled", true).put("status", "connected").put("radioStreamReady", true).put("lastError", "");
            return r.room.put("lastAction", action);
        });

        api.route("GET", "subscribers", true, r -> {
            JSONArray members = new JSONArray(), invoices = new JSONArray();
            for (JSONObject member : Api.each(api.data.getJSONArray("members")))
                members.put(new JSONObject().put("id", member.getString("id")).put("name", member.getString("name"))
                        .put("email", member.getString("email")).put("suspended", member.optInt("suspended"))
                        .put("room", member.optString("room")).put("radio_key", member.optString("room"))
                        .put("instance_label", member.optString("instance_label")));
            for (JSONObject invoice : Api.each(api.data.getJSONArray("invoices"))) invoices.put(Api.clean(invoice));
            return new JSONObject().put("members", members).put("invoices", invoices);
        });
        api.route("POST", "subscribers", true, r -> {
            String action = r.text("action");
            if (action.equals("approve")) {
                JSONObject invoice = Api.byId(api.data.getJSONArray("invoices"), r.text("id"));
                if (invoice == null || !invoice.getString("status").matches("pending|review")) throw new Api.Fail(404, "Fatura não encontrada.");
                invoice.put("status", "paid").put("reference", r.body.optString("reference"));
                JSONObject member = api.findMember(invoice.optString("memberId"));
                if (member != null) extend(member, 30);
                return null;
            }
            JSONObject member = api.findMember(r.text("id"));
            if (member == null) throw new Api.Fail(404, "Assinante não encontrado.");
            if (action.equals("grant")) extend(member, r.number("days", 1, 365, "Dias inválidos."));
            else if (action.equals("member")) member.put("suspended", r.flag("suspended") ? 1 : 0)
                    .put("instance_label", r.body.optString("instance_label", member.optString("instance_label")));
            else throw new Api.Fail(400, "Ação desconhecida.");
            return null;
        });
    }

    private static void extend(JSONObject member, int days) throws JSONException {
        member.put("daysRemaining", member.optInt("daysRemaining") + days);
        if (member.getString("stage").equals("subscription"))
            member.put("stage", member.optString("room").isEmpty() ? "verify-room" : "ready");
    }

    private static JSONObject dj(Api api, Api.Req r, String status) throws JSONException {
        for (JSONObject member : Api.each(api.data.getJSONArray("members"))) {
            JSONObject dj = member.optJSONObject("dj");
            if (dj != null && dj.getString("id").equals(r.var("id")) && dj.getString("room").equals(r.room.getString("key"))) {
                if (!dj.getString("status").equals(status)) throw new Api.Fail(409, "Esse pedido já foi respondido.");
                return dj;
            }
        }
        throw new Api.Fail(404, "Pedido de DJ não encontrado.");
    }

    private static JSONObject aiKey(Api api, Api.Req r) {
        JSONObject key = Api.byId(api.data.optJSONArray("aiKeys"), r.var("id"));
        if (key == null) throw new Api.Fail(404, "Chave não encontrada.");
        return key;
    }

    private static JSONObject person(JSONObject person) throws JSONException {
        return new JSONObject().put("cid", person.getString("cid")).put("displayName", person.getString("displayName"))
                .put("username", person.getString("username")).put("level", level(person.getLong("xp"))).put("xp", person.getLong("xp"));
    }

    /** Level n starts at 100·(n-1)² XP. */
    static int level(long xp) { return (int) Math.floor(Math.sqrt(xp / (double) XP_STEP)) + 1; }

    static long xpForLevel(long level) { return XP_STEP * (level - 1) * (level - 1); }

    private static JSONObject component(String label, String status, String message) throws JSONException {
        return new JSONObject().put("label", label).put("status", status).put("message", message);
    }

    private static String effectiveInstructions(JSONObject profile) {
        String custom = profile.optString("customInstructions").trim();
        return "Você é a Dranonix, DJ simpática da sala." + (profile.optBoolean("memoryEnabled") ? " Lembre dos frequentadores." : "")
                + (custom.isEmpty() ? "" : " " + custom);
    }

    /** One day's lines (Brasília date), filtered by text, 20 a page before beforeId, oldest first. */
    private static JSONObject chat(Api.Req r) throws JSONException {
        LocalDate day;
        try { day = LocalDate.parse(r.query.getOrDefault("day", "")); } catch (RuntimeException e) { throw new Api.Fail(400, "Dia inválido."); }
        String q = Api.fold(r.query.getOrDefault("q", ""));
        long before = r.query.containsKey("beforeId") ? Long.parseLong(r.query.get("beforeId")) : Long.MAX_VALUE;
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject line : Api.each(r.room.getJSONArray("chat"))) {
            LocalDate at = Instant.parse(line.getString("observedAt")).atZone(Api.BRASILIA).toLocalDate();
            if (at.equals(day) && line.getLong("id") < before && (q.isEmpty() || Api.fold(line.getString("content")).contains(q)
                    || Api.fold(line.getString("displayName")).contains(q))) matching.add(line);
        }
        int from = Math.max(0, matching.size() - 20);
        return new JSONObject().put("entries", new JSONArray(matching.subList(from, matching.size()))).put("hasMore", from > 0);
    }
}
