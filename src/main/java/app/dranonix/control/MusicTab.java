/*
 * Builds the music tab: a fixed header with search, a filter menu and library navigation, above a
 * scrolling body with the room queue, search results, a shared-link card, the native library and a
 * collapsible YouTube connection panel. Search and public-playlist opening share the searching
 * flag and the searchSeq counter, so a late reply from a superseded request is dropped. The render
 * methods rebuild their boxes from host state (botState, pendingShare, shareMeta, ytSelection,
 * writeBusy, the DJ role), and lifecycle hooks such as onShown, onBusy and onRoomChanged re-run
 * them. Every add or play request goes through actionsConfirm to MusicActions.
 */
package app.dranonix.control;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dranonix.control.net.Models;
import app.dranonix.control.util.Format;
import app.dranonix.control.util.SharedLink;
import app.dranonix.control.util.YouTubeSelection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Tab subclass whose view tree is built once in the constructor; later changes only rebuild the
 * contents of the boxes held in these fields.
 */
final class MusicTab extends Tab {
    private final LinearLayout root;
    private final ScrollView scroll;
    private final LinearLayout shareBox;
    private final EditText searchInput;
    private final Button searchBtn;
    private final Button clearSearchBtn;
    private final TextView searchMsg;
    private final View libraryNav;
    private final LinearLayout resultsBox;
    private final Button queueToggle;
    private final LinearLayout queueBox;
    private final LinearLayout ytBox;
    private final LinearLayout autoSyncBox;
    private final Button listenBtn;
    private final Button refreshBtn;
    private final Button connectionToggle;
    private final MusicActions actions;
    private final NativeMusicLibrary library;
    /**
     * Queue expansion flag flipped by queueToggle; when false, renderQueue only updates the
     * toggle's count and icon and hides queueBox.
     */
    private boolean showFullQueue;
    /**
     * Always replaced with a new list rather than changed in place; renderResults draws exactly
     * this list.
     */
    private List<Models.SearchResult> results = new ArrayList<>();
    /**
     * True while a search or a public-playlist open is in flight; it blocks another doSearch or
     * openPublicPlaylist and keeps searchBtn disabled.
     */
    private boolean searching;
    /**
     * Generation counter: each request captures the value it set, and its callbacks return early
     * if the counter has moved since, which clearSearch, doSearch, openPublicPlaylist,
     * onRoomChanged and onLoggedOut all do.
     */
    private int searchSeq;
    /**
     * Query of the current or last search; empty means no search is active, which the filter menu
     * uses to decide whether to run the search again.
     */
    private String searchedFor = "";
    /**
     * Filter mode chosen in the filter menu; doSearch copies it when a request starts, so
     * switching later does not change how that reply is filtered.
     */
    private boolean searchPlaylists;
    /**
     * previewButtons, previewIds and previewTitles are parallel lists: index i of each describes
     * the same result row, and renderResults clears and refills all three together.
     */
    private final List<Button> previewButtons = new ArrayList<>();
    private final List<String> previewIds = new ArrayList<>();
    private final List<String> previewTitles = new ArrayList<>();
    private LinearLayout connectionContainer;
    /**
     * Kept as a single instance so removeListener in onHidden receives the same object that
     * addListener got in onShown; each evaluation of a method reference may create a new object.
     */
    private final Runnable previewObserver = this::refreshPreviewButtons;

    /**
     * The order below matters: ytBox, autoSyncBox and the other boxes must exist before the
     * initial onShare, onYouTubeChanged and onState calls, and the text watcher is attached last.
     */
    MusicTab(MainActivity host) {
        super(host);
        root = Ui.column(host);
        scroll = new ScrollView(host);
        scroll.setClipToPadding(false);
        LinearLayout content = Ui.column(host);
        int pad = Ui.dp(host, 16);
        content.setPadding(pad, Ui.dp(host, 8), pad, pad);
        scroll.addView(content);
        shareBox = Ui.column(host);
        // The library's add and reveal callbacks route back into this tab: adds become an "add"
        // confirmation for one URL, and reveal clears the search and scrolls to the library.
        library = new NativeMusicLibrary(host, (url, title) -> confirmAdd(url, title, false), this::revealLibrary);
        library.setMixAction(host::openPersonalPlaylist);
        // Single-track play sends a one-element URL array as "play"; multi-track add passes the
        // library's array through as "add".
        library.setPlaybackActions(
                (url, title) -> actionsConfirm("play", new String[]{url}, title),
                (urls, title) -> actionsConfirm("add", urls, title));
        // Holder for optional sync controls; renderYouTube moves it into ytBox on every render.
        autoSyncBox = Ui.column(host);
        ytBox = Ui.card(host);
        LinearLayout openBox = Ui.card(host);
        openBox.addView(Ui.title(host, "Abrir o YouTube", 20));
        openBox.addView(Ui.text(host, "Abre o aplicativo oficial (ou o navegador) com a sua conta."
                + " Para mandar uma música à sala, use Compartilhar → Dranonix.",
                14, Ui.MUTED), Ui.lp(host, 4));
        Button openYouTube = Ui.button(host, "Abrir YouTube", Ui.SECONDARY);
        Button openMusic = Ui.button(host, "Abrir YouTube Music", Ui.SECONDARY);
        openYouTube.setOnClickListener(v -> host.openExternal("https://www.youtube.com/"));
        openMusic.setOnClickListener(v -> host.openExternal("https://music.youtube.com/"));
        openBox.addView(openYouTube, Ui.lp(host, 12));
        openBox.addView(openMusic, Ui.lp(host, 8));

        LinearLayout header = Ui.column(host);
        header.setPadding(pad, 0, pad, Ui.dp(host, 8));
        root.addView(header);
        LinearLayout headerRow = new LinearLayout(host);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView tabTitle = Ui.title(host, "Música", 23);
        // Weight 1 with width 0 lets the title take the leftover width, pushing the live button
        // and refresh button to the end of the row.
        headerRow.addView(tabTitle, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        listenBtn = Ui.button(host, "Rádio ao vivo", Ui.GHOST);
        listenBtn.setTextSize(12);
        listenBtn.setOnClickListener(v -> host.openRoomPlayer());
        headerRow.addView(listenBtn);
        refreshBtn = Ui.iconButton(host, 14,
                "Atualizar seções, playlists e fila de música");
        refreshBtn.setOnClickListener(v -> refreshMusic());
        headerRow.addView(refreshBtn);
        header.addView(headerRow);

        LinearLayout searchRow = new LinearLayout(host);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(searchRow, Ui.lp(host, 4));
        searchInput = Ui.input(host, "Título, artista, trecho ou link",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchInput.setTextSize(14);
        searchInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(host, 13, ColorStateList.valueOf(Ui.MUTED)),
                null, null, null);
        searchInput.setCompoundDrawablePadding(Ui.dp(host, 10));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the keyboard's search action is consumed; returning false leaves other actions to
        // the default handling.
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        searchBtn = Ui.iconButton(host, 13, "Buscar música");
        searchBtn.setOnClickListener(v -> doSearch());
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sbp.leftMargin = Ui.dp(host, 8);
        searchRow.addView(searchBtn, sbp);
        clearSearchBtn = Ui.iconButton(host, 17,
                "Limpar busca e voltar à biblioteca");
        // Hidden until the field holds non-blank text; the text watcher and clearSearch both
        // recompute this visibility.
        clearSearchBtn.setVisibility(View.GONE);
        clearSearchBtn.setOnClickListener(v -> clearSearch(true));
        searchRow.addView(clearSearchBtn, Ui.dp(host, 48), Ui.dp(host, 48));

        Button searchMode = Ui.button(host, "Faixas ▾", Ui.GHOST);
        searchMode.setTextSize(13);
        searchMode.setContentDescription("Filtro da busca: Faixas");
        // The menu is built on each tap with item ids 1 for tracks and 2 for public playlists; any
        // id other than 2 selects track mode.
        searchMode.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(host, searchMode);
            menu.getMenu().add(0, 1, 0, "Faixas");
            menu.getMenu().add(0, 2, 1, "Playlists públicas");
            menu.setOnMenuItemClickListener(item -> {
                boolean playlists = item.getItemId() == 2;
                // Choosing the mode that is already active does nothing, so an existing search is
                // not reset.
                if (playlists != searchPlaylists) {
                    // Captured before clearSearch(false), which resets searchedFor to empty; read
                    // afterwards it would always say there was no search.
                    boolean hadSearch = !searchedFor.isEmpty();
                    searchPlaylists = playlists;
                    searchMode.setText(playlists ? "Playlists públicas ▾" : "Faixas ▾");
                    searchMode.setContentDescription(playlists
                            ? "Filtro da busca: Playlists públicas"
                            : "Filtro da busca: Faixas");
                    searchInput.setHint(playlists
                            ? "Nome da playlist"
                            : "Título, artista, trecho ou link");
                    // Keeps the typed text so the doSearch below runs the same query in the new
                    // mode; without a previous search only the mode and hint change.
                    clearSearch(false);
                    if (hadSearch) doSearch();
                }
                return true;
            });
            menu.show();
        });
        LinearLayout filterRow = new LinearLayout(host);
        filterRow.addView(searchMode);
        header.addView(filterRow);

        searchMsg = Ui.text(host, "", 14, Ui.MUTED);
        searchMsg.setVisibility(View.GONE);
        Ui.setLive(searchMsg);
        header.addView(searchMsg, Ui.lp(host, 8));
        // The library's navigation sits in the fixed header rather than the scroll body, so it
        // stays in place while the body scrolls.
        libraryNav = library.navigation();
        header.addView(libraryNav, Ui.lp(host, 4));

        // Created here but added to content after queueSection, so the queue appears above the
        // search results.
        resultsBox = Ui.column(host);
        LinearLayout queueSection = Ui.column(host);
        content.addView(queueSection, Ui.lp(host, 4));
        queueToggle = Ui.button(host, "Fila da sala", Ui.GHOST);
        queueToggle.setTextSize(13);
        queueToggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        queueToggle.setOnClickListener(v -> {
            showFullQueue = !showFullQueue;
            renderQueue();
        });
        queueSection.addView(queueToggle);
        queueBox = Ui.column(host);
        queueSection.addView(queueBox, Ui.lp(host, 4));
        LinearLayout actionsBox = Ui.column(host);
        queueSection.addView(actionsBox, Ui.lp(host, 4));
        // MusicActions renders into actionsBox, placed under the queue inside the same section.
        actions = new MusicActions(host, actionsBox);

        content.addView(resultsBox, Ui.lp(host, 8));
        content.addView(shareBox, Ui.lp(host, 8));
        content.addView(library.view(), Ui.lp(host, 12));
        LinearLayout connectionContent = Ui.column(host);
        connectionContent.addView(ytBox, Ui.lp(host, 8));
        connectionContent.addView(openBox, Ui.lp(host, 12));
        connectionToggle = Ui.button(host, "Sua conexão do YouTube Music", Ui.GHOST);
        connectionToggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        connectionToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, DranonixBrand.icon(host, 9,
                        ColorStateList.valueOf(Ui.MUTED)), null);
        // Plain show/hide toggle; showConnection forces it open and onBusy forces it closed for a
        // DJ.
        connectionToggle.setOnClickListener(v ->
                connectionContent.setVisibility(connectionContent.getVisibility() == View.VISIBLE
                        ? View.GONE
                        : View.VISIBLE));
        content.addView(connectionToggle, Ui.lp(host, 20));
        content.addView(connectionContent);
        connectionContainer = connectionContent;
        // Starts collapsed; only the toggle or showConnection opens it.
        connectionContainer.setVisibility(View.GONE);
        // Zero height with weight 1 makes the scroll view fill whatever height the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Initial render from the host's current share, YouTube and room state.
        onShare();
        onYouTubeChanged();
        onState();
        // Any edit, including the empty setText done by clearSearch(true), drops the current
        // search through clearSearch(false); that call does not touch the text, so the two never
        // loop. Typing after a search therefore hides stale results and cancels an in-flight
        // request by bumping searchSeq.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearSearch(false);
                clearSearchBtn.setVisibility(s.toString().trim().isEmpty()
                        ? View.GONE
                        : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    View view() { return root; }

    @Override
    void onShown() {
        host.previewPlayer().addListener(previewObserver);
        refreshPreviewButtons();
        onShare();
        onState();
        library.onShown();
        actions.shown();
        // The sync controls are refreshed only for a non-DJ and only when the first child of
        // autoSyncBox really is a MusicSyncControls.
        if (!host.isDj() && autoSyncBox.getChildCount() > 0
                && autoSyncBox.getChildAt(0) instanceof MusicSyncControls) {
            ((MusicSyncControls) autoSyncBox.getChildAt(0)).refresh();
        }
    }

    /**
     * Revealing the library also clears any search, so the playlist is not hidden behind results.
     */
    void showPersonalPlaylist(String title, JSONObject response) {
        library.showPersonalPlaylist(title, response);
        revealLibrary();
    }

    /**
     * A DJ never gets the connection panel. The scroll is posted so it runs after the panel has
     * been laid out; ytBox's drawing rect is converted into scroll coordinates and its top becomes
     * the scroll target.
     */
    void showConnection() {
        if (host.isDj()) return;
        connectionContainer.setVisibility(View.VISIBLE);
        scroll.post(() -> {
            android.graphics.Rect rect = new android.graphics.Rect();
            ytBox.getDrawingRect(rect);
            scroll.offsetDescendantRectToMyCoords(ytBox, rect);
            scroll.smoothScrollTo(0, rect.top);
        });
    }

    /**
     * The first back press clears an active search (typed text, results or a pending request) and
     * reports it handled; otherwise the library decides, for example by leaving an opened
     * playlist.
     */
    boolean handleBack() {
        if (!searchInput.getText().toString().isEmpty()
                || !results.isEmpty()
                || searching) {
            clearSearch(true);
            return true;
        }
        return library.back();
    }

    /**
     * Posted so the scroll happens after clearSearch has hidden the results and the library is
     * laid out again; Math.max keeps the offset from going negative.
     */
    private void revealLibrary() {
        clearSearch(true);
        scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, library.view().getTop())));
    }

    /**
     * Stops preview styling while hidden and drops any search, so the tab reopens on the library.
     */
    @Override
    void onHidden() {
        host.previewPlayer().removeListener(previewObserver);
        clearSearch(true);
    }

    /**
     * Bumping searchSeq makes every outstanding search or public-playlist callback ignore its
     * reply. With clearText false (text watcher, filter change) the typed text stays and only the
     * results and messages go.
     */
    private void clearSearch(boolean clearText) {
        searchSeq++;
        searching = false;
        results = new ArrayList<>();
        searchedFor = "";
        searchInput.setError(null);
        searchMsg.setText("");
        searchMsg.setVisibility(View.GONE);
        // Skips setText when the field is already empty, avoiding a redundant call and the watcher
        // run it would cause.
        if (clearText && searchInput.length() > 0) {
            searchInput.setText("");
        }
        clearSearchBtn.setVisibility(searchInput.getText().toString().trim().isEmpty()
                ? View.GONE
                : View.VISIBLE);
        resultsBox.removeAllViews();
        resultsBox.setVisibility(View.GONE);
        library.view().setVisibility(View.VISIBLE);
        // searching was just reset, so only login and room decide whether search is enabled.
        searchBtn.setEnabled(host.loggedIn() && host.roomKey() != null);
        if (clearText) Ui.hideKeyboard(host, searchInput);
    }

    /**
     * A view can have only one parent, so the controls are detached from any previous container
     * before being added; null just empties the box. renderYouTube follows because the presence of
     * controls hides the capture summary and the manual sync button.
     */
    void setAutoSyncControls(View controls) {
        autoSyncBox.removeAllViews();
        if (controls != null) {
            if (controls.getParent() instanceof ViewGroup) {
                ((ViewGroup) controls.getParent()).removeView(controls);
            }
            autoSyncBox.addView(controls, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        renderYouTube();
    }

    @Override
    void onBusy() {
        library.onBusy();
        libraryNav.setVisibility(host.isDj() ? View.GONE : View.VISIBLE);
        connectionToggle.setVisibility(host.isDj() ? View.GONE : View.VISIBLE);
        if (host.isDj()) connectionContainer.setVisibility(View.GONE);
        renderShare();
        renderResults();
        renderQueue();
        renderYouTube();
        searchBtn.setEnabled(!searching && host.loggedIn() && host.roomKey() != null);
    }

    @Override
    void onRoomChanged() {
        actions.reset();
        showFullQueue = false;
        clearSearch(true);
        searchSeq++;
        searching = false;
        results = new ArrayList<>();
        searchedFor = "";
        searchMsg.setText("");
        renderResults();
        onState();
        library.onRoomChanged();
    }

    @Override
    void onLoggedOut() {
        actions.reset();
        clearSearch(true);
        library.onLoggedOut();
        searchSeq++;
        searching = false;
        results = new ArrayList<>();
        searchInput.setText("");
        searchMsg.setText("");
        renderResults();
        renderQueue();
        renderShare();
        host.clearYouTubeSelection();
    }

    @Override
    void onState() {
        renderQueue();
        listenBtn.setEnabled(host.loggedIn() && host.roomKey() != null);
        searchBtn.setEnabled(!searching && host.loggedIn() && host.roomKey() != null);
    }

    void onShare() {
        renderShare();
    }

    void openRoomPlaylists() { library.openRoomPlaylists(); }

    /**
     * Renders one of three cards from host.pendingShare: an error for INVALID, open and import
     * options for PLAYLIST, or an add card for a single video; no pending share leaves shareBox
     * empty.
     */
    private void renderShare() {
        shareBox.removeAllViews();
        SharedLink pending = host.pendingShare;
        if (pending == null) return;
        LinearLayout card = Ui.card(host);
        shareBox.addView(card, Ui.lp(host, 0));
        card.addView(Ui.title(host, "Link compartilhado", 20));
        if (pending.kind == SharedLink.Kind.INVALID) {
            card.addView(Ui.text(host, pending.error, 15, Ui.RED),
                    Ui.lp(host, 8));
            addDiscard(card, "Descartar");
            return;
        }
        if (pending.kind == SharedLink.Kind.PLAYLIST) {
            card.addView(Ui.text(host, "Isto é uma playlist, não um vídeo. O app não a"
                    + " enfileira como música única. Use o painel de importação para"
                    + " escolher as faixas.", 15, Ui.TEXT),
                    Ui.lp(host, 8));
            if (!pending.title.isEmpty()) {
                card.addView(Ui.text(host, pending.title, 15, Ui.MUTED),
                        Ui.lp(host, 4));
            }
            Button openPlaylist = Ui.button(host, "Abrir playlist", Ui.PRIMARY);
            openPlaylist.setOnClickListener(v -> {
                if (!library.openPlaylistById(pending.listId, pending.title)) {
                    host.say("Esta lista é um mix ou não pode ser lida dentro do app.", true);
                }
            });
            // Opening in the app needs a login and a playlist id; import needs a room and a non-DJ
            // user.
            openPlaylist.setEnabled(host.loggedIn() && pending.listId != null);
            card.addView(openPlaylist, Ui.lp(host, 12));
            Button importPlaylist = Ui.button(host, "Importar faixas no app", Ui.SECONDARY);
            importPlaylist.setOnClickListener(v -> library.openPlaylistImporter(pending.canonicalUrl));
            importPlaylist.setEnabled(host.roomKey() != null && !host.isDj());
            card.addView(importPlaylist, Ui.lp(host, 8));
            addDiscard(card, "Descartar");
            return;
        }
        // Fetched metadata's title wins over the title carried by the link; if both are empty a
        // placeholder is shown.
        String title = host.shareMeta != null && !host.shareMeta.title.isEmpty()
                ? host.shareMeta.title
                : pending.title;
        if (title.isEmpty()) title = "(título não informado)";
        card.addView(Ui.bold(host, title, 17, Ui.TEXT), Ui.lp(host, 8));
        if (host.shareMeta != null) {
            String detail = host.shareMeta.channel;
            // A negative duration means it is unknown; the detail line is the channel, the
            // duration, or both joined by a middle dot, and is skipped when both are missing.
            if (host.shareMeta.durationSeconds >= 0) {
                detail += (detail.isEmpty() ? "" : " · ")
                        + Format.duration(host.shareMeta.durationSeconds);
            }
            if (!detail.isEmpty()) {
                card.addView(Ui.text(host, detail, 14, Ui.MUTED), Ui.lp(host, 2));
            }
        } else if (host.shareMetaLoading) {
            card.addView(Ui.text(host, "Buscando detalhes…", 14, Ui.MUTED),
                    Ui.lp(host, 2));
        }
        card.addView(Ui.text(host, pending.canonicalUrl, 13, Ui.MUTED),
                Ui.lp(host, 6));
        if (pending.alsoHasPlaylist) {
            card.addView(Ui.text(host, "O link também continha uma playlist/mix. Somente este vídeo será adicionado.",
                    14, Ui.ACCENT), Ui.lp(host, 8));
        }
        card.addView(Ui.bold(host, "Destino: " + host.roomName(), 15, Ui.ACCENT),
                Ui.lp(host, 10));
        // title is reassigned above, so the lambda needs this effectively final copy.
        String roomTitle = title;
        String url = pending.canonicalUrl;
        Button add = Ui.button(host, "Adicionar à fila de " + host.roomName(), Ui.PRIMARY);
        add.setEnabled(host.roomKey() != null && host.loggedIn());
        add.setOnClickListener(v -> confirmAdd(url, roomTitle, true));
        card.addView(add, Ui.lp(host, 12));
        addDiscard(card, "Desistir");
    }

    /**
     * Every share card ends with this button, which drops the pending share on the host.
     */
    private void addDiscard(LinearLayout card, String text) {
        Button discard = Ui.button(host, text, Ui.SECONDARY);
        discard.setOnClickListener(v -> host.discardShare());
        card.addView(discard, Ui.lp(host, 8));
    }

    /**
     * Library contents follow the YouTube selection, so they are invalidated along with the
     * connection panel.
     */
    void onYouTubeChanged() {
        renderYouTube();
        library.invalidate();
    }

    /**
     * Rebuilds ytBox from host.ytSelection. The capture summary and the manual sync button appear
     * only when a selection exists and no auto-sync controls are installed; autoSyncBox is
     * re-added after the account button each time.
     */
    private void renderYouTube() {
        ytBox.removeAllViews();
        ytBox.addView(Ui.title(host, "Meu YouTube", 20));
        ytBox.addView(Ui.text(host, "A biblioteca acompanha a sua seleção do YouTube Music."
                        + " Abra a conexão Google apenas se precisar entrar ou trocar de conta.",
                        13, Ui.MUTED), Ui.lp(host, 4));
        YouTubeSelection selection = host.ytSelection;
        if (selection != null && autoSyncBox.getChildCount() == 0) {
            // Formats the capture time in the device's default locale.
            String when = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                    Locale.getDefault()).format(new Date(selection.capturedAtMs));
            ytBox.addView(Ui.bold(host, "Capturado em " + when + " — não é ao vivo ("
                                    + selection.itemCount() + " itens)", 14,
                            Ui.ACCENT), Ui.lp(host, 8));
            // loggedIn is a three-state Boolean: null means unknown, true and false mean what the
            // page reported; only false is shown in red, and Boolean.FALSE.equals tolerates null.
            String loginState = selection.loggedIn == null
                    ? "Não foi possível confirmar se havia uma conta conectada na captura."
                    : selection.loggedIn
                    ? "A página indicou uma conta conectada no momento da captura."
                    : "A página indicou que NENHUMA conta estava conectada:"
                    + " isto pode não ser seu conteúdo pessoal.";
            ytBox.addView(Ui.text(host, loginState, 13,
                    Boolean.FALSE.equals(selection.loggedIn) ? Ui.RED : Ui.MUTED),
                    Ui.lp(host, 2));
        }
        Button account = Ui.button(host, "Gerenciar conexão Google", Ui.SECONDARY);
        account.setOnClickListener(v -> host.openYouTubeAccount(null));
        ytBox.addView(account, Ui.lp(host, 12));
        autoSyncBox.setVisibility(autoSyncBox.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        // Detached from any current parent before being added to ytBox again.
        if (autoSyncBox.getParent() instanceof ViewGroup) {
            ((ViewGroup) autoSyncBox.getParent()).removeView(autoSyncBox);
        }
        ytBox.addView(autoSyncBox, Ui.lp(host, 12));
        // Without a selection only the account button and the sync box remain.
        if (selection == null) return;
        if (autoSyncBox.getChildCount() == 0) {
        Button sync = Ui.button(host, "Sincronizar seleção com o painel", Ui.SECONDARY);
        sync.setEnabled(!host.writeBusy && host.loggedIn() && host.roomKey() != null);
        sync.setOnClickListener(v -> {
            // Room id and name are read when tapped, so the sync targets the room selected at that
            // moment; no room means nothing happens.
            String roomId = host.roomKey();
            String roomName = host.roomName();
            if (roomId == null) return;
            // After confirmation the selection tree is serialized to JSON and sent through
            // host.write with progress, success and failure texts.
            host.confirm("Sincronizar sua seleção?", "Envia os títulos, capas e links carregados para o seu painel da Dranonix. O login e os cookies do Google permanecem neste aparelho.", "Sincronizar", () -> host.write(roomId, roomName, "Sincronizando a seleção", api -> {
                api.syncYouTubeSelection(YouTubeJson.toJson(selection.toTree()));
                return null;
            }, "Seleção sincronizada com o painel.", "Confira o painel antes de repetir.", null));
        });
        ytBox.addView(sync, Ui.lp(host, 8));
        }
        Button clear = Ui.button(host, "Descartar dados carregados", Ui.SECONDARY);
        clear.setOnClickListener(v -> host.clearYouTubeSelection());
        ytBox.addView(clear, Ui.lp(host, 8));
    }

    /**
     * Does nothing while another request runs or without login and room. A blank query clears the
     * search; a single character shows an error, so "a" is rejected while " ab " trims to "ab" and
     * is sent. Mode and sequence number are captured up front for the callbacks.
     */
    private void doSearch() {
        if (searching || !host.loggedIn() || host.roomKey() == null) return;
        String query = searchInput.getText().toString().trim();
        if (query.isEmpty()) {
            clearSearch(true);
            return;
        }
        if (query.length() < 2) {
            searchInput.setError("Digite ao menos 2 caracteres.");
            return;
        }
        String id = host.roomKey();
        boolean playlistMode = searchPlaylists;
        int seq = ++searchSeq;
        searching = true;
        searchedFor = query;
        results = new ArrayList<>();
        renderResults();
        // While a search runs the results area replaces the library.
        resultsBox.setVisibility(View.VISIBLE);
        library.view().setVisibility(View.GONE);
        searchInput.setError(null);
        Ui.hideKeyboard(host, searchInput);
        searchBtn.setEnabled(false);
        searchMsg.setText(playlistMode ? "Buscando playlists públicas…" : "Buscando faixas…");
        searchMsg.setVisibility(View.VISIBLE);
        // Asks the server for up to 15 results for the captured room and mode.
        host.call(true, api -> api.search(id, query, 15, playlistMode), r -> {
            // A newer search or a clear has superseded this response.
            if (seq != searchSeq) return;
            searching = false;
            // Keeps only results matching the captured mode: playlist mode keeps kind "playlist",
            // track mode keeps every other kind, including an empty one.
            r = r.stream().filter(x -> playlistMode == "playlist".equals(x.kind))
                    .collect(Collectors.toList());
            results = r;
            searchedFor = query;
            searchMsg.setText(r.isEmpty() ? "Nada encontrado para “" + query + "”."
                    : results.size() + " resultado(s).");
            renderResults();
            onState();
        }, e -> {
            if (seq != searchSeq) return;
            searching = false;
            resultsBox.setVisibility(View.GONE);
            library.view().setVisibility(View.VISIBLE);
            searchMsg.setText("");
            searchMsg.setVisibility(View.GONE);
            host.showError(e);
            onState();
        });
    }

    /**
     * Walks the parallel preview lists by index so each button is restyled for its own video id.
     */
    private void refreshPreviewButtons() {
        for (int i = 0; i < previewButtons.size(); i++) {
            host.previewPlayer().styleButton(previewButtons.get(i),
                    previewIds.get(i), previewTitles.get(i));
        }
    }

    /**
     * Clears the preview lists together with the views, keeping their indices aligned with the
     * rows rebuilt below.
     */
    private void renderResults() {
        resultsBox.removeAllViews();
        previewButtons.clear();
        previewIds.clear();
        previewTitles.clear();
        for (Models.SearchResult item : results) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Ui.dp(host, 64));
            // Uses the server's source id when present, otherwise extracts one from the source
            // URL.
            String id = item.sourceId.isEmpty() ? Models.extractVideoId(item.sourceUrl) : item.sourceId;
            boolean playlist = "playlist".equals(item.kind);
            // An 11-character id of letters, digits, underscore or hyphen, such as "abcDEF12_-3",
            // counts as a video id; a track with such an id and no thumbnail gets one built from
            // that id, otherwise the given thumbnail is used.
            String thumb = item.thumbnailUrl.isEmpty() && !playlist
                    && id.matches("[A-Za-z0-9_-]{11}")
                    ? "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg"
                    : item.thumbnailUrl;
            // Artwork only for playlists or recognized video ids.
            if (playlist || id.matches("[A-Za-z0-9_-]{11}")) {
                ImageView art = Thumbnail.view(host, thumb, 48);
                Ui.round(art, 6);
                row.addView(art);
            }
            LinearLayout text = Ui.column(host);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tp.leftMargin = Ui.dp(host, 12);
            row.addView(text, tp);
            // Falls back to the URL when the title is empty.
            TextView name = Ui.bold(host, item.title.isEmpty() ? item.sourceUrl : item.title,
                    15, Ui.TEXT);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(name);
            String detail = item.channel;
            if (item.durationSeconds >= 0) {
                detail += (detail.isEmpty() ? "" : " · ") + Format.duration(item.durationSeconds);
            }
            if (!detail.isEmpty()) {
                text.addView(Ui.text(host, detail, 13, Ui.MUTED), Ui.lp(host, 2));
            }
            // "lyrics" gets one label; any other non-empty basis gets the other label.
            if (!item.matchBasis.isEmpty()) {
                String basis = "lyrics".equals(item.matchBasis)
                        ? "Trecho encontrado"
                        : "Possível faixa pelo trecho";
                text.addView(Ui.text(host, basis, 12, Ui.ACCENT), Ui.lp(host, 2));
            }
            // Playlist rows get only an open button; continue skips preview, add and play.
            if (playlist) {
                Button open = Ui.button(host, "Abrir", Ui.SECONDARY);
                open.setContentDescription("Abrir playlist " + item.title);
                open.setOnClickListener(v -> openPublicPlaylist(item));
                row.addView(open);
                resultsBox.addView(row, Ui.lp(host, 4));
                continue;
            }

            // Preview exists only for recognized video ids and is recorded in the parallel lists
            // so previewObserver can restyle it later.
            if (id.matches("[A-Za-z0-9_-]{11}")) {
                Button preview = Ui.iconButton(host, 18,
                        "Ouvir prévia de 20s de " + item.title);
                host.previewPlayer().styleButton(preview, id, item.title);
                String previewThumb = thumb;
                preview.setOnClickListener(v -> host.togglePreview(id, item.title, item.channel,
                        previewThumb, item.sourceUrl, item.durationSeconds));
                previewButtons.add(preview);
                previewIds.add(id);
                previewTitles.add(item.title);
                row.addView(preview, Ui.dp(host, 38), Ui.dp(host, 40));
            }
            Button add = Ui.iconButton(host, 15,
                    "Adicionar " + item.title + " à fila de " + host.roomName());
            add.setEnabled(host.loggedIn() && host.roomKey() != null);
            add.setOnClickListener(v -> confirmAdd(item.sourceUrl, item.title, false));
            row.addView(add, Ui.dp(host, 38), Ui.dp(host, 40));
            // A non-DJ user also gets play-now and a context menu on the text column.
            if (!host.isDj()) {
                Button playNow = Ui.iconButton(host, 4,
                        "Tocar " + item.title + " agora na sala " + host.roomName());
                playNow.setEnabled(host.loggedIn() && host.roomKey() != null);
                playNow.setOnClickListener(v -> actionsConfirm("play",
                        new String[]{item.sourceUrl}, item.title));
                row.addView(playNow, Ui.dp(host, 38), Ui.dp(host, 40));
            }
            if (!host.isDj()) {
                text.setOnClickListener(v -> {
                    PopupMenu menu = new PopupMenu(host, text);
                    // The preview entry is offered only for recognized video ids; the other three
                    // entries always appear.
                    if (id.matches("[A-Za-z0-9_-]{11}")) {
                        menu.getMenu().add(0, 1, 0, "Ouvir prévia (20s)");
                    }
                    menu.getMenu().add(0, 2, 1, "Adicionar à fila");
                    menu.getMenu().add(0, 3, 2, "Tocar agora na sala");
                    menu.getMenu().add(0, 4, 3, "Salvar em playlist da sala");
                    menu.setOnMenuItemClickListener(selected -> {
                        if (selected.getItemId() == 1) {
                            host.togglePreview(id, item.title, item.channel, thumb,
                                    item.sourceUrl, item.durationSeconds);
                        } else if (selected.getItemId() == 2) {
                            confirmAdd(item.sourceUrl, item.title, false);
                        } else if (selected.getItemId() == 3) {
                            actionsConfirm("play", new String[]{item.sourceUrl}, item.title);
                        } else if (selected.getItemId() == 4) {
                            host.openSaveToPlaylistDialog(item.sourceUrl, item.title);
                        }
                        return true;
                    });
                    menu.show();
                });
            }
            resultsBox.addView(row, Ui.lp(host, 4));
        }
    }

    /**
     * Shares searching and searchSeq with doSearch, so an open cannot overlap a search and
     * clearSearch cancels it. On success the search is cleared and the playlist shown in the
     * library; on failure the results stay and the error message replaces the status line.
     */
    private void openPublicPlaylist(Models.SearchResult playlist) {
        if (searching || host.roomKey() == null) return;
        String id = host.roomKey();
        int seq = ++searchSeq;
        searching = true;
        searchMsg.setText("Abrindo “" + playlist.title + "”…");
        onState();
        host.call(true, api -> api.publicPlaylist(id, playlist.sourceUrl), body -> {
            if (seq != searchSeq) return;
            clearSearch(true);
            library.showPublicPlaylist(playlist, body);
            scroll.smoothScrollTo(0, Math.max(0, library.view().getTop()));
        }, e -> {
            if (seq != searchSeq) return;
            searching = false;
            searchMsg.setText(e.getMessage());
            onState();
        });
    }

    /**
     * Related suggestions use the same confirmed add path as search results.
     */
    void addRelated(Models.SearchResult suggestion) {
        confirmAdd(suggestion.sourceUrl, suggestion.title, false);
    }

    /**
     * Entry point for other screens; any action name is passed through to MusicActions unchanged.
     */
    void submitAction(String action, String[] sourceUrls, String title) {
        actionsConfirm(action, sourceUrls, title);
    }

    void refreshRoomPlaylists() {
        library.refreshRoomPlaylists();
    }

    /**
     * Every add, whether from a share, the library or a result, becomes an "add" confirmation for
     * a one-element URL array.
     */
    private void confirmAdd(String url, String title, boolean fromShare) {
        actionsConfirm("add", new String[]{url}, title);
    }

    private void actionsConfirm(String action, String[] urls, String title) {
        actions.confirm(action, urls, title);
    }

    /**
     * Disables refresh for 3000 ms and asks the host to reload state; a non-DJ also refreshes the
     * library and schedules a sync. The delayed callback restores the button's label and lets the
     * actions panel update.
     */
    private void refreshMusic() {
        clearSearch(true);
        refreshBtn.setEnabled(false);
        host.refreshState();
        if (!host.isDj()) {
            refreshBtn.setContentDescription("Atualizando a biblioteca");
            library.refreshAll();
            MusicSyncScheduler.schedule(host, true);
            host.say("Atualizando a biblioteca. A seleção da conta será relida; a última "
                            + "seleção permanece disponível durante a consulta.", false);
        }
        refreshBtn.postDelayed(() -> {
            refreshBtn.setContentDescription("Atualizar seções, playlists e fila de música");
            refreshBtn.setEnabled(true);
            actions.shown();
        }, 3000);
    }

    /**
     * The toggle's count is queued + preparing + pending batches, so 3 queued, 1 preparing and 2
     * pending batches show 6; "…" appears before any state arrives. The expanded list is drawn
     * only when showFullQueue is true.
     */
    private void renderQueue() {
        queueBox.removeAllViews();
        Models.BotState state = host.botState;
        queueToggle.setText("Fila da sala · "
                + (state == null ? "…" : state.queue.size() + state.preparingQueue.size()
                + MusicBatchRows.pending(state.recentBatches)));
        queueToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                DranonixBrand.icon(host, showFullQueue ? 10
                        : 9, ColorStateList.valueOf(Ui.MUTED)), null);
        queueBox.setVisibility(showFullQueue ? View.VISIBLE : View.GONE);
        if (!showFullQueue) return;
        // Without state, the loading text appears only when logged in; otherwise the box shows
        // empty text.
        if (state == null) {
            queueBox.addView(Ui.text(host, host.loggedIn() ? "Carregando…" : "", 15, Ui.MUTED));
            return;
        }
        if (showFullQueue && state.nowPlaying != null) {
            queueBox.addView(Ui.text(host, "Tocando: " + state.nowPlaying.title, 15, Ui.GREEN));
        }
        MusicBatchRows.append(host, queueBox, state.recentBatches);
        // The empty-queue message appears only when queue, preparing list and recent batches are
        // all empty.
        if (state.queue.isEmpty() && state.preparingQueue.isEmpty()
                && state.recentBatches.isEmpty()) {
            queueBox.addView(Ui.text(host, "A fila está vazia.", 15, Ui.MUTED),
                    Ui.lp(host, 6));
            return;
        }
        // Queue positions are numbered from 1 in list order.
        int number = 0;
        for (Models.Track track : state.queue) {
            number++;
            LinearLayout row = Ui.column(host);
            row.setPadding(0, Ui.dp(host, 10), 0, Ui.dp(host, 6));
            row.addView(Ui.bold(host, number + ". " + track.title, 16, Ui.TEXT));
            if (!track.requestedBy.isEmpty()) {
                row.addView(Ui.text(host, "Pedido por " + track.requestedBy, 14, Ui.MUTED),
                        Ui.lp(host, 2));
            }
            // Removal is offered only to a non-DJ user and is disabled while a write is busy.
            if (!host.isDj()) {
                Button remove = Ui.button(host, "Remover", Ui.DANGER);
                remove.setContentDescription("Remover " + track.title + " da fila de " + host.roomName());
                remove.setEnabled(!host.writeBusy);
                remove.setOnClickListener(v -> confirmRemove(track));
                row.addView(remove, Ui.lp(host, 6));
            }
            queueBox.addView(row);
        }
        // Preparing tracks follow the numbered queue, without numbers or buttons.
        for (Models.PreparingTrack pending : state.preparingQueue) {
            queueBox.addView(Ui.text(host, pending.title + " · Preparando", 14, Ui.ACCENT),
                    Ui.lp(host, 10));
        }
    }

    /**
     * Room id and name are read when tapped, so the write targets the room named in the
     * confirmation text.
     */
    private void confirmRemove(Models.Track track) {
        String id = host.roomKey();
        String room = host.roomName();
        host.confirm("Remover da fila?", "Sala: " + room + "\nMúsica: " + track.title,
                "Remover", () -> host.write(id, room, "Removendo da fila", api -> {
                    api.queueRemove(id, track.id);
                    return null;
                }, "Removida da fila", "Atualize a fila antes de tentar de novo.", null));
    }
}
