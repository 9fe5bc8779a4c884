/*
 * Shows the current room's saved playlists as a list and, once one is opened, as a detail screen
 * with search, per-track selection and preview. The view rebuilds one inner column from scratch on
 * each render. Fields hold the shared state: the playlists fetched through host.call, openedId
 * choosing list or detail, filterQuery and selectedTrackIds for the opened playlist, and seq,
 * which lets load drop stale responses. Changes go through host.write, and most pass load as their
 * final callback, which refetches and re-renders. External YouTube or Spotify links are mapped by
 * a server call, and the user picks tracks to queue in bulk or to save into a room playlist.
 */
package app.dranonix.control;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.dranonix.control.net.Models;
import app.dranonix.control.util.Format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses its MainActivity both as the Android context and as the source of login, room, DJ, busy and
 * bot state. Every visibility gate checks loggedIn, roomKey and isDj.
 */
final class RoomPlaylistsView extends LinearLayout {
    private final MainActivity host;
    private final LinearLayout body;
    /**
     * Replaced as a whole on each successful load. Its order is the display order and also the
     * index order used by the save-to-playlist dialog.
     */
    private final List<Models.RoomPlaylist> playlists = new ArrayList<>();
    /**
     * Maps an enqueue request key to its receipt UUID. An entry is removed only in the final
     * callback that enqueuePlaylist passes to host.write.
     */
    private final Map<String,String> pendingReceipts = new HashMap<>();
    /**
     * Holds track ids of the opened playlist only. Opening or closing the detail view clears it,
     * and a reload trims it to ids the playlist still contains.
     */
    private final Set<String> selectedTrackIds = new LinkedHashSet<>();
    /**
     * These three lists are parallel by index. trackRow appends to all three together, and render
     * and renderTracks clear all three together, so refreshPreviewButtons can walk them in step.
     */
    private final List<Button> previewButtons = new ArrayList<>();
    private final List<String> previewIds = new ArrayList<>();
    private final List<String> previewTitles = new ArrayList<>();
    /**
     * Kept in a field so the same instance goes to addListener and removeListener. A fresh method
     * reference each time would not be removed.
     */
    private final Runnable previewObserver = this::refreshPreviewButtons;
    /**
     * Bumped by load and reset. Each load captures its own value, and its callbacks act only while
     * that value is still current.
     */
    private int seq;
    private boolean loading;
    /**
     * loadedRoom is the room key of the last successful load. openedId null means the list view is
     * shown. error holds the last load failure message and is cleared when a load starts.
     */
    private String loadedRoom, openedId, error;
    private String filterQuery = "";

    /**
     * body is the only child, so render can drop and rebuild everything by clearing it.
     */
    RoomPlaylistsView(MainActivity host) {
        super(host);
        this.host = host;
        setOrientation(VERTICAL);
        body = Ui.column(host);
        addView(body);
    }

    /**
     * The styles are refreshed right after registering because the player may have changed state
     * while this view was detached and not listening.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        host.previewPlayer().addListener(previewObserver);
        refreshPreviewButtons();
    }

    /**
     * Unregisters before super so the player does not keep calling into a detached view.
     */
    @Override protected void onDetachedFromWindow() {
        host.previewPlayer().removeListener(previewObserver);
        super.onDetachedFromWindow();
    }


    /**
     * With force false, cached data is only re-rendered when it belongs to the same room and no
     * load is in flight. A call made while loading therefore starts a new load, and the bumped seq
     * makes the earlier response be ignored.
     */
    void ensureLoaded(boolean force) {
        // Hidden for DJs and without a room or login.
        if (!host.loggedIn() || host.roomKey() == null || host.isDj()) { setVisibility(GONE); return; }
        setVisibility(VISIBLE);
        String room = host.roomKey();
        if (!force && room.equals(loadedRoom) && !loading) render();
        else load();
    }

    void reset() {
        // Incrementing seq makes any response still in flight be discarded when it arrives.
        seq++; loading = false; loadedRoom = null; openedId = null; filterQuery = ""; selectedTrackIds.clear(); error = null;
        playlists.clear();
        render();
    }

    /**
     * Returns true only when a detail view was open and has been closed, so the caller knows the
     * back press was used.
     */
    boolean handleBack() {
        if (openedId == null) return false;
        openedId = null; filterQuery = ""; selectedTrackIds.clear(); render(); return true;
    }

    void load() {
        String room = host.roomKey();
        // Same gate as ensureLoaded, but this method returns quietly without changing visibility.
        if (!host.loggedIn() || room == null || host.isDj()) return;
        // This render shows the loading text only when no playlists are cached, so a refresh
        // leaves the old list on screen.
        int me = ++seq; loading = true; error = null; render();
        host.call(true, api -> api.playlists(room), loaded -> {
            // Ignore responses from superseded loads.
            if (me != seq) return;
            // loadedRoom takes the room captured when the load began, not whatever host.roomKey
            // returns now.
            loading = false; loadedRoom = room; playlists.clear(); playlists.addAll(loaded);
            // If the opened playlist no longer exists after the reload, the detail view closes and
            // its filter and selection are dropped. Otherwise ids of tracks it no longer holds leave
            // the selection.
            if (openedId != null && findById(openedId) == null) { openedId = null; filterQuery = ""; selectedTrackIds.clear(); }
            else if (openedId != null) { Set<String> ids = new HashSet<>(); for (Models.Track track : findById(openedId).tracks) ids.add(track.id); selectedTrackIds.retainAll(ids); }
            render();
        }, e -> {
            if (me != seq) return;
            // Cached playlists are kept on failure. render shows the error card only when that
            // list is empty, so a failed refresh over existing data shows no error.
            loading = false; error = e.getMessage(); render();
        });
    }

    /**
     * presetUrl may be null, in which case the field starts empty. An empty or blank entry does
     * nothing.
     */
    void promptImportPlaylistUrl(String presetUrl) {
        EditText input = Ui.input(host, "https://youtube.com/playlist?list=... ou open.spotify.com/playlist/...",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (presetUrl != null) input.setText(presetUrl);
        LinearLayout wrap = Ui.column(host);
        int pad = Ui.dp(host, 20); wrap.setPadding(pad, Ui.dp(host, 8), pad, 0);
        wrap.addView(Ui.text(host, "Cole o link público de uma playlist do YouTube ou Spotify (até 100 faixas).",
                13, Ui.MUTED));
        wrap.addView(input, Ui.lp(host, 8));
        host.showDialog(new AlertDialog.Builder(host).setTitle("Importar playlist por link")
                .setView(wrap)
                .setPositiveButton("Mapear faixas", (d, w) -> {
                    String url = input.getText().toString().trim();
                    if (!url.isEmpty()) inspectExternalPlaylist(url);
                })
                .setNegativeButton("Cancelar", null).show());
    }

    /**
     * roomKey and roomName are captured before the network call, so both the queue and save
     * actions target the room that was current when mapping began.
     */
    private void inspectExternalPlaylist(String url) {
        String roomKey = host.roomKey();
        String roomName = host.roomName();
        if (roomKey == null) return;
        host.say("Mapeando playlist…", false);
        host.call(true, api -> api.publicPlaylist(roomKey, url), result -> {
            // Expects a "tracks" array of objects with sourceUrl and title, plus an optional
            // top-level "title".
            JSONArray arr = result.optJSONArray("tracks");
            if (arr == null || arr.length() == 0) { host.say("Nenhuma faixa encontrada nessa playlist.", true); return; }
            List<String> urls = new ArrayList<>();
            // urls, labels and checked share indexes, and every track starts checked.
            String[] labels = new String[arr.length()]; boolean[] checked = new boolean[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject t = arr.optJSONObject(i);
                // A null entry still adds an empty url so the indexes stay aligned. selectedUrls
                // later skips empty urls.
                String su = t == null ? "" : t.optString("sourceUrl");
                String title = t == null ? "" : t.optString("title");
                urls.add(su);
                // Example: index 0 with an empty title and sourceUrl "x" gives "01. x". Two digits
                // is only a minimum width, so the hundredth entry reads "100. …".
                labels[i] = String.format(Locale.ROOT, "%02d. %s", i + 1, title.isEmpty() ? su : title);
                checked[i] = true;
            }
            String playlistTitle = result.optString("title", "Playlist importada");
            host.showDialog(new AlertDialog.Builder(host)
                    .setTitle(playlistTitle + " (" + arr.length() + " faixas)")
                    .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton("Enviar à fila (" + roomName + ")", (d, w) -> {
                        List<String> selected = selectedUrls(urls, checked);
                        if (selected.isEmpty()) { host.say("Selecione ao menos uma faixa.", true); return; }
                        // A fresh batch id is made on each press of the queue button.
                        String batchId = UUID.randomUUID().toString();
                        host.write(roomKey, roomName, "Enviando faixas importadas",
                                    api -> { api.queueBulk(roomKey, batchId, selected); return null; },
                                    selected.size() + " faixas enviadas em lote para " + roomName + ".",
                                    null, null);
                    })
                    .setNeutralButton("Salvar em playlist…", (d, w) -> {
                        // The same selection rules apply as for queueing. Saving goes through a
                        // second dialog that lists the cached room playlists.
                        List<String> selected = selectedUrls(urls, checked);
                        if (selected.isEmpty()) { host.say("Selecione ao menos uma faixa.", true); return; }
                        choosePlaylistToSaveBulk(roomKey, roomName, selected);
                    })
                    .setNegativeButton("Cancelar", null).show());
        }, e -> host.say(e.getMessage(), true));
    }

    /**
     * Keeps only urls whose box is checked and that are non-empty, in their original order.
     * Example: urls ["a","","c"] with checked [true,true,false] gives ["a"].
     */
    private static List<String> selectedUrls(List<String> urls, boolean[] checked) {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) if (checked[i] && !urls.get(i).isEmpty()) selected.add(urls.get(i));
        return selected;
    }

    private void choosePlaylistToSaveBulk(String roomKey, String roomName, List<String> urls) {
        CharSequence[] names = new CharSequence[playlists.size()];
        // Each label shows the name and the current track count taken from the cached list.
        for (int i = 0; i < playlists.size(); i++) names[i] = playlists.get(i).name + " (" + playlists.get(i).tracks.size() + ")";
        // With no cached playlists there is nothing to save into, so the user is told to create
        // one first.
        if (names.length == 0) { host.say("Crie uma playlist da sala primeiro.", true); return; }
        host.showDialog(new AlertDialog.Builder(host).setTitle("Salvar " + urls.size() + " faixas em:")
                .setItems(names, (d, i) -> {
                    // The tapped index is read from playlists when the item is tapped.
                    Models.RoomPlaylist playlist = playlists.get(i);
                    host.write(roomKey, roomName, "Importando para " + playlist.name,
                                api -> { api.playlistAddTracksBulk(roomKey, playlist.id, urls); return null; },
                                urls.size() + " faixas importadas em “" + playlist.name + "”.", null, this::load);
                })
                .setNegativeButton("Cancelar", null).show());
    }

    /**
     * Linear scan by id. Returns null when the id is not in the cached list.
     */
    private Models.RoomPlaylist findById(String id) {
        for (Models.RoomPlaylist item : playlists) if (item.id.equals(id)) return item;
        return null;
    }

    /** Returns {free slots, already in the room, fitting now, over the limit}. */
    private int[] estimateCapacity(List<Models.Track> tracks) {
        // Falls back to a limit of 200 when there is no bot state or the reported maximum is not
        // positive.
        int limit = host.botState != null && host.botState.maxPendingRequests > 0 ? host.botState.maxPendingRequests : 200;
        int queued = host.botState == null ? 0 : host.botState.queue.size();
        // Clamped at zero, so a queue that is over the limit reports no free slots instead of a
        // negative number.
        int free = Math.max(0, limit - queued);
        Set<String> current = new HashSet<>();
        // Collects the video ids of the track now playing and of every queued track. Tracks whose
        // id comes back empty are skipped.
        if (host.botState != null && host.botState.nowPlaying != null) {
            String id = Models.extractVideoId(host.botState.nowPlaying.sourceUrl);
            if (!id.isEmpty()) current.add(id);
        }
        if (host.botState != null) for (Models.Track track : host.botState.queue) {
            String id = Models.extractVideoId(track.sourceUrl);
            if (!id.isEmpty()) current.add(id);
        }
        int already = 0;
        // Each candidate whose video id is already playing or queued counts once, so the same
        // video listed twice in tracks counts twice.
        for (Models.Track track : tracks) {
            String id = Models.extractVideoId(track.sourceUrl);
            if (!id.isEmpty() && current.contains(id)) already++;
        }
        int needed = Math.max(0, tracks.size() - already);
        // Example: limit 200 with 195 queued gives free 5. With 10 tracks of which 2 are already
        // present, needed is 8, so the result is {5, 2, 5, 3}.
        return new int[]{free, already, Math.min(needed, free), Math.max(0, needed - free)};
    }

    private void render() {
        body.removeAllViews();
        // The preview lists are cleared along with the views they point to, so the player listener
        // never styles removed buttons.
        previewButtons.clear(); previewIds.clear(); previewTitles.clear();
        if (!host.loggedIn() || host.roomKey() == null || host.isDj()) { setVisibility(GONE); return; }
        setVisibility(VISIBLE);

        if (openedId != null) {
            Models.RoomPlaylist opened = findById(openedId);
            // If the opened playlist is gone from the cache, only openedId is reset here and the
            // list view is drawn instead.
            if (opened != null) { renderDetail(opened); return; }
            openedId = null;
        }

        LinearLayout head = new LinearLayout(host);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout headText = Ui.column(host);
        headText.addView(Ui.kicker(host, "SALVAS NA SALA · " + host.roomName(), Ui.ACCENT));
        headText.addView(Ui.title(host, "Playlists da Dranonix", 22), Ui.lp(host, 2));
        head.addView(headText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button create = Ui.button(host, "+ Nova", Ui.PRIMARY);
        // writeBusy is read only at render time, so the button state changes only on the next
        // render.
        create.setTextSize(13); create.setEnabled(!host.writeBusy);
        create.setOnClickListener(view -> promptCreate());
        head.addView(create);
        body.addView(head, Ui.lp(host, 6));
        body.addView(Ui.text(host, "Monte playlists da sala, importe links do YouTube ou Spotify e envie tudo, só as selecionadas ou embaralhado em lote.", 13, Ui.MUTED), Ui.lp(host, 4));
        Button importUrl = Ui.button(host, "Importar link (YouTube ou Spotify)", Ui.SECONDARY);
        importUrl.setEnabled(!host.writeBusy);
        importUrl.setOnClickListener(view -> promptImportPlaylistUrl(null));
        body.addView(importUrl, Ui.lp(host, 8));
        // Recent batches from the bot state appear above the playlists when there are any.
        if (host.botState != null && !host.botState.recentBatches.isEmpty()) {
            body.addView(Ui.kicker(host, "LOTES RECENTES", Ui.ACCENT), Ui.lp(host, 12));
            MusicBatchRows.append(host, body, host.botState.recentBatches);
        }

        // The loading, error and empty states each replace the list only when nothing is cached,
        // and each ends the render.
        if (loading && playlists.isEmpty()) {
            body.addView(Ui.text(host, "Carregando playlists da sala…", 14, Ui.MUTED), Ui.lp(host, 10));
            return;
        }
        if (error != null && playlists.isEmpty()) {
            LinearLayout card = Ui.card(host);
            card.addView(Ui.text(host, error, 14, Ui.RED));
            Button retry = Ui.button(host, "Tentar novamente", Ui.SECONDARY);
            // Retry calls load directly, which re-renders into the loading state.
            retry.setOnClickListener(view -> load());
            card.addView(retry, Ui.lp(host, 10));
            body.addView(card, Ui.lp(host, 10));
            return;
        }
        if (playlists.isEmpty()) {
            LinearLayout card = Ui.card(host);
            card.addView(Ui.bold(host, "Nenhuma playlist da sala ainda", 15, Ui.TEXT));
            card.addView(Ui.text(host, "Crie sua primeira playlist ou importe um link público do YouTube ou Spotify.", 13, Ui.MUTED), Ui.lp(host, 4));
            Button first = Ui.button(host, "Criar primeira playlist", Ui.PRIMARY);
            first.setOnClickListener(view -> promptCreate());
            card.addView(first, Ui.lp(host, 12));
            body.addView(card, Ui.lp(host, 10));
            return;
        }

        // One card per cached playlist, in the order the server returned.
        for (Models.RoomPlaylist playlist : playlists) body.addView(playlistRow(playlist), Ui.lp(host, 8));
    }

    private View playlistRow(Models.RoomPlaylist playlist) {
        LinearLayout card = Ui.card(host);
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Artwork comes from the first track's thumbnail. Failing that, it is a YouTube thumbnail
        // URL built from that track's video id, and otherwise it stays empty.
        String artwork = playlist.tracks.isEmpty() ? "" : playlist.tracks.get(0).thumbnailUrl;
        if (artwork.isEmpty() && !playlist.tracks.isEmpty()) {
            String thumbId = Models.extractVideoId(playlist.tracks.get(0).sourceUrl);
            if (!thumbId.isEmpty()) artwork = "https://i.ytimg.com/vi/" + thumbId + "/hqdefault.jpg";
        }
        ImageView thumb = Thumbnail.view(host, artwork, 52);
        Ui.round(thumb, 10);
        row.addView(thumb);

        LinearLayout info = Ui.column(host);
        TextView name = Ui.bold(host, playlist.name, 16, Ui.TEXT);
        name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        double totalDuration = 0;
        // Tracks with a non-positive duration are left out of the total. If the total stays zero,
        // no duration is shown.
        for (Models.Track track : playlist.tracks) if (track.durationSeconds > 0) totalDuration += track.durationSeconds;
        String subtitle = playlist.tracks.size() + (playlist.tracks.size() == 1 ? " faixa" : " faixas");
        if (totalDuration > 0) subtitle += " · " + Format.duration(totalDuration);
        info.addView(Ui.text(host, subtitle, 13, Ui.MUTED), Ui.lp(host, 2));
        LayoutParams infoLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        infoLp.leftMargin = Ui.dp(host, 12);
        row.addView(info, infoLp);

        Button send = Ui.iconButton(host, 4, "Enviar playlist " + playlist.name + " para a fila");
        // Sending is disabled for an empty playlist or while a write is running. The options
        // button stays enabled.
        send.setEnabled(!host.writeBusy && !playlist.tracks.isEmpty());
        send.setOnClickListener(view -> enqueuePlaylist(playlist, false, null));
        row.addView(send, Ui.dp(host, 48), Ui.dp(host, 48));
        Button more = Ui.iconButton(host, 16, "Opções da playlist " + playlist.name);
        more.setOnClickListener(view -> showPlaylistMenu(view, playlist));
        row.addView(more, Ui.dp(host, 48), Ui.dp(host, 48));
        // Opening a playlist starts it with an empty filter and no selection.
        row.setOnClickListener(view -> { openedId = playlist.id; filterQuery = ""; selectedTrackIds.clear(); render(); });
        card.addView(row);
        return card;
    }

    private void renderDetail(Models.RoomPlaylist playlist) {
        Button back = Ui.button(host, "← Voltar às playlists da sala", Ui.GHOST);
        back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        back.setOnClickListener(view -> { openedId = null; filterQuery = ""; selectedTrackIds.clear(); render(); });
        body.addView(back);

        LinearLayout card = Ui.card(host);
        card.addView(Ui.kicker(host, "PLAYLIST DA SALA · " + host.roomName(), Ui.ACCENT));
        card.addView(Ui.title(host, playlist.name, 22), Ui.lp(host, 4));
        double totalDuration = 0;
        for (Models.Track track : playlist.tracks) if (track.durationSeconds > 0) totalDuration += track.durationSeconds;
        List<Models.Track> selectedTracks = new ArrayList<>();
        // Keeps playlist order and includes only selected ids that still belong to this playlist.
        for (Models.Track track : playlist.tracks) if (selectedTrackIds.contains(track.id)) selectedTracks.add(track);
        // Capacity is estimated for the selection when there is one and for the whole playlist
        // otherwise, so the summary follows the checkboxes as of this render.
        int[] capacity = estimateCapacity(selectedTracks.isEmpty() ? playlist.tracks : selectedTracks);
        card.addView(Ui.text(host, playlist.tracks.size() + (playlist.tracks.size() == 1 ? " faixa" : " faixas")
                + (totalDuration > 0 ? " · " + Format.duration(totalDuration) : "") + "\nDestino: " + host.roomName()
                + " · cabem até " + capacity[2] + " agora (" + capacity[0] + " vagas livres"
                + (capacity[3] > 0 ? ", " + capacity[3] + " fora do limite" : "") + ")", 13, Ui.MUTED), Ui.lp(host, 4));

        LinearLayout actions = new LinearLayout(host);
        Button sendAll = Ui.button(host, "Enviar tudo", Ui.PRIMARY);
        sendAll.setEnabled(!host.writeBusy && !playlist.tracks.isEmpty());
        sendAll.setOnClickListener(view -> enqueuePlaylist(playlist, false, null));
        actions.addView(sendAll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button shuffle = Ui.button(host, "Embaralhar", Ui.SECONDARY);
        // Shuffling needs at least two tracks.
        shuffle.setEnabled(!host.writeBusy && playlist.tracks.size() > 1);
        shuffle.setOnClickListener(view -> enqueuePlaylist(playlist, true, null));
        LayoutParams shuffleLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        shuffleLp.leftMargin = Ui.dp(host, 8);
        actions.addView(shuffle, shuffleLp);
        card.addView(actions, Ui.lp(host, 12));
        Button sendSelected = Ui.button(host, "Enviar selecionadas (" + selectedTracks.size() + ")", Ui.SECONDARY);
        sendSelected.setEnabled(!host.writeBusy && !selectedTracks.isEmpty());
        sendSelected.setOnClickListener(view -> {
            List<String> selectedIds = new ArrayList<>();
            // Ids are collected in playlist order, not in the order they were checked.
            for (Models.Track track : playlist.tracks) if (selectedTrackIds.contains(track.id)) selectedIds.add(track.id);
            enqueuePlaylist(playlist, false, selectedIds);
        });
        card.addView(sendSelected, Ui.lp(host, 8));
        LinearLayout manage = new LinearLayout(host);
        Button addSong = Ui.button(host, "+ Música", Ui.GHOST);
        addSong.setTextSize(13); addSong.setOnClickListener(view -> promptAddTrack(playlist));
        manage.addView(addSong, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button rename = Ui.button(host, "Renomear", Ui.GHOST);
        rename.setTextSize(13); rename.setOnClickListener(view -> promptRename(playlist));
        manage.addView(rename);
        Button delete = Ui.iconButton(host, 22, "Excluir playlist " + playlist.name);
        // Replaces the icon button's start drawable with a red-tinted version.
        delete.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(host, 22, ColorStateList.valueOf(Ui.RED)), null, null, null);
        delete.setOnClickListener(view -> confirmDelete(playlist));
        manage.addView(delete, Ui.dp(host, 48), Ui.dp(host, 48));
        card.addView(manage, Ui.lp(host, 8));
        body.addView(card, Ui.lp(host, 6));

        if (host.botState != null && !host.botState.recentBatches.isEmpty()) {
            MusicBatchRows.append(host, body, host.botState.recentBatches);
        }

        // An empty playlist skips the search row and track list.
        if (playlist.tracks.isEmpty()) {
            body.addView(Ui.text(host, "Playlist vazia. Toque em “+ Música” ou salve faixas pela busca e relacionadas.", 14, Ui.MUTED), Ui.lp(host, 12));
            return;
        }

        LinearLayout searchRow = new LinearLayout(host);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText search = Ui.input(host, "Buscar dentro de " + playlist.name,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Restores the stored filter with the cursor at the end, so a full re-render after a
        // reload keeps the search text.
        search.setText(filterQuery); search.setSelection(filterQuery.length());
        LinearLayout tracks = Ui.column(host);
        Button selectVisible = Ui.button(host, "Selecionar", Ui.GHOST);
        // Rebuilds only the track column and the preview lists and leaves the search field in
        // place, so it keeps focus while the user types.
        Runnable renderTracks = () -> {
            tracks.removeAllViews(); previewButtons.clear(); previewIds.clear(); previewTitles.clear();
            // The match is a case-insensitive substring test on the title after trimming. Example:
            // " Samba " becomes "samba" and matches "Roda de Samba".
            String filter = filterQuery.trim().toLowerCase(Locale.ROOT);
            List<Models.Track> visibleTracks = new ArrayList<>();
            for (Models.Track track : playlist.tracks) if (filter.isEmpty() || track.title.toLowerCase(Locale.ROOT).contains(filter)) visibleTracks.add(track);
            // An empty visible list counts as not all selected, so the toggle then reads "Marcar
            // (0)".
            boolean allVisibleSelected = !visibleTracks.isEmpty();
            for (Models.Track track : visibleTracks) if (!selectedTrackIds.contains(track.id)) { allVisibleSelected = false; break; }
            selectVisible.setText((allVisibleSelected ? "Desmarcar (" : "Marcar (") + visibleTracks.size() + ")");
            if (visibleTracks.isEmpty()) {
                tracks.addView(Ui.text(host, "Nenhuma música encontrada para “" + filterQuery + "”.", 13, Ui.MUTED), Ui.lp(host, 8));
                return;
            }
            // sendSelected is passed along so checkbox changes can update its label and enabled
            // state without a full render.
            for (Models.Track track : visibleTracks) tracks.addView(trackRow(playlist, track, sendSelected), Ui.lp(host, 6));
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The raw, untrimmed text is stored. Trimming happens only when matching.
            @Override public void afterTextChanged(Editable s) { filterQuery = s.toString(); renderTracks.run(); }
        });
        selectVisible.setOnClickListener(view -> {
            // The visible tracks are recomputed from the current filterQuery when clicked, so the
            // toggle acts on what is shown now.
            String filter = filterQuery.trim().toLowerCase(Locale.ROOT);
            List<Models.Track> visibleTracks = new ArrayList<>();
            for (Models.Track track : playlist.tracks) if (filter.isEmpty() || track.title.toLowerCase(Locale.ROOT).contains(filter)) visibleTracks.add(track);
            boolean allVisibleSelected = !visibleTracks.isEmpty();
            for (Models.Track track : visibleTracks) if (!selectedTrackIds.contains(track.id)) { allVisibleSelected = false; break; }
            // Selects or clears only the visible tracks, and hidden selections are left unchanged.
            // The count below is the size of the whole set, so it can include tracks the filter is
            // hiding.
            if (allVisibleSelected) for (Models.Track track : visibleTracks) selectedTrackIds.remove(track.id);
            else for (Models.Track track : visibleTracks) selectedTrackIds.add(track.id);
            sendSelected.setText("Enviar selecionadas (" + selectedTrackIds.size() + ")");
            sendSelected.setEnabled(!host.writeBusy && !selectedTrackIds.isEmpty());
            renderTracks.run();
        });
        searchRow.addView(search, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LayoutParams selectLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        selectLp.leftMargin = Ui.dp(host, 8);
        searchRow.addView(selectVisible, selectLp);
        body.addView(searchRow, Ui.lp(host, 10));
        body.addView(tracks, Ui.lp(host, 4));
        renderTracks.run();
    }

    private View trackRow(Models.RoomPlaylist playlist, Models.Track track, Button sendSelectedButton) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(host, 6), 0, Ui.dp(host, 6));
        CheckBox select = new CheckBox(host);
        // The initial state is set before the listener is attached, so it fires only for user
        // changes.
        select.setChecked(selectedTrackIds.contains(track.id));
        select.setContentDescription("Selecionar " + track.title);
        select.setMinWidth(Ui.dp(host, 44));
        select.setMinHeight(Ui.dp(host, 44));
        select.setOnCheckedChangeListener((buttonView, checked) -> {
            // The set is updated directly without re-rendering. Only the shared send button is
            // refreshed.
            if (checked) selectedTrackIds.add(track.id); else selectedTrackIds.remove(track.id);
            sendSelectedButton.setText("Enviar selecionadas (" + selectedTrackIds.size() + ")");
            sendSelectedButton.setEnabled(!host.writeBusy && !selectedTrackIds.isEmpty());
        });
        row.addView(select);
        String videoId = Models.extractVideoId(track.sourceUrl);
        // Uses the track's own thumbnail first, then a YouTube thumbnail built from its video id,
        // and otherwise an empty string.
        String thumb = !track.thumbnailUrl.isEmpty() ? track.thumbnailUrl
                : (!videoId.isEmpty() ? "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg" : "");
        ImageView thumbView = Thumbnail.view(host, thumb, 44);
        Ui.round(thumbView, 8);
        row.addView(thumbView);
        LinearLayout info = Ui.column(host);
        TextView title = Ui.bold(host, track.title, 14, Ui.TEXT);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        if (track.durationSeconds > 0) info.addView(Ui.text(host, Format.duration(track.durationSeconds), 12, Ui.MUTED), Ui.lp(host, 2));
        LayoutParams infoLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        infoLp.leftMargin = Ui.dp(host, 10);
        row.addView(info, infoLp);
        // Only tracks with a video id get a preview button. Each one is recorded in the three
        // parallel lists so player updates can restyle it.
        if (!videoId.isEmpty()) {
            Button preview = Ui.iconButton(host, 18, "Ouvir prévia de " + track.title);
            host.previewPlayer().styleButton(preview, videoId, track.title);
            preview.setOnClickListener(view -> host.togglePreview(videoId, track.title, playlist.name, thumb, track.sourceUrl, track.durationSeconds));
            previewButtons.add(preview);
            previewIds.add(videoId);
            previewTitles.add(track.title);
            row.addView(preview, Ui.dp(host, 44), Ui.dp(host, 44));
        }
        Button queue = Ui.iconButton(host, 15, "Adicionar " + track.title + " à fila");
        // Queues this one track directly through the host. This button is not disabled while a
        // write is running.
        queue.setOnClickListener(view -> host.submitMusicAction("add", new String[]{track.sourceUrl}, track.title));
        row.addView(queue, Ui.dp(host, 44), Ui.dp(host, 44));
        Button menu = Ui.iconButton(host, 16, "Mais opções para " + track.title);
        menu.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(host, menu);
            popup.getMenu().add(0, 1, 0, "Tocar agora na sala");
            popup.getMenu().add(0, 2, 1, "Remover desta playlist");
            // Menu item id 1 plays the track now and id 2 removes it from this playlist.
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) host.submitMusicAction("play", new String[]{track.sourceUrl}, track.title);
                else if (item.getItemId() == 2) removeTrack(playlist, track);
                return true;
            });
            popup.show();
        });
        row.addView(menu, Ui.dp(host, 44), Ui.dp(host, 44));
        return row;
    }

    private void refreshPreviewButtons() {
        // Assumes the three lists have equal length, which holds because trackRow and the clearing
        // code always touch them together.
        for (int i = 0; i < previewButtons.size(); i++) {
            host.previewPlayer().styleButton(previewButtons.get(i), previewIds.get(i), previewTitles.get(i));
        }
    }

    private void showPlaylistMenu(View anchor, Models.RoomPlaylist playlist) {
        PopupMenu popup = new PopupMenu(host, anchor);
        popup.getMenu().add(0, 1, 0, "Abrir playlist");
        // The send items appear only for a non-empty playlist, and shuffling only with more than
        // one track. The switch below maps the same numeric ids.
        if (!playlist.tracks.isEmpty()) {
            popup.getMenu().add(0, 2, 1, "Enviar todas à fila");
            if (playlist.tracks.size() > 1) popup.getMenu().add(0, 3, 2, "Enviar embaralhadas");
        }
        popup.getMenu().add(0, 4, 3, "Renomear");
        popup.getMenu().add(0, 5, 4, "Excluir playlist");
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // Same reset as tapping the row: detail opens with no filter and no selection.
                case 1: openedId = playlist.id; filterQuery = ""; selectedTrackIds.clear(); render(); return true;
                case 2: enqueuePlaylist(playlist, false, null); return true;
                case 3: enqueuePlaylist(playlist, true, null); return true;
                case 4: promptRename(playlist); return true;
                case 5: confirmDelete(playlist); return true;
                default: return false;
            }
        });
        popup.show();
    }

    private void promptCreate() {
        EditText input = Ui.input(host, "Ex.: Pagode da madrugada", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout wrap = Ui.column(host);
        int pad = Ui.dp(host, 20); wrap.setPadding(pad, Ui.dp(host, 8), pad, 0); wrap.addView(input);
        host.showDialog(new AlertDialog.Builder(host).setTitle("Nova playlist da sala").setView(wrap)
                .setPositiveButton("Criar", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // An empty name only shows a message, since the dialog closes when its
                    // positive button is pressed.
                    if (name.isEmpty()) { host.say("Informe o nome da playlist.", true); return; }
                    // Room key and name are read when the button is pressed, not when the dialog
                    // opened.
                    String room = host.roomKey(); String label = host.roomName();
                    host.write(room, label, "Criando playlist", api -> { api.playlistCreate(room, name); return null; },
                            "Playlist criada: " + name, null, this::load);
                })
                .setNegativeButton("Cancelar", null).show());
    }

    private void promptRename(Models.RoomPlaylist playlist) {
        EditText input = Ui.input(host, "Novo nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText(playlist.name);
        LinearLayout wrap = Ui.column(host);
        int pad = Ui.dp(host, 20); wrap.setPadding(pad, Ui.dp(host, 8), pad, 0); wrap.addView(input);
        host.showDialog(new AlertDialog.Builder(host).setTitle("Renomear playlist").setView(wrap)
                .setPositiveButton("Salvar", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // A blank name is ignored without a message. An unchanged name is still sent.
                    if (name.isEmpty()) return;
                    String room = host.roomKey(); String label = host.roomName();
                    host.write(room, label, "Renomeando playlist", api -> { api.playlistRename(room, playlist.id, name); return null; },
                            "Playlist renomeada para " + name, null, this::load);
                })
                .setNegativeButton("Cancelar", null).show());
    }

    private void promptAddTrack(Models.RoomPlaylist playlist) {
        EditText input = Ui.input(host, "Nome da música, artista ou link do YouTube", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout wrap = Ui.column(host);
        int pad = Ui.dp(host, 20); wrap.setPadding(pad, Ui.dp(host, 8), pad, 0); wrap.addView(input);
        host.showDialog(new AlertDialog.Builder(host).setTitle("Adicionar em “" + playlist.name + "”").setView(wrap)
                .setPositiveButton("Adicionar", (dialog, which) -> {
                    String query = input.getText().toString().trim();
                    // The raw query, which may be a title, an artist or a link, is passed as-is to
                    // playlistAddTrack.
                    if (query.isEmpty()) return;
                    String room = host.roomKey(); String label = host.roomName();
                    host.write(room, label, "Adicionando faixa à playlist", api -> { api.playlistAddTrack(room, playlist.id, query); return null; },
                            "Música adicionada à playlist " + playlist.name, null, this::load);
                })
                .setNegativeButton("Cancelar", null).show());
    }

    private void confirmDelete(Models.RoomPlaylist playlist) {
        // The room is read only after the user confirms.
        host.confirm("Excluir playlist?", "A playlist “" + playlist.name + "” será removida desta sala.", "Excluir", () -> {
            String room = host.roomKey(); String label = host.roomName();
            host.write(room, label, "Excluindo playlist", api -> { api.playlistDelete(room, playlist.id); return null; },
                    "Playlist excluída.", null, () -> {
                        // Closes the detail view if it showed the deleted playlist before
                        // reloading.
                        if (playlist.id.equals(openedId)) openedId = null;
                        load();
                    });
        });
    }

    private void removeTrack(Models.RoomPlaylist playlist, Models.Track track) {
        String room = host.roomKey(); String label = host.roomName();
        host.write(room, label, "Removendo faixa da playlist", api -> { api.playlistRemoveTrack(room, playlist.id, track.id); return null; },
                "Faixa removida de " + playlist.name, null, this::load);
    }

    private void enqueuePlaylist(Models.RoomPlaylist playlist, boolean shuffle, List<String> trackIds) {
        if (playlist.tracks.isEmpty()) return;
        List<Models.Track> selectedTracks = new ArrayList<>();
        // A null or empty id list means the whole playlist. Given ids are kept in playlist order,
        // and ids that are not in the playlist are dropped.
        if (trackIds != null && !trackIds.isEmpty()) {
            Set<String> selected = new HashSet<>(trackIds);
            for (Models.Track track : playlist.tracks) if (selected.contains(track.id)) selectedTracks.add(track);
        } else selectedTracks.addAll(playlist.tracks);
        // Nothing is sent when none of the given ids match a track.
        if (selectedTracks.isEmpty()) return;

        int[] capacity = estimateCapacity(selectedTracks);
        String roomKey = host.roomKey(); String roomName = host.roomName();
        // Shuffle takes priority for the title. A non-null trackIds list, even an empty one, gets
        // the "selected" wording.
        String title = shuffle ? "Embaralhar e enviar a playlist?" : trackIds != null ? "Enviar " + selectedTracks.size() + " selecionadas?" : "Enviar playlist para a fila?";
        String message = "Rádio de destino: " + roomName + "\nPlaylist: " + playlist.name + " (" + selectedTracks.size()
                + " faixas)\nEstimativa: cabem até " + capacity[2] + " faixas agora ("
                + capacity[0] + " vagas livres" + (capacity[1] > 0 ? ", ~" + capacity[1] + " já na rádio" : "")
                + (capacity[3] > 0 ? ", " + capacity[3] + " fora do limite" : "") + ").";
        host.confirm(title, message, "Enviar", () -> {
            // The same request reuses its receipt id until it succeeds, so retries are not duplicated.
            String key = roomKey + "|" + playlist.id + "|" + playlist.updatedAt + "|" + shuffle + "|" + (trackIds == null ? "all" : String.join(",", trackIds));
            String receiptId = pendingReceipts.computeIfAbsent(key, ignored -> UUID.randomUUID().toString());
            host.write(roomKey, roomName, "Enviando playlist para a fila",
                    api -> { api.playlistEnqueue(roomKey, playlist.id, receiptId, shuffle, trackIds); return null; },
                    "Playlist recebida em lote. Acompanhe o preparo na fila.",
                    "Confira o lote na fila antes de repetir.", () -> {
                        pendingReceipts.remove(key);
                        // Once a selection has been sent, the selection is cleared and the detail
                        // view is redrawn.
                        if (trackIds != null) { selectedTrackIds.clear(); render(); }
                    });
        });
    }
}
