/*
 * Stand-in for the bot server's games engine: each room keeps its settings, an active game and
 * recent ones, and every manage action changes them.
 */
package stubs.server;

import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Games {
    private static final List<String> KINDS = List.of("stop", "milhao", "forca", "vd", "perguntados", "adivinhe", "cidade");

    private Games() {}

    static JSONObject initial() throws JSONException {
        return new JSONObject()
                .put("settings", new JSONObject().put("enabled", true).put("questionSeconds", 30).put("turnSeconds", 60)
                        .put("hintsEnabled", true).put("initialHintEnabled", true).put("stopSeconds", 10)
                        .put("stopAnnounceTurns", false).put("stopAiEnabled", true).put("speedSeconds", 20)
                        .put("speedRounds", 10).put("guessSeconds", 30).put("guessQuestions", 10).put("guessGuesses", 3))
                .put("cityLimits", new JSONObject().put("min", 3).put("max", 8))
                .put("stopThemeGroups", new JSONArray()
                        .put(new JSONObject().put("id", "filmes").put("group", "Cultura").put("label", "Filmes"))
                        .put(new JSONObject().put("id", "cidades").put("group", "Lugares").put("label", "Cidades")))
                .put("stopCatalog", new JSONObject().put("filmes", 1200).put("cidades", 5570))
                .put("recent", new JSONArray().put(new JSONObject().put("kind", "forca").put("summary", "Carla venceu")
                        .put("at", Api.time(Instant.now().minusSeconds(3600))).put("players", "Carla, Diego")));
    }

    static void routes(Api api) {
        api.route("GET", "rooms/{room}/games", false, r -> snapshot(r));
        api.route("GET", "rooms/{room}/games/roster", false, r -> {
            games(r);
            JSONArray people = new JSONArray();
            for (JSONObject person : Api.each(api.data.getJSONArray("presence")))
                people.put(new JSONObject().put("cid", person.getString("cid")).put("displayName", person.getString("displayName")));
            boolean bot = r.room.getJSONObject("bot").optBoolean("enabled");
            return new JSONObject().put("people", people).put("canManage", bot)
                    .put("manageReason", bot ? "" : "O bot está desligado nesta sala.");
        });
        api.route("PUT", "rooms/{room}/games/settings", false, r -> {
            JSONObject settings = games(r).getJSONObject("settings");
            settings.put("enabled", r.flag("enabled"))
                    .put("questionSeconds", r.number("questionSeconds", 15, 120, "Tempo de pergunta: 15 a 120 s."))
                    .put("turnSeconds", r.number("turnSeconds", 30, 180, "Tempo de vez: 30 a 180 s."))
                    .put("hintsEnabled", r.flag("hintsEnabled")).put("initialHintEnabled", r.flag("initialHintEnabled"))
                    .put("stopSeconds", r.number("stopSeconds", 5, 120, "Stop: 5 a 120 s."))
                    .put("stopAnnounceTurns", r.flag("stopAnnounceTurns")).put("stopAiEnabled", r.flag("stopAiEnabled"))
                    .put("speedSeconds", r.number("speedSeconds", 5, 120, "Perguntados: 5 a 120 s."))
                    .put("speedRounds", r.number("speedRounds", 1, 15, "Rodadas: 1 a 15."))
                    .put("guessSeconds", r.number("guessSeconds", 10, 120, "Adivinhe: 10 a 120 s."))
                    .put("guessQuestions", r.number("guessQuestions", 1, 10, "Perguntas: 1 a 10."))
                    .put("guessGuesses", r.number("guessGuesses", 1, 5, "Palpites: 1 a 5."));
            return null;
        });
        api.route("POST", "rooms/{room}/games", false, r -> manage(api, r));
    }

    private static JSONObject games(Api.Req r) throws JSONException {
        JSONObject games = r.room.optJSONObject("games");
        if (games == null) throw new Api.Fail(404, "Esta sala não tem o motor de jogos.");
        return games;
    }

    private static JSONObject snapshot(Api.Req r) throws JSONException {
        return Api.clean(games(r));
    }

    private static JSONObject manage(Api api, Api.Req r) throws JSONException {
        JSONObject games = games(r);
        JSONObject active = games.optJSONObject("active");
        String action = r.text("action");
        if (!action.equals("create") && (active == null || !active.getString("id").equals(r.body.optString("gameId"))))
            throw new Api.Fail(409, "Essa partida já terminou. Atualize.");
        String notice;
        switch (action) {
            case "create": {
                if (active != null) throw new Api.Fail(409, "Já há uma partida em andamento.");
                String kind = r.text("kind");
                if (!KINDS.contains(kind)) throw new Api.Fail(400, "Jogo desconhecido.");
                JSONArray players = r.body.optJSONArray("players");
                int count = players == null ? 0 : players.length();
                JSONObject limits = games.getJSONObject("cityLimits");
                JSONObject options = r.body.optJSONObject("options");
                boolean solo = options != null && "solo".equals(options.optString("modo"));
                if (kind.equals("cidade") ? count < limits.getInt("min") || count > limits.getInt("max")
                        : kind.equals("adivinhe") ? (solo ? count != 1 : count < 2) : count < (kind.equals("stop") ? 2 : 1))
                    throw new Api.Fail(400, "Número de jogadores inválido para este jogo.");
                active = new JSONObject().put("id", "g-" + api.nextId()).put("kind", kind).put("title", title(kind))
                        .put("phase", r.body.optBoolean("startImmediately") ? "running" : "lobby").put("round", 1)
                        .put("totalRounds", options == null ? 0 : options.optInt("rodadas", 0))
                        .put("themes", new JSONArray().put(r.body.optString("theme", "geral")));
                JSONArray list = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject person = Api.byCid(api.data.getJSONArray("presence"), players.optString(i));
                    if (person == null) throw new Api.Fail(400, "Essa pessoa não está na sala.");
                    list.put(new JSONObject().put("cid", person.getString("cid")).put("number", i + 1)
                            .put("name", person.getString("displayName")).put("active", true).put("pendingJoin", false)
                            .put("points", 0).put("correct", 0));
                }
                active.put("players", list).put("joinRequests", new JSONArray());
                if (kind.equals("stop")) active.put("stop", new JSONObject().put("theme", r.body.optString("theme"))
                        .put("letter", options == null || "Sorteio".equals(options.optString("letra", "Sorteio"))
                                ? String.valueOf((char) ('A' + (int) (api.nextId() % 26))) : options.optString("letra"))
                        .put("order", orderOf(list)));
                if (kind.equals("adivinhe")) active.put("deduction", new JSONObject().put("mode", solo ? "solo" : "grupo")
                        .put("questionsUsed", 0).put("maxQuestions", options.optInt("perguntas", 10))
                        .put("guessesUsed", 0).put("maxGuesses", options.optInt("palpites", 3)).put("history", new JSONArray()));
                if (kind.equals("vd")) active.put("mood", r.body.optString("theme"));
                if (kind.equals("cidade")) active.put("city", new JSONObject().put("phase", "confirming").put("round", 1)
                        .put("confirmedCids", new JSONArray()).put("confirmationCode", String.valueOf(1000 + api.nextId() % 9000)));
                games.put("active", active);
                notice = active.getString("phase").equals("running") ? "Partida iniciada." : "Partida preparada. Inicie quando todos estiverem prontos.";
                break;
            }
            case "start":
                if (!"lobby".equals(active.getString("phase"))) throw new Api.Fail(409, "A partida já começou.");
                active.put("phase", "running");
                notice = "Partida iniciada.";
                break;
            case "cancel":
                finish(games, active, "Cancelada pela administração");
                notice = "Partida cancelada.";
                break;
            case "review": {
                JSONObject stop = active.optJSONObject("stop");
                JSONObject review = stop == null ? null : stop.optJSONObject("review");
                if (review == null) throw new Api.Fail(409, "Não há resposta aguardando revisão.");
                String decision = r.text("decision");
                if (!decision.matches("aceitar \\d+|aceitar nova|recusar")) throw new Api.Fail(400, "Decisão inválida.");
                stop.remove("review");
                notice = decision.equals("recusar") ? "Resposta recusada." : "Resposta aceita.";
                break;
            }
            case "remove": {
                int number = r.number("number", 1, 99, "Jogador inválido.");
                JSONObject player = null;
                for (JSONObject p : Api.each(active.getJSONArray("players"))) if (p.getInt("number") == number) player = p;
                if (player == null) throw new Api.Fail(404, "Jogador não encontrado.");
                player.put("active", false);
                if (active.has("stop")) active.getJSONObject("stop").put("order", orderOf(active.getJSONArray("players")));
                notice = player.getString("name") + " saiu da partida.";
                break;
            }
            case "approve": {
                String cid = r.text("cid");
                JSONObject person = Api.byCid(api.data.getJSONArray("presence"), cid);
                if (person == null) throw new Api.Fail(404, "Essa pessoa não está na sala.");
                JSONArray players = active.getJSONArray("players");
                JSONObject player = Api.byCid(players, cid);
                if (player != null && player.optBoolean("active")) throw new Api.Fail(409, "Essa pessoa já está jogando.");
                if (player == null) player = Api.addItem(players, new JSONObject().put("cid", cid).put("number", players.length() + 1)
                        .put("name", person.getString("displayName")).put("points", 0).put("correct", 0));
                player.put("pendingJoin", false).put("active", true);
                JSONArray requests = new JSONArray();
                for (JSONObject request : Api.each(active.getJSONArray("joinRequests")))
                    if (request.optInt("number") != player.getInt("number")) requests.put(request);
                active.put("joinRequests", requests);
                if (active.has("stop")) active.getJSONObject("stop").put("order", orderOf(players));
                notice = player.getString("name") + " entrou na partida.";
                break;
            }
            default:
                throw new Api.Fail(400, "Ação desconhecida.");
        }
        return snapshot(r).put("notice", notice);
    }

    private static void finish(JSONObject games, JSONObject active, String summary) throws JSONException {
        StringBuilder names = new StringBuilder();
        for (JSONObject p : Api.each(active.getJSONArray("players"))) names.append(names.length() > 0 ? ", " : "").append(p.getString("name"));
        JSONArray recent = new JSONArray().put(new JSONObject().put("kind", active.getString("kind")).put("summary", summary)
                .put("at", Api.time(Instant.now())).put("players", names.toString()));
        for (JSONObject older : Api.each(games.getJSONArray("recent"))) recent.put(older);
        games.put("recent", recent);
        games.remove("active");
    }

    private static JSONArray orderOf(JSONArray players) throws JSONException {
        JSONArray order = new JSONArray();
        for (JSONObject p : Api.each(players))
            order.put(new JSONObject().put("number", p.getInt("number")).put("name", p.getString("name")).put("active", p.optBoolean("active")));
        return order;
    }

    private static String title(String kind) {
        switch (kind) {
            case "stop": return "Stop";
            case "milhao": return "Show do Milhão";
            case "forca": return "Forca";
            case "vd": return "Verdade ou desafio";
            case "perguntados": return "Perguntados";
            case "adivinhe": return "Adivinhe em 10";
            default: return "Cidade dorme";
        }
    }
}
