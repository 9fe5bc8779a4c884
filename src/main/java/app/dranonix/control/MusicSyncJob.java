/*
 * Runs one background sync of the music selection each time JobScheduler starts it. A GET to the
 * server first checks the saved connection; then, on the main looper, a capture engine loads
 * YouTube Music, the result is checked against the stored identity, and send posts either a
 * snapshot of shelves or a problem code. current holds the parameters of the one running job, and
 * each asynchronous step compares against it, so work from a stopped or replaced run is dropped
 * and finish reports completion only while its run is current.
 */
package app.dranonix.control;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.dranonix.control.net.MusicSyncClient;
import app.dranonix.control.security.MusicSyncStore;
import app.dranonix.control.util.MusicSyncRules;

import org.json.JSONObject;

public final class MusicSyncJob extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile JobParameters current;
    private YouTubeCaptureEngine engine;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Only one run at a time: a start while another is active is declined by returning false.
        if (current != null) return false;
        MusicSyncStore store = new MusicSyncStore(this);
        JSONObject config = store.load();
        if (!store.enabled() || config == null) return false;
        current = parameters;
        // Network calls run on the scheduler's shared single-thread executor; returning true below
        // tells the system the job continues until jobFinished.
        MusicSyncScheduler.IO.execute(() -> {
            try {
                // The result is not read; the call only has to succeed, and a 401 rejection
                // disables sync locally without a revoke.
                MusicSyncClient.exchange(config, null, "GET");
                main.post(() -> {
                    if (current != parameters) return;
                    engine = new YouTubeCaptureEngine();
                    engine.start(this, "https://music.youtube.com/", false, new YouTubeCaptureEngine.Callback() {
                        @Override public void done(JSONObject capture) {
                            String problem = MusicSyncRules.accountProblem(
                                    capture.optBoolean("loggedIn"), config.optString("identity") ,
                                    capture.optString("identity"));
                            // If the identity check passes but the store refuses to bind this
                            // identity to the token, the run reports account-changed.
                            if (problem == null && !store.bindIdentity(config.optString("token"),
                                    capture.optString("identity"))) problem = "account-changed";
                            send(parameters, store, config, capture, problem);
                        }
                        @Override public void failed(String reason) {
                            send(parameters, store, config, null, reason);
                        }
                    });
                });
            } catch (MusicSyncClient.Rejected rejected) {
                if (rejected.status == 401) MusicSyncScheduler.disable(this, false);
                finish(parameters);
            } catch (Exception ignored) {
                finish(parameters);
            }
        });
        return true;
    }

    private void send(JobParameters parameters, MusicSyncStore store, JSONObject config,
                      JSONObject capture, String problem) {
        MusicSyncScheduler.IO.execute(() -> {
            try {
                JSONObject current = store.load();
                // Sends nothing if the token was replaced or removed, or the job stopped, during
                // capture; the finally block still finishes.
                if (current == null
                        || !current.optString("token").equals(config.optString("token"))
                        || MusicSyncJob.this.current != parameters) return;
                JSONObject body = new JSONObject();
                if (problem != null) body.put("problem", problem);
                else body.put("snapshot", new JSONObject()
                        .put("v", 1).put("shelves", capture.getJSONArray("shelves")));
                MusicSyncClient.exchange(config, body, "POST");
            } catch (MusicSyncClient.Rejected rejected) {
                if (rejected.status == 401) MusicSyncScheduler.disable(this, false);
            } catch (Exception ignored) {
            } finally {
                finish(parameters);
            }
        });
    }

    private void finish(JobParameters parameters) {
        main.post(() -> {
            if (current != parameters) return;
            if (engine != null) {
                engine.cancel();
                engine = null;
            }
            current = null;
            // false asks for no retry; the periodic job runs again at its own interval.
            jobFinished(parameters, false);
        });
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (current == parameters) {
            current = null;
            if (engine != null) {
                engine.cancel();
                engine = null;
            }
        }
        // Returning false also declines a retry of the stopped run.
        return false;
    }

    @Override
    public void onDestroy() {
        current = null;
        if (engine != null) engine.cancel();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
