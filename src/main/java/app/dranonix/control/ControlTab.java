/*
 * Builds and repaints the radio control screen as one scrolling column. It has a hero card with
 * now-playing info, progress, stats and the phone-listening toggle, then a grid of command tiles,
 * an AutoDJ toggle, an optional music panel and a collapsible panel for refresh, room change and
 * announcements. The constructor creates every view once and ends with onState, which re-reads
 * host.botState and host.writeBusy and repaints all views; the shown, room-changed, busy and
 * logged-out hooks all funnel into it. Action handlers capture the room key and name at tap time
 * and send commands through host.write, and the power-off and skip confirmations re-check the
 * playing track first.
 */
package app.dranonix.control;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dranonix.control.net.Models;
import app.dranonix.control.util.Format;

import java.util.Locale;

final class ControlTab extends Tab {
    /**
     * Announcement limit, enforced twice: the LengthFilter caps what can be typed, and onSay
     * rechecks the trimmed text before sending.
     */
    private static final int SAY_MAX = 220;
    // Icon tint while a button is disabled.
    private static final int OFF_FG = 0xFF8F8276;

    private final ScrollView scroll;
    private final TextView conn, nowKicker, nowTitle, nowSub;
    private final ImageView disc;
    private final ProgressBar progress;
    private final TextView position, error, statQueue, statListeners, statStream, note;
    private final Button listenBtn;
    private final TextView listenStatus;
    /**
     * Kept as a field because onState swaps the pause tile's icon on every call and must reuse
     * this same tint.
     */
    private final ColorStateList pauseTint;
    private final Button pauseBtn, skipBtn, reconnectBtn, powerBtn, autoDjBtn;
    private final LinearLayout musicPanel;
    private final Button musicBtn, moreBtn;
    private final LinearLayout morePanel;
    private final Button refreshBtn, changeBtn;
    private final TextView sayCount;
    private final Button sayBtn;
    private final EditText sayInput;
    /**
     * Null means no music screen: the panel is hidden and the button's click handler does nothing.
     */
    private Runnable musicAction;
    /**
     * Mirrors morePanel's visibility; only setMoreOpen writes it, so the two stay in step.
     */
    private boolean moreOpen;

    /**
     * Runs the same path as the pause tile, so the same guards apply: with no state or no track it
     * returns silently.
     */
    void togglePlayback() {
        onPause();
    }

    /**
     * Still goes through the skip confirmation dialog; it does not skip directly.
     */
    void skipTrack() {
        onSkip();
    }

    ControlTab(MainActivity host) {
        super(host);
        scroll = new ScrollView(host);
        scroll.setClipToPadding(false);
        LinearLayout content = Ui.column(host);
        int pad = Ui.dp(host, 16);
        content.setPadding(pad, Ui.dp(host, 8), pad, pad);
        scroll.addView(content);

        // Hero: what plays and what the listener hears.
        LinearLayout hero = Ui.column(host);
        int heroPad = Ui.dp(host, 18);
        hero.setPadding(heroPad, heroPad, heroPad, heroPad);
        GradientDrawable heroBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.WARM, Ui.SURFACE, Ui.INK});
        heroBg.setCornerRadius(Ui.dp(host, 22));
        heroBg.setStroke(Ui.dp(host, 1), Ui.HAIRLINE);
        hero.setBackground(heroBg);
        content.addView(hero, Ui.lp(host, 4));

        conn = Ui.bold(host, "", 14, Ui.MUTED);
        conn.setCompoundDrawablePadding(Ui.dp(host, 8));
        conn.setGravity(Gravity.CENTER_VERTICAL);
        Ui.setLive(conn);
        hero.addView(conn);

        LinearLayout nowRow = new LinearLayout(host);
        nowRow.setOrientation(LinearLayout.HORIZONTAL);
        hero.addView(nowRow, Ui.lp(host, 16));
        LinearLayout nowText = Ui.column(host);
        // Zero width with weight 1 gives the text column all space left over after the disc's
        // fixed 96dp plus margin.
        nowRow.addView(nowText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nowKicker = Ui.bold(host, "", 12, Ui.ACCENT);
        nowKicker.setLetterSpacing(0.14f);
        nowText.addView(nowKicker);
        nowTitle = Ui.title(host, "", 26);
        nowTitle.setMaxLines(3);
        nowTitle.setEllipsize(TextUtils.TruncateAt.END);
        nowText.addView(nowTitle, Ui.lp(host, 6));
        nowSub = Ui.text(host, "", 15, Ui.MUTED);
        nowText.addView(nowSub, Ui.lp(host, 6));

        disc = new ImageView(host);
        // The artwork is decorative; the title and subtitle text carry the information for screen
        // readers.
        disc.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams discLp = new LinearLayout.LayoutParams(
                Ui.dp(host, 96), Ui.dp(host, 96));
        discLp.leftMargin = Ui.dp(host, 14);
        nowRow.addView(disc, discLp);
        disc.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.round(disc, 10);

        progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives per-mille resolution; onState maps position/duration into
        // 0..1000.
        progress.setMax(1000);
        progress.setProgressDrawable(progressDrawable());
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 6)));
        ((LinearLayout.LayoutParams) progress.getLayoutParams()).topMargin = Ui.dp(host, 16);

        position = Ui.text(host, "", 13, Ui.MUTED);
        hero.addView(position, Ui.lp(host, 6));
        error = Ui.text(host, "", 14, Ui.RED);
        hero.addView(error, Ui.lp(host, 10));

        hero.addView(Ui.rule(host), Ui.lp(host, 16));
        LinearLayout statRow = new LinearLayout(host);
        statRow.setOrientation(LinearLayout.HORIZONTAL);
        hero.addView(statRow, Ui.lp(host, 12));
        // stat returns only the value view, which onState rewrites; the label never changes. Only
        // the last cell is created without a right margin.
        statQueue = stat(statRow, "Na fila", false);
        statListeners = stat(statRow, "Ouvintes", false);
        statStream = stat(statRow, "Transmissão", true);
        note = Ui.text(host, "", 13, Ui.MUTED);
        hero.addView(note, Ui.lp(host, 10));

        // Listen on this phone.
        listenBtn = Ui.button(host, "Ouvir no celular", Ui.PRIMARY);
        listenBtn.setCompoundDrawablePadding(Ui.dp(host, 9));
        listenBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(host, 18, tint(Ui.INK)), null, null, null);
        // Only toggles through the host; whether the button is enabled is decided in
        // updateListening.
        listenBtn.setOnClickListener(v -> host.toggleLiveListening());
        hero.addView(listenBtn, Ui.lp(host, 14));

        listenStatus = Ui.text(host, "", 12, Ui.MUTED);
        Ui.setLive(listenStatus);
        hero.addView(listenStatus, Ui.lp(host, 6));

        TextView roomTitle = Ui.title(host, "Controle da sala", 21);
        // Accessibility headings exist only from API 28, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 28) roomTitle.setAccessibilityHeading(true);
        content.addView(roomTitle, Ui.lp(host, 22));
        // Each operational tile keeps its own icon tint.
        pauseTint = tint(Ui.BG);
        // Tiles are created here and placed into rows afterwards by addTiles, which depends on the
        // font scale.
        pauseBtn = tile(5, "Pausar", Ui.PRIMARY, pauseTint);
        skipBtn = tile(8, "Pular", Ui.DANGER, tint(Ui.RED));
        reconnectBtn = tile(7, "Reconectar", Ui.GHOST, tint(Ui.ACCENT));
        powerBtn = tile(6, "Ligar", Ui.GHOST, tint(Ui.ACCENT));
        skipBtn.setContentDescription("Pular faixa");
        addTiles(content, pauseBtn, skipBtn, reconnectBtn, powerBtn);
        pauseBtn.setOnClickListener(v -> onPause());
        skipBtn.setOnClickListener(v -> onSkip());
        reconnectBtn.setOnClickListener(v -> onReconnect());
        powerBtn.setOnClickListener(v -> onPower());

        autoDjBtn = Ui.button(host, "AutoDJ · Carregando", Ui.SECONDARY);
        autoDjBtn.setEnabled(false);
        // Reads host.botState at click time, not at construction. The guard repeats the check
        // onState uses to disable the button, covering a click that arrives on stale state. The
        // new value is the inverse of the current one, and the room key is captured before the
        // write so the command targets the room shown when tapped.
        autoDjBtn.setOnClickListener(v -> {
            Models.BotState state = host.botState;
            if (state == null || !state.autoDjAvailable) return;
            boolean enabled = !state.autoDjEnabled;
            String roomKey = host.roomKey();
            host.write(roomKey, host.roomName(), enabled ? "Ligando AutoDJ" : "Desligando AutoDJ",
                    api -> { api.autoDj(roomKey, enabled); return null; },
                    enabled ? "AutoDJ ligado nesta sala" : "AutoDJ desligado nesta sala",
                    null, null);
        });
        content.addView(autoDjBtn, Ui.lp(host, 12));
        content.addView(Ui.text(host, "O AutoDJ continua a rádio quando os pedidos acabam. Ligar desativa o piloto de playlists desta sala.", 13, Ui.MUTED), Ui.lp(host, 4));

        // Music is shown only when a music action is set.
        musicPanel = Ui.column(host);
        musicPanel.setPadding(Ui.dp(host, 2), 0, Ui.dp(host, 2), 0);
        musicPanel.addView(Ui.rule(host));
        musicPanel.addView(Ui.kicker(host, "Música", Ui.ACCENT), Ui.lp(host, 16));
        musicPanel.addView(Ui.title(host, "Sua biblioteca", 22), Ui.lp(host, 4));
        musicPanel.addView(Ui.text(host, "Seu YouTube Music, suas playlists e novas descobertas para a rádio.", 14, Ui.MUTED), Ui.lp(host, 4));
        musicBtn = Ui.button(host, "Abrir Música", Ui.GHOST);
        musicBtn.setCompoundDrawablePadding(Ui.dp(host, 10));
        musicBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(host, 1, tint(Ui.ACCENT)),
                null, DranonixBrand.icon(host, 11, tint(Ui.MUTED)), null);
        musicBtn.setOnClickListener(v -> { if (musicAction != null) musicAction.run(); });
        musicPanel.addView(musicBtn, Ui.lp(host, 12));
        // Stays hidden until setMusicAction receives a non-null action.
        musicPanel.setVisibility(View.GONE);
        content.addView(musicPanel, Ui.lp(host, 20));

        // Settings and room announcements are folded behind one accessible
        // disclosure below the radio controls.
        moreBtn = Ui.button(host, "Ajustes e anúncio", Ui.GHOST);
        moreBtn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        moreBtn.setCompoundDrawablePadding(Ui.dp(host, 10));
        // Each tap flips the flag; setMoreOpen updates visibility, icon and description together.
        moreBtn.setOnClickListener(v -> setMoreOpen(!moreOpen));
        content.addView(moreBtn, Ui.lp(host, 20));

        morePanel = Ui.column(host);
        morePanel.setVisibility(View.GONE);
        content.addView(morePanel, Ui.lp(host, 8));

        refreshBtn = Ui.button(host, "Atualizar estado", Ui.GHOST);
        refreshBtn.setOnClickListener(v -> host.refreshState());
        morePanel.addView(refreshBtn, Ui.lp(host, 4));
        changeBtn = Ui.button(host, "Trocar sala do bot…", Ui.GHOST);
        changeBtn.setOnClickListener(v -> onChangeRoom());
        morePanel.addView(changeBtn, Ui.lp(host, 8));
        morePanel.addView(Ui.kicker(host, "Anunciar na sala", Ui.ACCENT), Ui.lp(host, 20));
        morePanel.addView(Ui.text(host, "Enviado somente quando você tocar em Anunciar e confirmar. Não pode começar com . ! ou /.", 14, Ui.MUTED), Ui.lp(host, 6));
        sayInput = Ui.input(host, "Mensagem (até 220 caracteres)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // LengthFilter also truncates pasted text to 220 characters, so the field never holds more
        // than SAY_MAX.
        sayInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(SAY_MAX)});
        morePanel.addView(sayInput, Ui.lp(host, 10));
        sayCount = Ui.text(host, "0/" + SAY_MAX, 13, Ui.MUTED);
        morePanel.addView(sayCount, Ui.lp(host, 4));
        sayBtn = Ui.button(host, "Anunciar", Ui.PRIMARY);
        morePanel.addView(sayBtn, Ui.lp(host, 10));
        sayInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Counts raw characters including spaces, while onSay trims: typing " oi " shows 4/220
            // but sends "oi".
            @Override public void afterTextChanged(Editable s) { sayCount.setText(s.length() + "/" + SAY_MAX); }
        });
        sayBtn.setOnClickListener(v -> onSay());
        // Called so the collapsed state also gets its end icon and spoken description; the GONE
        // visibility set above alone leaves the button without them.
        setMoreOpen(false);

        // Paints the initial state from whatever the host already holds; until this call every
        // text view is empty.
        onState();
    }

    /** Sets the action that opens the music screen; null hides the music panel. */
    void setMusicAction(Runnable action) {
        musicAction = action;
        musicPanel.setVisibility(action == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Two layers: a rounded track and a rounded fill wrapped in a ClipDrawable that reveals it
     * from the start edge. The background and progress ids let ProgressBar find the layer whose
     * level it sets, so setProgress(325) shows about a third of the fill.
     */
    private Drawable progressDrawable() {
        float r = Ui.dp(host, 3);
        GradientDrawable track = new GradientDrawable();
        track.setColor(Ui.INK);
        track.setCornerRadius(r);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(Ui.ACCENT);
        fill.setCornerRadius(r);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * The first state set matches only disabled views and the empty set matches everything else;
     * order matters because the first matching set wins.
     */
    private static ColorStateList tint(int enabled) {
        return new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{OFF_FG, enabled});
    }

    /**
     * Adds one equal-weight cell to the row, with the value above a small label, and returns the
     * value view for later updates.
     */
    private TextView stat(LinearLayout row, String label, boolean last) {
        LinearLayout cell = Ui.column(host);
        TextView value = Ui.title(host, "—", 22);
        // No live region, so the numbers rewritten on every state refresh are not read out each
        // time.
        value.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        if (Build.VERSION.SDK_INT >= 28) value.setAccessibilityHeading(false);
        // Long values ellipsize rather than widening the column.
        value.setMaxLines(2);
        value.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(value);
        cell.addView(Ui.text(host, label, 12, Ui.MUTED), Ui.lp(host, 2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (!last) lp.rightMargin = Ui.dp(host, 8);
        row.addView(cell, lp);
        return value;
    }

    /**
     * Builds a tall, single-line tile with its icon on top and the label below. Both setMinHeight
     * and setMinimumHeight are set, so the TextView and View minimums agree at 68dp.
     */
    private Button tile(int drawable, String label, int style, ColorStateList iconTint) {
        Button b = Ui.button(host, label, style);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setMinHeight(Ui.dp(host, 68));
        b.setMinimumHeight(Ui.dp(host, 68));
        b.setPadding(Ui.dp(host, 4), Ui.dp(host, 10), Ui.dp(host, 4), Ui.dp(host, 8));
        b.setCompoundDrawablePadding(Ui.dp(host, 4));
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, DranonixBrand.icon(host, drawable, iconTint), null, null);
        return b;
    }

    private void addTiles(LinearLayout content, Button... buttons) {
        // With fontScale at 1.15 or above the tiles wrap into two columns; otherwise all fit one
        // row. For example, the four tiles become rows [Pausar, Pular] and [Reconectar, Ligar] at
        // large text. The font scale is read only when the tiles are placed.
        boolean largeText = host.getResources().getConfiguration().fontScale >= 1.15f;
        int columns = largeText ? 2 : buttons.length;
        LinearLayout row = null;
        for (int i = 0; i < buttons.length; i++) {
            // Index 0 always starts a row, so row is never null when a button is added. The first
            // row passes 12 to Ui.lp and later rows pass 6.
            if (i % columns == 0) {
                row = new LinearLayout(host);
                row.setOrientation(LinearLayout.HORIZONTAL);
                content.addView(row, Ui.lp(host, i == 0 ? 12 : 6));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = lp.rightMargin = Ui.dp(host, 3);
            row.addView(buttons[i], lp);
        }
    }

    /**
     * Keeps the flag, panel visibility, end icon and spoken description in one place so they
     * cannot drift apart.
     */
    private void setMoreOpen(boolean open) {
        moreOpen = open;
        morePanel.setVisibility(open ? View.VISIBLE : View.GONE);
        moreBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, DranonixBrand.icon(host, open ? 10 : 9, tint(Ui.MUTED)), null);
        // The spoken text states expanded or collapsed, because the icon change alone is not
        // announced.
        moreBtn.setContentDescription("Ajustes e anúncio, " + (open ? "expandido" : "recolhido"));
    }

    /**
     * Builds a new 10dp oval each call and places it at the start edge of the given text,
     * replacing any earlier start drawable.
     */
    private void setDot(TextView view, int color) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        dot.setSize(Ui.dp(host, 10), Ui.dp(host, 10));
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
    }

    @Override View view() { return scroll; }
    @Override void onShown() { onState(); }
    @Override void onRoomChanged() { onState(); }
    @Override void onBusy() { onState(); }
    @Override void onLoggedOut() { sayInput.setText(""); onState(); }

    @Override
    void onState() {
        // updateListening runs before the null-state early return, so the listen button stays
        // current even while state is loading.
        Models.BotState state = host.botState; updateListening();
        boolean busy = host.writeBusy;
        // The AutoDJ, announcement and command buttons are disabled while host.writeBusy is true;
        // refresh only needs login and a room.
        autoDjBtn.setEnabled(!busy && state != null && state.autoDjAvailable);
        autoDjBtn.setText(state == null || !state.autoDjAvailable ? "AutoDJ · Indisponível"
                : state.autoDjEnabled ? "Desligar AutoDJ · Ligado" : "Ligar AutoDJ · Desligado");
        autoDjBtn.setContentDescription(autoDjBtn.getText() + " em " + host.roomName());
        String room = host.roomName();
        sayBtn.setText("Anunciar em " + room);
        sayBtn.setEnabled(!busy && host.loggedIn() && host.roomKey() != null);
        refreshBtn.setEnabled(host.loggedIn() && host.roomKey() != null);
        // Clears the description so the pause tile falls back to its visible text, which is set
        // below.
        pauseBtn.setContentDescription(null);

        // No state yet. Every command tile and the room-change button are disabled and the stats
        // show dashes until the host has data.
        if (state == null) {
            // Neutral loading presentation.
            setDot(conn, Ui.MUTED); conn.setTextColor(Ui.MUTED);
            conn.setText("Carregando estado de " + room + "…");
            nowKicker.setText("RÁDIO");
            nowTitle.setText("Carregando…");
            nowSub.setVisibility(View.GONE);
            disc.setImageDrawable(DranonixBrand.disc(host, 72, false));
            progress.setVisibility(View.GONE); position.setVisibility(View.GONE);
            error.setVisibility(View.GONE);
            statQueue.setText("—"); statListeners.setText("—"); statStream.setText("—");
            note.setVisibility(View.GONE);
            powerBtn.setEnabled(false);
            reconnectBtn.setEnabled(false); changeBtn.setEnabled(false); skipBtn.setEnabled(false); pauseBtn.setEnabled(false);
            return;
        }

        // Lower-cased with Locale.ROOT so the comparison does not depend on device locale rules.
        // The bot counts as online only if enabled and the status is one of four words: enabled
        // with "Connecting" gives the accent colour and the raw status text.
        String st = state.status.toLowerCase(Locale.ROOT);
        boolean online = state.enabled && (st.equals("connected") || st.equals("online")
                || st.equals("ready") || st.equals("conectado"));
        // State colour is controlled by the application; the server string is only text.
        int stateColor = online ? Ui.GREEN : state.enabled ? Ui.ACCENT : Ui.MUTED;
        setDot(conn, stateColor);
        conn.setTextColor(stateColor);
        // For example, enabled but "Connecting" in room X reads "Connecting — X"; disabled reads
        // "Desligado — X".
        conn.setText((online ? "Conectado" : state.enabled ? Format.orDash(state.status) : "Desligado") + " — " + room);

        Models.Track now = state.nowPlaying;
        boolean playing = now != null && online && !state.paused;
        // The disc is reset and reloaded only when there is no track or the thumbnail URL differs
        // from the disc's tag. This method only clears the tag when there is no thumbnail; it
        // never sets it.
        if (now == null || !now.thumbnailUrl.equals(disc.getTag())) {
            disc.setImageDrawable(DranonixBrand.disc(host, 72, playing));
            if (now != null && !now.thumbnailUrl.isEmpty()) Thumbnail.load(disc, now.thumbnailUrl);
            else disc.setTag(null);
        }
        if (now == null) {
            nowKicker.setText("RÁDIO EM SILÊNCIO");
            nowTitle.setText("Nada tocando agora.");
            nowSub.setVisibility(View.GONE);
            progress.setVisibility(View.GONE); position.setVisibility(View.GONE);
        } else {
            nowKicker.setText(state.paused ? "PAUSADA NA RÁDIO" : "AGORA NA RÁDIO");
            nowTitle.setText(now.title);
            if (now.requestedBy.isEmpty()) nowSub.setVisibility(View.GONE);
            else {
                nowSub.setText("Pedido por " + now.requestedBy);
                nowSub.setVisibility(View.VISIBLE);
            }
            // Position needs transport data. A negative duration omits the total, and a zero
            // duration prints the total but hides the bar. For example, 65s of 200s gives 0.325
            // and progress 325; a position past the end is clamped to 1000.
            if (state.hasTransport) {
                StringBuilder sb = new StringBuilder(state.paused ? "Pausada em " : "Posição ")
                        .append(Format.duration(state.positionSeconds));
                if (now.durationSeconds >= 0.0) sb.append(" / ").append(Format.duration(now.durationSeconds));
                position.setText(sb);
                position.setVisibility(View.VISIBLE);
                if (now.durationSeconds > 0.0) {
                    double fraction = Math.max(0.0, Math.min(1.0, state.positionSeconds / now.durationSeconds));
                    progress.setProgress((int) Math.round(fraction * 1000.0));
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);
                }
            } else {
                progress.setVisibility(View.GONE); position.setVisibility(View.GONE);
            }
        }
        // Shown only while the server reports a non-empty last error; an empty string hides the
        // line.
        if (!state.lastError.isEmpty()) {
            error.setVisibility(View.VISIBLE); error.setText("Último erro: " + state.lastError);
        } else {
            error.setVisibility(View.GONE);
        }

        statQueue.setText(String.valueOf(state.queue.size()));
        // A negative listener count means unknown and is shown as a dash.
        statListeners.setText(state.listenerCount >= 0 ? String.valueOf(state.listenerCount) : "—");
        statStream.setText(state.ready ? "Pronta" : "Não pronta");
        StringBuilder info = new StringBuilder("Sala do bot: ").append(Format.orDash(state.roomId));
        // The room-changing line is appended under the bot room id, so the note grows to two lines
        // during a move.
        if (state.roomChanging) info.append("\nTrocando de sala…");
        note.setText(info); note.setVisibility(View.VISIBLE);

        powerBtn.setText(state.enabled ? "Desligar" : "Ligar");
        powerBtn.setContentDescription((state.enabled ? "Desligar bot em " : "Ligar bot em ") + room);
        powerBtn.setEnabled(!busy);
        reconnectBtn.setContentDescription("Reconectar bot em " + room);
        reconnectBtn.setEnabled(!busy && state.enabled);
        // Subscribers can neither see nor use the room-change button.
        changeBtn.setEnabled(!busy && !host.isSubscriber());
        changeBtn.setVisibility(host.isSubscriber() ? View.GONE : View.VISIBLE);
        pauseBtn.setText(state.paused ? "Retomar" : "Pausar");
        pauseBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, DranonixBrand.icon(host, state.paused ? 4 : 5, pauseTint), null, null);
        // Pause and skip need a current track; the handlers check the same condition again at tap
        // time.
        pauseBtn.setEnabled(!busy && now != null);
        skipBtn.setEnabled(!busy && now != null);
    }

    /**
     * Enabled when logged in and either already listening, so it can always stop, or the bot
     * stream is ready. A null or empty host status falls back to the default hint.
     */
    void updateListening() {
        boolean on = host.isListening();
        listenBtn.setEnabled(host.loggedIn() && (on || (host.botState != null && host.botState.ready)));
        listenBtn.setText(on ? "Parar de ouvir no celular" : "Ouvir no celular");
        String msg = host.listeningStatus();
        if (msg == null || msg.isEmpty()) msg = "Áudio no celular, inclusive em segundo plano.";
        // Only publish a real message change so the live region announces it once.
        if (!TextUtils.equals(listenStatus.getText(), msg)) listenStatus.setText(msg);
    }

    /**
     * Turning off asks for confirmation and records the playing track's id; the confirm action
     * sends only if sameTrack still matches. Turning on is sent at once without a dialog. Room key
     * and name are captured before the dialog, so the command targets the room shown when tapped.
     */
    private void onPower() {
        Models.BotState state = host.botState;
        if (state == null) return;
        String roomKey = host.roomKey();
        String room = host.roomName();
        if (state.enabled) {
            String currentTitle = state.nowPlaying == null ? "" : "\nTocando agora: " + state.nowPlaying.title;
            String expectedId = state.nowPlaying == null ? null : state.nowPlaying.id;
            host.confirm("Desligar o bot?", "Sala: " + room + currentTitle
                    + "\n\nO bot sairá do ar nesta sala e a música será interrompida.",
                    "Desligar", () -> { if (sameTrack(expectedId)) host.write(roomKey, room, "Desligando o bot",
                    api -> { api.power(roomKey, false); return null; }, "Bot desligado", null, null); });
        } else {
            host.write(roomKey, room, "Ligando o bot", api -> { api.power(roomKey, true); return null; }, "Bot ligado", null, null);
        }
    }

    /**
     * Sends without confirmation; the button is enabled only while the bot is enabled and no write
     * is busy.
     */
    private void onReconnect() {
        String roomKey = host.roomKey();
        host.write(roomKey, host.roomName(), "Reconectando o bot",
                api -> { api.reconnect(roomKey); return null; }, "Reconexão solicitada", null, null);
    }

    /**
     * The positive button is given a null listener and then replaced in the show listener, so
     * invalid input keeps the dialog open instead of letting it dismiss. Valid ids are trimmed, 1
     * to 128 characters long and contain no whitespace.
     */
    private void onChangeRoom() {
        String roomKey = host.roomKey(), room = host.roomName();
        EditText input = Ui.input(host, "ID da nova sala do bot",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        int pad = Ui.dp(host, 20);
        LinearLayout box = Ui.column(host);
        box.setPadding(pad, Ui.dp(host, 8), pad, 0);
        box.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("Trocar a sala do bot")
                .setMessage("Atenção: esta ação move o bot da sala atual do bot para outra sala (destino no painel: "
                        + room + "). O bot é desconectado da sala atual, a música em andamento é interrompida "
                        + "e ele só volta ao ar depois de entrar na nova sala. Confirme o ID exato da nova sala.")
                .setView(box)
                .setPositiveButton("Trocar sala", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String newRoom = input.getText().toString().trim();
            if (newRoom.isEmpty() || newRoom.length() > 128 || newRoom.matches(".*\\s.*")) {
                input.setError("Informe um ID de sala válido, sem espaços.");
                return;
            }
            dialog.dismiss();
            host.write(roomKey, room, "Trocando a sala do bot",
                    api -> { api.changeRoom(roomKey, newRoom); return null; },
                    "Troca de sala solicitada", "Atualize o estado antes de tentar novamente.", null);
        }));
        host.showDialog(dialog);
        dialog.show();
    }

    /**
     * Two null ids count as the same, so "nothing playing" matches "nothing playing". On a
     * mismatch the host shows a message with the true flag and the caller drops the command.
     */
    private boolean sameTrack(String expectedId) {
        Models.BotState state = host.botState;
        String currentId = state == null || state.nowPlaying == null ? null : state.nowPlaying.id;
        boolean same = expectedId == null ? currentId == null : expectedId.equals(currentId);
        if (!same) host.say("A faixa mudou enquanto você confirmava. Revise e tente de novo.", true);
        return same;
    }

    /**
     * Captures the track before the dialog. sameTrack compares its id, while the advance command
     * sends its rawId.
     */
    private void onSkip() {
        Models.BotState state = host.botState;
        if (state == null || state.nowPlaying == null) return;
        Models.Track current = state.nowPlaying;
        String roomKey = host.roomKey(), room = host.roomName();
        host.confirm("Pular a faixa?", "Sala: " + room + "\nFaixa: " + current.title, "Pular",
                () -> { if (sameTrack(current.id)) host.write(roomKey, room, "Pulando a faixa",
                        api -> { api.advance(roomKey, current.rawId); return null; },
                        "Faixa pulada", "Atualize antes de tentar de novo.", null); });
    }

    /**
     * No confirmation. The direction comes from the paused flag at tap time, and the track's rawId
     * is sent along with it.
     */
    private void onPause() {
        Models.BotState state = host.botState;
        if (state == null || state.nowPlaying == null) return;
        Models.Track current = state.nowPlaying;
        boolean willPause = !state.paused;
        String roomKey = host.roomKey();
        host.write(roomKey, host.roomName(), willPause ? "Pausando" : "Retomando",
                api -> { api.pause(roomKey, current.rawId, willPause); return null; },
                willPause ? "Pausado" : "Retomado", null, null);
    }

    /**
     * Checks run on the trimmed text: 1 to SAY_MAX characters and a first character other than
     * '.', '!' or '/'. An input of only spaces trims to empty and is rejected. The clearing
     * callback is handed to host.write as its last argument.
     */
    private void onSay() {
        String message = sayInput.getText().toString().trim();
        if (message.isEmpty() || message.length() > SAY_MAX) {
            sayInput.setError("Digite de 1 a " + SAY_MAX + " caracteres.");
            return;
        }
        char first = message.charAt(0);
        if (first == '.' || first == '!' || first == '/') {
            sayInput.setError("A mensagem não pode começar com . ! ou /");
            return;
        }
        String roomKey = host.roomKey(), room = host.roomName();
        host.confirm("Enviar anúncio?", "Sala: " + room + "\n\n“" + message + "”", "Enviar",
                () -> host.write(roomKey, room, "Enviando anúncio",
                        api -> { api.say(roomKey, message); return null; },
                        "Anúncio enviado", "Confira o chat antes de reenviar.", () -> sayInput.setText("")));
    }
}
