/*
 * Drives the Música tab and the room playlist screens as an admin against the test server. It
 * covers search and its filters, adding and playing tracks, saving to room playlists, the room
 * queue and import batches, and account playlists. Actions on the room are confirmed in a dialog.
 * The assertions then read the room's queue, playlists or batches from the server data, counting
 * titles with queueCount. Several tests seed server JSON before opening the tab so the first fetch
 * loads it.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Jobs E1–E12 (Música) and G1–G11, H1–H3 (room playlists and batches), as an admin. */
@RunWith(RobolectricTestRunner.class)
public class MusicTabTest extends AppTest {
    /**
     * Waits until the music tab is really shown, since clicks before that would miss its views.
     */
    private void openMusic() {
        loginAdmin();
        click(app, "Música, aba");
        waitFor(() -> app.isMusicTabVisible());
    }

    @Test public void searchesAddsAndPlaysTracks() throws Exception {
        // Six earlier requests: the newest ones are the rows the app shows.
        for (int i = 0; i < 6; i++) room("primary").getJSONArray("jobs").put(new JSONObject().put("key", "antigo-" + i)
                .put("finished", true).put("items", new JSONArray().put(new JSONObject().put("status", "queued").put("title", "Antiga"))));
        openMusic();
        field(app, "Título, artista, trecho ou link").setText("q");
        click(app, "Buscar música");
        // One character is refused with an error on the field.
        assertEquals("Digite ao menos 2 caracteres.", String.valueOf(field(app, "Título, artista, trecho ou link").getError()));
        field(app, "Título, artista, trecho ou link").setText("queen");
        click(app, "Buscar música");
        waitForText("1 resultado(s).");
        click(app, "Adicionar Bohemian Rhapsody à fila de Rádio Principal");
        // The confirmation names the target room before anything is queued.
        assertTrue(textShown(dialogView(), "Sala: Rádio Principal"));
        confirmDialog();
        waitFor(() -> queueCount(room("primary"), "Bohemian Rhapsody") == 1);
        // The request row counts confirmed items, so after this add it reads one.
        waitForText("Bohemian Rhapsody · 1 confirmada(s)");
        click(app, "Tocar Bohemian Rhapsody agora na sala Rádio Principal");
        confirmDialog();
        waitFor(() -> "Bohemian Rhapsody".equals(room("primary").optJSONObject("nowPlaying").optString("title")));
        field(app, "Título, artista, trecho ou link").setText("fantasy");
        click(app, "Buscar música");
        // "fantasy" matches by an excerpt, not a title, and the result is labelled as such.
        waitForText("Trecho encontrado");
        field(app, "Título, artista, trecho ou link").setText("zzzz");
        click(app, "Buscar música");
        waitForText("Nada encontrado para “zzzz”.");
    }

    @Test public void searchesAndOpensAPublicPlaylist() {
        openMusic();
        click(app, "Filtro da busca: Faixas");
        // With the public playlist filter the search field asks for a playlist name instead.
        popupItem("Playlists públicas");
        field(app, "Nome da playlist").setText("rock");
        click(app, "Buscar música");
        waitForText("Clássicos do rock");
        click(app, "Abrir playlist Clássicos do rock");
        waitForText("Smells Like Teen Spirit");
    }

    @Test public void savesAResultIntoANewAndAnExistingRoomPlaylist() throws Exception {
        openMusic();
        field(app, "Título, artista, trecho ou link").setText("adele");
        click(app, "Buscar música");
        waitForText("1 resultado(s).");
        clickRow(app, "Hello");
        popupItem("Salvar em playlist da sala");
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
        // Item 0 is the existing playlist, and the saved track is appended at its end.
        Shadows.shadowOf(dialog()).clickOnItem(0);
        waitForText("“Hello” salva em Favoritas da casa");
        JSONArray tracks = room("primary").getJSONArray("playlists").getJSONObject(0).getJSONArray("tracks");
        assertEquals("Hello", tracks.getJSONObject(tracks.length() - 1).getString("title"));
        clickRow(app, "Hello");
        popupItem("Salvar em playlist da sala");
        // The list now has two items: the existing playlist, and at index 1 an entry that asks for
        // a new playlist's name.
        waitFor(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == 2);
        Shadows.shadowOf(dialog()).clickOnItem(1);
        field(dialogView(), "Nome da nova playlist").setText("Noite");
        confirmDialog();
        waitForText("Salva em “Noite”!");
        assertEquals("Hello", room("primary").getJSONArray("playlists").getJSONObject(1).getJSONArray("tracks").getJSONObject(0).getString("title"));
    }

    @Test public void showsTheQueueAndRemovesATrack() throws Exception {
        openMusic();
        clickStarting(app, "Fila da sala");
        waitForText("Tocando: Never Gonna Give You Up");
        click(app, "Remover Despacito da fila de Rádio Principal");
        confirmDialog();
        waitForText("Removida da fila");
        assertEquals(0, queueCount(room("primary"), "Despacito"));
    }

    @Test public void libraryHomeShowsDranonixSuggestions() {
        openMusic();
        waitForText("Sugestões da Dranonix");
        assertTrue(textShown(app, "Despacito"));
    }

    @Test public void roomPlaylistsAreCreatedFilledRenamedSentAndDeleted() throws Exception {
        loginAdmin();
        click(app, "Mais, aba");
        click(app, "Playlists e importação");
        waitForText("Favoritas da casa");
        click(app, "+ Nova");
        field(dialogView(), "Ex.: Pagode da madrugada").setText("Pagode");
        confirmDialog();
        waitForText("Playlist criada: Pagode");
        waitFor(() -> findOrNull(root(app), "Pagode") != null);
        clickRow(app, "Pagode");
        click(app, "+ Música");
        field(dialogView(), "Nome da música, artista ou link do YouTube").setText("ed sheeran");
        confirmDialog();
        waitForText("Música adicionada à playlist Pagode");
        // The new playlist is second in the room's list; this is the server's own object, so the
        // later rename shows up in it.
        JSONObject pagode = room("primary").getJSONArray("playlists").getJSONObject(1);
        assertEquals("Shape of You", pagode.getJSONArray("tracks").getJSONObject(0).getString("title"));
        click(app, "Renomear");
        field(dialogView(), "Novo nome").setText("Pagode da madrugada");
        confirmDialog();
        waitForText("Playlist renomeada para Pagode da madrugada");
        assertEquals("Pagode da madrugada", pagode.getString("name"));
        // "Enviar tudo" is enabled only once the playlist's tracks are loaded, so wait for it.
        waitFor(() -> find(app, "Enviar tudo").isEnabled());
        click(app, "Enviar tudo");
        confirmDialog();
        waitForText("Playlist recebida em lote.");
        assertEquals(1, queueCount(room("primary"), "Shape of You"));
        click(app, "Excluir playlist Pagode da madrugada");
        confirmDialog();
        waitForText("Playlist excluída.");
        assertEquals(1, room("primary").getJSONArray("playlists").length());
    }

    @Test public void sendsSelectedTracksAndCountsOnlyTracksStillSelected() throws Exception {
        loginAdmin();
        click(app, "Mais, aba");
        click(app, "Playlists e importação");
        waitForText("Favoritas da casa");
        clickRow(app, "Favoritas da casa");
        click(app, "Selecionar Hello");
        // The button label counts the selected tracks, and the confirmation title repeats that
        // count.
        click(app, "Enviar selecionadas (1)");
        assertEquals("Enviar 1 selecionadas?", String.valueOf(Shadows.shadowOf(dialog()).getTitle()));
        confirmDialog();
        waitForText("Playlist recebida em lote.");
        assertEquals(1, queueCount(room("primary"), "Hello"));
        assertEquals(0, queueCount(room("primary"), "Shape of You"));
        // Sending clears the selection, so the button reads zero and is disabled.
        assertFalse(find(app, "Enviar selecionadas (0)").isEnabled());
        // A selected track removed from the playlist leaves the selection with it.
        click(app, "Selecionar Hello");
        click(app, "Mais opções para Hello");
        popupItem("Remover desta playlist");
        waitFor(() -> findOrNull(root(app), "Selecionar Hello") == null);
        click(app, "Selecionar Shape of You");
        click(app, "Selecionar Shape of You");
        assertFalse(find(app, "Enviar selecionadas (0)").isEnabled());
    }

    @Test public void importsAPublicPlaylistLinkIntoTheQueue() throws Exception {
        loginAdmin();
        click(app, "Mais, aba");
        click(app, "Playlists e importação");
        click(app, "Importar link (YouTube ou Spotify)");
        field(dialogView(), "https://youtube.com/playlist?list=... ou open.spotify.com/playlist/...")
                .setText("https://www.youtube.com/playlist?list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI");
        confirmDialog();
        // The dialog title starts with the playlist's name once the link is resolved; confirming
        // sends its four tracks as one batch.
        waitFor(() -> dialog() != null && String.valueOf(Shadows.shadowOf(dialog()).getTitle()).startsWith("Pop para dançar"));
        confirmDialog();
        waitForText("4 faixas enviadas em lote para Rádio Principal.");
        assertEquals(1, queueCount(room("primary"), "Uptown Funk"));
    }

    @Test public void batchesShowCountsRetryFailedTracksAndCancelPendingOnes() throws Exception {
        JSONArray batches = room("primary").getJSONArray("batches");
        // A finished batch: one track queued and one failed, and the failed one's video is not yet
        // in the catalog.
        batches.put(new JSONObject("{\"id\":\"lote-1\",\"playlistName\":\"Importada\",\"finished\":true,\"attempt\":1,"
                + "\"counts\":{\"total\":2,\"verified\":2,\"preparing\":0,\"added\":1,\"unavailable\":1,\"retryable\":1},"
                + "\"items\":[{\"title\":\"Hello\",\"status\":\"queued\"},"
                + "{\"title\":\"Nova\",\"status\":\"failed\",\"url\":\"https://www.youtube.com/watch?v=NovaFaixa01\"}]}"));
        openMusic();
        clickStarting(app, "Fila da sala");
        waitForText("Importada · 2 de 2 verificadas");
        assertTrue(textShown(app, "0 em preparo · 1 adicionadas · 0 duplicadas · 1 indisponíveis"));
        // Putting the failed video into the catalog lets the retry find it and queue it.
        server.api.data.getJSONArray("catalog").put(new JSONObject().put("sourceId", "NovaFaixa01").put("title", "Nova")
                .put("channel", "Banda").put("durationSeconds", 200));
        click(app, "Tentar novamente as faixas com falha de Importada");
        waitForText("Retomando faixas com falha. Acompanhe a fila.");
        assertEquals(1, queueCount(room("primary"), "Nova"));
        // A second, unfinished batch with one preparing track; its cancel button appears only
        // after a poll loads it.
        batches.put(new JSONObject("{\"id\":\"lote-2\",\"playlistName\":\"Em preparo\",\"finished\":false,\"attempt\":1,"
                + "\"counts\":{\"total\":1,\"verified\":0},\"items\":[{\"title\":\"Longa\",\"status\":\"preparing\"}]}"));
        waitPolling(() -> findOrNull(root(app), "Cancelar faixas pendentes de Em preparo") != null);
        click(app, "Cancelar faixas pendentes de Em preparo");
        confirmDialog();
        waitForText("Faixas pendentes canceladas; as já adicionadas continuam na fila.");
        // Cancelling marks pending items "cancelled" on the server, and the button goes away once
        // a later poll shows nothing pending.
        assertEquals("cancelled", batches.getJSONObject(1).getJSONArray("items").getJSONObject(0).getString("status"));
        waitPolling(() -> findOrNull(root(app), "Cancelar faixas pendentes de Em preparo") == null);
    }

    @Test public void accountPlaylistsPageOpenAndAreAddedWhole() {
        openMusic();
        click(app, "Playlists");
        waitForText("Playlists da conta");
        // Account playlists load in pages, and "Mais playlists" fetches the next one, which holds
        // "Viagem".
        waitFor(() -> findOrNull(root(app), "Mais playlists") != null);
        click(app, "Mais playlists");
        waitForText("Viagem");
        click(app, "Abrir playlist Minhas favoritas");
        waitForText("See You Again");
        // Queues every track of the open playlist in the room at once.
        click(app, "Adicionar todas à rádio");
        confirmDialog();
        waitFor(() -> queueCount(room("primary"), "Perfect") == 1 && queueCount(room("primary"), "See You Again") == 1);
    }
}
