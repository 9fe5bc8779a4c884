/*
 * Wraps the bound LiveRadioService for the app's UI. The constructor binds with the local action.
 * Until the binder arrives, start is kept as a pending request and stop as a flag, and the
 * connection callback replays both. The getters read the pending request first, then the live
 * service, then local fallbacks, so the UI shows "connecting" while binding is still underway.
 * State changes are reported through the changed runnable, and disconnect unbinds and detaches
 * that runnable.
 */
package app.dranonix.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.dranonix.control.net.ApiClient;

final class LiveRadioPlayer {
    private final Context context;
    private final Runnable changed;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder from a bind without the local action is not the local binder. The queued
            // request is dropped, and the non-empty error makes later start calls refuse to queue.
            if (!(binder instanceof LiveRadioService.LocalBinder local)) {
                pending = null; pendingRoom = null; connectionError = "Não consegui abrir o player."; changed.run(); return;
            }
            service = local.service(); connectionError = ""; service.setObserver(changed);
            // The early stop is applied before any pending start, so a stop followed by a new
            // start still ends up playing.
            if (stopOnConnect) { stopOnConnect = false; service.stopListening(); }
            // Start a request that arrived before the service was bound
            if (pending != null) {
                var localPending = pending; var localRoom = pendingRoom; pending = null; pendingRoom = null;
                // The stored volume is applied first so the stream starts at the level chosen
                // before binding.
                service.setVolume(volume); service.startListening(localPending, localRoom);
            }
            changed.run();
        }
        // The bound flag stays true, so start may queue a request again while the service is gone.
        @Override public void onServiceDisconnected(ComponentName name) { service = null; changed.run(); }
    };
    private LiveRadioService service;
    private ApiClient.RadioRequest pending;
    private String pendingRoom;
    private int volume = 100;
    private String connectionError = "";
    private boolean bound;
    private boolean stopOnConnect;

    LiveRadioPlayer(Context context, Runnable changed) {
        this.context = context.getApplicationContext(); this.changed = changed;
        bound = this.context.bindService(new Intent(this.context, LiveRadioService.class)
            .setAction(LiveRadioService.LOCAL_BIND), connection, Context.BIND_AUTO_CREATE);
    }
    boolean active() { return pending != null || (service != null && service.active()); }
    String room() { return pending != null ? pendingRoom : service == null ? null : service.room(); }
    String status() { return pending != null ? "Conectando ao vivo…" : service == null ? connectionError : service.status(); }
    int volume() { return service == null ? volume : service.volume(); }
    /**
     * The value is clamped to 0..100 (150 becomes 100, -5 becomes 0) and kept here so it survives
     * until the service is bound.
     */
    void setVolume(int value) { volume = Math.max(0, Math.min(100, value)); if (service != null) service.setVolume(volume); }
    void start(ApiClient.RadioRequest request, String roomId) {
        if (active() || request == null || roomId == null) return;
        if (service != null) { service.startListening(request, roomId); return; }
        // If binding failed or returned the wrong binder, the request is silently ignored.
        if (bound && connectionError.isEmpty()) { pending = request; pendingRoom = roomId; changed.run(); }
    }
    void stop() {
        pending = null; pendingRoom = null;
        if (service != null) service.stopListening();
        else if (bound) stopOnConnect = true;
        changed.run();
    }
    /**
     * Stops only observing and binding. Playback is not stopped here, and the observer is removed
     * only if it is still this player's runnable.
     */
    void disconnect() {
        pending = null; pendingRoom = null;
        if (service != null) service.clearObserver(changed);
        if (bound) { context.unbindService(connection); bound = false; }
        service = null;
    }
}
