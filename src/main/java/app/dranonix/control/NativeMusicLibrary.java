/*
 * Builds and drives the music library screen: three tabs (home, discover, playlists) drawn into
 * one content column from server JSON, which the static parse methods turn into Track, Playlist,
 * Link and Shelf values. Each load goes through host.call with its own sequence counter (homeSeq,
 * ownedSeq, detailSeq), so only the newest reply for the current room and playlist is applied.
 * render() rebuilds the whole column from shared state and resets the button registries and detail
 * view handles, which later incremental updates such as showNextBatch and updateDetailFooter write
 * into. A main-looper timer reloads the home selection every minute, but only while the view is
 * attached, shown and window-visible and the user is logged in with a room.
 */
package app.dranonix.control;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dranonix.control.net.Models;
import app.dranonix.control.util.Format;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Biblioteca nativa de música: início, descobertas e playlists do YouTube Music.
 */
final class NativeMusicLibrary {
    /**
     * Receives a track's watch URL and title; the constructor's action serves every add-to-queue
     * button, while setPlaybackActions supplies the optional play-now variant with the same shape.
     */
    interface AddAction { void add(String url, String title); }
    /**
     * Receives up to 100 distinct watch URLs and a label, both built in collectAllTracks after
     * every page it can read is collected.
     */
    interface BulkAction { void add(String[] urls, String label); }
    /** Abre um mix ou playlist pelo player de música. */
    interface MixAction { void open(String url, String title); }

    /**
     * Heading and note for the server-generated picks, drawn in their own section apart from the
     * shelves captured from the user's account.
     */
    private static final String DRANONIX_LABEL = "Sugestões da Dranonix";
    private static final String DRANONIX_NOTE = "Calculadas pela Dranonix com base na sua rádio. " + "Não fazem parte da seleção original do YouTube Music.";

    /**
     * Minimum age before onShown reloads the home selection, and also the timer period; a tab
     * shown 59 s after the last load for the same room keeps its data.
     */
    private static final long REFRESH_MS = 60_000L;
    /**
     * Number of tracks moved from dPending to dShown per batch; 120 pending tracks appear as 50,
     * then 50, then 20.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Cap on items per carousel, per parsed shelf, per generated list and on link rows in the
     * playlists tab.
     */
    private static final int CAROUSEL_MAX = 24;
    /**
     * Cap on non-empty shelves kept from one home reply; shelves after that are ignored.
     */
    private static final int SHELF_MAX = 30;
    /**
     * Cap on account playlists kept across pages; reaching it clears ownedNext so the "more
     * playlists" button disappears.
     */
    private static final int OWNED_MAX = 200;
    /**
     * Longest accepted track duration in seconds (15 minutes), which matches the wording of the
     * hidden-items note and the empty-playlist card.
     */
    private static final int MAX_SECONDS = 900;

    /**
     * The constant order matters: the constructor and styleModes index Mode.values() in step with
     * modeLabels and modeButtons.
     */
    private enum Mode { HOME, DISCOVER, PLAYLISTS }

    /**
     * Matched against lowercase, accent-free titles by isDiscoverShelf, so the stems are written
     * without diacritics.
     */
    private static final Pattern DISCOVER_SHELF = Pattern.compile("descobert|discover|recomend|recommend|explor|lancament|release|novidade");
    /**
     * Exactly 11 characters from the URL-safe set; used both to accept tracks and to decide
     * whether a preview action is offered.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    /**
     * Accepted playlist id shape, checked after any leading VL has been removed.
     */
    private static final Pattern LIST_ID = Pattern.compile("^[A-Za-z0-9_-]{10,64}$");
    /**
     * Browse id shapes that parseShelfItem accepts for album and artist links; any other browse id
     * is dropped.
     */
    private static final Pattern ALBUM_ID = Pattern.compile("^MPRE[A-Za-z0-9_-]{4,60}$");
    private static final Pattern ARTIST_ID = Pattern.compile("^UC[A-Za-z0-9_-]{10,40}$");
    /**
     * Directional marks, zero-width characters and the byte-order mark, removed by text() before
     * the other cleanup steps.
     */
    private static final Pattern BIDI = Pattern.compile("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069\\u200b-\\u200d\\ufeff]");

    /**
     * Parsed track; seconds is -1 for shelf items whose duration is not known yet, and url is a
     * YouTube watch URL built from id by both parsing paths.
     */
    private static final class Track {
        String id = "", title = "", channel = "", thumb = "", reason = "", url = "";
        double seconds;
    }

    /**
     * The likes flag switches the API kind to the liked-songs list with no id and the external URL
     * to the LM list; a count of -1 means unknown and is never displayed.
     */
    private static final class Playlist {
        String id = "", title = "", subtitle = "", thumb = ""; int count = -1;
        /**
         * imported marks playlists from captured shelves or handed in already loaded, publicResult
         * marks search results; refreshAll rereads neither kind.
         */
        boolean likes, imported, publicResult;
        String apiKind() { return likes ? "music-likes" : "tracks"; }
        String apiId() { return likes ? null : id; }
        String externalUrl() { return "https://music.youtube.com/playlist?list=" + (likes ? "LM" : id); }
    }

    /**
     * Album, artist or mix entry that is never read inside the app; its label picks the button
     * wording and action in linkButton.
     */
    private static final class Link {
        String label = "", title = "", subtitle = "", thumb = "", url = "";
    }

    /**
     * Items are Track, Playlist or Link, the three kinds parseShelfItem returns, already
     * deduplicated and capped at CAROUSEL_MAX.
     */
    private static final class Shelf {
        String title = "";
        final List<Object> items = new ArrayList<>();
    }

    /**
     * signature is a compact fingerprint of the ids in the reply, which loadHome compares to skip
     * a re-render when nothing changed.
     */
    private static final class Home {
        final List<Track> picks = new ArrayList<>(), discover = new ArrayList<>();
        final List<Shelf> shelves = new ArrayList<>();
        String signature = ""; long generatedAtMs, capturedAtMs;
    }

    /**
     * next is the cleaned page token, or null when there is no further page.
     */
    private static final class PlaylistPage {
        final List<Playlist> items = new ArrayList<>(); String next;
    }

    /**
     * hidden counts the rows of this page that parseTrack rejected; it is added into dHidden for
     * the hidden-items note.
     */
    private static final class TrackPage {
        final List<Track> tracks = new ArrayList<>(); String next; int hidden;
    }

    private final MainActivity host;
    private final AddAction addAction;
    /**
     * Null until setPlaybackActions is called; while null, play buttons and the add-all button are
     * left out of new renders.
     */
    private AddAction playAction;
    private BulkAction bulkAction;
    /**
     * Run after tab changes and after opening or closing a playlist, to bring the top of the
     * screen into view.
     */
    private final Runnable revealTop;

    private final LinearLayout root;
    private final TextView heroSub, statusLine;
    private final RoomPlaylistsView roomPlaylists;
    private final LinearLayout navigation;
    /**
     * Emptied and refilled by every render().
     */
    private LinearLayout content;
    private final Button[] modeButtons = new Button[3];
    private final String[] modeLabels = {"Início", "Descobrir", "Playlists"};
    /**
     * Every add and play button currently on screen, so onBusy can enable or disable them
     * together; cleared by render() because the old views are gone.
     */
    private final List<Button> addButtons = new ArrayList<>();
    /** Pré-escuta inline dos cards/linhas com vídeo válido, repintados quando a prévia troca. */
    private final List<Button> previewButtons = new ArrayList<>();
    /**
     * previewIds and previewTitles stay index-aligned with previewButtons: all three are filled
     * together in trackCard and trackRow and cleared together in render().
     */
    private final List<String> previewIds = new ArrayList<>();
    private final List<String> previewTitles = new ArrayList<>();
    /**
     * Kept in a field so the exact same reference can be removed from the preview player on
     * detach.
     */
    private final Runnable previewObserver = this::refreshPreviewButtons;
    /**
     * False until the constructor has built every view; render() and syncTimer return early before
     * then.
     */
    private boolean ready;
    private MixAction mixAction;
    /**
     * Records whether tick is posted, so syncTimer never posts it twice.
     */
    private boolean timerOn;

    private Mode mode = Mode.HOME;
    /**
     * Each load captures the counter value it started with, and its callbacks return early if the
     * counter has moved since then.
     */
    private int homeSeq, ownedSeq, detailSeq;
    private boolean homeLoading, ownedLoading;
    private long homeAt;
    private Home home;
    /**
     * homeKey is the room the current home belongs to; homeStale is a warning shown over kept
     * data; homeError is shown only when there is no home to fall back on.
     */
    private String homeKey, homeError, homeStale;
    private List<Playlist> owned;
    private String ownedNext, ownedError;
    private Playlist detail;
    /**
     * dPending holds parsed tracks not yet drawn, dShown the drawn ones, and dSeen the ids already
     * taken from pages so a track repeated on a later page is skipped.
     */
    private final List<Track> dShown = new ArrayList<>(), dPending = new ArrayList<>();
    private final Set<String> dSeen = new HashSet<>();
    private String dNext, dError, dFailToken;
    /**
     * dFailToken keeps the token of the page that failed so retry rereads that same page;
     * dTrackList, dFooter and dHiddenNote point into the current render and are null whenever the
     * detail is not on screen.
     */
    private boolean dLoading, dLoaded, collectingAll; private int dHidden; private LinearLayout dFooter, dTrackList; private TextView dHiddenNote;

    private final Handler timer = new Handler(Looper.getMainLooper());

    /**
     * Clears timerOn first so that, if shouldRun fails, a later syncTimer can post again;
     * otherwise it reloads unless a load is already running and reposts itself for another minute.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            timerOn = false;
            if (!shouldRun()) return;
            if (!homeLoading) loadHome();
            timerOn = true;
            timer.postDelayed(this, REFRESH_MS);
        }
    };

    NativeMusicLibrary(MainActivity activity, AddAction addRoomAction, Runnable scrollTop) {
        host = activity;
        addAction = addRoomAction;
        revealTop = scrollTop;
        // Hooks the view lifecycle: attaching subscribes to preview changes, repaints preview
        // buttons and starts the timer, detaching unsubscribes and stops it, and each visibility
        // change resyncs the timer.
        root = new LinearLayout(activity) {
            @Override protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                host.previewPlayer().addListener(previewObserver);
                refreshPreviewButtons();
                syncTimer();
            }
            @Override protected void onDetachedFromWindow() {
                host.previewPlayer().removeListener(previewObserver);
                super.onDetachedFromWindow();
                stopTimer();
            }
            @Override protected void onVisibilityChanged(View changed, int visibility) {
                super.onVisibilityChanged(changed, visibility); syncTimer();
            }
            @Override protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility); syncTimer();
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        roomPlaylists = new RoomPlaylistsView(activity);
        LinearLayout hero = Ui.column(activity);
        heroSub = Ui.text(activity, "", 14, Ui.MUTED); hero.addView(heroSub);
        // The header is built but kept GONE; heroSub text is still kept current by updateHeroSub.
        hero.setVisibility(View.GONE);
        root.addView(hero);
        LinearLayout tabs = new LinearLayout(activity);
        navigation = tabs;
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        // Three equal-weight tab buttons; each click only calls selectMode with its own Mode.
        for (int i = 0; i < 3; i++) {
            final Mode item = Mode.values()[i];
            Button btn = Ui.button(activity, modeLabels[i], Ui.GHOST); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            btn.setMaxLines(1); btn.setEllipsize(TextUtils.TruncateAt.END);
            btn.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8), Ui.dp(activity, 8));
            btn.setOnClickListener(v -> selectMode(item));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            p.leftMargin = p.rightMargin = Ui.dp(activity, 3); tabs.addView(btn, p);
            modeButtons[i] = btn;
        }
        root.addView(tabs, Ui.lp(activity, 12));

        statusLine = Ui.text(activity, "", 13, Ui.MUTED); Ui.setLive(statusLine);
        statusLine.setVisibility(View.GONE); root.addView(statusLine, Ui.lp(activity, 8));
        content = Ui.column(activity); root.addView(content, Ui.lp(activity, 8));
        // ready is set before the first styling and render, because render() would otherwise
        // return without drawing anything.
        ready = true; styleModes(); updateHeroSub(); render();
    }

    /**
     * Root holding the header, tabs, status line and content column; navigation() may move the tab
     * row out of it.
     */
    View view() { return root; }

    /**
     * Removes the tab row from whatever parent holds it, since an Android view can have only one
     * parent, so the caller can place it elsewhere.
     */
    View navigation() {
        if (navigation.getParent() instanceof ViewGroup) ((ViewGroup) navigation.getParent()).removeView(navigation);
        return navigation;
    }

    /**
     * Takes effect at the next render; rows already drawn keep the buttons they were built with.
     */
    void setPlaybackActions(AddAction play, BulkAction bulk) {
        playAction = play;
        bulkAction = bulk;
    }

    /**
     * Bumps homeSeq so a home reply still in flight is dropped, shows a red "updating" status,
     * asks the server to refresh the home selection and reloads it whether that request succeeds
     * or fails; owned playlists restart from the first page and room playlists are forced to
     * reload.
     */
    void refreshAll() {
        if (!host.loggedIn()) return;
        homeSeq++; homeLoading = false; homeAt = 0; homeStale = "Atualizando sua biblioteca…"; refreshStatus();
        host.call(false, api -> { api.refreshMusicHome(); return null; }, ignored -> loadHome(),
                error -> { host.showError(error); loadHome(); });
        ownedSeq++; ownedLoading = false; loadOwned(false);
        roomPlaylists.ensureLoaded(true);
        // Only account playlists are reread; imported and public ones were loaded once and are
        // left as they are.
        if (detail != null && !detail.imported && !detail.publicResult) openDetail(detail);
    }

    /** Recarrega as playlists da sala. */
    void refreshRoomPlaylists() {
        roomPlaylists.ensureLoaded(true);
    }

    /** Abre as playlists da sala na aba Playlists. */
    void openRoomPlaylists() {
        detail = null;
        mode = Mode.PLAYLISTS;
        styleModes();
        roomPlaylists.ensureLoaded(false);
        render();
    }

    /**
     * Switches to the playlists tab first, so the import prompt opens over the room playlists
     * view.
     */
    void openPlaylistImporter(String initialUrl) {
        openRoomPlaylists(); roomPlaylists.promptImportPlaylistUrl(initialUrl);
    }

    /**
     * Wraps already-loaded personal tracks in a virtual playlist with the fixed id RDpersonal,
     * which renderDetail and collectAllTracks check to change labels; playlistFromId would reject
     * that id, so the object is built directly.
     */
    void showPersonalPlaylist(String label, JSONObject tracks) {
        Playlist virtual = new Playlist();
        virtual.id = "RDpersonal"; virtual.title = label == null ? "Seu mix" : label;
        virtual.imported = true; virtual.subtitle = "Faixas carregadas do seu YouTube Music";
        showLoadedPlaylist(virtual, tracks);
    }

    /**
     * The note names the channel when known and mentions a 100-track cut when the reply sets
     * truncated; a source id rejected by playlistFromId means nothing is opened.
     */
    void showPublicPlaylist(Models.SearchResult result, JSONObject tracks) {
        String note = "Playlist pública" + (result.channel.isEmpty() ? "" : " · " + result.channel)
                + (tracks.optBoolean("truncated") ? " · primeiras 100 faixas" : "");
        Playlist virtual = playlistFromId(result.sourceId, result.title, result.thumbnailUrl, note, -1, false);
        if (virtual == null) return; virtual.publicResult = true;
        showLoadedPlaylist(virtual, tracks);
    }

    /**
     * Replaces any open detail with tracks already in hand: they go straight to dPending and
     * dLoaded is set, so no page is requested and showNextBatch draws the first 50.
     */
    private void showLoadedPlaylist(Playlist playlist, JSONObject tracks) {
        detailSeq++; clearDetail(); detail = playlist;
        dPending.addAll(parseTracks(tracks).tracks); dLoaded = true;
        mode = Mode.PLAYLISTS; styleModes(); render(); showNextBatch();
    }

    /**
     * Renders again once ready, because mix-related buttons are only built while a mix action
     * exists.
     */
    void setMixAction(MixAction action) {
        mixAction = action;
        if (ready) render();
    }

    /**
     * Reloads home only when it is missing, belongs to another room or is at least REFRESH_MS old,
     * and starts loading account playlists when the playlists tab is open without them.
     */
    void onShown() {
        updateHeroSub();
        if (!host.loggedIn() || host.roomKey() == null) { render(); return; }
        boolean fresh = home != null && host.roomKey().equals(homeKey)
                && System.currentTimeMillis() - homeAt < REFRESH_MS;
        if (!fresh && !homeLoading) loadHome();
        if (mode == Mode.PLAYLISTS && detail == null && owned == null && !ownedLoading) loadOwned(false);
        syncTimer();
    }

    /**
     * Drops the home selection and bumps homeSeq so a reply for the old room is ignored; an open
     * playlist detail stays on screen and is not rebuilt.
     */
    void onRoomChanged() {
        roomPlaylists.reset();
        homeSeq++; home = null; homeKey = null; homeLoading = false;
        homeError = null; homeStale = null; homeAt = 0;
        updateHeroSub(); refreshStatus();
        if (detail == null) render();
        if (root.isShown() && host.loggedIn() && host.roomKey() != null) loadHome();
    }

    /**
     * Invalidates all three load streams at once and returns to the home tab with every cached
     * list cleared.
     */
    void onLoggedOut() {
        roomPlaylists.reset();
        stopTimer(); homeSeq++; ownedSeq++; detailSeq++;
        home = null; homeKey = null; homeLoading = false; homeError = null; homeStale = null;
        owned = null; ownedNext = null; ownedLoading = false; ownedError = null;
        clearDetail(); mode = Mode.HOME; styleModes(); updateHeroSub(); refreshStatus(); render();
    }

    /**
     * Forces the next load by zeroing homeAt and discarding any running one; loads immediately
     * only while visible, logged in and in a room.
     */
    void invalidate() {
        homeSeq++; homeLoading = false; homeAt = 0;
        if (root.isShown() && host.loggedIn() && host.roomKey() != null) loadHome();
    }

    /**
     * Re-evaluates the room and login condition for every registered add, play and card preview
     * button.
     */
    void onBusy() {
        boolean enabled = canAdd();
        for (Button button : addButtons) button.setEnabled(enabled);
    }

    /**
     * Consumes back only while visible: first closes an open playlist, then lets the room
     * playlists view handle it in the playlists tab; false lets the caller handle it.
     */
    boolean back() {
        if (!root.isShown()) return false;
        if (detail != null) { closeDetail(); return true; }
        return mode == Mode.PLAYLISTS && roomPlaylists.handleBack();
    }

    /**
     * Returns false when playlistFromId rejects the id, for example one starting with RD or with
     * invalid characters; otherwise opens it as an imported playlist in the playlists tab.
     */
    boolean openPlaylistById(String rawId, String title) {
        Playlist item = playlistFromId(rawId, title, "", "", -1, true);
        if (item == null) return false;
        mode = Mode.PLAYLISTS; styleModes(); openDetail(item); return true;
    }

    private boolean canAdd() { return host.roomKey() != null && host.loggedIn(); }

    /**
     * Every condition must hold for the refresh timer to run; each lifecycle callback rechecks
     * them through syncTimer.
     */
    private boolean shouldRun() {
        return ready && root.isAttachedToWindow() && root.isShown()
                && root.getWindowVisibility() == View.VISIBLE
                && host.loggedIn() && host.roomKey() != null;
    }

    /**
     * The first tick comes a full REFRESH_MS after starting, not at once; onShown already loads
     * stale data by itself.
     */
    private void syncTimer() {
        if (!ready) return;
        if (!shouldRun()) {
            stopTimer();
            return;
        }
        if (!timerOn) {
            timerOn = true;
            timer.postDelayed(tick, REFRESH_MS);
        }
    }

    private void stopTimer() {
        timerOn = false;
        timer.removeCallbacks(tick);
    }

    private void selectMode(Mode item) {
        // Tapping the playlists tab while a playlist is open acts as going back to the list.
        if (item == mode && item == Mode.PLAYLISTS && detail != null) { closeDetail(); return; }
        mode = item; styleModes();
        // Leaving the playlists tab closes the detail and bumps detailSeq so a page reply for it
        // is ignored.
        if (item != Mode.PLAYLISTS && detail != null) { clearDetail(); detailSeq++; }
        render();
        if (item == Mode.PLAYLISTS && owned == null && !ownedLoading && host.loggedIn()) loadOwned(false);
        revealTop.run();
    }

    /**
     * Builds a throwaway styled button per tab to borrow its background and text colors, insets
     * the background by 7 dp vertically, and sets a spoken label such as "Playlists, seção 3 de 3,
     * selecionada".
     */
    private void styleModes() {
        for (int i = 0; i < 3; i++) {
            boolean active = Mode.values()[i] == mode;
            Button source = Ui.button(host, modeLabels[i], active ? Ui.PRIMARY : Ui.GHOST);
            Drawable segment = new InsetDrawable(source.getBackground(), 0, Ui.dp(host, 7), 0, Ui.dp(host, 7));
            modeButtons[i].setBackground(segment);
            modeButtons[i].setPadding(Ui.dp(host, 6), 0, Ui.dp(host, 6), 0);
            modeButtons[i].setTextColor(source.getTextColors());
            modeButtons[i].setContentDescription(modeLabels[i] + ", seção " + (i + 1)
                    + " de 3" + (active ? ", selecionada" : ""));
            modeButtons[i].setSelected(active);
        }
    }

    private void updateHeroSub() {
        String key = host.roomKey();
        heroSub.setText(key == null
                ? "Escolha uma sala para adicionar músicas à rádio."
                : "Suas músicas e playlists, prontas para a sala " + host.roomName() + ".");
    }

    /**
     * Priority: a stale warning in red, else the capture time (YouTube Music) or generation time
     * (Dranonix) in muted text, else hidden; in the playlists tab the line is always hidden.
     */
    private void refreshStatus() {
        String text = mode == Mode.PLAYLISTS ? null : homeStale;
        boolean warning = text != null;
        if (text == null && mode != Mode.PLAYLISTS && home != null
                && (home.capturedAtMs > 0 || home.generatedAtMs > 0)) {
            String source = home.capturedAtMs > 0 ? "YouTube Music · " : "Seleção da Dranonix · ";
            text = source + new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
                    .format(new Date(home.capturedAtMs > 0 ? home.capturedAtMs : home.generatedAtMs));
        }
        if (text == null) { statusLine.setVisibility(View.GONE); return; }
        statusLine.setTextColor(warning ? Ui.RED : Ui.MUTED);
        // The text is only replaced when it differs, so an identical status is not set again.
        if (!text.contentEquals(statusLine.getText())) statusLine.setText(text);
        statusLine.setVisibility(View.VISIBLE);
    }

    /**
     * DJs never load a home selection. Only one load runs at a time, and each new one takes the
     * next homeSeq value, which both callbacks compare against.
     */
    private void loadHome() {
        if (host.isDj()) return;
        String key = host.roomKey();
        if (key == null || !host.loggedIn() || homeLoading) return;
        final String wanted = key; final int seq = ++homeSeq; homeLoading = true;
        // A different room clears the old selection so its shelves never show under the new room;
        // outside the playlists tab the loading row is drawn meanwhile.
        if (home == null || !key.equals(homeKey)) { home = null; homeError = null; if (mode != Mode.PLAYLISTS) render(); }
        host.call(true, api -> parseHome(api.musicHome(wanted)), data -> {
            // The result is discarded if a newer load or an invalidation bumped homeSeq, if the
            // room changed meanwhile, or if the view is detached. Without this, an older reply
            // could overwrite fresher data. A detached view still ends its load, so a later one
            // can start.
            if (seq != homeSeq || !wanted.equals(host.roomKey())) return;
            homeLoading = false;
            if (!root.isAttachedToWindow()) return;
            // A render is needed when there was no data, the signature differs, or an error or
            // stale warning has to be cleared from the screen.
            boolean changed = home == null || !home.signature.equals(data.signature)
                    || homeError != null || homeStale != null;
            home = data; homeKey = wanted; homeError = null; homeStale = null; homeAt = System.currentTimeMillis();
            refreshStatus();
            // Skipped while a playlist detail is open, so its drawn batches and footer are not
            // rebuilt.
            if (changed && (mode != Mode.PLAYLISTS || detail == null)) render();
            syncTimer();
        }, error -> {
            if (seq != homeSeq || !wanted.equals(host.roomKey())) return;
            homeLoading = false;
            if (!root.isAttachedToWindow()) return;
            // With data from this room already shown, a failure only adds a warning and keeps the
            // last selection; without it, the error card replaces the loading row.
            if (home != null && wanted.equals(homeKey)) {
                homeStale = "Não foi possível atualizar agora (" + error.getMessage()
                        + "). Mostrando a última seleção.";
                refreshStatus();
            } else { homeError = error.getMessage(); if (mode != Mode.PLAYLISTS) render(); }
        });
    }

    /**
     * append reads the page after ownedNext and returns at once when there is none; without append
     * the list starts over from the first page.
     */
    private void loadOwned(boolean append) {
        if (ownedLoading || !host.loggedIn() || (append && ownedNext == null)) return;
        ownedLoading = true; ownedError = null; int seq = ++ownedSeq;
        if (mode == Mode.PLAYLISTS && detail == null) render();
        final String token = append ? ownedNext : null;
        host.call(false, api -> parsePlaylists(api.youtubeLibrary("playlists", null, token)), page -> {
            if (seq != ownedSeq) return;
            ownedLoading = false;
            if (!root.isAttachedToWindow()) return;
            // Ids already held are gathered first so a playlist repeated across pages is added
            // only once.
            if (!append || owned == null) owned = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (Playlist item : owned) ids.add(item.id);
            for (Playlist item : page.items) {
                if (owned.size() >= OWNED_MAX) break;
                if (ids.add(item.id)) owned.add(item);
            }
            // Example: 190 held and a page of 50 adds 10, reaching 200, so ownedNext becomes null
            // even if the server reported another page.
            ownedNext = owned.size() >= OWNED_MAX ? null : page.next;
            if (mode == Mode.PLAYLISTS && detail == null) render();
        }, error -> {
            if (seq != ownedSeq) return;
            ownedLoading = false;
            if (!root.isAttachedToWindow()) return;
            ownedError = error.getMessage();
            if (mode == Mode.PLAYLISTS && detail == null) render();
        });
    }

    /**
     * Imported playlists, and any playlist for subscribers, go to mixAction when one is set;
     * otherwise the in-app detail opens and its first page is requested with a null token.
     */
    private void openDetail(Playlist item) {
        if ((item.imported || host.isSubscriber()) && mixAction != null) {
            mixAction.open(item.externalUrl(), item.title);
            return;
        }
        detailSeq++; clearDetail(); detail = item; render(); revealTop.run(); loadDetailPage(null);
    }

    private void closeDetail() {
        detailSeq++; clearDetail(); render();
        if (mode == Mode.PLAYLISTS && owned == null && !ownedLoading && host.loggedIn()) loadOwned(false);
        revealTop.run();
    }

    /**
     * Leaves detailSeq alone; callers bump it themselves when replies for the old playlist must be
     * dropped.
     */
    private void clearDetail() {
        detail = null; dShown.clear(); dPending.clear(); dSeen.clear(); dNext = null; dFailToken = null; dError = null;
        dLoading = false; dLoaded = false; dHidden = 0; dTrackList = null; dFooter = null; dHiddenNote = null;
    }

    private void loadDetailPage(String token) {
        // Returns without loading when nothing is open, a page is already loading, or the user is
        // logged out.
        if (detail == null || dLoading || !host.loggedIn()) return;
        // The target and detailSeq are captured so a reply for a playlist that has since been
        // closed or replaced is ignored.
        final Playlist target = detail; final int seq = detailSeq; dLoading = true; dError = null; updateDetailFooter();
        host.call(false, api -> parseTracks(api.youtubeLibrary(target.apiKind(), target.apiId(), token)), page -> {
            if (seq != detailSeq || detail != target) return;
            dLoading = false;
            if (!root.isAttachedToWindow()) return;
            // Hidden counts add up across pages; tracks already seen are skipped so overlapping
            // pages add nothing twice.
            dLoaded = true; dFailToken = null; dNext = page.next; dHidden += page.hidden;
            for (Track item : page.tracks) if (dSeen.add(item.id)) dPending.add(item);
            showNextBatch();
        }, error -> {
            if (seq != detailSeq || detail != target) return;
            dLoading = false;
            if (!root.isAttachedToWindow()) return;
            dError = error.getMessage(); dFailToken = token; updateDetailFooter();
        });
    }

    /**
     * Appends only the new rows to dTrackList; when that is null because the detail is not on
     * screen, tracks still move to dShown and renderDetail draws them later.
     */
    private void showNextBatch() {
        int first = dShown.size();
        int batch = Math.min(PAGE_SIZE, dPending.size());
        for (int i = 0; i < batch; i++) dShown.add(dPending.remove(0));
        if (dTrackList != null) {
            for (int i = first; i < dShown.size(); i++) dTrackList.addView(trackRow(dShown.get(i), 56));
        }
        if (dHiddenNote != null) updateHiddenNote();
        updateDetailFooter();
    }

    /** Mostra o próximo lote já lido; sem faixas pendentes, lê a próxima página do YouTube Music. */
    private void onMoreTracks() {
        if (!dPending.isEmpty()) { showNextBatch(); return; }
        // With nothing pending and no next token the footer shows no "more" button, so this branch
        // does nothing in that case.
        if (dNext != null) loadDetailPage(dNext);
    }

    /** Repinta todos os botões de pré-escuta quando o estado da prévia muda. */
    private void refreshPreviewButtons() {
        for (int i = 0; i < previewButtons.size(); i++) {
            host.previewPlayer().styleButton(
                    previewButtons.get(i), previewIds.get(i), previewTitles.get(i));
        }
    }

    /**
     * Starts by forgetting every registered button and detail handle because all old views are
     * removed; the first matching state card wins: logged out, then DJ outside a playlist, then no
     * room outside the playlists tab.
     */
    private void render() {
        if (!ready) return; content.removeAllViews(); addButtons.clear();
        previewButtons.clear(); previewIds.clear(); previewTitles.clear();
        dTrackList = null; dFooter = null; dHiddenNote = null; refreshStatus();
        if (!host.loggedIn()) {
            content.addView(stateCard("Entre para ver sua biblioteca", "Depois do login você escolhe músicas aqui e confirma cada uma antes de entrar na fila.", false, null, null));
            return;
        }
        if (host.isDj() && detail == null) {
            content.addView(stateCard("DJ da sala", "Use a busca acima para encontrar faixas e playlists públicas. As músicas adicionadas entram na fila de " + host.roomName() + ".", false, null, null));
            return;
        }
        if (host.roomKey() == null && mode != Mode.PLAYLISTS) {
            content.addView(stateCard("Nenhuma sala selecionada", "Escolha a sala no topo do app para carregar a seleção.", false, null, null));
            return;
        }
        // In the playlists tab an open detail takes precedence over the list.
        if (mode == Mode.HOME) renderHome(); else if (mode == Mode.DISCOVER) renderDiscover();
        else if (detail != null) renderDetail(); else renderPlaylists();
    }

    /**
     * Returns true only when there is a home to draw; otherwise draws the error card, whose retry
     * clears homeError before loading, or the loading row.
     */
    private boolean renderHomeState() {
        if (home == null) {
            if (homeError != null) {
                content.addView(stateCard("Não foi possível carregar a seleção", homeError, true, "Tentar de novo", () -> { homeError = null; loadHome(); }));
            } else { content.addView(loadingRow("Carregando sua seleção…")); }
            return false;
        }
        return true;
    }

    /**
     * Draws every captured shelf as a carousel, then the generated picks minus any track already
     * on a shelf, then an empty-state card if neither produced anything.
     */
    private void renderHome() {
        if (!renderHomeState()) return;
        boolean anyContent = false;
        for (Shelf shelf : home.shelves) {
            section("Seu YouTube Music", shelf.title, null);
            content.addView(shelfCarousel(shelf), Ui.lp(host, 8)); anyContent = true;
        }
        List<Track> generated = withoutShown(home.picks);
        if (!generated.isEmpty()) {
            section("Calculado pela Dranonix", DRANONIX_LABEL, DRANONIX_NOTE);
            content.addView(trackCarousel(generated), Ui.lp(host, 8)); anyContent = true;
        }
        // The refresh action zeroes homeAt; loadHome itself returns if a load is already running.
        if (!anyContent) content.addView(stateCard("Nada por aqui ainda", "O servidor não devolveu escolhas nem prateleiras para esta sala. Conecte ou sincronize seu YouTube em “Meu YouTube” e atualize.", false, "Atualizar", () -> { homeAt = 0; loadHome(); }), Ui.lp(host, 12));
    }

    /**
     * Like renderHome but keeps only shelves whose titles look like discovery, and lists generated
     * discover tracks as rows instead of a carousel.
     */
    private void renderDiscover() {
        if (!renderHomeState()) return;
        boolean anyContent = false;
        for (Shelf shelf : home.shelves) {
            if (!isDiscoverShelf(shelf.title)) continue;
            section("Seu YouTube Music", shelf.title, null);
            content.addView(shelfCarousel(shelf), Ui.lp(host, 8)); anyContent = true;
        }
        List<Track> generated = withoutShown(home.discover);
        if (!generated.isEmpty()) {
            section("Calculado pela Dranonix", DRANONIX_LABEL, DRANONIX_NOTE + " Uma a uma e só com a sua confirmação.");
            for (Track item : generated) content.addView(trackRow(item, 64), Ui.lp(host, 8));
            anyContent = true;
        }
        if (!anyContent) content.addView(stateCard("Sem descobertas agora", "Nenhuma prateleira de descoberta foi capturada do seu YouTube Music e o servidor ainda não tem sugestões novas para esta sala. Tente de novo mais tarde.", false, "Atualizar", () -> { homeAt = 0; loadHome(); }));
    }

    /** Reconhece prateleiras de descoberta pelo título, ignorando maiúsculas e acentos. */
    private static boolean isDiscoverShelf(String title) {
        // Example: "Lançamentos" lowercases to "lançamentos", NFD splits ç into c plus a combining
        // cedilla, the mark is stripped, and "lancamentos" contains "lancament".
        String folded = Normalizer.normalize(title.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return DISCOVER_SHELF.matcher(folded).find();
    }

    /**
     * Filters by track id against every shelf, keeping order, and stops at CAROUSEL_MAX; playlist
     * and link items on shelves filter nothing.
     */
    private List<Track> withoutShown(List<Track> source) {
        Set<String> donated = new HashSet<>();
        for (Shelf shelf : home.shelves) for (Object sourceItem : shelf.items) if (sourceItem instanceof Track) donated.add(((Track) sourceItem).id);
        List<Track> out = new ArrayList<>();
        for (Track item : source) { if (!donated.contains(item.id)) out.add(item); if (out.size() >= CAROUSEL_MAX) break; }
        return out;
    }

    private void renderPlaylists() {
        // The room playlists view is a long-lived child reused across renders, so it is detached
        // from the old column first; it is added back only for non-DJ users in a room.
        if (roomPlaylists.getParent() instanceof ViewGroup) {
            ((ViewGroup) roomPlaylists.getParent()).removeView(roomPlaylists);
        }
        if (!host.isDj() && host.roomKey() != null) {
            content.addView(roomPlaylists, Ui.lp(host, 4));
            roomPlaylists.ensureLoaded(false);
        }
        // Playlists from captured shelves come first; account playlists with the same id are
        // skipped further down.
        List<Playlist> imported = new ArrayList<>(); List<Link> links = new ArrayList<>();
        if (home != null) collectImported(home, imported, links);
        if (!imported.isEmpty()) {
            section("Seu YouTube Music", "Suas playlists", "Da sua seleção atual do YouTube Music.");
            for (Playlist item : imported) content.addView(playlistRow(item), Ui.lp(host, 8));
        }
        section("Sua conta do YouTube", "Playlists da conta", "Lidas direto da sua biblioteca.");
        // The liked-songs entry is listed every time, ahead of the account playlists.
        content.addView(playlistRow(likesPlaylist()), Ui.lp(host, 8));
        if (owned != null) for (Playlist item : owned) if (!containsPlaylist(imported, item.id)) content.addView(playlistRow(item), Ui.lp(host, 8));
        // Footer state in order: loading row, error card with retry, empty message, or the "more"
        // button while ownedNext is set.
        if (ownedLoading) content.addView(loadingRow("Carregando playlists…"), Ui.lp(host, 8));
        else if (ownedError != null) content.addView(stateCard("Não foi possível carregar suas playlists", ownedError + "\nConfira se a conta do YouTube está conectada e tente de novo.", true, "Tentar de novo", () -> loadOwned(false)), Ui.lp(host, 8));
        else if (owned != null && owned.isEmpty()) content.addView(Ui.text(host, "Nenhuma playlist encontrada nesta conta.", 14, Ui.MUTED), Ui.lp(host, 8));
        else if (ownedNext != null) { Button more = Ui.button(host, "Mais playlists", Ui.SECONDARY); more.setOnClickListener(v -> loadOwned(true)); content.addView(more, Ui.lp(host, 8)); }
        if (!links.isEmpty()) {
            section("Seu YouTube Music", "Álbuns, artistas e mixes", "Sem leitura dentro do app: abrem por botão explícito.");
            for (Link link : links) content.addView(linkRow(link), Ui.lp(host, 8));
        }
    }

    private static boolean containsPlaylist(List<Playlist> items, String id) {
        for (Playlist item : items) if (item.id.equals(id)) return true; return false;
    }

    /**
     * Rebuilds the header, optional add-all controls, hidden note, track list and footer, then
     * redraws every already shown track so a full render keeps the user's place.
     */
    private void renderDetail() {
        Playlist item = detail; Button back = Ui.button(host, "Voltar às playlists", Ui.SECONDARY); back.setOnClickListener(v -> closeDetail());
        content.addView(back, Ui.lp(host, 0));
        LinearLayout head = new LinearLayout(host); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(host, 8), Ui.dp(host, 8), Ui.dp(host, 8), Ui.dp(host, 8));
        head.setBackgroundColor(Color.TRANSPARENT);
        head.addView(cover(item.thumb, 112, 8));
        LinearLayout labels = Ui.column(host);
        TextView title = Ui.title(host, item.title, 20); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); labels.addView(title);
        // Example: subtitle "Playlist" and count 1 give "Playlist · 1 item"; a count of -1 leaves
        // the subtitle as it is.
        String meta = item.subtitle; if (item.count >= 0) meta = (meta.isEmpty() ? "" : meta + " · ") + item.count + (item.count == 1 ? " item" : " itens");
        if (!meta.isEmpty()) {
            TextView subTitle = Ui.text(host, meta, 14, Ui.MUTED); subTitle.setMaxLines(2);
            subTitle.setEllipsize(TextUtils.TruncateAt.END); labels.addView(subTitle, Ui.lp(host, 4));
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.leftMargin = Ui.dp(host, 14);
        head.addView(labels, lp); content.addView(head, Ui.lp(host, 10));
        // Add-all needs the bulk action from setPlaybackActions and is never offered to DJs.
        if (bulkAction != null && !host.isDj()) {
            Button all = Ui.button(host,
                    item.id.equals("RDpersonal") ? "Adicionar faixas carregadas" : "Adicionar todas à rádio",
                    Ui.PRIMARY);
            all.setContentDescription("Adicionar faixas de " + item.title + " à rádio de " + host.roomName());
            all.setOnClickListener(v -> collectAllTracks()); content.addView(all, Ui.lp(host, 10));
            content.addView(Ui.text(host, item.id.equals("RDpersonal")
                    ? "A leitura pessoal traz até 50 faixas. O total será mostrado antes do envio."
                    : "A lista é lida antes da confirmação. Até 100 faixas por envio, conforme o espaço da fila.",
                    12, Ui.MUTED), Ui.lp(host, 4));
        }
        dHiddenNote = Ui.text(host, "", 13, Ui.MUTED); dHiddenNote.setVisibility(View.GONE);
        content.addView(dHiddenNote, Ui.lp(host, 8));
        dTrackList = Ui.column(host); content.addView(dTrackList, Ui.lp(host, 4));
        // Imported playlists other than the personal one also get a button that opens them through
        // mixAction.
        if (item.imported && mixAction != null && !item.id.equals("RDpersonal")) {
            Button openInsideApp = Ui.button(host, "Abrir pela conta deste aparelho", Ui.GHOST);
            openInsideApp.setOnClickListener(v -> mixAction.open(item.externalUrl(), item.title));
            content.addView(openInsideApp, Ui.lp(host, 8));
        }
        for (Track track : dShown) dTrackList.addView(trackRow(track, 56));
        dFooter = Ui.column(host); content.addView(dFooter, Ui.lp(host, 8)); updateHiddenNote(); updateDetailFooter();
    }

    /**
     * Example: 3 rejected rows give "3 itens foram ocultados" followed by the validity rule; zero
     * hides the note.
     */
    private void updateHiddenNote() {
        if (dHiddenNote == null) return;
        if (dHidden <= 0) { dHiddenNote.setVisibility(View.GONE); return; }
        dHiddenNote.setText(dHidden + (dHidden == 1 ? " item foi ocultado" : " itens foram ocultados")
                + ": só aparecem faixas com identificação válida e duração conhecida de até 15 minutos.");
        dHiddenNote.setVisibility(View.VISIBLE);
    }

    /**
     * Picks one state: loading, error with a retry of the failed token plus an external link, no
     * valid tracks at all, or the "more" button while tracks are pending or another page exists,
     * falling back to a total once everything is read.
     */
    private void updateDetailFooter() {
        if (dFooter == null) return;
        dFooter.removeAllViews();
        if (detail == null) return;
        final Playlist target = detail;
        if (dLoading) { dFooter.addView(loadingRow(dShown.isEmpty() ? "Carregando faixas…" : "Carregando mais faixas…")); return; }
        if (dError != null) {
            dFooter.addView(stateCard("Não foi possível carregar as faixas", dError, true, "Tentar de novo", () -> loadDetailPage(dFailToken)));
            Button external = Ui.button(host, "Abrir YouTube", Ui.SECONDARY);
            external.setContentDescription("Abrir a playlist " + target.title + " no YouTube Music");
            external.setOnClickListener(v -> host.openExternal(target.externalUrl())); dFooter.addView(external, Ui.lp(host, 8));
            return;
        }
        boolean more = !dPending.isEmpty() || dNext != null;
        if (dLoaded && dShown.isEmpty() && !more) {
            dFooter.addView(stateCard("Nenhuma faixa disponível", "Esta playlist não tem músicas com identificação válida e duração de até 15 minutos.", false, null, null));
            return;
        }
        // Shown above the button when every row read so far was rejected but more pages remain.
        if (dLoaded && dShown.isEmpty()) dFooter.addView(Ui.text(host, "Nenhuma faixa válida nesta página; há mais itens a ler.", 14, Ui.MUTED));
        if (more) { Button next = Ui.button(host, "Mais faixas", Ui.SECONDARY); next.setContentDescription("Mostrar mais faixas de " + target.title); next.setOnClickListener(v -> onMoreTracks()); dFooter.addView(next, Ui.lp(host, 8)); }
        else if (dLoaded) dFooter.addView(Ui.text(host, dShown.size() + (dShown.size() == 1 ? " faixa" : " faixas") + (target.id.equals("RDpersonal") ? " carregadas do Music (até 50 por leitura)." : " no total."), 13, Ui.MUTED));
    }

    /**
     * The account kicker is never drawn; its heading takes the larger top margin instead.
     */
    private void section(String kicker, String title, String note) {
        if (!kicker.equals("Seu YouTube Music"))
            content.addView(Ui.kicker(host, kicker, Ui.ACCENT), Ui.lp(host, 22));
        TextView heading = Ui.title(host, title, 22); heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(heading, Ui.lp(host, kicker.equals("Seu YouTube Music") ? 22 : 4));
        if (note != null && !note.isEmpty()) content.addView(Ui.text(host, note, 13, Ui.MUTED), Ui.lp(host, 3));
    }

    private View loadingRow(String text) {
        LinearLayout row = new LinearLayout(host); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(host, 12), Ui.dp(host, 12), Ui.dp(host, 12), Ui.dp(host, 12));
        ProgressBar progress = new ProgressBar(host); progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(progress, new LinearLayout.LayoutParams(Ui.dp(host, 28), Ui.dp(host, 28)));
        TextView label = Ui.text(host, text, 14, Ui.MUTED); Ui.setLive(label);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.leftMargin = Ui.dp(host, 12); row.addView(label, p); return row;
    }

    /**
     * The action button is added only when action is non-null.
     */
    private View stateCard(String title, String detail, boolean error, String actionText, Runnable action) {
        LinearLayout card = Ui.card(host); card.addView(Ui.bold(host, title, 16, error ? Ui.RED : Ui.TEXT));
        TextView body = Ui.text(host, detail, 14, Ui.MUTED); Ui.setLive(body); card.addView(body, Ui.lp(host, 6));
        if (action != null) { Button button = Ui.button(host, actionText, Ui.PRIMARY); button.setOnClickListener(v -> action.run()); card.addView(button, Ui.lp(host, 12)); }
        return card;
    }

    /**
     * Clips the thumbnail to a rounded rectangle sized from the view's current bounds, so the
     * corners follow layout changes.
     */
    private ImageView cover(String url, int sizeDp, int radiusDp) {
        ImageView image = Thumbnail.view(host, url, sizeDp);
        float radius = Ui.dp(host, radiusDp);
        image.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        image.setClipToOutline(true); return image;
    }

    private TextView twoLines(String value, float sp, int color, boolean bold) {
        TextView view = bold ? Ui.bold(host, value, sp, color) : Ui.text(host, value, sp, color);
        view.setMinLines(2); view.setMaxLines(2); view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** Limita o carrossel aos primeiros CAROUSEL_MAX itens. */
    private static <T> List<T> capped(List<T> source) {
        return source.size() <= CAROUSEL_MAX ? source : source.subList(0, CAROUSEL_MAX);
    }

    private HorizontalScrollView carousel(LinearLayout strip) {
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(strip); return scroll;
    }

    private LinearLayout strip() {
        LinearLayout value = new LinearLayout(host); value.setOrientation(LinearLayout.HORIZONTAL); return value;
    }

    private LinearLayout cardShell() {
        LinearLayout card = Ui.column(host);
        card.setPadding(0, 0, 0, 0);
        card.setBackgroundColor(Color.TRANSPARENT);
        return card;
    }

    private void addCard(LinearLayout strip, LinearLayout card) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(host, 144), ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = Ui.dp(host, 16); strip.addView(card, p);
    }

    private View trackCarousel(List<Track> items) {
        LinearLayout strip = strip(); for (Track item : capped(items)) addCard(strip, trackCard(item)); return carousel(strip);
    }

    /**
     * Stops after CAROUSEL_MAX items; anything neither Track nor Playlist is drawn as a Link card.
     */
    private View shelfCarousel(Shelf shelf) {
        LinearLayout strip = strip(); int count = 0;
        for (Object source : shelf.items) {
            if (count++ >= CAROUSEL_MAX) break;
            if (source instanceof Track) addCard(strip, trackCard((Track) source));
            else if (source instanceof Playlist) addCard(strip, playlistCard((Playlist) source));
            else addCard(strip, linkCard((Link) source));
        }
        return carousel(strip);
    }

    /**
     * Cover buttons: add at bottom start, preview at top end only for valid video ids, and play at
     * bottom end for non-DJs with a play action; each goes through addCoverAction and so joins
     * addButtons.
     */
    private LinearLayout trackCard(Track item) {
        LinearLayout card = cardShell();
        FrameLayout artwork = new FrameLayout(host);
        ImageView image = cover(item.thumb, 144, 8);
        artwork.addView(image, new FrameLayout.LayoutParams(Ui.dp(host, 144), Ui.dp(host, 144)));
        image.setOnClickListener(v -> trackMenu(item));
        image.setContentDescription("Opções da música " + item.title);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        Button add = Ui.iconButton(host, 15,
                "Adicionar " + item.title + " à fila da rádio");
        add.setOnClickListener(v -> addAction.add(item.url, item.title));
        addCoverAction(artwork, add, Gravity.BOTTOM | Gravity.START);
        if (VIDEO_ID.matcher(item.id).matches()) {
            Button sample = Ui.iconButton(host, 18,
                    "Ouvir prévia de 20s de " + item.title);
            host.previewPlayer().styleButton(sample, item.id, item.title);
            sample.setOnClickListener(v -> host.togglePreview(item.id, item.title, item.channel,
                    item.thumb, item.url, item.seconds));
            addCoverAction(artwork, sample, Gravity.TOP | Gravity.END);
            previewButtons.add(sample); previewIds.add(item.id); previewTitles.add(item.title);
        }
        if (playAction != null && !host.isDj()) {
            Button play = Ui.iconButton(host, 4,
                    "Tocar " + item.title + " agora na sala");
            play.setOnClickListener(v -> playAction.add(item.url, item.title));
            addCoverAction(artwork, play, Gravity.BOTTOM | Gravity.END);
        }
        card.addView(artwork);
        card.addView(twoLines(item.title, 14, Ui.TEXT, true), Ui.lp(host, 6));
        card.addView(twoLines(trackMeta(item), 12, Ui.MUTED, false), Ui.lp(host, 2));
        return card;
    }

    /**
     * Gives each overlay button a translucent dark inset background, a 48 dp square at the given
     * corner, and the current canAdd state, then registers it for onBusy.
     */
    private void addCoverAction(FrameLayout artwork, Button button, int gravity) {
        Drawable shape = Ui.shape(host, 0xdd151312, 0, 0);
        button.setBackground(new InsetDrawable(shape, Ui.dp(host, 6)));
        button.setPadding(Ui.dp(host, 12), 0, Ui.dp(host, 12), 0);
        button.setEnabled(canAdd());
        artwork.addView(button, new FrameLayout.LayoutParams(
                Ui.dp(host, 48), Ui.dp(host, 48), gravity));
        addButtons.add(button);
    }

    /**
     * The cover click builds a fresh open button and clicks it, reusing its tab switch and
     * openDetail call.
     */
    private LinearLayout playlistCard(Playlist item) {
        LinearLayout card = cardShell(); ImageView image = cover(item.thumb, 144, 8);
        image.setContentDescription("Abrir playlist " + item.title); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        image.setOnClickListener(v -> openButton(item).performClick());
        card.addView(image); card.addView(twoLines(item.title, 15, Ui.TEXT, true), Ui.lp(host, 8));
        card.addView(twoLines(playlistMeta(item), 13, Ui.MUTED, false), Ui.lp(host, 2)); return card;
    }

    private LinearLayout linkCard(Link item) {
        LinearLayout card = cardShell(); ImageView image = cover(item.thumb, 144, 8);
        image.setContentDescription("Abrir " + item.label + " " + item.title); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        image.setOnClickListener(v -> linkButton(item).performClick());
        card.addView(image); card.addView(twoLines(item.title, 15, Ui.TEXT, true), Ui.lp(host, 8));
        String meta = item.label + (item.subtitle.isEmpty() ? "" : " · " + item.subtitle);
        card.addView(twoLines(meta, 13, Ui.MUTED, false), Ui.lp(host, 2)); return card;
    }

    /**
     * Row with a cover that opens the menu, title and meta text, an optional preview button, the
     * add button and an optional play button; unlike on cards, the preview button here is not
     * registered in addButtons.
     */
    private View trackRow(Track item, int thumbDp) {
        LinearLayout card = cardShell(); card.setPadding(0, Ui.dp(host, 8), 0, Ui.dp(host, 8));
        LinearLayout row = new LinearLayout(host); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = cover(item.thumb, 48, 6);
        image.setContentDescription("Opções da música " + item.title); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        image.setOnClickListener(v -> trackMenu(item)); row.addView(image);
        LinearLayout text = Ui.column(host);
        TextView title = Ui.bold(host, item.title, 15, Ui.TEXT); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
        String meta = trackMeta(item); if (!meta.isEmpty()) {
            TextView metaView = Ui.text(host, meta, 13, Ui.MUTED); metaView.setMaxLines(2); metaView.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(metaView, Ui.lp(host, 2));
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.leftMargin = Ui.dp(host, 12); row.addView(text, p);
        if (VIDEO_ID.matcher(item.id).matches()) {
            Button sample = Ui.iconButton(host, 18,
                    "Ouvir prévia de 20s de " + item.title);
            host.previewPlayer().styleButton(sample, item.id, item.title);
            sample.setOnClickListener(v -> host.togglePreview(item.id, item.title, item.channel,
                    item.thumb, item.url, item.seconds));
            previewButtons.add(sample); previewIds.add(item.id); previewTitles.add(item.title);
            row.addView(sample, new LinearLayout.LayoutParams(Ui.dp(host, 44), Ui.dp(host, 44)));
        }
        Button add = Ui.iconButton(host, 15,
                "Adicionar " + item.title + " à fila da rádio");
        add.setOnClickListener(v -> addAction.add(item.url, item.title));
        add.setEnabled(canAdd()); addButtons.add(add);
        row.addView(add, new LinearLayout.LayoutParams(Ui.dp(host, 44), Ui.dp(host, 44)));
        if (playAction != null && !host.isDj()) {
            Button play = Ui.iconButton(host, 4,
                    "Tocar " + item.title + " agora na sala");
            play.setOnClickListener(v -> playAction.add(item.url, item.title));
            play.setEnabled(canAdd()); addButtons.add(play);
            row.addView(play, new LinearLayout.LayoutParams(Ui.dp(host, 44), Ui.dp(host, 44)));
        }
        card.addView(row); card.setLayoutParams(Ui.lp(host, 8));
        return card;
    }

    /**
     * Labels and actions are appended in pairs so the index the dialog reports picks the matching
     * action; the external YouTube Music entry is added last and is present every time.
     */
    private void trackMenu(Track item) {
        List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
        if (VIDEO_ID.matcher(item.id).matches()) {
            boolean playing = host.previewPlayer().isActive(item.id);
            labels.add(playing ? "Parar prévia" : "Ouvir prévia (20s)");
            actions.add(() -> host.togglePreview(item.id, item.title, item.channel, item.thumb,
                    item.url, item.seconds));
        }
        if (!host.isDj() && playAction != null && canAdd()) {
            labels.add("Tocar agora na sala");
            actions.add(() -> playAction.add(item.url, item.title));
        }
        if (canAdd()) {
            labels.add("Adicionar à fila da rádio");
            actions.add(() -> addAction.add(item.url, item.title));
        }
        if (!host.isDj() && canAdd()) {
            labels.add("Salvar em playlist da sala");
            actions.add(() -> host.openSaveToPlaylistDialog(item.url, item.title));
        }
        labels.add("Abrir no YouTube Music");
        actions.add(() -> host.openExternal("https://music.youtube.com/watch?v=" + item.id));
        host.showDialog(new AlertDialog.Builder(host)
                .setTitle(item.title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // The index is bounds-checked before the matching action runs.
                    if (which >= 0 && which < actions.size()) actions.get(which).run();
                })
                .setNegativeButton("Fechar", null)
                .show());
    }

    private View playlistRow(Playlist item) {
        LinearLayout card = cardShell(); LinearLayout row = new LinearLayout(host); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(cover(item.thumb, 64, 10)); LinearLayout text = Ui.column(host);
        TextView title = Ui.bold(host, item.title, 15, Ui.TEXT); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
        String meta = playlistMeta(item); if (!meta.isEmpty()) text.addView(Ui.text(host, meta, 13, Ui.MUTED), Ui.lp(host, 2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.leftMargin = Ui.dp(host, 12); row.addView(text, p);
        card.addView(row); card.addView(openButton(item), Ui.lp(host, 8)); card.setLayoutParams(Ui.lp(host, 8)); return card;
    }

    private View linkRow(Link item) {
        LinearLayout card = cardShell(); LinearLayout row = new LinearLayout(host); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(cover(item.thumb, 64, 10)); LinearLayout text = Ui.column(host);
        TextView title = Ui.bold(host, item.title, 15, Ui.TEXT); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
        text.addView(Ui.text(host, item.label + (item.subtitle.isEmpty() ? "" : " · " + item.subtitle), 13, Ui.MUTED), Ui.lp(host, 2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.leftMargin = Ui.dp(host, 12); row.addView(text, p);
        card.addView(row); card.addView(linkButton(item), Ui.lp(host, 8)); card.setLayoutParams(Ui.lp(host, 8)); return card;
    }

    /**
     * Needs a loaded, idle detail and no other collection in progress. It starts from every shown
     * and pending track and follows page tokens until 100 tracks, 20 pages, an empty token or a
     * repeated token.
     */
    private void collectAllTracks() {
        if (detail == null || !canAdd() || collectingAll) return;
        if (dLoading || !dLoaded) { host.say("Aguarde as faixas carregarem.", false); return; }
        final Playlist target = detail; final int seq = detailSeq;
        final List<Track> shown = new ArrayList<>(dShown); shown.addAll(dPending);
        final String next = dNext; collectingAll = true; host.say("Lendo faixas de “" + target.title + "”…", false);
        host.call(false, api -> {
            String token = next; List<Track> collected = new ArrayList<>(shown); Set<String> ids = new HashSet<>();
            for (Track item : collected) ids.add(item.id); Set<String> tokens = new HashSet<>(); int pages = 0;
            // Example: 60 tracks in hand with pages of 50 stops after one more page at 110;
            // tokens.add returning false on a repeated token ends a loop between pages.
            while (token != null && !token.isEmpty() && collected.size() < 100 && pages < 20 && tokens.add(token)) {
                TrackPage page = parseTracks(api.youtubeLibrary(target.apiKind(), target.apiId(), token));
                for (Track item : page.tracks) if (ids.add(item.id)) collected.add(item);
                token = page.next; pages++;
            }
            return collected;
        }, tracks -> {
            // collectingAll is cleared before the staleness check so a later attempt is possible
            // even when the playlist changed.
            collectingAll = false; if (seq != detailSeq || detail != target) return;
            List<String> urls = new ArrayList<>();
            // Keeps the first 100 distinct URLs in collected order.
            for (Track item : tracks) { if (urls.size() >= 100) break; if (!urls.contains(item.url)) urls.add(item.url); }
            if (urls.isEmpty()) { host.say("Aguarde as faixas carregarem antes de adicionar a lista.", true); return; }
            // The label mentions a batch of up to 100 when more tracks were read or the playlist
            // reports more than 100.
            bulkAction.add(urls.toArray(new String[0]), target.title
                    + (tracks.size() > 100 || target.count > 100 ? " · lote de até 100" : "")
                    + (target.id.equals("RDpersonal") ? " · faixas carregadas" : ""));
        }, error -> { collectingAll = false; host.showError(error); });
    }

    private Button openButton(Playlist item) {
        Button button = Ui.button(host, "Abrir playlist", Ui.GHOST);
        button.setContentDescription("Abrir playlist " + item.title);
        button.setOnClickListener(v -> { mode = Mode.PLAYLISTS; styleModes(); openDetail(item); });
        return button;
    }

    /**
     * Mix and album links open through mixAction when one is set; artist links, and every link
     * while no mix action exists, open externally.
     */
    private Button linkButton(Link item) {
        MixAction action = ("Mix".equals(item.label) || "Álbum".equals(item.label)) ? mixAction : null;
        boolean playable = action != null;
        Button button = Ui.button(host,
                playable ? ("Álbum".equals(item.label) ? "Abrir álbum" : "Abrir mix")
                        : "Abrir YouTube", Ui.GHOST);
        button.setContentDescription(playable
                ? ("Álbum".equals(item.label) ? "Abrir o álbum " : "Abrir o mix ") + item.title
                : "Abrir " + item.label.toLowerCase(Locale.ROOT)
                + " " + item.title + " no YouTube Music");
        button.setOnClickListener(v -> {
            if (playable) action.open(item.url, item.title);
            else host.openExternal(item.url);
        });
        return button;
    }

    private void openLikes() {
        mode = Mode.PLAYLISTS; styleModes(); openDetail(likesPlaylist());
    }

    /**
     * A new instance with no id each call; the likes flag alone drives the API kind and external
     * URL.
     */
    private Playlist likesPlaylist() {
        Playlist item = new Playlist();
        item.likes = true; item.title = "Músicas que curti";
        item.subtitle = "Sua conta do YouTube Music"; return item;
    }

    /**
     * Example: a channel name and 245 seconds give the name, " · " and Format.duration(245); 0 or
     * -1 seconds leave only the channel.
     */
    private static String trackMeta(Track item) {
        String value = item.channel; if (item.seconds > 0) value += (value.isEmpty() ? "" : " · ") + Format.duration(item.seconds);
        return value;
    }

    /**
     * Counts are appended only when known, e.g. an imported playlist with 12 items reads "Playlist
     * importada · 12 itens".
     */
    private static String playlistMeta(Playlist item) {
        String value = item.likes ? "Curtidas" : (item.imported ? "Playlist importada" : "Playlist");
        if (item.count >= 0) value += " · " + item.count + (item.count == 1 ? " item" : " itens"); return value;
    }

    /**
     * Empty string for a missing object or non-string field. Strips directional and zero-width
     * marks, turns control characters into spaces, collapses whitespace and trims; longer results
     * are cut to max characters, trimmed again and ended with "…".
     */
    private static String text(JSONObject object, String field, int max) {
        if (object == null) return ""; Object value = object.opt(field); if (!(value instanceof String)) return "";
        String clean = BIDI.matcher((String) value).replaceAll("").replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        return clean.length() > max ? clean.substring(0, max).trim() + "…" : clean;
    }

    /**
     * Returns null unless the id is a video id, the duration is a number within range and the
     * title is non-empty after cleanup.
     */
    private static Track parseTrack(JSONObject object, String thumbField) {
        if (object == null) return null; String id = text(object, "sourceId", 32); if (!VIDEO_ID.matcher(id).matches()) return null;
        Object duration = object.opt("durationSeconds"); if (!(duration instanceof Number)) return null;
        // Accepted durations are above 0 and at most 900 seconds, or exactly -1 when
        // metadataPending is true; 0, NaN, -5 or 901 are rejected.
        double seconds = ((Number) duration).doubleValue(); if (Double.isNaN(seconds) || (seconds <= 0 && !(seconds == -1 && object.optBoolean("metadataPending"))) || seconds > MAX_SECONDS) return null;
        String title = text(object, "title", 140); if (title.isEmpty()) return null;
        Track item = new Track(); item.id = id; item.title = title; item.channel = text(object, "channel", 80);
        item.thumb = text(object, thumbField, 2048); item.reason = text(object, "reason", 100); item.seconds = seconds;
        item.url = "https://www.youtube.com/watch?v=" + id; return item;
    }

    /**
     * Stops once output holds CAROUSEL_MAX tracks and skips ids repeated within this source array.
     */
    private static void addTracks(JSONArray source, List<Track> output) {
        if (source == null) return; Set<String> donated = new HashSet<>();
        for (int i = 0; i < source.length() && output.size() < CAROUSEL_MAX; i++) {
            Track item = parseTrack(source.optJSONObject(i), "thumbnailUrl");
            if (item != null && donated.add(item.id)) output.add(item);
        }
    }

    /**
     * Trims, removes one leading VL, and returns null for ids outside LIST_ID or starting with RD;
     * a missing title becomes "Playlist" and null thumb or subtitle become empty.
     */
    private static Playlist playlistFromId(String value, String title, String thumb, String subtitle, int count, boolean imported) {
        String id = value == null ? "" : value.trim(); if (id.startsWith("VL")) id = id.substring(2);
        if (!LIST_ID.matcher(id).matches() || id.startsWith("RD")) return null;
        Playlist item = new Playlist(); item.id = id; item.title = title == null || title.isEmpty() ? "Playlist" : title;
        item.thumb = thumb == null ? "" : thumb; item.subtitle = subtitle == null ? "" : subtitle;
        item.count = count; item.imported = imported; return item;
    }

    /**
     * Parses picks and discover lists, the captured shelves and their capture time, and the
     * generation time, then builds the signature from what was kept.
     */
    private static Home parseHome(JSONObject source) {
        Home output = new Home(); addTracks(source.optJSONArray("picks"), output.picks); addTracks(source.optJSONArray("discover"), output.discover);
        JSONObject capturedMap = source.optJSONObject("capturedTracks"); JSONObject captured = source.optJSONObject("captured");
        if (captured != null) output.capturedAtMs = parseIso(captured.optString("capturedAt"));
        JSONArray shelves = captured == null ? null : captured.optJSONArray("shelves");
        if (shelves != null) for (int s = 0; s < shelves.length() && output.shelves.size() < SHELF_MAX; s++) {
            JSONObject sourceShelf = shelves.optJSONObject(s); JSONArray items = sourceShelf == null ? null : sourceShelf.optJSONArray("items");
            if (items == null) continue; Shelf shelf = new Shelf(); shelf.title = text(sourceShelf, "title", 80);
            if (shelf.title.isEmpty()) shelf.title = "Sem nome";
            Set<String> itemKeys = new HashSet<>();
            for (int i = 0; i < items.length() && shelf.items.size() < CAROUSEL_MAX; i++) {
                Object item = parseShelfItem(items.optJSONObject(i), capturedMap);
                if (item == null) continue;
                // Keys carry a kind prefix so a track and a playlist sharing an id are both kept.
                String key = item instanceof Track ? "t" + ((Track) item).id
                        : item instanceof Playlist ? "p" + ((Playlist) item).id : "l" + ((Link) item).url;
                if (itemKeys.add(key)) shelf.items.add(item);
            }
            // Shelves left empty after parsing are dropped and do not count toward SHELF_MAX.
            if (!shelf.items.isEmpty()) output.shelves.add(shelf);
        }
        Object generated = source.opt("generatedAt"); if (generated instanceof Number) {
            long value = ((Number) generated).longValue();
            // Numbers below 10 000 000 000 are taken as seconds and multiplied by 1000, so 1 000
            // 000 becomes 1 000 000 000 ms; larger values are taken as milliseconds and negatives
            // become 0.
            output.generatedAtMs = value > 0 && value < 10_000_000_000L ? value * 1000 : Math.max(0, value);
        }
        else if (generated instanceof String) output.generatedAtMs = parseIso((String) generated);
        // Concatenates ids behind kind markers; discover entries also include their reason text,
        // so a changed reason counts as a change.
        StringBuilder signature = new StringBuilder();
        for (Track item : output.picks) signature.append('a').append(item.id);
        for (Track item : output.discover) signature.append('d').append(item.id).append(item.reason);
        for (Shelf shelf : output.shelves) {
            signature.append('s').append(shelf.title);
            for (Object item : shelf.items) signature.append('|').append(item instanceof Track
                    ? ((Track) item).id : item instanceof Playlist ? ((Playlist) item).id : ((Link) item).url);
        }
        output.signature = signature.toString(); return output;
    }

    /**
     * Tries the pattern with milliseconds first, then without; returns 0 when neither parses,
     * which refreshStatus treats as no timestamp.
     */
    private static long parseIso(String value) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"}) {
            try { Date date = new SimpleDateFormat(pattern, Locale.ROOT).parse(value); if (date != null) return date.getTime(); }
            catch (ParseException ignored) {}
        }
        return 0;
    }

    /**
     * Items without a title are dropped. Songs and videos prefer the full track stored under their
     * id in capturedTracks; otherwise a fallback track with unknown duration (-1) is built from
     * the shelf fields.
     */
    private static Object parseShelfItem(JSONObject item, JSONObject capturedTracks) {
        if (item == null) return null; String kind = text(item, "kind", 20).toLowerCase(Locale.ROOT);
        String id = text(item, "id", 80); String title = text(item, "title", 120); if (title.isEmpty()) return null;
        String subtitle = text(item, "subtitle", 120); String thumb = text(item, "thumb", 2048);
        switch (kind) {
            case "song": case "video":
                if (!VIDEO_ID.matcher(id).matches()) return null;
                Track tappedTrack = capturedTracks == null ? null
                        : parseTrack(capturedTracks.optJSONObject(id), "thumbnailUrl");
                if (tappedTrack != null) return tappedTrack;
                Track fallback = new Track(); fallback.id = id; fallback.title = title;
                fallback.channel = subtitle; fallback.thumb = thumb; fallback.seconds = -1;
                fallback.reason = "Da sua seleção no YouTube Music";
                fallback.url = "https://www.youtube.com/watch?v=" + id; return fallback;
            // A playlist id that playlistFromId rejects, such as one starting with RD, becomes a
            // Mix link when its shape is valid; a valid 11-character seed turns the link into a
            // watch URL that starts the mix at that track.
            case "playlist":
                Playlist tappedPlaylist = playlistFromId(id, title, thumb, subtitle, -1, true);
                if (tappedPlaylist != null) return tappedPlaylist;
                if (id.startsWith("VL")) id = id.substring(2);
                if (!LIST_ID.matcher(id).matches()) return null;
                Link mix = new Link(); mix.label = "Mix"; mix.title = title; mix.subtitle = subtitle; mix.thumb = thumb;
                mix.url = "https://music.youtube.com/playlist?list=" + id;
                String seed = text(item, "seed", 11); if (VIDEO_ID.matcher(seed).matches()) mix.url = "https://music.youtube.com/watch?v=" + seed + "&list=" + id;
                return mix;
            // Album and artist ids are told apart by their prefix patterns; any other browse id is
            // dropped.
            case "album": case "artist": case "browse":
                Link page = new Link();
                if (ALBUM_ID.matcher(id).matches()) page.label = "Álbum";
                else if (ARTIST_ID.matcher(id).matches()) page.label = "Artista";
                else return null;
                page.title = title; page.subtitle = subtitle; page.thumb = thumb;
                page.url = "https://music.youtube.com/browse/" + id; return page;
            default: return null;
        }
    }

    /**
     * Collects distinct playlists from all shelves, and distinct links up to CAROUSEL_MAX, in
     * shelf order.
     */
    private static void collectImported(Home source, List<Playlist> playlists, List<Link> links) {
        Set<String> playlistIds = new HashSet<>(); Set<String> linkUrls = new HashSet<>();
        for (Shelf shelf : source.shelves) for (Object item : shelf.items) {
            if (item instanceof Playlist && playlistIds.add(((Playlist) item).id)) playlists.add((Playlist) item);
            else if (item instanceof Link && linkUrls.add(((Link) item).url) && links.size() < CAROUSEL_MAX) links.add((Link) item);
        }
    }

    /**
     * Null for a missing, non-string, empty, over-1024-character or control-character token, which
     * every caller treats as the last page.
     */
    private static String token(JSONObject object) {
        Object value = object.opt("nextPageToken"); if (!(value instanceof String)) return null;
        String clean = ((String) value).trim(); return clean.isEmpty() || clean.length() > 1024 || clean.matches(".*\\p{Cntrl}.*") ? null : clean;
    }

    private static PlaylistPage parsePlaylists(JSONObject source) {
        PlaylistPage output = new PlaylistPage(); JSONArray items = source.optJSONArray("playlists");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue; Object count = item.opt("count");
            // Negative counts clamp to 0; a missing or non-numeric count stays -1 so no count is
            // shown.
            int value = count instanceof Number ? Math.max(0, ((Number) count).intValue()) : -1;
            Playlist playlist = playlistFromId(text(item, "id", 80), text(item, "title", 120), text(item, "thumbnailUrl", 2048), "", value, false);
            if (playlist != null) output.items.add(playlist);
        }
        output.next = token(source); return output;
    }

    /**
     * Each row parseTrack rejects increases hidden, which feeds the detail's hidden-items note.
     */
    private static TrackPage parseTracks(JSONObject source) {
        TrackPage output = new TrackPage(); JSONArray items = source.optJSONArray("tracks");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            Track track = parseTrack(items.optJSONObject(i), "thumbnailUrl"); if (track == null) output.hidden++; else output.tracks.add(track);
        }
        output.next = token(source); return output;
    }
}
