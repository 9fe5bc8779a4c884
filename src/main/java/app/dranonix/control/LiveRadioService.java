/*
 * Plays a live MP3 stream from a media session service. onCreate builds the ExoPlayer and the
 * session. In-app callers bind with LOCAL_BIND to reach the service object directly, call
 * startListening with a request carrying the URL and cookie, and receive updates through one
 * observer runnable. A player listener turns playback events into a status string, reconnects once
 * when the stream ends and stops on errors. stopWith is the shared teardown path: it resets state,
 * cancels the delayed reconnect and stops the service.
 */
package app.dranonix.control;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import app.dranonix.control.net.ApiClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class LiveRadioService extends MediaSessionService {
    static final String LOCAL_BIND = "app.dranonix.control.LIVE_RADIO_LOCAL";
    /**
     * Redirects are not followed, so a redirect response reaches the player as a failed load. The
     * connect timeout is 10 s and the read timeout 16 s.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(16, TimeUnit.SECONDS).build();
    private final LocalBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private MediaSession session;
    private Runnable observer;
    private String room;
    private String status = "";
    private int volume = 100;
    private boolean active;
    /**
     * Reset by every startListening, so each listening session gets exactly one reconnect after
     * the stream ends.
     */
    private boolean retriedEnd;

    @Override public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        // The second argument makes the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        // Unplugging headphones pauses playback, which the listener then reports as "Pausado no
        // celular".
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(new Player.Listener() {
            @Override public void onEvents(Player current, Player.Events events) {
                // Events caused by stopWith arrive after active is cleared, and this check keeps
                // them from overwriting the final status.
                if (!active) return;
                if (current.getPlaybackState() == Player.STATE_ENDED) {
                    // A live stream that ends is reconnected once before giving up
                    if (!retriedEnd) {
                        retriedEnd = true;
                        status = "Reconectando ao vivo…";
                        // After one second the stream is prepared again from its live default
                        // position. The active check and the callback removal in stopWith keep a
                        // stopped session from restarting.
                        main.postDelayed(() -> {
                            if (active) { player.seekToDefaultPosition(); player.prepare(); }
                        }, 1_000);
                    }
                    else stopWith("O sinal terminou. Toque para ouvir ao vivo novamente.");
                } else if (!current.getPlayWhenReady()) {
                    status = "Pausado no celular";
                } else {
                    // Playing gives "live". Ready but not playing, for example after losing audio
                    // focus, gives "waiting". Buffering or idle gives "connecting".
                    status = current.isPlaying() ? "Ao vivo no celular"
                        : current.getPlaybackState() == Player.STATE_READY
                            ? "Aguardando o áudio do celular…" : "Conectando ao vivo…";
                }
                notifyObserver();
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (!active) return;
                Throwable cause = error.getCause();
                // Only an HTTP 401 counts as an expired session. Any other code, a timeout or a
                // wrong content type gives the generic message.
                String message = cause instanceof HttpDataSource.InvalidResponseCodeException http
                    && http.responseCode == 401
                    ? "Sessão expirada. Entre novamente para ouvir."
                    : "Sinal indisponível. Toque para tentar novamente.";
                stopWith(message);
            }
        });
        session = new MediaSession.Builder(this, player).build();
        addSession(session);
    }
    // In-app clients bind with LOCAL_BIND and get direct access; others get the media session binder
    @Override public IBinder onBind(Intent intent) {
        IBinder normal = super.onBind(intent);
        // The session binder is still created for every bind but is returned only to non-local
        // callers.
        return intent != null && LOCAL_BIND.equals(intent.getAction()) ? binder : normal;
    }
    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) { return session; }

    void setObserver(Runnable value) { observer = value; }
    /**
     * The identity check stops an older client's disconnect from removing a newer client's
     * observer.
     */
    void clearObserver(Runnable value) { if (observer == value) observer = null; }
    boolean active() { return active; }
    String room() { return room; }
    String status() { return status; }
    int volume() { return volume; }
    /**
     * The player takes a 0..1 gain, so 50 becomes 0.5f.
     */
    void setVolume(int value) { volume = Math.max(0, Math.min(100, value)); player.setVolume(volume / 100f); }

    void startListening(ApiClient.RadioRequest request, String roomId) {
        if (active || request == null || roomId == null) return;
        // The cookie authenticates the stream request. A response whose content type does not
        // start with audio/mpeg is rejected as a load error.
        DataSource.Factory source = new OkHttpDataSource.Factory(HTTP)
            .setDefaultRequestProperties(Map.of(
                "Cookie", request.cookieHeader(),
                "Accept", "audio/mpeg"))
            .setContentTypePredicate(type -> type != null && type.startsWith("audio/mpeg"));
        MediaItem item = new MediaItem.Builder()
            .setUri(request.url())
            .setMediaMetadata(new MediaMetadata.Builder().setTitle("Dranonix — rádio ao vivo").build())
            .build();
        // State is set before prepare so the listener events from prepare pass the active check.
        room = roomId; active = true; retriedEnd = false; status = "Conectando ao vivo…";
        player.setVolume(volume / 100f);
        player.setMediaSource(new ProgressiveMediaSource.Factory(source)
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(1))
            .createMediaSource(item));
        player.setPlayWhenReady(true); player.prepare();
        notifyObserver();
    }

    void stopListening() { stopWith(""); }

    private void stopWith(String finalStatus) {
        active = false; room = null; status = finalStatus;
        // Cancels a reconnect still waiting from the ended-stream handler.
        main.removeCallbacksAndMessages(null);
        player.stop(); player.clearMediaItems();
        pauseAllPlayersAndStopSelf();
        notifyObserver();
    }

    private void notifyObserver() { if (observer != null) observer.run(); }

    @Override public void onDestroy() {
        // The observer is cleared first so events raised while releasing the player do not call
        // back into the UI.
        observer = null; main.removeCallbacksAndMessages(null);
        if (session != null) { session.release(); session = null; }
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    final class LocalBinder extends Binder {
        LiveRadioService service() { return LiveRadioService.this; }
    }
}
