/*
 * Plays short audio previews of tracks through a lazily built ExoPlayer that streams the request
 * URL over OkHttp with the request's cookie, and pushes every state change to registered Runnable
 * listeners. toggle chooses between start and stop; start mutes the live radio, resets progress
 * and prepares a progressive source. Player callbacks set the loading, playing and error flags and
 * drive a 250 ms ticker that derives progress in permille and the remaining seconds. An error
 * shows a message that a delayed task clears after 3.5 s, and both the error path and stop restore
 * the saved radio volume. PreviewBar observes the engine while attached to a window and redraws
 * its cover, badge, progress and action buttons from that state.
 */
package app.dranonix.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import app.dranonix.control.net.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

final class TrackPreviewPlayer {
    static final int DEFAULT_PREVIEW_SECONDS = 20;

    /**
     * One client is shared by every preview. Redirects are not followed, so a 3xx answer reaches
     * the player as a non-2xx response and ends in the generic unavailable message.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .build();

    /**
     * Immutable track descriptor whose string fields are trimmed and never null. sourceUrl takes
     * the first usable choice: a non-blank given URL, else a watch URL built from an 11-character
     * id of letters, digits, '_' or '-', else "". For example, sourceUrl "  " with videoId
     * "abcdefghijk" yields the watch URL, while videoId "abc" yields "", which leaves the bar's
     * queue and save buttons doing nothing.
     */
    static final class PreviewTrack {
        final String videoId;
        final String title;
        final String subtitle;
        final String thumb;
        final String sourceUrl;
        final double durationSeconds;

        PreviewTrack(String videoId, String title, String subtitle, String thumb,
                     String sourceUrl, double durationSeconds) {
            this.videoId = videoId == null ? "" : videoId.trim();
            this.title = title == null ? "" : title.trim();
            this.subtitle = subtitle == null ? "" : subtitle.trim();
            this.thumb = thumb == null ? "" : thumb.trim();
            if (sourceUrl != null && !sourceUrl.trim().isEmpty()) {
                this.sourceUrl = sourceUrl.trim();
            } else if (this.videoId.matches("^[A-Za-z0-9_-]{11}$")) {
                this.sourceUrl = "https://www.youtube.com/watch?v=" + this.videoId;
            } else {
                this.sourceUrl = "";
            }
            this.durationSeconds = durationSeconds;
        }
    }

    private final Context context;
    private final LiveRadioPlayer liveRadio;
    /**
     * The ticker and the error-clearing task are posted to the main looper through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> listeners = new ArrayList<>();

    private ExoPlayer player;
    private boolean loading;
    private boolean playing;
    private PreviewTrack current;
    private String errorMessage = "";
    private int progressPermille;
    /**
     * Starts at the default of 20 and is reset to it on every start and stop.
     */
    private int remainingSeconds = DEFAULT_PREVIEW_SECONDS;
    /**
     * -1 means no radio volume is saved. A value of zero or more is the level to restore once the
     * preview ends or fails.
     */
    private int savedRadioVolume = -1;

    /**
     * Recomputes progress from the player position, falling back to 20 s when the duration is
     * unknown. With that fallback and pos 7300 ms, permille is round(365.0) = 365 and remaining is
     * ceil(12.7) = 13. The task reschedules itself only while loading or playing, so it stops on
     * its own after a pause, error or stop.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (current == null || player == null) return;
            long duration = player.getDuration();
            if (duration <= 0 || duration == C.TIME_UNSET) {
                duration = DEFAULT_PREVIEW_SECONDS * 1000L;
            }
            long pos = Math.max(0, player.getCurrentPosition());
            // Clamped to 1000 so a position past the duration never overfills the bar, which has a
            // max of 1000.
            progressPermille = (int) Math.min(1000,
                Math.round((pos * 1000.0) / Math.max(1, duration)));
            remainingSeconds = Math.max(0,
                (int) Math.ceil((duration - pos) / 1000.0));
            notifyAllListeners();
            if (playing || loading) main.postDelayed(this, 250);
        }
    };

    /**
     * Runs 3.5 s after an error. Clearing current hides the bar and makes later player callbacks
     * no-ops.
     */
    private final Runnable clearErrorTask = () -> {
        // Só limpa se o usuário não iniciou outra coisa.
        if (!playing && !loading && !errorMessage.isEmpty()) {
            current = null;
            errorMessage = "";
            notifyAllListeners();
        }
    };

    TrackPreviewPlayer(Context context, LiveRadioPlayer liveRadio) {
        // The application context is kept so the long-lived player holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
        this.liveRadio = liveRadio;
    }

    // ---- listeners ----

    void addListener(Runnable r) {
        // Null and duplicate runnables are ignored, so a listener registered twice still runs once
        // per notification.
        if (r != null && !listeners.contains(r)) listeners.add(r);
    }

    void removeListener(Runnable r) {
        listeners.remove(r);
    }

    // ---- estado ----

    boolean isActive(String videoId) {
        // False after an error even though current stays set to show the message, so the button
        // for that track offers listening again.
        return current != null && (loading || playing)
            && Objects.equals(current.videoId, videoId);
    }

    PreviewTrack current() { return current; }
    boolean isLoading() { return loading; }
    boolean isPlaying() { return playing; }
    String errorMessage() { return errorMessage; }
    int progressPermille() { return progressPermille; }
    int remainingSeconds() { return remainingSeconds; }

    void toggle(PreviewTrack track, ApiClient.RadioRequest request) {
        // An invalid id is ignored for stopping as well as starting. A different valid id starts
        // over the running preview, because start stops and clears the player first.
        if (track == null || !track.videoId.matches("^[A-Za-z0-9_-]{11}$")) return;
        if (isActive(track.videoId)) {
            stop();
            return;
        }
        if (request == null) return;
        start(track, request);
    }

    /**
     * Builds the player once and attaches one listener to it. The false argument to
     * setAudioAttributes keeps the player from handling audio focus itself.
     */
    private void ensurePlayer() {
        if (player != null) return;
        player = new ExoPlayer.Builder(context).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build(), false);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // current is null after stop, so late callbacks from the stopped player change
                // nothing.
                if (current == null) return;
                if (state == Player.STATE_BUFFERING) {
                    loading = true;
                    playing = false;
                } else if (state == Player.STATE_READY) {
                    loading = false;
                    // READY with playWhenReady off counts as not playing, while the ticker is
                    // still restarted once so the bar shows the real duration.
                    playing = player.getPlayWhenReady();
                    main.removeCallbacks(ticker);
                    main.post(ticker);
                } else if (state == Player.STATE_ENDED) {
                    // stop already notifies listeners, so the method returns to avoid a second
                    // notification.
                    stop();
                    return;
                }
                notifyAllListeners();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlayingNow) {
                if (current == null) return;
                playing = isPlayingNow;
                if (isPlayingNow) {
                    loading = false;
                    main.removeCallbacks(ticker);
                    main.post(ticker);
                }
                notifyAllListeners();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (current == null) return;
                String msg;
                Throwable cause = error.getCause();
                // HTTP status codes map to messages: 401/403 mean an expired session, 429 too many
                // previews, 404 missing on the server, and 500 or more a server failure. Any other
                // code, and any non-HTTP, non-network error, gives the generic message.
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException httpError =
                        (HttpDataSource.InvalidResponseCodeException) cause;
                    if (httpError.responseCode == 401 || httpError.responseCode == 403) {
                        msg = "Sessão expirada. Entre novamente.";
                    } else if (httpError.responseCode == 429) {
                        msg = "Muitas prévias seguidas. Aguarde instantes.";
                    } else if (httpError.responseCode == 404) {
                        msg = "Prévia não disponível no servidor. Atualize o app.";
                    } else if (httpError.responseCode >= 500) {
                        msg = "O servidor não conseguiu preparar a prévia agora.";
                    } else {
                        msg = "Prévia indisponível para esta faixa.";
                    }
                } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
                    msg = "Sem conexão para carregar a prévia.";
                } else {
                    msg = "Prévia indisponível para esta faixa.";
                }
                loading = false;
                playing = false;
                errorMessage = msg;
                // The radio comes back as soon as playback fails, even though the error stays
                // visible until clearErrorTask runs.
                restoreRadioVolume();
                main.removeCallbacks(ticker);
                notifyAllListeners();
                // Mostra o erro um pouco e depois limpa a barra.
                main.removeCallbacks(clearErrorTask);
                main.postDelayed(clearErrorTask, 3500);
            }
        });
    }

    private void start(PreviewTrack track, ApiClient.RadioRequest request) {
        // Cancels a pending error clear first; otherwise that task could fire after the new track
        // begins.
        main.removeCallbacks(clearErrorTask);
        main.removeCallbacks(ticker);
        ensurePlayer();
        // Prévia abafa o rádio.
        duckRadioVolume();

        current = track;
        loading = true;
        playing = false;
        errorMessage = "";
        progressPermille = 0;
        remainingSeconds = DEFAULT_PREVIEW_SECONDS;

        // The factory is rebuilt on each start so the request's cookie header goes with it. Map.of
        // rejects null values, so a null cookieHeader() or url-independent null header throws
        // here.
        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(HTTP)
            .setDefaultRequestProperties(Map.of(
                "Cookie", request.cookieHeader(),
                "Accept", "audio/mpeg"));
        MediaItem media = new MediaItem.Builder()
            .setUri(request.url())
            .build();
        // Stops and clears the previous item before the new source is set, so two previews never
        // overlap.
        player.stop();
        player.clearMediaItems();
        player.setMediaSource(new ProgressiveMediaSource.Factory(httpFactory)
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0))
            .createMediaSource(media));
        player.setPlayWhenReady(true);
        player.prepare();
        notifyAllListeners();
    }

    void stop() {
        main.removeCallbacks(ticker);
        main.removeCallbacks(clearErrorTask);
        // Notification happens only when something actually changed, so repeated stop calls on an
        // idle engine stay silent.
        boolean hadState = current != null || loading || playing || !errorMessage.isEmpty();
        current = null;
        loading = false;
        playing = false;
        errorMessage = "";
        progressPermille = 0;
        remainingSeconds = DEFAULT_PREVIEW_SECONDS;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        restoreRadioVolume();
        if (hadState) notifyAllListeners();
    }

    /**
     * Final teardown. The player is nulled so a later start would build a fresh one through
     * ensurePlayer.
     */
    void release() {
        stop();
        listeners.clear();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // ---- abafa o rádio ao vivo enquanto a prévia toca ----

    private void duckRadioVolume() {
        // Does nothing when the radio is absent or inactive. The savedRadioVolume < 0 guard keeps
        // a second preview from saving the already muted 0: with the radio at 70, start A saves 70
        // and sets 0, start B keeps 70, and stop restores 70.
        if (liveRadio == null || !liveRadio.active()) return;
        if (savedRadioVolume < 0) {
            savedRadioVolume = liveRadio.volume();
            liveRadio.setVolume(0);
        }
    }

    private void restoreRadioVolume() {
        // The saved level is reset to -1 before setVolume, so a re-entrant restore cannot apply it
        // twice.
        if (savedRadioVolume >= 0 && liveRadio != null) {
            int v = savedRadioVolume;
            savedRadioVolume = -1;
            liveRadio.setVolume(v);
        } else {
            savedRadioVolume = -1;
        }
    }

    private void notifyAllListeners() {
        // A copy is iterated so a listener may remove itself or others while being notified.
        for (Runnable r : new ArrayList<>(listeners)) r.run();
    }

    // ---- UI compartilhada: botão Ouvir/Parar ----

    void styleButton(Button btn, String videoId, String title) {
        // The icon, its colour and the spoken description all follow isActive for the given id.
        boolean active = isActive(videoId);
        int icon = active ? 19 : 18;
        int iconColor = active ? Ui.ACCENT : Ui.MUTED;
        btn.setCompoundDrawablesRelativeWithIntrinsicBounds(
            DranonixBrand.icon(btn.getContext(), icon,
                android.content.res.ColorStateList.valueOf(iconColor)),
            null, null, null);
        btn.setContentDescription((active ? "Parar prévia de " : "Ouvir prévia de 20 segundos de ") + title);
    }

    /**
     * Bar hidden while no track is current. It observes the engine only while attached to a
     * window.
     */
    static final class PreviewBar extends LinearLayout {
        private final MainActivity host;
        private final TrackPreviewPlayer engine;
        private final ImageView cover;
        private final TextView badgeView;
        private final TextView titleView;
        private final ProgressBar progress;
        private final Button addBtn;
        private final Button saveBtn;
        /**
         * A single instance is kept because each this::render evaluation makes a new object, and
         * removeListener must get the same one that addListener received.
         */
        private final Runnable observer = this::render;

        /**
         * Barra de prévia: capa, título, progresso e ações da faixa em prévia.
         */
        PreviewBar(MainActivity host, TrackPreviewPlayer engine) {
            super(host);
            this.host = host;
            this.engine = engine;
            setOrientation(VERTICAL);
            setBackground(Ui.shape(host, Ui.WARM, Ui.ACCENT, 14));
            int pad = Ui.dp(host, 10);
            setPadding(pad, Ui.dp(host, 8), pad, Ui.dp(host, 8));
            setVisibility(GONE);

            LinearLayout row = new LinearLayout(host);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            cover = Thumbnail.view(host, "", 40);
            Ui.round(cover, 8);
            row.addView(cover);

            LinearLayout texts = Ui.column(host);
            badgeView = Ui.bold(host, "PRÉVIA · " + TrackPreviewPlayer.DEFAULT_PREVIEW_SECONDS + "s", 11, Ui.ACCENT);
            badgeView.setLetterSpacing(0.08f);
            texts.addView(badgeView);
            titleView = Ui.bold(host, "", 13, Ui.TEXT);
            titleView.setMaxLines(1);
            titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            texts.addView(titleView);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tp.leftMargin = Ui.dp(host, 10);
            row.addView(texts, tp);

            addBtn = Ui.iconButton(host, 15, "Adicionar faixa da prévia à fila");
            // Both actions act on the engine's current track and do nothing when it has no source
            // URL.
            addBtn.setOnClickListener(v -> {
                PreviewTrack t = engine.current();
                if (t != null && !t.sourceUrl.isEmpty()) host.queuePreviewTrack(t);
            });
            row.addView(addBtn, Ui.dp(host, 40), Ui.dp(host, 40));

            saveBtn = Ui.iconButton(host, 21, "Salvar faixa da prévia em playlist");
            saveBtn.setOnClickListener(v -> {
                PreviewTrack t = engine.current();
                if (t != null && !t.sourceUrl.isEmpty()) host.openSaveToPlaylistDialog(t.sourceUrl, t.title);
            });
            row.addView(saveBtn, Ui.dp(host, 40), Ui.dp(host, 40));

            Button stopBtn = Ui.iconButton(host, 19, "Parar prévia");
            stopBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(host, 19, android.content.res.ColorStateList.valueOf(Ui.ACCENT)),
                null, null, null);
            stopBtn.setOnClickListener(v -> engine.stop());
            row.addView(stopBtn, Ui.dp(host, 40), Ui.dp(host, 40));
            addView(row);

            progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
            // The max of 1000 matches the engine's permille scale.
            progress.setMax(1000);
            progress.setProgressTintList(android.content.res.ColorStateList.valueOf(Ui.ACCENT));
            progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Ui.HAIRLINE));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 4));
            pp.topMargin = Ui.dp(host, 6);
            addView(progress, pp);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            engine.addListener(observer);
            // Renders at once so a bar attached mid-preview shows the current state without
            // waiting for the next notification.
            render();
        }

        @Override
        protected void onDetachedFromWindow() {
            engine.removeListener(observer);
            super.onDetachedFromWindow();
        }

        /**
         * Error takes precedence over loading, and loading over the countdown. A track whose title
         * is empty shows a placeholder, and a track without a thumbnail but with a valid id gets
         * an image URL built from that id.
         */
        void render() {
            PreviewTrack t = engine.current();
            if (t == null) {
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            titleView.setText(t.title.isEmpty() ? "Faixa selecionada" : t.title);
            String thumb = t.thumb;
            if (thumb.isEmpty() && t.videoId.matches("^[A-Za-z0-9_-]{11}$")) {
                thumb = "https://i.ytimg.com/vi/" + t.videoId + "/hqdefault.jpg";
            }
            // The load is skipped when the cover's tag already equals the URL, avoiding a reload
            // on every 250 ms tick.
            if (!Objects.equals(thumb, cover.getTag())) Thumbnail.load(cover, thumb);

            if (!engine.errorMessage().isEmpty()) {
                badgeView.setText(engine.errorMessage());
                badgeView.setTextColor(Ui.RED);
                progress.setIndeterminate(false);
                progress.setProgress(0);
            } else if (engine.isLoading()) {
                badgeView.setText("CARREGANDO PRÉVIA…");
                badgeView.setTextColor(Ui.ACCENT);
                progress.setIndeterminate(true);
            } else {
                badgeView.setText("PRÉVIA · " + engine.remainingSeconds() + "s");
                badgeView.setTextColor(Ui.ACCENT);
                progress.setIndeterminate(false);
                progress.setProgress(engine.progressPermille());
            }
            // Queueing needs a logged-in user inside a room; saving also requires that the user is
            // not the DJ.
            addBtn.setVisibility(host.loggedIn() && host.roomKey() != null ? VISIBLE : GONE);
            saveBtn.setVisibility(host.loggedIn() && host.roomKey() != null && !host.isDj()
                ? VISIBLE : GONE);
        }
    }
}
