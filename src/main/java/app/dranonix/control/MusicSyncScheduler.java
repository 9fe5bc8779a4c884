/*
 * Schedules and cancels the two JobScheduler jobs that run MusicSyncJob, and owns the
 * single-thread executor that this code and the job use for server calls, so those calls run one
 * at a time in order. schedule adds jobs only for an enabled store with a saved connection;
 * disable turns the store off, cancels both jobs and can revoke the connection on the server.
 */
package app.dranonix.control;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import app.dranonix.control.net.MusicSyncClient;
import app.dranonix.control.security.MusicSyncStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MusicSyncScheduler {
    static final int PERIODIC = 73140;
    static final int IMMEDIATE = 73141;
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static void schedule(Context context, boolean immediate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        MusicSyncStore store = new MusicSyncStore(context);
        if (!store.enabled() || store.load() == null) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName job = new ComponentName(context, MusicSyncJob.class);
        // Checks for a pending job first, because scheduling the same id again would replace it
        // and restart its 15-minute period with 5-minute flex.
        if (scheduler.getPendingJob(PERIODIC) == null)
            scheduler.schedule(new JobInfo.Builder(PERIODIC, job)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000L, 5 * 60_000L)
                    .setPersisted(true).build());
        // The one-off job needs any network and waits at least one second.
        if (immediate && scheduler.getPendingJob(IMMEDIATE) == null)
            scheduler.schedule(new JobInfo.Builder(IMMEDIATE, job)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1_000).build());
    }

    static void disable(Context context, boolean revoke) {
        MusicSyncStore store = new MusicSyncStore(context);
        JSONObject config = store.load();
        // The connection is read before store.disable so the DELETE below can still use it; errors
        // from the revoke are ignored.
        store.disable();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(IMMEDIATE);
        if (revoke && config != null) IO.execute(() -> {
            try {
                MusicSyncClient.exchange(config, null, "DELETE");
            } catch (Exception ignored) {
            }
        });
    }
}
