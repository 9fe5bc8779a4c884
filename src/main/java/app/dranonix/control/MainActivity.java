/*
 * Hosts the app's main screen: it shows either a login form or a tabbed app view, depending on
 * whether both a server origin and a session cookie are held. Every server call runs on a
 * three-thread pool, and its result is posted back to the main thread. Two counters, sessionGen
 * (bumped on login, logout and expiry) and roomGen (bumped on room change and session reset), are
 * captured by call(), which drops any result that arrives after its counter moved on. Writes go
 * through writeWithResult, which allows only one at a time via writeBusy and re-reads room state
 * afterwards. A self-rescheduling poll refreshes state only while resumed, and results from the
 * YouTube, playlist and panel-feature screens are checked in onActivityResult before they change
 * anything.
 */
package app.dranonix.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.dranonix.control.net.AgentApi;
import app.dranonix.control.net.ApiClient;
import app.dranonix.control.net.ApiException;
import app.dranonix.control.net.Models;
import app.dranonix.control.security.SecureStore;
import app.dranonix.control.util.ServerUrl;
import app.dranonix.control.util.SharedLink;
import app.dranonix.control.util.SharedLinkParser;
import app.dranonix.control.util.YouTubeHosts;
import app.dranonix.control.util.YouTubeSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Root activity: owns login, shared session state, room refresh and tab navigation. */
public class MainActivity extends Activity {
  /**
   * Bundle keys for the selected tab and the raw shared text and title, so a pending share
   * survives activity recreation.
   */
  private static final String S_TAB = "tab", S_TEXT = "share_text", S_TITLE = "share_title";
  /**
   * Base poll interval in ms; the poll shortens it to 2.5 s while music is on screen.
   */
  private static final long POLL_MS = 10_000;
  private static final int REQ_YOUTUBE = 4101;
  /** Retorno da tela de recursos nativos, que pode devolver outra sala escolhida. */
  private static final int REQ_PANEL_FEATURE = 4102;

  /**
   * Shut down in onDestroy; a later execute throws RejectedExecutionException, which call, logout
   * and doLogin catch and ignore, so no callback runs.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(3);
  /**
   * Every worker result is posted through this handler, so UI state is only touched on the main
   * thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SecureStore store;
  /**
   * Both must be non-null for loggedIn(); a reset clears only cookie, so origin stays to prefill
   * the login form.
   */
  private String origin, cookie;
  private JSONObject memberProfile;
  private boolean memberSession;
  /**
   * Prevents overlapping DJ approval checks from the poll; cleared in both callbacks and in
   * resetSessionState, because results from an old session are dropped by call() and never clear
   * it themselves.
   */
  private boolean checkingDjApproval;
  /**
   * Epoch ms of the last member activity ping; reset to 0 on login, so the first interaction after
   * login always pings.
   */
  private long lastMemberActivity;
  /**
   * Incremented by each loadMemberProfile and by applyDjAccess; a profile response captured under
   * an older value is discarded, so the newest request or local change wins.
   */
  private int memberProfileRevision;
  final List<Models.Room> rooms = new ArrayList<>();
  /**
   * Selected room key, or null when there is none; member sessions start without one and receive
   * it from loadRooms.
   */
  private String roomKey;

  /**
   * Last state read for the selected room; null while unknown, after a room change or after a
   * failed read.
   */
  Models.BotState botState;
  /** Bumped on login, logout and session expiry. */
  private int sessionGen;
  /** Bumped on every room change and session reset. */
  private int roomGen;
  /**
   * stateSequence is bumped by each state request and by each write start and end, so an older
   * state response is ignored; stateInFlightGen holds the roomGen of the outstanding state
   * request, or -1, so refreshState issues at most one request per room generation.
   */
  private int stateSequence, stateInFlightGen = -1;
  /** Generations captured when a personal playlist is opened; a result from another session or room is discarded. */
  private int playlistSession = -1, playlistRoom = -1;
  /**
   * True while a write is pending; it blocks further writes and room switching until the write's
   * callback runs.
   */
  boolean writeBusy;
  /**
   * loginBusy blocks repeated login taps; resumed gates the poll, which stops rescheduling itself
   * while false.
   */
  private boolean loginBusy, resumed;

  /**
   * The one dialog kept open through track(); resetSessionState and onDestroy dismiss it.
   */
  private AlertDialog dialog;
  private Tab[] tabs;
  /**
   * Index into tabs and navButtons: 0 home, 1 music, 2 games, 3 more.
   */
  private int tabIndex;
  private final Button[] navButtons = new Button[4];
  private final String[] navLabels = new String[] {"Início", "Música", "Jogos", "Mais"};

  private FrameLayout root, tabHost;
  private LinearLayout loginView, appView, navRow;
  private TextView statusView, loginMsg, loginShareNote;
  private Button roomBtn, loginBtn;
  private EditText serverInput, userInput, passInput;
  /**
   * Mirrors the administrator checkbox; doLogin sends a member login when it is false.
   */
  private boolean administratorLogin;

  /**
   * Parsed form of the pending shared text; pendingText and pendingTitle keep the raw input for
   * onSaveInstanceState.
   */
  SharedLink pendingShare;
  private String pendingText, pendingTitle;
  /**
   * Search result describing a shared video, filled by fetchShareMeta; shareMetaLoading is true
   * while that search runs.
   */
  Models.SearchResult shareMeta;
  boolean shareMetaLoading;

  private RoomMiniPlayer miniPlayer;
  private RoomPlayerScreen playerScreen;
  private LiveRadioPlayer liveRadio;
  private TrackPreviewPlayer previewPlayer;
  private TrackPreviewPlayer.PreviewBar previewBar;
  /**
   * Set first in onDestroy; posted results check it and return without touching views.
   */
  private boolean destroyed;
  private OnBackInvokedCallback backCallback;
  /** Vitrine do YouTube pessoal e controles do Music Sync. */
  YouTubeSelection ytSelection;
  private MusicSyncControls musicSync;

  private ControlTab control;
  private MusicTab music;
  private GamesTab games;
  private MoreTab more;

  /**
   * Only runs while resumed and logged in; when either is false it returns without rescheduling,
   * and onResume or a successful login starts a new chain.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (!resumed || !loggedIn()) return;
      refreshState();
      refreshDjApproval();
      // Games data is refreshed only while its tab is shown.
      if (tabIndex == 2) games.refresh();
      // A selected room with the music tab or the player overlay visible polls every 2.5 s;
      // otherwise the interval is POLL_MS.
      boolean musicVisible = roomKey != null && (tabIndex == 1 || playerScreen != null);
      main.postDelayed(this, musicVisible ? 2_500 : POLL_MS);
    }
  };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The store must exist before the saved server, cookie and room are read below.
    store = new SecureStore(this);
    liveRadio = new LiveRadioPlayer(this, this::updateListeningView);
    // The preview player receives the live radio player, so the two are created in this order.
    previewPlayer = new TrackPreviewPlayer(this, liveRadio);
    // Views and tabs are built before any share handling, so setPendingShare finds the music tab
    // to notify.
    buildShell();
    origin = store.getServer();
    // A cookie is only loaded when a server is stored; without one the login form is shown.
    cookie = origin == null ? null : store.loadCookie();
    memberSession = cookie != null && store.isMemberSession();
    // Admin sessions restore the last saved room; member sessions start with none, and loadRooms
    // picks it.
    roomKey = memberSession ? null : store.getRoom();
    // On recreation the share comes from the bundle, because consumeIntent already swapped the
    // share intent for a plain one.
    if (saved != null) {
      // Clamps the restored tab into 0..3, so a bad bundle value cannot index past tabs.
      tabIndex = Math.max(0, Math.min(3, saved.getInt(S_TAB, 0)));
      String text = saved.getString(S_TEXT);
      if (text != null) setPendingShare(text, saved.getString(S_TITLE));
    } else consumeIntent(getIntent());
    registerBack();
    // Shows the login form or the app view depending on loggedIn().
    showScreen(null);
  }

  /**
   * Handles a share arriving while the activity already exists; a logged-in member's profile is
   * reloaded before the music tab is shown.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    consumeIntent(intent);
    if (loggedIn()) { if (memberSession) loadMemberProfile(); selectTab(1); }
    else showScreen(null);
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putInt(S_TAB, tabIndex);
    // The title is stored only together with text, matching how onCreate restores the share.
    if (pendingText != null) { out.putString(S_TEXT, pendingText); out.putString(S_TITLE, pendingTitle); }
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // A cookie held in memory but no longer returned by the store is treated as an expired
    // session.
    if (cookie != null && store.loadCookie() == null) { onSessionExpired(); return; }
    if (loggedIn()) {
      MusicSyncScheduler.schedule(this, false);
      // A member without a profile loads it first, then rooms; an account awaiting DJ approval
      // re-checks; otherwise rooms are loaded once and later resumes only refresh state.
      if (memberSession && memberProfile == null) loadMemberProfile(this::loadRooms);
      else if (waitingForDjApproval()) refreshDjApproval();
      else if (rooms.isEmpty()) loadRooms(); else refreshState();
      if (tabIndex == 2) games.refresh();
      // Removing before posting keeps a single poll chain, even if onResume runs while a chain is
      // still queued.
      main.removeCallbacks(poll);
      main.postDelayed(poll, POLL_MS);
    }
  }

  @Override protected void onPause() {
    // Clearing resumed and the callback stops polling while paused; previews are also stopped.
    resumed = false;
    main.removeCallbacks(poll);
    if (previewPlayer != null) previewPlayer.stop();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Set before anything else, so results posted later by workers are ignored.
    destroyed = true;
    if (previewPlayer != null) previewPlayer.release();
    liveRadio.disconnect();
    // Null token removes the poll and every pending posted result at once.
    main.removeCallbacksAndMessages(null);
    if (dialog != null) dialog.dismiss();
    if (Build.VERSION.SDK_INT >= 33 && backCallback != null)
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    // Interrupts running workers; any further execute is rejected and caught by the callers.
    io.shutdownNow();
    super.onDestroy();
  }

  /**
   * From API 33 back gestures go to the registered callback; below that, onBackPressed routes to
   * handleBack.
   */
  private void registerBack() {
    if (Build.VERSION.SDK_INT >= 33) {
      backCallback = this::handleBack;
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }
  }

  @SuppressWarnings("deprecation") @Override public void onBackPressed() {
    // Below API 33 handleBack runs here; from 33 the callback registered in registerBack calls it.
    if (Build.VERSION.SDK_INT >= 33) super.onBackPressed();
    else handleBack();
  }

  /**
   * Back closes the player overlay first, then lets the music tab consume it, then returns to the
   * home tab, and finally moves the task to the background instead of finishing.
   */
  private void handleBack() {
    if (playerScreen != null) { closeRoomPlayer(); return; }
    if (loggedIn() && tabIndex == 1 && music.handleBack()) return;
    // For a DJ, selectTab remaps tab 0 to tab 1 or tab 3.
    if (loggedIn() && tabIndex != 0) { selectTab(0); return; }
    moveTaskToBack(true);
  }

  private void buildShell() {
    root = new FrameLayout(this);
    root.setBackgroundColor(Ui.BG);
    setContentView(root);
    // On API 30+ the app draws edge to edge and pads the root by system-bar, cutout and keyboard
    // insets; returning CONSUMED stops children from applying them again.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets m = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(m.left, m.top, m.right, m.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    // Both screens are added full size; showScreen toggles which one is visible.
    loginView = buildLogin();
    appView = buildApp();
    root.addView(loginView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(appView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * Builds the login form: a collapsible server section with preset addresses, an administrator
   * toggle that changes the user field, credentials with autofill disabled, and a signup link.
   */
  private LinearLayout buildLogin() {
    LinearLayout col = Ui.column(this);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    LinearLayout inner = Ui.column(this);
    int p = Ui.dp(this, 20);
    inner.setPadding(p, Ui.dp(this, 32), p, p);
    scroll.addView(inner, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    col.addView(scroll, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.dranonix_hero_avatar);
    logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    Ui.round(logo, 22);
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
      Ui.dp(this, 96), Ui.dp(this, 96));
    logoParams.bottomMargin = Ui.dp(this, 14);
    inner.addView(logo, logoParams);
    inner.addView(DranonixBrand.wordmark(this, true));
    inner.addView(Ui.text(this, "IA, rádio 24h e defesa anti-raid no seu bolso.", 15, Ui.MUTED), Ui.lp(this, 4));
    loginShareNote = Ui.text(this, "", 15, Ui.ACCENT);
    inner.addView(loginShareNote, Ui.lp(this, 16));

    LinearLayout card = Ui.card(this);
    inner.addView(card, Ui.lp(this, 20));
    card.addView(Ui.title(this, "Entrar na Dranonix", 24));

    LinearLayout connection = Ui.column(this);
    // Server entry starts hidden; the toggle button below shows and hides it.
    connection.setVisibility(View.GONE);
    Button toggle = Ui.button(this, "Conexão · alterar servidor", Ui.GHOST);
    toggle.setOnClickListener(v -> connection.setVisibility(
      connection.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    card.addView(toggle, Ui.lp(this, 8));
    card.addView(connection, Ui.lp(this, 6));
    connection.addView(Ui.bold(this, "Servidor (HTTPS)", 14, Ui.MUTED));
    serverInput = Ui.input(this, "https://servidor[:porta]", InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_VARIATION_URI);
    connection.addView(serverInput, Ui.lp(this, 6));
    LinearLayout presets = new LinearLayout(this);
    presets.setOrientation(LinearLayout.HORIZONTAL);
    Button tailnet = Ui.button(this, "Tailnet", Ui.SECONDARY);
    Button publicServer = Ui.button(this, "music-server.example", Ui.SECONDARY);
    // Presets only fill the field; the address is checked by ServerUrl.normalize when login is
    // attempted.
    tailnet.setOnClickListener(v -> serverInput.setText("https://tailnet-host.example:8443"));
    publicServer.setOnClickListener(v -> serverInput.setText("https://music-server.example"));
    tailnet.setContentDescription("Usar o servidor da tailnet");
    publicServer.setContentDescription("Usar o servidor music-server.example");
    LinearLayout.LayoutParams preset = new LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    preset.rightMargin = Ui.dp(this, 8);
    presets.addView(tailnet, preset);
    presets.addView(publicServer, new LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    connection.addView(presets, Ui.lp(this, 8));

    CheckBox admin = new CheckBox(this);
    admin.setText("Acesso de administrador");
    admin.setTextColor(Ui.MUTED);
    // Switches the user field between an e-mail address for members and a plain name without
    // suggestions for administrators.
    admin.setOnCheckedChangeListener((v, on) -> {
      administratorLogin = on;
      userInput.setHint(on ? "Usuário administrativo" : "E-mail da conta Dranonix");
      userInput.setInputType(on ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    });
    card.addView(admin, Ui.lp(this, 12));

    card.addView(Ui.bold(this, "Sua conta Dranonix", 14, Ui.MUTED), Ui.lp(this, 16));
    userInput = Ui.input(this, "E-mail da conta Dranonix", InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    userInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    card.addView(userInput, Ui.lp(this, 6));
    card.addView(Ui.bold(this, "Senha", 14, Ui.MUTED), Ui.lp(this, 12));
    passInput = Ui.input(this, "Senha", InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    passInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    card.addView(passInput, Ui.lp(this, 6));

    loginBtn = Ui.button(this, "Entrar", Ui.PRIMARY);
    loginBtn.setOnClickListener(v -> doLogin());
    card.addView(loginBtn, Ui.lp(this, 20));
    loginMsg = Ui.text(this, "", 15, Ui.RED);
    Ui.setLive(loginMsg);
    card.addView(loginMsg, Ui.lp(this, 12));

    Button signup = Ui.button(this, "Criar conta ou recuperar acesso", Ui.GHOST);
    // The signup page is opened only when the typed server address normalizes; otherwise the tap
    // does nothing.
    signup.setOnClickListener(v -> { String s = ServerUrl.normalize(serverInput.getText().toString()); if (s != null) openExternal(s + "/assinatura"); });
    card.addView(signup, Ui.lp(this, 10));

    TextView note = Ui.text(this, "A senha é usada só para entrar e nunca é guardada. Apenas a sessão (12 h) fica no aparelho, cifrada pelo Android Keystore.", 13, Ui.MUTED);
    inner.addView(note, Ui.lp(this, 16));
    return col;
  }

  /**
   * Lays out the app view top to bottom: room button bar, status line, weighted tab host, preview
   * bar, mini player and navigation row; then creates the four tabs and adds their views hidden.
   */
  private LinearLayout buildApp() {
    LinearLayout app = Ui.column(this);
    int p = Ui.dp(this, 16);

    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(p, Ui.dp(this, 4), p, Ui.dp(this, 6));
    top.setBackgroundColor(Ui.SURFACE);
    View logo = DranonixBrand.wordmark(this, false);
    top.addView(logo, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    roomBtn = Ui.button(this, "Sala…", Ui.SECONDARY);
    roomBtn.setSingleLine(true);
    roomBtn.setEllipsize(TextUtils.TruncateAt.END);
    roomBtn.setTextSize(13);
    roomBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    roomBtn.setCompoundDrawablePadding(Ui.dp(this, 6));
    roomBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
      DranonixBrand.icon(this, 9, ColorStateList.valueOf(Ui.ACCENT)), null);
    // chooseRoom itself refuses while busy, for members, or when no rooms are loaded.
    roomBtn.setOnClickListener(v -> chooseRoom());
    LinearLayout.LayoutParams roomLp = new LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    roomLp.leftMargin = Ui.dp(this, 12);
    top.addView(roomBtn, roomLp);
    app.addView(top, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    app.addView(Ui.rule(this));

    statusView = Ui.text(this, "", 14, Ui.TEXT);
    statusView.setPadding(p, Ui.dp(this, 8), p, Ui.dp(this, 8));
    statusView.setVisibility(View.GONE);
    Ui.setLive(statusView);
    app.addView(statusView, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    tabHost = new FrameLayout(this);
    // Weight 1 with zero height lets the tab host take all space left by the fixed rows.
    app.addView(tabHost, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    previewBar = new TrackPreviewPlayer.PreviewBar(this, previewPlayer);
    LinearLayout.LayoutParams previewBarParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    previewBarParams.leftMargin = previewBarParams.rightMargin = Ui.dp(this, 12);
    previewBarParams.topMargin = Ui.dp(this, 4);
    app.addView(previewBar, previewBarParams);

    miniPlayer = new RoomMiniPlayer(this);
    LinearLayout.LayoutParams miniLp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    miniLp.leftMargin = miniLp.rightMargin = Ui.dp(this, 12);
    miniLp.topMargin = Ui.dp(this, 4);
    app.addView(miniPlayer, miniLp);

    navRow = new LinearLayout(this);
    navRow.setOrientation(LinearLayout.HORIZONTAL);
    navRow.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
    navRow.setBackgroundColor(Ui.SURFACE);
    // Each navigation button selects its own index; labels and tabs share the same order.
    for (int i = 0; i < 4; i++) {
      final int index = i;
      Button b = DranonixBrand.navigation(this, navLabels[i], i);
      b.setOnClickListener(v -> selectTab(index));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      lp.leftMargin = lp.rightMargin = Ui.dp(this, 3);
      navRow.addView(b, lp);
      navButtons[i] = b;
    }
    app.addView(Ui.rule(this));
    app.addView(navRow, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    control = new ControlTab(this);
    music = new MusicTab(this);
    // The music-sync controls are created here and handed to the music tab; loadMemberProfile and
    // onActivityResult refresh them.
    musicSync = new MusicSyncControls(this);
    music.setAutoSyncControls(musicSync);
    // The home tab's music action switches to tab 1.
    control.setMusicAction(() -> selectTab(1));
    games = new GamesTab(this);
    more = new MoreTab(this);
    // Order must match navLabels and the tab indices used throughout the activity.
    tabs = new Tab[] {control, music, games, more};

    for (Tab t : tabs) {
      View v = t.view();
      v.setVisibility(View.GONE);
      tabHost.addView(v, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    return app;
  }

  void selectTab(int index) {
    // DJ accounts have no home or games tab: those go to tab 3 without a room and to tab 1 with
    // one, so a DJ on tab 1 pressing back stays on tab 1.
    if (isDj() && (index == 0 || index == 2)) index = roomKey == null ? 3 : 1;
    // onHidden is sent only when the tab actually changes; onShown below runs even when the same
    // tab is selected again.
    if (tabs != null && tabIndex != index) tabs[tabIndex].onHidden();
    tabIndex = index;
    for (int i = 0; i < tabs.length; i++) tabs[i].view().setVisibility(i == index ? View.VISIBLE : View.GONE);
    for (int i = 0; i < navButtons.length; i++) {
      boolean selected = i == index;
      DranonixBrand.selectNavigation(navButtons[i], selected);
      // Hides the home and games buttons for DJs, matching the remap above.
      navButtons[i].setVisibility(isDj() && (i == 0 || i == 2) ? View.GONE : View.VISIBLE);
      navButtons[i].setContentDescription(navLabels[i] + (selected ? ", aba selecionada" : ", aba"));
      navButtons[i].setSelected(selected);
    }
    tabs[index].onShown();
  }

  /**
   * Logged in, it shows the app and lands on the music tab if a share waits while home is
   * selected; logged out, it prefills the server field only when empty and shows the share note
   * and message.
   */
  private void showScreen(String message) {
    boolean ok = loggedIn();
    loginView.setVisibility(ok ? View.GONE : View.VISIBLE);
    appView.setVisibility(ok ? View.VISIBLE : View.GONE);
    if (ok) {
      updateRoomButton();
      selectTab(pendingShare != null && tabIndex == 0 ? 1 : tabIndex);
    } else {
      // The stored origin is preferred over the preset address.
      String advertised = origin == null ? "https://music-server.example" : origin;
      if (serverInput.getText().length() == 0) serverInput.setText(advertised);
      loginShareNote.setText(pendingShare == null ? ""
        : "Há um link compartilhado aguardando. Entre para revisá-lo; nada será enviado antes da sua confirmação.");
      loginMsg.setTextColor(Ui.RED);
      loginMsg.setText(message == null ? "" : message);
    }
  }

  /** ACTION_SEND("Compartilhar") stores the shared text; nothing is sent until confirmation. */
  private void consumeIntent(Intent intent) {
    // Only ACTION_SEND with a text MIME type is accepted; the type check is lower-cased with
    // Locale.ROOT so it does not depend on the device locale.
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    String type = intent.getType();
    if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("text/")) return;
    CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
    // When no title is given, the subject extra is used as the title.
    if (title == null) title = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
    String text = raw == null ? "" : raw.toString();
    // Caps shared text at 4000 characters before parsing; a missing text becomes an empty string.
    if (text.length() > 4_000) text = text.substring(0, 4_000);
    setPendingShare(text, title == null ? "" : title.toString());
    // Replaces the stored intent, so the same share is not read again from getIntent().
    setIntent(new Intent(this, MainActivity.class));
  }

  /**
   * Parses the share and clears metadata from any previous one; the music tab is notified and
   * metadata fetched only once tabs exist.
   */
  private void setPendingShare(String text, String title) {
    pendingText = text; pendingTitle = title;
    pendingShare = SharedLinkParser.parse(text, title);
    shareMeta = null; shareMetaLoading = false;
    if (music != null) { music.onShare(); fetchShareMeta(); }
  }

  /** Drops the pending shared link. */
  void discardShare() {
    pendingShare = null; pendingText = null; pendingTitle = null;
    shareMeta = null; shareMetaLoading = false;
    music.onShare();
  }

  /**
   * Looks up metadata only for video links, while logged in and with a room selected; the
   * room-scoped call drops the result on room change, and applyRoomChange starts a new lookup.
   */
  void fetchShareMeta() {
    SharedLink link = pendingShare;
    if (link == null || link.kind != SharedLink.Kind.VIDEO || !loggedIn() || roomKey == null) return;
    shareMeta = null; shareMetaLoading = true; music.onShare();
    String wantedRoom = roomKey;
    call(true, api -> api.search(wantedRoom, link.canonicalUrl, 1), list -> {
      // Identity comparison: if the share was replaced or discarded meanwhile, the result is
      // ignored.
      if (pendingShare != link) return;
      shareMetaLoading = false;
      for (Models.SearchResult item : list) {
        // The first result whose source id equals the video id, or whose URL contains it, is kept;
        // without a match shareMeta stays null.
        if (item.sourceId.equals(link.videoId) || item.sourceUrl.contains(link.videoId)) { shareMeta = item; break; }
      }
      music.onShare();
    }, e -> { if (pendingShare == link) { shareMetaLoading = false; music.onShare(); } });
  }

  boolean loggedIn() { return origin != null && cookie != null; }
  boolean isSubscriber() { return memberSession; }
  boolean confirmMusicActions() {
    // Defaults to true when the preference was never written.
    return getSharedPreferences("dranonix_app", MODE_PRIVATE).getBoolean("confirm_music_actions", true);
  }
  void confirmMusicActions(boolean value) {
    getSharedPreferences("dranonix_app", MODE_PRIVATE).edit()
      .putBoolean("confirm_music_actions", value).apply();
  }
  JSONObject memberProfile() { return memberProfile; }
  JSONObject djProfile() { return memberProfile == null ? null : memberProfile.optJSONObject("dj"); }
  /**
   * A DJ is a member whose profile carries a "dj" object.
   */
  boolean isDj() { return memberSession && djProfile() != null; }
  private boolean djActive() {
    // djActive and waitingForDjApproval read the "dj" object's status, "active" and "pending"
    // respectively.
    return isDj() && "active".equals(djProfile().optString("status"));
  }
  private boolean waitingForDjApproval() {
    return isDj() && "pending".equals(djProfile().optString("status"));
  }
  /** Identificador da sessão para a música: "admin" ou "member:<id da conta>"; null se o id for inválido. */
  String musicPrincipal() {
    if (!memberSession) return "admin";
    JSONObject account = memberProfile == null ? null : memberProfile.optJSONObject("account");
    String accountId = account == null ? "" : account.optString("id");
    // Accepts 8 to 80 letters, digits or hyphens; for example a missing account gives an empty id,
    // which fails the pattern and yields null.
    return accountId.matches("[A-Za-z0-9-]{8,80}") ? "member:" + accountId : null;
  }

  void loadMemberProfile() { loadMemberProfile(() -> {}); }
  /**
   * Only for logged-in members; the revision check keeps the newest request, and onDone runs only
   * after a successful load, never on error.
   */
  void loadMemberProfile(Runnable onDone) {
    if (!memberSession || !loggedIn()) return;
    int revision = ++memberProfileRevision;
    call(false, AgentApi::memberAccount, profile -> {
      if (revision != memberProfileRevision) return;
      memberProfile = profile; more.onState();
      // Music sync is refreshed for members who are not DJs.
      if (!isDj() && musicSync != null) musicSync.refresh();
      onDone.run();
    }, this::showError);
  }

  /**
   * Captures the current revision without bumping it, so a full profile load started meanwhile
   * supersedes this check.
   */
  private void refreshDjApproval() {
    if (!waitingForDjApproval() || checkingDjApproval) return;
    checkingDjApproval = true;
    int revision = memberProfileRevision;
    call(false, AgentApi::memberAccount, profile -> {
      checkingDjApproval = false;
      if (revision != memberProfileRevision) return;
      memberProfile = profile; more.onState();
      // Once approval turns the status to active, rooms are loaded.
      if (djActive()) loadRooms();
    }, e -> checkingDjApproval = false);
  }

  /**
   * Bumping the revision first makes in-flight profile loads discard their results, so the
   * server-provided DJ data applied here is not overwritten.
   */
  void applyDjAccess(JSONObject data) {
    if (memberProfile == null) return;
    memberProfileRevision++;
    // org.json's put removes the key when the value is null, so a response without "dj" ends DJ
    // status.
    try { memberProfile.put("dj", data.optJSONObject("dj")); }
    catch (JSONException ignored) { return; }
    more.onState();
    // An active DJ loads rooms; any other status shows the more tab.
    if (djActive()) loadRooms(); else selectTab(3);
  }

  @Override public void onUserInteraction() {
    super.onUserInteraction();
    long now = System.currentTimeMillis();
    // Throttles member activity pings to at most one per 60 s; the timestamp is updated before
    // sending and failures are ignored.
    if (memberSession && loggedIn() && now - lastMemberActivity > 60_000) {
      lastMemberActivity = now;
      call(false, AgentApi::memberActivity, ignored -> {}, ignored -> {});
    }
  }
  String origin() { return origin; }
  boolean isGamesTabVisible() { return tabIndex == 2; }
  boolean isMusicTabVisible() { return tabIndex == 1 && resumed; }
  String roomKey() { return roomKey; }
  /**
   * Returns the selected room's display name, the raw key when the room is not in the list, or "—"
   * with no room.
   */
  String roomName() {
    for (Models.Room room : rooms) if (room.key.equals(roomKey)) return room.name;
    return roomKey == null ? "—" : roomKey;
  }

  private void updateRoomButton() {
    roomBtn.setText("Sala: " + roomName() + (memberSession ? "" : "  ▾"));
    roomBtn.setContentDescription("Sala de destino: " + roomName()
      + (memberSession ? "" : ". Toque para trocar."));
    // Switching is possible only for admin sessions with more than one room and no write pending;
    // members get no arrow hint.
    roomBtn.setEnabled(!writeBusy && rooms.size() > 1 && !memberSession);
  }

  private void chooseRoom() {
    if (writeBusy || rooms.isEmpty() || memberSession) return;
    String[] labels = new String[rooms.size()];
    int selected = 0;
    for (int i = 0; i < labels.length; i++) {
      // Labels show name and key, and the current room is preselected.
      labels[i] = rooms.get(i).name + " (" + rooms.get(i).key + ")";
      if (rooms.get(i).key.equals(roomKey)) selected = i;
    }
    track(new AlertDialog.Builder(this).setTitle("Sala de destino")
      .setSingleChoiceItems(labels, selected, (d, which) -> { d.dismiss(); selectRoom(rooms.get(which).key); })
      .setNegativeButton("Cancelar", null).show());
  }

  private void selectRoom(String key) {
    // Re-selecting the current room does nothing, so no generation bump discards pending work.
    if (key.equals(roomKey)) return;
    roomKey = key; store.saveRoom(key); applyRoomChange();
  }

  /**
   * Advances only the room generation. The global session generation remains stable, so settled
   * room/shared-link work is not discarded as if the account had changed.
   */
  private void applyRoomChange() {
    // Preview and player overlay are closed, and a live stream from another room stops before the
    // generation bump.
    if (previewPlayer != null) previewPlayer.stop();
    closeRoomPlayer();
    if (liveRadio.active() && !Objects.equals(liveRadio.room(), roomKey)) liveRadio.stop();
    roomGen++;
    // State is cleared and the in-flight marker reset, so refreshState below issues a fresh
    // request for the new room.
    botState = null; updatePlaybackViews(); stateInFlightGen = -1; shareMeta = null;
    updateRoomButton();
    for (Tab t : tabs) t.onRoomChanged();
    refreshState(); fetchShareMeta();
    if (tabIndex == 2) games.refresh();
  }

  /**
   * Members who are not active DJs and whose account stage is not "ready" go to the more tab
   * without requesting rooms; a null account (no profile yet) still proceeds.
   */
  void loadRooms() {
    JSONObject account = memberProfile == null ? null : memberProfile.optJSONObject("account");
    if (memberSession && !djActive() && account != null
        && !"ready".equals(account.optString("stage"))) {
      if (roomKey != null) clearMemberRoom();
      selectTab(3);
      return;
    }
    call(false, AgentApi::rooms, list -> {
      rooms.clear(); rooms.addAll(list);
      if (rooms.isEmpty()) {
        roomKey = null; updatePlaybackViews(); updateRoomButton();
        say("Nenhuma sala disponível neste servidor.", true); return;
      }
      // Selection order: the current room if still listed, else the room keyed "primary", else the
      // first; for example, with current "x" gone and list [a, primary], "primary" is chosen.
      String selected = null;
      for (Models.Room room : rooms) if (room.key.equals(roomKey)) selected = room.key;
      if (selected == null) for (Models.Room room : rooms) if (room.key.equals("primary")) selected = room.key;
      if (selected == null) selected = rooms.get(0).key;
      roomKey = selected; store.saveRoom(selected);
      // Runs even when the key did not change, which bumps roomGen and drops room-scoped results
      // still pending.
      applyRoomChange();
      if (djActive()) selectTab(1);
    }, e -> {
      // A member whose room list fails loses the room and, after a profile reload, lands on the
      // more tab; the error is shown either way.
      if (memberSession) {
        clearMemberRoom();
        loadMemberProfile(() -> selectTab(3));
      }
      showError(e);
    });
  }

  private void clearMemberRoom() {
    rooms.clear();
    roomKey = null;
    applyRoomChange();
  }

  /**
   * Work runs on a worker thread and may throw ApiException; Done and Fail always run on the main
   * thread.
   */
  interface Work<T> { T run(AgentApi api) throws ApiException; }
  interface Done<T> { void ok(T value); }
  interface Fail { void fail(ApiException e); }

  /** Results are dropped once the room generation (room-scoped) or the session generation has changed. */
  <T> void call(boolean roomScoped, Work<T> work, Done<T> done, Fail fail) {
    if (!loggedIn()) return;
    int gen = roomScoped ? roomGen : sessionGen;
    AgentApi api = new AgentApi(new ApiClient(origin, cookie, memberSession));
    try { io.execute(() -> {
      T value = null; ApiException error = null;
      try { value = work.run(api); }
      catch (ApiException e) { error = e; }
      catch (RuntimeException e) { error = new ApiException(ApiException.Kind.BAD_RESPONSE, 0, "Resposta inesperada do servidor."); }
      ApiException fError = error; T fValue = value;
      main.post(() -> {
        if (destroyed || gen != (roomScoped ? roomGen : sessionGen)) return;
        if (fError != null) {
          // An AUTH error always ends the session, whatever fail handler was given.
          if (fError.kind == ApiException.Kind.AUTH) { onSessionExpired(); return; }
          // Without a fail handler the error goes to the status line.
          if (fail != null) fail.fail(fError); else showError(fError);
          return;
        }
        done.ok(fValue);
      });
    }); } catch (RejectedExecutionException ignored) { }
  }

  /**
   * Same as writeWithResult but ignores the value and runs after, if any, on success.
   */
  void write(String roomKey, String roomLabel, String starting, Work<Void> work,
             String success, String uncertainSuffix, Runnable after) {
    writeWithResult(roomKey, roomLabel, starting, work, success, uncertainSuffix, ignored -> {
      if (after != null) after.run();
    });
  }

  /** The target room and its label are captured before submission; results apply only while that room is still selected. */
  <T> void writeWithResult(String roomKey, String roomLabel, String starting, Work<T> work,
                           String success, String uncertainSuffix, Done<T> done) {
    if (writeBusy || !loggedIn() || !AgentApi.isValidRoomKey(roomKey)
        || !roomKey.equals(this.roomKey)) return;
    // Bumping the sequence discards any state read started before the write, so a pre-write
    // snapshot cannot overwrite newer state.
    stateSequence++; stateInFlightGen = -1; setBusy(true);
    say(starting + " (sala: " + roomLabel + ")", false);
    call(false, work, value -> {
      stateSequence++; stateInFlightGen = -1; setBusy(false);
      say(success + " (sala: " + roomLabel + ")", false);
      if (done != null && roomKey.equals(this.roomKey)) done.ok(value);
      if (roomKey.equals(this.roomKey)) refreshState();
    }, e -> {
      stateSequence++; stateInFlightGen = -1; setBusy(false);
      String msg = e.getMessage() + " (sala: " + roomLabel + ")";
      // The uncertain suffix is appended only when the error says the outcome is unknown.
      say(e.outcomeUnknown() && uncertainSuffix != null ? msg + " " + uncertainSuffix : msg, true);
      if (roomKey.equals(this.roomKey)) refreshState();
    });
  }

  /**
   * Propagates the busy flag to the playback views, the room button and every tab.
   */
  private void setBusy(boolean busy) {
    writeBusy = busy; updatePlaybackViews(); updateRoomButton();
    for (Tab t : tabs) t.onBusy();
  }

  /**
   * Skips when a request for the current room generation is already outstanding. Example: a
   * request with seq 5 is sent, then a write starts and moves stateSequence to 6, so the reply for
   * 5 is ignored.
   */
  void refreshState() {
    if (loggedIn() && roomKey != null && stateInFlightGen != roomGen) {
      int seq = ++stateSequence;
      int gen = roomGen;
      String wantedRoom = roomKey;
      stateInFlightGen = gen;
      call(true, api -> api.state(wantedRoom), state -> {
        if (seq != stateSequence) return;
        // The marker is cleared only if it still belongs to this generation, so a newer room's
        // request is not forgotten.
        if (stateInFlightGen == gen) stateInFlightGen = -1;
        botState = state; updatePlaybackViews(); control.onState(); music.onState();
      }, e -> {
        if (seq != stateSequence) return;
        if (stateInFlightGen == gen) stateInFlightGen = -1;
        // A failed read clears the state rather than leaving stale data on screen.
        botState = null; updatePlaybackViews(); control.onState(); music.onState();
        // A DJ refused with 403 loses the room and, after a profile reload, is sent to the more
        // tab.
        if (isDj() && e.status == 403) {
          clearMemberRoom();
          loadMemberProfile(() -> selectTab(3));
        }
        showError(e);
      });
    }
  }

  void say(String text, boolean error) {
    // Mirrors the message on the player overlay when it is open, and announces it for
    // accessibility.
    if (playerScreen != null) playerScreen.showStatus(text, error);
    statusView.setText(text);
    statusView.setTextColor(error ? Ui.RED : Ui.TEXT);
    statusView.setBackgroundColor(error ? Ui.DANGER_BG : Ui.SURFACE);
    statusView.setVisibility(View.VISIBLE);
    statusView.announceForAccessibility(text);
  }
  void showError(ApiException e) { say(e.getMessage(), true); }

  /** Keeps at most one tracked dialog open. */
  private void track(AlertDialog next) {
    // The previous dialog is dismissed unless it is the same one being tracked again.
    if (dialog != null && dialog != next) dialog.dismiss();
    dialog = next;
  }

  void confirm(String title, String message, String action, Runnable onYes) {
    track(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
      .setPositiveButton(action, (d, w) -> onYes.run()).setNegativeButton("Cancelar", null).show());
  }

  /** Tracks the dialog, dismissing any previously tracked one. */
  void showDialog(AlertDialog next) { track(next); }

  void openExternal(String url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // The BROWSABLE category limits the target to apps that accept links from a browser; without
      // any, an error is shown.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      say("Nenhum aplicativo disponível para abrir este link.", true);
    }
  }

  /** Below Android 9 the Google session cannot be kept apart from the panel, so only the official app is offered. */
  void openYouTubeAccount(String url) {
    // Below API 28 only a dialog offering the official app is shown; the in-app account screen is
    // not started.
    if (Build.VERSION.SDK_INT < 28) {
      confirm("Conta do YouTube indisponível",
        "Neste Android (8.x) o app não consegue separar a sessão do Google do painel do Dranonix. Use o YouTube Music pelo aplicativo oficial e envie músicas com Compartilhar → Dranonix.",
        "Abrir YouTube Music", () -> openExternal("https://music.youtube.com/"));
      return;
    }
    // A missing URL or one not allowed by YouTubeHosts falls back to the YouTube Music start page.
    if (url == null || !YouTubeHosts.isAllowedStart(url)) url = "https://music.youtube.com/";
    try { startActivityForResult(new Intent(this, YouTubeAccountActivity.class)
      .putExtra("url", url), REQ_YOUTUBE); }
    catch (ActivityNotFoundException e) { say("Não foi possível abrir a tela do YouTube.", true); }
  }

  void openMusicConnection() {
    selectTab(1); music.showConnection();
  }

  /**
   * Captures both generations so onActivityResult can refuse a result from another session or
   * room; 73142 is the request code matched there.
   */
  void openPersonalPlaylist(String url, String title) {
    if (!YouTubeHosts.isAllowedStart(url)) { say("Playlist inválida.", true); return; }
    playlistSession = sessionGen; playlistRoom = roomGen;
    startActivityForResult(new Intent(this, YouTubePlaylistActivity.class)
      .putExtra("url", url)
      .putExtra("title", title), 73142);
  }

  void onAutomaticMusicChanged() { if (music != null) music.onYouTubeChanged(); }
  void clearYouTubeSelection() { ytSelection = null; if (music != null) music.onYouTubeChanged(); }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Panel-feature result: a valid room key different from the current one replaces it, is saved
    // only for admin sessions, bumps roomGen and reloads the room list, which keeps it only if
    // listed.
    if (request == REQ_PANEL_FEATURE) {
      // A sala devolvida é validada antes de substituir a sala atual.
      if (result == Activity.RESULT_OK && data != null) {
        String selected = data.getStringExtra("selectedRoom");
        if (AgentApi.isValidRoomKey(selected) && !selected.equals(roomKey)) {
          roomKey = selected;
          if (!memberSession) store.saveRoom(selected);
          roomGen++; botState = null;
          for (Tab t : tabs) t.onRoomChanged();
          loadRooms();
        }
      }
      // State is refreshed after any return from the feature screen, including cancel.
      if (loggedIn()) refreshState();
      return;
    }
    if (request == 73142) {
      // The account or room may change while the playlist screen is open; a late result is not applied elsewhere.
      if (!loggedIn() || playlistSession != sessionGen || playlistRoom != roomGen) {
        say("A sala ou a conta mudou. Abra a playlist novamente.", true); return;
      }
      if (result == Activity.RESULT_OK && data != null) {
        String title = data.getStringExtra("title");
        String tracksJson = data.getStringExtra("tracks");
        try {
          // The track list must be present and at most 200000 characters, then parse as a JSON
          // array of at most 100 entries; any failure, including a parse error, shows the message
          // below.
          if (tracksJson == null || tracksJson.length() > 200_000) throw new IllegalArgumentException();
          JSONArray tracks = new JSONArray(tracksJson);
          if (tracks.length() > 100) throw new IllegalArgumentException();
          music.showPersonalPlaylist(title, new JSONObject().put("tracks", tracks));
          selectTab(1);
        } catch (Exception e) {
          say("Não foi possível validar as faixas desta playlist. Tente abrir novamente.", true);
        }
      }
      return;
    }
    if (request != REQ_YOUTUBE) return;
    // Result code 2 means the Google session was removed; any other result reschedules music sync.
    if (result != 2) {
      // Any result other than 2, including cancel, reschedules music sync and refreshes its
      // controls.
      MusicSyncScheduler.schedule(this, true);
      if (musicSync != null) musicSync.refresh();
    }
    if (result == 2) {
      clearYouTubeSelection();
      say("Sessão do Google removida deste app. Os dados do YouTube carregados foram descartados.", false);
      return;
    }
    if (result != Activity.RESULT_OK || data == null) return;
    String json = data.getStringExtra("json");
    // captured_at defaults to 0 when the extra is missing; the import time is now.
    long capturedAt = data.getLongExtra("captured_at", 0L);
    long importedAt = System.currentTimeMillis();
    YouTubeSelection selection = json == null ? null
      : YouTubeSelection.fromTree(YouTubeJson.parse(json), capturedAt, importedAt);
    // A missing or invalid selection leaves the previous one in place.
    if (selection == null) {
      say("Os dados do YouTube não puderam ser validados. Nada mudou; os anteriores continuam.", true);
      return;
    }
    ytSelection = selection;
    if (music != null) music.onYouTubeChanged();
    say("YouTube carregado: " + selection.itemCount() + " itens em "
      + selection.shelves.size() + " seções.", false);
    selectTab(1);
  }

  void openPanel(String path) {
    // Members may open only the "/assinatura" panel page.
    if (memberSession && !"/assinatura".equals(path)) {
      say("Este acesso pertence à administração. Sua conta gerencia somente a sala vinculada.", true);
      return;
    }
    // The store is checked again, so an expired session never opens the web panel.
    if (store.loadCookie() == null) { onSessionExpired(); return; }
    startActivity(new Intent(this, WebPanelActivity.class).putExtra("path", path));
  }

  /**
   * Opens room messages only for non-DJ sessions with a selected room.
   */
  void openRoomMessages() {
    if (!loggedIn() || isDj() || roomKey == null) return;
    startActivity(new Intent(this, RoomMessagesActivity.class)
      .putExtra("radio", roomKey)
      .putExtra("radioName", roomName()));
  }

  /** Opens a native panel feature after checking admin-only and room-scoped sections. */
  void openNativeFeature(String section) {
    // Checks run in order: session, stored cookie, admin-only section for members, then a room for
    // room-scoped sections.
    if (!loggedIn()) return;
    if (store.loadCookie() == null) { onSessionExpired(); return; }
    if (memberSession && PanelFeatureActivity.isAdminOnlySection(section)) {
      say("Este recurso pertence à administração.", true); return;
    }
    if (!PanelFeatureActivity.isGlobalSection(section) && roomKey == null) {
      say("Selecione uma rádio primeiro.", true); return;
    }
    startActivityForResult(new Intent(this, PanelFeatureActivity.class)
      .putExtra("section", section)
      .putExtra("radio", roomKey)
      .putExtra("radioName", roomName()), REQ_PANEL_FEATURE);
  }

  void openMusicPlaylists() { selectTab(1); if (music != null) music.openRoomPlaylists(); }
  void openMusicTab() { selectTab(1); }
  void openGamesTab() { selectTab(2); }
  /**
   * DJ sessions cannot toggle playback or skip tracks from here.
   */
  void toggleRoomPlayback() { if (!isDj()) control.togglePlayback(); }
  void skipRoomTrack() { if (!isDj()) control.skipTrack(); }
  void toggleLiveListening() {
    // An active stream is always stopped; starting needs a session and a ready state for the
    // selected room.
    if (liveRadio.active()) { liveRadio.stop(); return; }
    if (loggedIn() && botState != null && botState.ready) {
      liveRadio.start(new ApiClient(origin, cookie, memberSession).radioRequest(roomKey), roomKey);
    }
  }
  boolean isListening() { return liveRadio.active(); }
  String listeningStatus() { return liveRadio.status(); }
  int listeningVolume() { return liveRadio.volume(); }
  void listeningVolume(int value) { liveRadio.setVolume(value); }

  /** Hands a related track to the music tab. */
  void queueRelated(Models.SearchResult result) { music.addRelated(result); }

  TrackPreviewPlayer previewPlayer() { return previewPlayer; }

  /** Starts or stops the preview of a track. */
  void togglePreview(String id, String title, String artist, String artwork, String sourceUrl, double duration) {
    if (!loggedIn() || previewPlayer == null) return;
    ApiClient.RadioRequest request = new ApiClient(origin, cookie, memberSession)
      .previewRequest(id, duration, 20);
    TrackPreviewPlayer.PreviewTrack track = new TrackPreviewPlayer.PreviewTrack(
      id, title, artist, artwork, sourceUrl, duration);
    previewPlayer.toggle(track, request);
  }

  /** Queues a previewed track by its source URL. */
  void queuePreviewTrack(TrackPreviewPlayer.PreviewTrack track) {
    // Tracks without a source URL cannot be queued.
    if (track == null || track.sourceUrl.isEmpty() || music == null) return;
    music.submitAction("add", new String[] {track.sourceUrl}, track.title);
  }

  /** Forwards a music action to the music tab. */
  void submitMusicAction(String action, String[] urls, String label) {
    if (music != null) music.submitAction(action, urls, label);
  }

  /** The room and the playing track are captured when the seek is requested. */
  void seekRoomTrack(double position) {
    // Needs a non-DJ session, a room and a playing track; the song id, preferring rawId over id,
    // is captured with the room so the seek targets the track seen when requested.
    if (isDj() || !loggedIn() || roomKey == null || botState == null || botState.nowPlaying == null) return;
    String wantedRoom = roomKey;
    String wantedLabel = roomName();
    Object songId = botState.nowPlaying.rawId != null ? botState.nowPlaying.rawId : botState.nowPlaying.id;
    write(wantedRoom, wantedLabel, "Ajustando posição da faixa", api -> {
      api.seek(wantedRoom, songId, position); return null;
    }, "Posição atualizada.", null, null);
  }

  void applyEqualizer(String preset, int bass, int mid, int treble) {
    if (isDj() || !loggedIn() || roomKey == null || botState == null || botState.nowPlaying == null) return;
    String wantedRoom = roomKey;
    String wantedLabel = roomName();
    Object songId = botState.nowPlaying.rawId != null ? botState.nowPlaying.rawId : botState.nowPlaying.id;
    write(wantedRoom, wantedLabel, "Aplicando equalizador " + preset, api -> {
      api.equalizer(wantedRoom, songId, bass, mid, treble); return null;
    }, "Equalizador: " + preset, null, null);
  }

  void toggleAutoDj() {
    // The new AutoDJ value is the inverse of the last state read; nothing is sent when AutoDJ is
    // unavailable.
    if (isDj() || !loggedIn() || roomKey == null || botState == null || !botState.autoDjAvailable) return;
    boolean enable = !botState.autoDjEnabled;
    String wantedRoom = roomKey;
    String wantedLabel = roomName();
    write(wantedRoom, wantedLabel, enable ? "Ligando AutoDJ" : "Desligando AutoDJ", api -> {
      api.autoDj(wantedRoom, enable); return null;
    }, enable ? "AutoDJ ligado." : "AutoDJ desligado.", null, null);
  }

  void shuffleQueue() {
    // Shuffling needs at least two queued tracks; the full shuffled order of ids is sent.
    if (isDj() || !loggedIn() || roomKey == null || botState == null || botState.queue.size() < 2) return;
    List<String> ids = new ArrayList<>();
    for (Models.Track track : botState.queue) ids.add(track.id);
    Collections.shuffle(ids);
    String wantedRoom = roomKey;
    write(wantedRoom, roomName(), "Embaralhando a fila", api -> {
      api.queueOrder(wantedRoom, ids); return null;
    }, "Fila embaralhada!", null, null);
  }

  void moveQueueTrack(int from, int to) {
    // Bounds are checked against the last state read, and equal positions do nothing.
    if (isDj() || !loggedIn() || roomKey == null || botState == null
        || from < 0 || to < 0 || from >= botState.queue.size()
        || to >= botState.queue.size() || from == to) return;
    List<String> ids = new ArrayList<>();
    for (Models.Track track : botState.queue) ids.add(track.id);
    // Removes then inserts: moving from 0 to 2 in [a, b, c, d] gives [b, c, a, d].
    ids.add(to, ids.remove(from));
    String wantedRoom = roomKey;
    write(wantedRoom, roomName(), "Reordenando fila", api -> {
      api.queueOrder(wantedRoom, ids); return null;
    }, "Ordem da fila atualizada.", null, null);
  }

  void clearQueue() {
    if (isDj() || !loggedIn() || roomKey == null || botState == null || botState.queue.isEmpty()) return;
    String wantedRoom = roomKey;
    String wantedLabel = roomName();
    // The count shown in the prompt comes from the last state read, not the server at confirmation
    // time.
    int count = botState.queue.size();
    confirm("Limpar toda a fila?", "Remove todas as " + count + " músicas pendentes da sala "
      + wantedLabel + ". A faixa atual continua tocando.", "Limpar fila", () ->
      write(wantedRoom, wantedLabel, "Limpando a fila", api -> {
        api.queueClear(wantedRoom); return null;
      }, "Fila limpa.", null, null));
  }

  void removeQueueTrack(Models.Track track) {
    // Removal asks for confirmation first; the room and label are fixed before the dialog opens.
    if (isDj() || !loggedIn() || roomKey == null || track == null) return;
    String wantedRoom = roomKey;
    String wantedLabel = roomName();
    confirm("Remover da fila?", "Sala: " + wantedLabel + "\nMúsica: " + track.title, "Remover", () ->
      write(wantedRoom, wantedLabel, "Removendo da fila", api -> {
        api.queueRemove(wantedRoom, track.id); return null;
      }, "Removida da fila.", null, null));
  }

  /**
   * Salva a faixa numa playlist da sala, escolhida na lista ou criada na hora.
   * A sala alvo fica fixa durante a operação assíncrona.
   */
  void openSaveToPlaylistDialog(String sourceUrl, String title) {
    // A blank source URL, a DJ session or no room returns without loading anything.
    if (isDj() || !loggedIn() || roomKey == null || sourceUrl == null || sourceUrl.trim().isEmpty()) return;
    String wantedRoom = roomKey;
    String wantedLabel = roomName();
    say("Carregando playlists da sala…", false);
    call(true, api -> api.playlists(wantedRoom), lists -> {
      // The loading message is hidden unless a write is still using the status line.
      if (!writeBusy) statusView.setVisibility(View.GONE);
      CharSequence[] items = new CharSequence[lists.size() + 1];
      for (int i = 0; i < lists.size(); i++) {
        Models.RoomPlaylist pl = lists.get(i);
        items[i] = pl.name + " (" + pl.tracks.size() + ")";
      }
      // The extra last item creates a new playlist; every other index maps directly into lists.
      final int newIndex = lists.size();
      items[newIndex] = "+ Criar nova playlist…";
      showDialog(new AlertDialog.Builder(this).setTitle("Salvar em playlist")
        .setItems(items, (d, which) -> {
          if (which == newIndex) {
            EditText input = Ui.input(this, "Nome da nova playlist", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            LinearLayout box = Ui.column(this);
            int padding = Ui.dp(this, 20);
            box.setPadding(padding, Ui.dp(this, 8), padding, 0);
            box.addView(input);
            showDialog(new AlertDialog.Builder(this).setTitle("Criar e salvar música").setView(box)
              .setPositiveButton("Criar e salvar", (nd, nw) -> {
                String newName = input.getText().toString().trim();
                // An empty name only closes the dialog.
                if (newName.isEmpty()) return;
                write(wantedRoom, wantedLabel, "Criando playlist e salvando faixa", api -> {
                  api.playlistCreate(wantedRoom, newName);
                  // A playlist recém-criada é localizada pelo nome para obter o id do backend.
                  for (Models.RoomPlaylist created : api.playlists(wantedRoom))
                    if (created.name.equals(newName)) {
                      // The track goes to the first listed playlist whose name exactly equals the
                      // entered name.
                      api.playlistAddTrack(wantedRoom, created.id, sourceUrl); break;
                    }
                  return null;
                }, "Salva em “" + newName + "”!", null, () -> {
                  if (music != null) music.refreshRoomPlaylists();
                });
              }).setNegativeButton("Cancelar", null).show());
            return;
          }
          Models.RoomPlaylist chosen = lists.get(which);
          write(wantedRoom, wantedLabel, "Salvando em " + chosen.name, api -> {
            api.playlistAddTrack(wantedRoom, chosen.id, sourceUrl); return null;
          }, "“" + title + "” salva em " + chosen.name, null, () -> {
            if (music != null) music.refreshRoomPlaylists();
          });
        }).setNegativeButton("Cancelar", null).show());
    }, this::showError);
  }

  /**
   * Callback given to the live radio player; it refreshes every listening view with the current
   * room's stream.
   */
  private void updateListeningView() {
    // Reconcilia a escuta com a sala atual; uma stream de outra sala é encerrada.
    if (liveRadio.active() && loggedIn() && roomKey != null
        && !Objects.equals(liveRadio.room(), roomKey)) { liveRadio.stop(); return; }
    if (control != null) control.updateListening();
    if (miniPlayer != null) miniPlayer.update();
    if (playerScreen != null) playerScreen.updateListening();
  }

  /**
   * Adds the player as a full-screen overlay and hides the app view below it from accessibility
   * services.
   */
  void openRoomPlayer() {
    if (playerScreen != null || !loggedIn() || roomKey() == null) return;
    playerScreen = new RoomPlayerScreen(this);
    root.addView(playerScreen, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    appView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    playerScreen.update(botState);
  }

  /**
   * Restores accessibility for the app view once the overlay is removed.
   */
  void closeRoomPlayer() {
    if (playerScreen == null) return;
    root.removeView(playerScreen);
    playerScreen = null;
    appView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
  }

  /**
   * Stops the stream when logged out or when a selected room differs from the stream's; with no
   * room selected but a session held, the stream keeps running.
   */
  private void updatePlaybackViews() {
    // A stream pertence a uma rádio específica; trocar sala ou sair da conta não pode deixá-la viva.
    if (liveRadio.active()
        && (!loggedIn() || roomKey != null && !Objects.equals(liveRadio.room(), roomKey))) {
      liveRadio.stop();
    }
    if (miniPlayer != null) miniPlayer.update();
    if (playerScreen == null) return;
    // The overlay closes without a session or room, and otherwise shows the new state.
    if (!loggedIn() || roomKey() == null) closeRoomPlayer();
    else playerScreen.update(botState);
  }

  void onSessionExpired() {
    // Local state, stored session and web cookies are cleared before the login form shows the
    // expiry message.
    resetSessionState(); store.clearSession(); WebCleanup.clearCookies();
    showScreen("Sua sessão expirou. Entre novamente.");
  }

  /** Server remote cleanup is best-effort; local session credentials are removed immediately. */
  void logout() {
    MusicSyncScheduler.disable(this, true);
    String oldOrigin = origin, oldCookie = cookie; boolean oldMember = memberSession;
    if (oldOrigin != null && oldCookie != null) try {
      io.execute(() -> { try { new ApiClient(oldOrigin, oldCookie, oldMember).logout(); } catch (ApiException ignored) { } });
    } catch (RejectedExecutionException ignored) { }
    // Unlike expiry, logout clears all web data with WebCleanup.clearAll.
    resetSessionState(); store.clearSession(); WebCleanup.clearAll(this); showScreen(null);
  }

  /**
   * Stops all playback and bumps both generations so every pending result is dropped; origin is
   * kept, but the cleared cookie makes loggedIn() false.
   */
  private void resetSessionState() {
    if (previewPlayer != null) previewPlayer.stop();
    liveRadio.stop();
    if (musicSync != null) musicSync.reset();
    // Invalidate pending session-scoped and room-scoped work.
    sessionGen++;
    roomGen++;
    cookie = null; memberProfile = null; memberSession = false; roomKey = null; checkingDjApproval = false;
    rooms.clear(); botState = null; updatePlaybackViews(); stateInFlightGen = -1; writeBusy = false; loginBusy = false;
    if (loginBtn != null) loginBtn.setEnabled(true); shareMeta = null; shareMetaLoading = false;
    // Polling stops and the tracked dialog is dismissed and forgotten.
    main.removeCallbacks(poll); if (dialog != null) { dialog.dismiss(); dialog = null; }
    statusView.setVisibility(View.GONE);
    // Tabs may still be null if this runs before buildApp.
    if (tabs != null) for (Tab t : tabs) t.onLoggedOut();
  }

  /**
   * Validates input on the main thread, logs in on a worker, and applies the session on the main
   * thread only if no newer login, logout or expiry bumped sessionGen meanwhile.
   */
  private void doLogin() {
    if (loginBusy) return;
    String server = ServerUrl.normalize(serverInput.getText().toString());
    if (server == null) { loginError("Endereço inválido. Use https://host[:porta], sem caminho, usuário ou parâmetros.", true); return; }
    String user = userInput.getText().toString().trim();
    String pass = passInput.getText().toString();
    boolean member = !administratorLogin;
    if (user.isEmpty() || pass.isEmpty()) { loginError("Informe usuário e senha.", true); return; }
    String previous = store.getServer();
    // Signing in to a different server first clears the stored session and web data.
    if (previous != null && !previous.equals(server)) { store.clearSession(); WebCleanup.clearAll(this); }
    loginBusy = true; loginBtn.setEnabled(false); loginError("Entrando…", false);
    int gen = ++sessionGen;
    try { io.execute(() -> {
      String token = null; ApiException failure = null; boolean saved = true;
      try { token = new ApiClient(server, null, member).login(user, pass); }
      catch (ApiException e) { failure = e; }
      if (failure == null) {
        // Server and cookie are stored only after a successful login; a runtime failure while
        // storing is reported instead of signing in.
        try { store.saveServer(server); store.saveCookie(token, member); }
        catch (RuntimeException e) { saved = false; }
      }
      String fToken = token; ApiException fFailure = failure; boolean fSaved = saved;
      main.post(() -> {
        if (destroyed || gen != sessionGen) return;
        // The password field is cleared whatever the outcome.
        loginBusy = false; loginBtn.setEnabled(true); passInput.setText("");
        if (fFailure != null) { loginError(fFailure.getMessage(), true); return; }
        if (!fSaved) { loginError("Não foi possível guardar a sessão com segurança neste aparelho.", true); return; }
        origin = server; cookie = fToken; memberSession = member; memberProfile = null;
        // Room state from the previous session is cleared and roomGen bumped before the app view
        // is shown.
        lastMemberActivity = 0; roomKey = null; roomGen++; rooms.clear(); botState = null; loginError("", false); showScreen(null);
        // Members load their profile before rooms, because loadRooms reads the account stage and
        // DJ status from it.
        if (memberSession) loadMemberProfile(this::loadRooms); else loadRooms();
        main.removeCallbacks(poll);
        // Polling restarts only while resumed; otherwise onResume starts it.
        if (resumed) main.postDelayed(poll, POLL_MS);
      });
    }); } catch (RejectedExecutionException ignored) { loginBusy = false; }
  }

  private void loginError(String text, boolean error) {
    // Red for errors, muted for progress or a cleared message.
    loginMsg.setTextColor(error ? Ui.RED : Ui.MUTED);
    loginMsg.setText(text);
  }
}
