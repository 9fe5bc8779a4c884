/*
 * Sends "add" and "play" music requests for the current room and shows their progress inside the
 * given LinearLayout. confirm() checks DJ limits and duplicates, may ask for confirmation, then
 * records a Pending entry keyed by a random UUID and submits it. While the box is shown, the
 * room's job list is polled every 3 seconds; any pending entry whose key appears in a job is
 * dropped, and render() redraws both lists. A generation counter, bumped by reset(), makes
 * callbacks started before a reset do nothing, and the loading flag stops a poll from starting
 * while one from the same generation is still in flight.
 */
package app.dranonix.control;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicActions {
    private final MainActivity host;
    private final LinearLayout box;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is kept, so render() lists pending requests in the order they were sent.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private JSONArray jobs = new JSONArray();
    /**
     * Each async callback captures this value and returns early if it has changed, which discards
     * results that arrive after a reset.
     */
    private int generation;
    private boolean loading;
    /**
     * Local record of a request that the server has not yet reported. key is sent with the request
     * and later matched against each job's "key". current is the id of the track playing when the
     * user asked. uncertain marks a failed or unconfirmed send, which adds a retry button.
     */
    private static final class Pending {
        String key;
        String room;
        String title;
        String action;
        String[] urls;
        String current;
        boolean uncertain;
    }

    MusicActions(MainActivity host, LinearLayout box) { this.host = host; this.box = box; }

    /**
     * Bumping generation neutralizes in-flight responses, and removing tick stops polling until
     * shown() is called again.
     */
    void reset() {
        generation++;
        loading = false;
        pending.clear();
        jobs = new JSONArray();
        timer.removeCallbacks(tick);
        render();
    }

    /**
     * Starts the 3-second polling loop. poll() stops the loop by itself once the box is hidden.
     */
    void shown() { poll(); }

    void confirm(String action, String[] urls, String title) {
        // DJs may only add, and at most 25 URLs per request. Example: a DJ "play" request, or an
        // "add" with 30 URLs, is refused with a message.
        if (host.isDj() && (!action.equals("add") || urls.length > 25)) {
            host.say("O acesso de DJ permite adicionar até 25 faixas por pedido.", true);
            return;
        }
        String room = host.roomKey();
        String name = host.roomName();
        if (room == null || !host.loggedIn()) return;
        // Duplicates are matched on room, action and URL contents; the title is ignored.
        for (Pending existing : pending.values()) {
            if (existing.room.equals(room) && existing.action.equals(action) && Arrays.equals(existing.urls, urls)) {
                host.say("Este pedido já está sendo enviado. Confira o progresso na fila.", false);
                return;
            }
        }
        // The playing track is captured before any dialog opens, so it reflects what was playing
        // when the user asked.
        String expectedCurrent = host.botState != null && host.botState.nowPlaying != null
                ? host.botState.nowPlaying.id : null;
        // The room and login are checked again because the confirmation dialog may be answered
        // after the room or session has changed.
        Runnable send = () -> {
            if (!host.loggedIn() || !room.equals(host.roomKey())) {
                host.say("A sala ou a sessão mudou. Faça o pedido novamente.", true);
                return;
            }
            Pending item = new Pending();
            item.key = UUID.randomUUID().toString();
            item.room = room;
            item.title = title;
            item.action = action;
            // The array is cloned so later changes by the caller cannot alter the stored request
            // or the duplicate check.
            item.urls = urls.clone();
            item.current = expectedCurrent;
            pending.put(item.key, item);
            send(item);
        };
        // Several URLs always ask for confirmation; a single URL asks only while the confirmation
        // preference is on, and otherwise sends at once.
        if (urls.length != 1 || host.confirmMusicActions()) host.confirm(action.equals("play") ? "Tocar agora na sala?"
                        : urls.length > 1 ? "Adicionar " + urls.length + " faixas?" : "Adicionar à rádio?",
                "Sala: " + name + "\n" + title + "\n\n"
                        + (action.equals("play") ? "Troca a faixa que está tocando nesta sala. As outras músicas da fila permanecem."
                        : "O pedido será recebido e preparado em segundo plano. Você pode continuar escolhendo músicas."),
                action.equals("play") ? "Tocar agora" : "Adicionar", send); else send.run();
    }

    /**
     * Used for both the first send and "Tentar confirmar", reusing the same key and URLs. A
     * response with a "job" object removes the entry. A response without one, or an error, keeps
     * the entry as uncertain so it can be retried.
     */
    private void send(Pending item) {
        item.uncertain = false;
        render();
        int round = generation;
        host.call(true, api -> api.submitMusic(item.room, item.key, item.action,
                        item.urls, item.current, item.title), response -> {
                    if (round != generation) return;
                    if (response.optJSONObject("job") == null) {
                        item.uncertain = true;
                        host.say("O servidor não confirmou o recebimento. Confira o progresso e use Tentar confirmar.", true);
                    } else pending.remove(item.key);
                    render();
                    poll();
                    host.refreshState();
                },
                error -> {
                    if (round != generation) return;
                    item.uncertain = true;
                    host.say(error.getMessage() + " Confira os pedidos recebidos antes de repetir.", true);
                    render();
                    poll();
                });
    }

    /**
     * Kept as a field so removeCallbacks can find the exact Runnable that was posted.
     */
    private final Runnable tick = this::poll;

    private void poll() {
        // Clearing first keeps repeated calls from stacking timers. An early return without
        // re-posting is what ends the loop.
        timer.removeCallbacks(tick);
        if (!host.loggedIn() || host.roomKey() == null || !box.isShown()) return;
        // The next tick is scheduled before the loading check, so the loop keeps running while a
        // request is still in flight.
        timer.postDelayed(tick, 3000);
        if (loading) return;
        loading = true;
        int round = generation;
        String key = host.roomKey();
        host.call(true, api -> api.musicRequests(key), response -> {
            if (round != generation) return;
            loading = false;
            // Snapshot of the previous list, used to tell whether anything changed.
            String before = jobs.toString();
            jobs = response.optJSONArray("jobs");
            if (jobs == null) jobs = new JSONArray();
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.optJSONObject(i);
                // Entries the server now reports are dropped, since the job list shows them from
                // here on.
                if (job != null) pending.remove(job.optString("key"));
            }
            render();
            boolean active = false;
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.optJSONObject(i);
                active |= job != null && !job.optBoolean("finished");
            }
            // Host state is refreshed while any job is unfinished or when the list changed. An
            // unchanged list of finished jobs triggers nothing.
            if (active || !before.equals(jobs.toString())) host.refreshState();
        }, error -> {
            // On error only the flag is cleared; the old jobs stay on screen and the next tick
            // tries again.
            if (round == generation) loading = false;
        });
    }

    /**
     * Rebuilds the box from scratch: pending entries first, then at most 6 jobs from the server.
     */
    private void render() {
        box.removeAllViews();
        for (Pending item : pending.values()) {
            box.addView(Ui.text(host, (item.uncertain ? "Confirmação pendente: " : "Enviando: ")
                    + item.title, 13, Ui.ACCENT), Ui.lp(host, 4));
            if (item.uncertain) {
                Button retry = Ui.button(host, "Tentar confirmar o mesmo pedido", Ui.GHOST);
                retry.setOnClickListener(v -> send(item));
                box.addView(retry, Ui.lp(host, 4));
            }
        }
        // For each job, queued counts items that are "queued" or "playing", bad counts "failed"
        // items, failure keeps the last failed message, and first takes the first non-empty title.
        for (int i = 0; i < Math.min(jobs.length(), 6); i++) {
            JSONObject job = jobs.optJSONObject(i);
            if (job == null) continue;
            JSONArray items = job.optJSONArray("items");
            if (items == null) continue;
            int bad = 0;
            String first = "";
            int queued = 0;
            String failure = "";
            for (int j = 0; j < items.length(); j++) {
                JSONObject requestItem = items.optJSONObject(j);
                if (requestItem == null) continue;
                String status = requestItem.optString("status");
                if (status.equals("queued") || status.equals("playing")) queued++;
                if (status.equals("failed")) {
                    bad++;
                    failure = requestItem.optString("message");
                }
                if (first.isEmpty()) first = requestItem.optString("title");
            }
            // Example: 3 items with 2 queued and 1 failed in an unfinished job give "3 faixas · 2
            // confirmada(s) · 1 não adicionada(s) · preparando…". A single item shows its title
            // instead of a count.
            String label = (items.length() > 1 ? items.length() + " faixas" : first)
                    + " · " + queued + " confirmada(s)"
                    + (bad > 0 ? " · " + bad + " não adicionada(s)" : "")
                    + (job.optBoolean("finished") ? "" : " · preparando…");
            box.addView(Ui.text(host, label, 13, bad > 0 ? Ui.ACCENT : Ui.MUTED),
                    Ui.lp(host, 5));
            if (bad > 0) box.addView(Ui.text(host, failure, 12, Ui.ACCENT), Ui.lp(host, 2));
        }
    }
}
