/*
 * Tests the automatic YouTube Music sync. Connecting pairs the device with the server, saves the
 * pairing in MusicSyncStore and schedules a periodic and an immediate job in JobScheduler. runJob
 * starts MusicSyncJob directly with a job id, as the scheduler would when the job is due. The
 * tests then check what the job reports to the server's "syncDevices" list and how the app's
 * status line follows.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.dranonix.control.net.MusicSyncClient;
import app.dranonix.control.security.MusicSyncStore;

/** Jobs L1–L4 (automatic YouTube Music sync) and M1–M2 (the background job), as an admin. */
@RunWith(RobolectricTestRunner.class)
public class MusicSyncTest extends AppTest {
    /**
     * Returns the server's paired devices, or null when that list is absent.
     */
    private JSONArray devices() { return server.api.data.optJSONArray("syncDevices"); }

    private void connect() {
        loginAdmin();
        click(app, "Música, aba");
        click(app, "Sua conexão do YouTube Music");
        // Pairing is complete only when the server lists one device and the phone has saved the
        // pairing.
        waitFor(() -> devices().length() == 1 && new MusicSyncStore(app).load() != null);
        waitForText("YouTube Music · atualização automática");
    }

    /** What JobScheduler does when a scheduled job is due: starts MusicSyncJob with its id. */
    private ServiceController<MusicSyncJob> runJob(int id) {
        ServiceController<MusicSyncJob> job = Robolectric.buildService(MusicSyncJob.class).create();
        // Only the job id is set; every other field is null, zero or false.
        JobParameters parameters = new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
        // onStartJob returning true means the job keeps working after the call returns.
        assertTrue(job.get().onStartJob(parameters));
        return job;
    }

    @Test public void connectsByItselfShowsStatusAndSchedulesTheJob() throws Exception {
        connect();
        JSONObject pairing = new MusicSyncStore(app).load();
        assertEquals(server.url(), pairing.getString("server"));
        assertEquals("admin", pairing.getString("principal"));
        // The token carries the device id between dots, which ties it to the server's device
        // entry.
        assertTrue(pairing.getString("token").contains("." + devices().getJSONObject(0).getString("id") + "."));
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(MusicSyncScheduler.PERIODIC));
        assertNotNull(scheduler.getPendingJob(MusicSyncScheduler.IMMEDIATE));
        waitPolling(() -> textShown(app, "Conectado. Preparando sua primeira seleção…"));
        // What MusicSyncJob sends after a capture that found the account's selection.
        MusicSyncClient.exchange(new MusicSyncStore(app).load(), new JSONObject().put("snapshot",
                new JSONObject().put("v", 1).put("shelves", new JSONArray())), "POST");
        // The status line writes the date as dd/MM in the device locale; matching up to the
        // trailing space leaves the time out.
        String today = new SimpleDateFormat("dd/MM", Locale.getDefault()).format(new Date());
        waitPolling(() -> textShown(app, "Última seleção: " + today + " "));
    }

    @Test public void theJobChecksItsTokenAndReportsWhatTheCaptureFound() throws Exception {
        connect();
        runJob(MusicSyncScheduler.IMMEDIATE);
        // Robolectric's WebView can't reach YouTube Music, so the capture reports "unavailable".
        waitFor(() -> "unavailable".equals(devices().optJSONObject(0).optString("problem")));
        waitPolling(() -> textShown(app, "O Music não respondeu. A Dranonix tentará de novo automaticamente."));
        waitForText("Sua conta precisa de atenção");
    }

    @Test public void aRevokedTokenDisablesTheConnectionLocally() throws Exception {
        connect();
        // The server revokes the token; the device's listing, which the status line reads, stays.
        devices().optJSONObject(0).put("_token", "revoked");
        // Running the periodic job with a revoked token must clear the local pairing and cancel
        // the periodic job.
        runJob(MusicSyncScheduler.PERIODIC);
        waitFor(() -> !new MusicSyncStore(app).enabled()
                && app.getSystemService(JobScheduler.class).getPendingJob(MusicSyncScheduler.PERIODIC) == null);
        assertNull(new MusicSyncStore(app).load());
    }

    @Test public void turningItOffRevokesTheDevice() {
        connect();
        click(app, "Desativar atualização automática");
        confirmDialog();
        // Turning the sync off removes the device on the server as well as locally, and
        // reconnecting pairs a new one.
        waitFor(() -> devices().length() == 0);
        assertFalse(new MusicSyncStore(app).enabled());
        waitForText("YouTube Music · desconectado");
        click(app, "Conectar atualização automática");
        waitFor(() -> devices().length() == 1 && new MusicSyncStore(app).load() != null);
    }
}
