/*
 * Exercises the room player as an admin through the main activity. Each test opens the full-screen
 * player or the phone listening control and taps controls by their labels. It then checks both the
 * shown text and the primary room's data on the fake server. The tests cover seeking, the
 * equalizer, AutoDJ, queue edits, saving the current track, the related and history lists,
 * previews, and listening volume. position rebuilds the playback second from the now-playing
 * timestamps, so the seek test can compare against it.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs F1–F15 (full player), J1–J4 (previews) and K1–K3 (live listening), as an admin. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTest {
    private JSONObject primary() { return room("primary"); }

    private void openPlayer() {
        loginAdmin();
        click(app, "Abrir player em tela cheia");
        // Looked up only to confirm that the full-screen player is open.
        find(app, "Recolher player");
    }

    /**
     * Returns the RoomPlayerScreen so that clicks can be limited to it when a label may also
     * appear elsewhere on the main screen. Throws if the player is closed.
     */
    private android.view.View player() {
        for (android.view.View view : all(root(app))) if (view instanceof RoomPlayerScreen) return view;
        throw new AssertionError("player closed");
    }

    /**
     * Measures from _startedAt to _pausedAt when paused, or to now while playing. For example,
     * _startedAt 1000 and _pausedAt 13500 give (13500 − 1000) / 1000 = 12.5 s.
     */
    private double position() {
        JSONObject now = primary().optJSONObject("nowPlaying");
        long end = now.optLong("_pausedAt") != 0 ? now.optLong("_pausedAt") : System.currentTimeMillis();
        return (end - now.optLong("_startedAt")) / 1000.0;
    }

    @Test public void showsTheTrackSeeksAndJumps() {
        openPlayer();
        assertTrue(textShown(app, "Never Gonna Give You Up"));
        click(app, "Avançar 10 segundos");
        waitForText("Posição atualizada.");
        // Moving forward 10 s must put the position at 10 or more.
        assertTrue(position() >= 10);
        click(app, "Voltar 10 segundos");
        // The wait also covers writeBusy dropping, so the pause tap is not made while the seek
        // write is still running.
        waitFor(() -> position() < 10 && !app.writeBusy);
        click(player(), "Pausar música na sala");
        waitForText("Pausado (sala: Rádio Principal)");
        click(app, "Recolher player");
        assertTrue(findOrNull(root(app), "Recolher player") == null);
    }

    @Test public void appliesAnEqualizerPresetAndTogglesAutoDj() throws Exception {
        openPlayer();
        click(app, "Equalizador");
        click(app, "Grave+");
        waitForText("Equalizador: Grave+");
        // Grave+ sets the bass band to 5.
        assertEquals(5, primary().getJSONObject("equalizer").getInt("bass"));
        clickStarting(app, "AutoDJ");
        waitForText("AutoDJ ligado.");
        assertTrue(primary().getJSONObject("autoDj").getBoolean("enabled"));
    }

    @Test public void shufflesReordersRemovesAndClearsTheQueue() throws Exception {
        openPlayer();
        click(app, "Embaralhar");
        waitForText("Fila embaralhada!");
        // The order after shuffling is read from the server so the test can name the first two
        // tracks.
        String first = primary().getJSONArray("queue").getJSONObject(0).getString("title");
        String second = primary().getJSONArray("queue").getJSONObject(1).getString("title");
        waitFor(() -> textShown(app, "1. " + first));
        click(app, "Opções da faixa " + second);
        popupItem("Tocar a seguir (topo)");
        waitForText("Ordem da fila atualizada.");
        assertEquals(second, primary().getJSONArray("queue").getJSONObject(0).getString("title"));
        waitFor(() -> textShown(app, "1. " + second));
        click(app, "Opções da faixa " + second);
        popupItem("Remover da fila");
        confirmDialog();
        waitForText("Removida da fila.");
        // Removing one track leaves one, so the queue held two.
        assertEquals(1, primary().getJSONArray("queue").length());
        // Waits for the app's own queue copy to match, so the clear dialog counts 1 track.
        waitFor(() -> !app.writeBusy && app.botState.queue.size() == 1);
        click(player(), "Limpar fila");
        assertTrue(dialog().isShowing());
        assertTrue(textShown(dialogView(), "Remove todas as 1 músicas pendentes da sala Rádio Principal."));
        confirmDialog();
        waitForText("Fila limpa.");
        assertEquals(0, primary().getJSONArray("queue").length());
        waitForText("A fila da sala está vazia.");
    }

    @Test public void savesTheCurrentTrackAndShowsRelatedAndHistory() throws Exception {
        openPlayer();
        click(app, "Salvar faixa atual em playlist da sala");
        waitFor(() -> dialog() != null && dialog().getListView() != null);
        // Item 0 of the playlist chooser is Favoritas da casa.
        org.robolectric.Shadows.shadowOf(dialog()).clickOnItem(0);
        waitForText("salva em Favoritas da casa");
        click(app, "Relacionadas");
        waitForText("Mix desta faixa");
        click(app, "Adicionar Hello à fila");
        confirmDialog();
        // Adding from Relacionadas must queue Hello exactly once.
        waitFor(() -> queueCount(primary(), "Hello") == 1);
        click(app, "Histórico");
        waitForText("Tocadas recentemente");
        assertTrue(textShown(app, "Bohemian Rhapsody"));
        click(app, "Adicionar Smells Like Teen Spirit à fila");
        confirmDialog();
        waitFor(() -> queueCount(primary(), "Smells Like Teen Spirit") == 1);
    }

    @Test public void previewsATrackQueuesItAndStops() {
        openPlayer();
        click(app, "Relacionadas");
        waitForText("Mix desta faixa");
        click(app, "Ouvir prévia de 20 segundos de Hello");
        // The PRÉVIA prefix appears while a preview plays and is gone once it stops.
        waitFor(() -> textShown(app, "PRÉVIA · "));
        click(app, "Adicionar faixa da prévia à fila");
        confirmDialog();
        waitFor(() -> queueCount(primary(), "Hello") == 1);
        click(app, "Parar prévia");
        waitFor(() -> !textShown(app, "PRÉVIA · "));
    }

    @Test public void listensLiveOnThePhoneAndSetsTheVolume() {
        loginAdmin();
        // The listen button is used only after it becomes enabled.
        waitFor(() -> find(app, "Ouvir no celular").isEnabled());
        click(app, "Ouvir no celular");
        waitForText("Ao vivo no celular");
        click(app, "Abrir player em tela cheia");
        SeekBar volume = (SeekBar) find(app, "Volume do áudio no celular");
        volume.setProgress(40);
        // setProgress reports the change as not from the user, so the listener is called again
        // with fromUser true, as a drag would.
        org.robolectric.Shadows.shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        idle();
        assertEquals(40, app.listeningVolume());
        // The stop button's label is matched by its start.
        clickStarting(app, "Parar de ouvir");
        waitFor(() -> !app.isListening());
    }
}
