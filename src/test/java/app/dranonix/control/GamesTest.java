/*
 * Drives the games tab as an admin against the test server and checks both the screen and the JSON
 * the server keeps for room "primary". openGames logs in, opens the tab and refreshes the present
 * players before a test acts. chooseKind switches the game type. Assertions read the server's
 * games object in place, and tests edit that same object to set up the next fetch.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Jobs N1–N3 (Jogos) and O1–O7 (game manager), as an admin. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest extends AppTest {
    /**
     * Returns the server's own games object for "primary", not a copy of what the app fetched, so
     * writes here reach the app on its next refresh.
     */
    private JSONObject games() throws Exception { return room("primary").getJSONObject("games"); }

    /**
     * Refreshing the present players first gives a new game players to include; "Presentes
     * confirmados." marks that the refresh is done.
     */
    private void openGames() {
        loginAdmin();
        click(app, "Jogos, aba");
        waitForText("Nenhum jogo em andamento em Rádio Principal.");
        click(app, "Atualizar presentes");
        waitForText("Presentes confirmados.");
    }

    /**
     * Picks the game-type spinner by its first entry, since the screen can hold other spinners.
     */
    private void chooseKind(int position) {
        for (View view : all(root(app)))
            if (view instanceof Spinner && "Stop por turnos".equals(((Spinner) view).getAdapter().getItem(0))) {
                Spinner spinner = (Spinner) view;
                spinner.setSelection(position);
                // The listener is called directly so the chosen kind takes effect at once; idle
                // then lets the screen redraw.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
                idle();
                return;
            }
        throw new AssertionError("no game spinner");
    }

    @Test public void followsGamesAndReportsAServerWithoutGames() {
        loginAdmin();
        click(app, "Jogos, aba");
        waitForText("Nenhum jogo em andamento em Rádio Principal.");
        assertTrue(textShown(app, "Carla venceu"));
        click(app, "Sala de destino: Rádio Principal. Toque para trocar.");
        // Item 1 of the room chooser is the second room, which this server reports as having no
        // games.
        Shadows.shadowOf(dialog()).clickOnItem(1);
        waitForText("Indisponível neste servidor.");
    }

    @Test public void savesTheRoomsGameDefaultsAndChecksRanges() throws Exception {
        openGames();
        click(app, "Configurações dos jogos");
        field(app, "Segundos por pergunta").setText("500");
        click(app, "Salvar ajustes");
        // 500 is outside 15 to 120, so saving is refused with an error on the field.
        assertTrue(String.valueOf(field(app, "Segundos por pergunta").getError()).contains("use um número entre 15 e 120"));
        field(app, "Segundos por pergunta").setText("45");
        click(app, "Salvar ajustes");
        waitForText("Ajustes de jogos salvos");
        assertEquals(45, games().getJSONObject("settings").getInt("questionSeconds"));
    }

    @Test public void createsAStopGameRemovesAndApprovesPlayersJudgesAndCancels() throws Exception {
        openGames();
        click(app, "Começar partida");
        waitForText("Partida iniciada.");
        JSONObject active = games().getJSONObject("active");
        assertEquals("stop", active.getString("kind"));
        // A new stop game takes all four present players.
        assertEquals(4, active.getJSONArray("players").length());
        JSONObject carla = null;
        // Keeps the server's own entry for id "1001", so later checks see the server flip its
        // active flag.
        for (int i = 0; i < 4; i++)
            if (active.getJSONArray("players").getJSONObject(i).getString("cid").equals("1001")) carla = active.getJSONArray("players").getJSONObject(i);
        String remove = "Retirar #" + carla.getInt("number") + " Carla";
        waitForText(remove);
        click(app, remove);
        waitForText("Carla saiu da partida.");
        assertFalse(carla.getBoolean("active"));
        click(app, "Aprovar entrada: Carla");
        waitForText("Carla entrou na partida.");
        assertTrue(carla.getBoolean("active"));
        assertNotNull(findOrNull(root(app), "#" + carla.getInt("number") + " Carla"));
        // Plants a pending review with one category in the server's stop state, so the next
        // refresh shows the clock paused on that answer.
        active.getJSONObject("stop").put("review", new JSONObject().put("answer", "Tubarão").put("checking", false)
                .put("candidates", new JSONArray().put(new JSONObject().put("label", "Filmes").put("index", 0))));
        click(app, "Atualizar jogos");
        waitForText("Tempo pausado: Tubarão");
        click(app, "Aceitar como Filmes");
        waitForText("Resposta aceita.");
        assertFalse(active.getJSONObject("stop").has("review"));
        click(app, "Cancelar jogo");
        confirmDialog();
        waitForText("Jogo cancelado");
        assertNull(games().optJSONObject("active"));
        // Cancelling removes the active game and records it first in the recent list with the
        // admin's summary.
        assertEquals("Cancelada pela administração", games().getJSONArray("recent").getJSONObject(0).getString("summary"));
    }

    @Test public void preparesAGameAndStartsIt() throws Exception {
        openGames();
        chooseKind(3);
        // Preparing the kind at position 3 leaves the game in the lobby phase until it is started
        // by hand.
        click(app, "Só preparar");
        waitForText("Partida preparada.");
        assertEquals("lobby", games().getJSONObject("active").getString("phase"));
        // The start button exists and is enabled only after the prepared game is loaded again, so
        // wait for both.
        waitFor(() -> findOrNull(root(app), "Começar partida") != null && find(app, "Começar partida").isEnabled());
        click(app, "Começar partida");
        waitForText("Partida iniciada.");
        assertEquals("running", games().getJSONObject("active").getString("phase"));
        waitForText("Clima: festa");
    }

    @Test public void playerCountRulesGateCreation() throws Exception {
        // Raising the city game's minimum to 5 before the tab loads makes the kind at position 6
        // ask for 5 to 8 players, which is more than the four present, so start stays disabled.
        games().getJSONObject("cityLimits").put("min", 5);
        openGames();
        chooseKind(6);
        waitForText("De 5 a 8 jogadores");
        assertFalse(find(app, "Começar partida").isEnabled());
        chooseKind(0);
        // With the selection cleared no players remain, so start is disabled for the first kind
        // too.
        click(app, "Limpar seleção");
        assertFalse(find(app, "Começar partida").isEnabled());
    }
}
