/*
 * Shows and controls the automatic YouTube Music sync for the signed-in account inside the host
 * activity. refresh decides everything: it checks the Android version and the account, drops a
 * saved connection that belongs to another server or principal, then either starts enrollment,
 * shows the disconnected state, or asks the server for device status and renders it. enroll gets a
 * token from the server, saves it through MusicSyncStore and hands scheduling to
 * MusicSyncScheduler. A 20-second poll on the main looper repeats refresh while the view or the
 * music tab is visible, and the lifecycle overrides cancel it when the view is hidden or detached.
 */
package app.dranonix.control;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dranonix.control.net.AgentApi;
import app.dranonix.control.security.MusicSyncStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicSyncControls extends LinearLayout {
    private final MainActivity host;
    private final TextView state;
    private final TextView detail;
    private final Button toggle;
    private final View.OnClickListener connectOrDisable;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::refresh;
    /**
     * Set as the constructor's last step; the attach and visibility callbacks check it so they do
     * not call refresh before the views and the listener exist.
     */
    private boolean ready;
    /**
     * True while a status request is in flight, so repeated refreshes do not stack requests; both
     * reply callbacks clear it, and so does hiding or detaching the view, so a later refresh can
     * ask again.
     */
    private boolean busy;
    /**
     * True between sending a connect request and its reply; it blocks a second enrollment and
     * keeps the toggle disabled meanwhile.
     */
    private boolean enrolling;
    /**
     * The last lastSuccess value already reported to the host; because it starts empty, the first
     * real success notifies the host, and each later change notifies it once.
     */
    private String revision = "";

    MusicSyncControls(MainActivity host) {
        super(host);
        this.host = host;
        setOrientation(VERTICAL);
        state = Ui.bold(host, "YouTube Music · automático", 15, Ui.ACCENT);
        Ui.setLive(state);
        addView(state, Ui.lp(host, 4));
        detail = Ui.text(host, "Preparando sua conexão musical…", 13, Ui.MUTED);
        addView(detail, Ui.lp(host, 4));
        toggle = Ui.button(host, "Conectar atualização automática", Ui.SECONDARY);
        // Decides on each click from the stored state, not from the button text: with no saved
        // connection or a disabled store it enrolls, otherwise it asks for confirmation and then
        // disables with a server revoke.
        connectOrDisable = ignored -> {
            MusicSyncStore store = new MusicSyncStore(host);
            if (store.load() == null || !store.enabled()) enroll();
            else host.confirm("Desativar atualização automática?",
                    "A última seleção continua disponível. Suas rádios e filas não serão alteradas.",
                    "Desativar", () -> {
                        MusicSyncScheduler.disable(host, true);
                        refresh();
                    });
        };
        toggle.setOnClickListener(connectOrDisable);
        addView(toggle, Ui.lp(host, 10));
        ready = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ready) refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending poll and clears busy so that the first refresh after reattaching can
        // send a fresh status request.
        main.removeCallbacksAndMessages(null);
        busy = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (!ready) return;
        // Only one poll is ever pending: it is removed here and posted again by refresh when the
        // view is shown.
        main.removeCallbacks(poll);
        if (isShown()) refresh();
        else busy = false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!ready) return;
        main.removeCallbacks(poll);
        if (visibility == VISIBLE && isShown()) refresh();
    }

    void reset() {
        // Clears the in-flight flags and the remembered revision, so the next reported success
        // notifies the host again.
        main.removeCallbacksAndMessages(null);
        busy = false;
        enrolling = false;
        revision = "";
    }

    void refresh() {
        // Removing before reposting keeps a single 20-second poll chain; when logged out, or when
        // neither the view nor the music tab is visible, nothing is posted and polling stops until
        // refresh is called again.
        main.removeCallbacks(poll);
        if (!host.loggedIn()) return;
        if (host.isMusicTabVisible() || isShown()) main.postDelayed(poll, 20_000);
        // Below Android 9 the toggle stays disabled, and the scheduler also refuses to schedule
        // jobs there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            state.setText("Conexão automática indisponível neste Android");
            detail.setText("A sessão musical isolada exige Android 9 ou mais recente.");
            toggle.setEnabled(false);
            return;
        }
        MusicSyncStore store = new MusicSyncStore(host);
        JSONObject config = store.load();
        String principal = host.musicPrincipal();
        // Without a principal the saved connection cannot be matched to an account, so nothing
        // more is decided; the poll, if posted above, tries again in 20 seconds.
        if (principal == null) {
            detail.setText("Conferindo sua conta antes de conectar a biblioteca…");
            toggle.setEnabled(false);
            return;
        }
        // A saved connection for another server or account is revoked and dropped.
        if (config != null && (!host.origin().equals(config.optString("server"))
                || !principal.equals(config.optString("principal", "admin")))) {
            // Passing true also sends a DELETE for the old connection.
            MusicSyncScheduler.disable(host, true);
            config = null;
        }
        if (config == null) {
            // A store still marked enabled but holding no connection resumes enrollment by itself;
            // the enrolling flag stops a second request while one is pending.
            if (store.enabled() && !enrolling) {
                enroll();
                return;
            }
            state.setText("YouTube Music · desconectado");
            detail.setText("Conecte uma vez para atualizar suas seleções em segundo plano.");
            toggle.setText("Conectar atualização automática");
            toggle.setEnabled(!enrolling);
            return;
        }
        toggle.setText("Desativar atualização automática");
        toggle.setEnabled(!enrolling);
        // Restores the constructor's listener, which a "Reconectar esta conta" offer below may
        // have replaced: it connects without a stored connection and otherwise offers to disable.
        toggle.setOnClickListener(connectOrDisable);
        // Makes sure the periodic job exists on every refresh without queuing an immediate run.
        MusicSyncScheduler.schedule(host, false);
        // A status request is already pending, so its reply will render this state.
        if (busy) return;
        busy = true;
        String token = config.optString("token");
        // The device id is the second dot-separated part of the token: for a token a.b.c it is b,
        // matched below against each listed device's id.
        String deviceId = token.split("\\.")[1];
        host.call(false, AgentApi::musicSyncStatus, response -> {
            busy = false;
            JSONObject current = new MusicSyncStore(host).load();
            // Ignores the reply if the connection was removed or replaced by a new token while the
            // request was pending, so an old answer never overwrites the current state.
            if (current == null || !token.equals(current.optString("token"))) return;
            JSONArray devices = response.optJSONArray("devices");
            JSONObject mine = null;
            if (devices != null) {
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject candidate = devices.optJSONObject(i);
                    if (candidate != null && deviceId.equals(candidate.optString("id"))) {
                        mine = candidate;
                        break;
                    }
                }
            }
            // The server no longer lists this device, so only the local connection is dropped,
            // with no revoke call.
            if (mine == null) {
                MusicSyncScheduler.disable(host, false);
                state.setText("Conexão musical encerrada");
                detail.setText("Conecte este aparelho novamente para continuar.");
                toggle.setText("Reconectar atualização automática");
                return;
            }
            String problem = mine.isNull("problem") ? "" : mine.optString("problem");
            String success = mine.optString("lastSuccess");
            state.setText(problem.isEmpty()
                    ? "YouTube Music · atualização automática"
                    : "Sua conta precisa de atenção");
            state.setTextColor(problem.isEmpty() ? Ui.GREEN : Ui.ACCENT);
            // For a JSON null, org.json's optString yields the text "null", so that is treated
            // like empty, for the problem above and the last success below.
            if (!problem.isEmpty()) detail.setText(problem.equals("account-changed")
                    ? "A conta do Music mudou. Reconecte para confirmar a nova conta."
                    : problem.equals("signed-out")
                    ? "Entre novamente no YouTube Music. A última seleção foi preservada."
                    : "O Music não respondeu. A Dranonix tentará de novo automaticamente.");
            else detail.setText(success.isEmpty() || success.equals("null")
                    ? "Conectado. Preparando sua primeira seleção…"
                    : "Última seleção: " + format(success) + ". O Android agenda as próximas atualizações.");
            // Notifies the host only when lastSuccess moves to a new, real value, so polling the
            // same result every 20 seconds causes no repeated notification.
            if (!success.isEmpty() && !success.equals("null") && !success.equals(revision)) {
                revision = success;
                host.onAutomaticMusicChanged();
            }
            if (problem.equals("account-changed")) {
                toggle.setText("Reconectar esta conta");
                // This listener revokes the old connection and enrolls again at once, without the
                // confirmation dialog.
                toggle.setOnClickListener(ignored -> {
                    MusicSyncScheduler.disable(host, true);
                    enroll();
                });
            }
        }, error -> {
            // A failed status call leaves the saved connection and the scheduled jobs untouched;
            // the next poll tries again.
            busy = false;
            state.setText("Seleção salva disponível");
            detail.setText("Aguardando conexão com a Dranonix. A atualização tentará novamente.");
        });
    }

    private void enroll() {
        // Requires a logged-in host with a known principal, and does nothing while another
        // enrollment is pending.
        if (enrolling || !host.loggedIn() || host.musicPrincipal() == null) return;
        enrolling = true;
        toggle.setEnabled(false);
        state.setText("Conectando sua seleção musical…");
        // Read before the request so the saved connection records the server that was asked, which
        // refresh later compares with host.origin().
        String origin = host.origin();
        host.call(false, AgentApi::connectMusicSync, response -> {
            enrolling = false;
            try {
                // A response without a token makes getString throw into the catch below, so
                // nothing is scheduled; a missing pushPath falls back to the default path.
                new MusicSyncStore(host).save(origin, response.getString("token"),
                        response.optString("pushPath", "/api/music-home/sync/push"), host.musicPrincipal());
                // Passing true also queues a one-off job about a second later, so the first
                // selection does not wait for the periodic slot; refresh then renders the new
                // connection.
                MusicSyncScheduler.schedule(host, true);
                state.setText("YouTube Music · atualização automática");
                detail.setText("Buscando sua seleção real da conta conectada neste aparelho…");
                toggle.setEnabled(true);
                refresh();
            } catch (Exception ignored) {
                state.setText("Não foi possível guardar a conexão");
                detail.setText("Tente conectar novamente.");
                toggle.setEnabled(true);
            }
        }, error -> {
            enrolling = false;
            // Disabling the store keeps the enabled-without-connection branch of refresh from
            // retrying enrollment right away.
            new MusicSyncStore(host).disable();
            state.setText("Conecte sua biblioteca YouTube à Dranonix");
            detail.setText(error.getMessage());
            toggle.setEnabled(true);
        });
    }

    /**
     * Parses a UTC timestamp with milliseconds and a trailing Z and shows it as day/month
     * hour:minute in the device's zone; for example 23:30:00.000Z shows as 20:30 at UTC−3. Any
     * other shape falls back to a fixed text.
     */
    private static String format(String value) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(value);
            return new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(date);
        } catch (Exception ignored) {
            return "disponível no painel";
        }
    }
}
