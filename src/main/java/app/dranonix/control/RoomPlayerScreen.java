/*
 * Builds the expanded player panel for one room. It holds a header, cover art, title and seekable
 * position, transport, AutoDJ and equalizer controls, phone listening with volume, and a tabbed
 * list showing the queue, related tracks or playback history. The host pushes each bot state
 * through update, which stamps when a new state arrived, refreshes the widgets and re-renders the
 * active tab. A one-second clock runnable then extrapolates the playback position between updates.
 * Related and history lists are fetched through host.call, and sequence counters bumped on tab
 * switch or detach make late responses drop out.
 */
package app.dranonix.control;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dranonix.control.net.Models;
import app.dranonix.control.util.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Full-screen transport, queue and listening panel for one radio. */
final class RoomPlayerScreen extends LinearLayout {
    /**
     * Tab constants double as indexes into the button array built in styleTabs, so their order
     * must match queue, related, history there.
     */
    private static final int TAB_QUEUE = 0;
    private static final int TAB_RELATED = 1;
    private static final int TAB_HISTORY = 2;

    /**
     * Every user action is delegated to this activity; the screen itself only renders state and
     * forwards clicks.
     */
    private final MainActivity host;
    private final Button saveCurrentBtn, pause, next, rewindBtn, forwardBtn;
    private final ImageView cover; private final TextView title, detail, time, signal, status, volumeLabel;
    private final SeekBar progress; private final Button listen; private final LinearLayout upcoming;
    private final Button queueTab, relatedTab, historyTab;
    private final TrackPreviewPlayer.PreviewBar previewBar;
    /**
     * These three lists are parallel: index i of each describes the same preview button. They are
     * filled together by the row builders and cleared together by clearPreviewRegistry whenever
     * the list container is rebuilt.
     */
    private final List<Button> previewButtons = new ArrayList<>();
    private final List<String> previewIds = new ArrayList<>();
    private final List<String> previewTitles = new ArrayList<>();
    /**
     * Kept in a field so the exact same Runnable instance can be removed from the preview player
     * on detach.
     */
    private final Runnable previewObserver = this::refreshPreviewButtons;
    /**
     * sampledAt is the elapsedRealtime at which a different state object arrived, and is the base
     * for extrapolating the playback position.
     */
    private Models.BotState state; private long sampledAt;
    /**
     * Signature of the last rendered queue; resetting it to empty forces the next renderQueue to
     * rebuild.
     */
    private String renderedQueue = "";
    /**
     * relatedSeq and historySeq act as request tokens: a response is applied only if the counter
     * still equals the value captured when its request started.
     */
    private int activeTab = TAB_QUEUE, relatedSeq, historySeq;
    /**
     * Set once a history fetch starts, so repeated update calls do not refetch the history while
     * that tab stays open.
     */
    private boolean historyLoaded;
    /**
     * relatedFor holds the track id the related list was built for, or "none" when nothing plays;
     * empty forces a reload. queueLimit is the number of queue rows shown, grown in steps of 12.
     */
    private String relatedFor = ""; private int queueLimit = 12;
    /**
     * True while the user drags the progress bar, so the clock and update do not move the thumb
     * under the finger.
     */
    private boolean seeking;
    private final Button autoDjBtn, eqToggleBtn;
    private final LinearLayout eqPanel;

    RoomPlayerScreen(MainActivity ac) {
        super(ac); host = ac; setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG); setClickable(true);
        // setAccessibilityPaneTitle exists only from API 28, hence the version guard.
        if (Build.VERSION.SDK_INT >= 28) setAccessibilityPaneTitle("Player da sala");
        LinearLayout bar = new LinearLayout(ac); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(ac, 12), 0, Ui.dp(ac, 16), 0);
        Button back = Ui.iconButton(ac, 9, "Recolher player");
        back.setOnClickListener(v -> ac.closeRoomPlayer()); bar.addView(back);
        // This local title shadows the field; the field is assigned later through this.title for
        // the track title.
        TextView title = Ui.bold(ac, ac.roomName(), 15, Ui.TEXT); title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END); bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        saveCurrentBtn = Ui.iconButton(ac, 21, "Salvar faixa atual em playlist da sala");
        // The click reads the state at click time, so it always saves whatever is playing now; it
        // does nothing when no track plays or the track has no source URL.
        saveCurrentBtn.setOnClickListener(v -> {
            Models.Track track = state == null ? null : state.nowPlaying;
            if (track != null && !track.sourceUrl.isEmpty())
                ac.openSaveToPlaylistDialog(track.sourceUrl, track.title);
        });
        // The button is always created because the field is final and update toggles it, but it is
        // only placed in the bar outside DJ mode.
        if (!ac.isDj()) bar.addView(saveCurrentBtn, Ui.dp(ac, 44), Ui.dp(ac, 44));
        addView(bar, Ui.lp(ac, 4));

        // The preview bar is bound to the activity's shared preview player, the same one the
        // per-row preview buttons drive.
        previewBar = new TrackPreviewPlayer.PreviewBar(ac, ac.previewPlayer());
        LayoutParams previewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        previewLp.leftMargin = previewLp.rightMargin = Ui.dp(ac, 16);
        previewLp.topMargin = Ui.dp(ac, 4);
        addView(previewBar, previewLp);

        ScrollView scroll = new ScrollView(ac); scroll.setFillViewport(true);
        // Zero height with weight 1 lets the scroll area take all height left under the header and
        // preview bar.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout body = Ui.column(ac);
        body.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(ac, 24); body.setPadding(pad, Ui.dp(ac, 14), pad, pad);
        scroll.addView(body);

        Configuration cf = ac.getResources().getConfiguration();
        // Cover size in dp is the smaller of the screen width minus 48 and 32% of the height,
        // clamped to 120..360. Example: 400x800 dp gives min(352, 256) = 256; 320x480 gives
        // min(272, 153) = 153.
        int shortest = Math.min(cf.screenWidthDp - 48, cf.screenHeightDp * 32 / 100);
        int art = Math.max(120, Math.min(360, shortest));
        cover = Thumbnail.view(ac, "", art);
        LayoutParams cl = new LayoutParams(Ui.dp(ac, art), Ui.dp(ac, art)); cl.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(cover, cl); Ui.round(cover, 16);

        this.title = Ui.title(ac, "", 24); body.addView(this.title, Ui.lp(ac, 20));
        detail = Ui.text(ac, "", 14, Ui.MUTED); body.addView(detail, Ui.lp(ac, 4));
        progress = new SeekBar(ac);
        // The bar works in thousandths of the track duration, so progress 500 means halfway.
        progress.setMax(1000); progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.HAIRLINE));
        progress.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setContentDescription("Posição da música na sala");
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Only user drags with a positive duration update the label, showing where a
                // release would seek. Example: duration 200 s and value 250 give 50 s.
                if (!user || state == null || state.nowPlaying == null || !(state.nowPlaying.durationSeconds > 0)) return;
                double seconds = state.nowPlaying.durationSeconds * (value / 1000.0);
                time.setText(Format.duration(seconds) + " / " + Format.duration(state.nowPlaying.durationSeconds));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
            // The seek is sent once on release, not on each drag step; DJ mode never seeks from
            // here.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                if (ac.isDj() || state == null || state.nowPlaying == null || state.nowPlaying.durationSeconds <= 0) return;
                double seconds = state.nowPlaying.durationSeconds * (bar.getProgress() / 1000.0);
                ac.seekRoomTrack(seconds);
            }
        });
        body.addView(progress, Ui.lp(ac, 16));
        time = Ui.text(ac, "", 13, Ui.MUTED); body.addView(time, Ui.lp(ac, 2));

        TextView controlsLabel = Ui.bold(ac, "Controles da sala", 14, Ui.TEXT);
        body.addView(controlsLabel, Ui.lp(ac, 14));
        LinearLayout controls = new LinearLayout(ac); controls.setGravity(Gravity.CENTER);
        rewindBtn = Ui.iconButton(ac, 23, "Voltar 10 segundos");
        // Both skip buttons go through nudgePosition, which estimates the live position before
        // adding the offset.
        rewindBtn.setOnClickListener(v -> nudgePosition(-10));
        controls.addView(rewindBtn, new LayoutParams(Ui.dp(ac, 48), Ui.dp(ac, 48)));
        pause = Ui.iconButton(ac, 5, "Pausar música na sala");
        // The icon for this button is set in update, because it swaps between pause and resume
        // with the state.
        pause.setBackground(Ui.shape(ac, Ui.ACCENT, 0, 0)); pause.setPadding(Ui.dp(ac, 20), 0, Ui.dp(ac, 20), 0);
        pause.setOnClickListener(v -> ac.toggleRoomPlayback());
        LayoutParams pl = new LayoutParams(Ui.dp(ac, 64), Ui.dp(ac, 64));
        pl.leftMargin = pl.rightMargin = Ui.dp(ac, 12); controls.addView(pause, pl);
        forwardBtn = Ui.iconButton(ac, 24, "Avançar 10 segundos");
        forwardBtn.setOnClickListener(v -> nudgePosition(10));
        controls.addView(forwardBtn, new LayoutParams(Ui.dp(ac, 48), Ui.dp(ac, 48)));
        next = Ui.iconButton(ac, 8, "Próxima música na sala");
        next.setOnClickListener(v -> ac.skipRoomTrack());
        LayoutParams nl = new LayoutParams(Ui.dp(ac, 48), Ui.dp(ac, 48));
        nl.leftMargin = Ui.dp(ac, 6); controls.addView(next, nl);
        body.addView(controls, Ui.lp(ac, 10));

        LinearLayout playbackTools = new LinearLayout(ac); playbackTools.setGravity(Gravity.CENTER_VERTICAL);
        autoDjBtn = Ui.button(ac, "AutoDJ", Ui.SECONDARY); autoDjBtn.setTextSize(13);
        autoDjBtn.setOnClickListener(v -> ac.toggleAutoDj());
        playbackTools.addView(autoDjBtn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        eqToggleBtn = Ui.button(ac, "Equalizador", Ui.GHOST); eqToggleBtn.setTextSize(13);
        eqToggleBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(ac, 25, ColorStateList.valueOf(Ui.ACCENT)), null, null, null);
        eqToggleBtn.setCompoundDrawablePadding(Ui.dp(ac, 6));
        LayoutParams eqLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); eqLp.leftMargin = Ui.dp(ac, 8);
        playbackTools.addView(eqToggleBtn, eqLp);
        body.addView(playbackTools, Ui.lp(ac, 12));

        // The equalizer panel starts hidden and the toggle button flips it between GONE and
        // VISIBLE.
        eqPanel = buildEqPanel(); eqPanel.setVisibility(GONE);
        eqToggleBtn.setOnClickListener(v -> eqPanel.setVisibility(
                eqPanel.getVisibility() == VISIBLE ? GONE : VISIBLE));
        body.addView(eqPanel, Ui.lp(ac, 8));
        // DJ mode hides all room controls; update still sets their enabled state, but they are not
        // visible.
        if (ac.isDj()) {
            controlsLabel.setVisibility(GONE); controls.setVisibility(GONE);
            playbackTools.setVisibility(GONE); eqPanel.setVisibility(GONE);
        }

        listen = Ui.button(ac, "Ouvir no celular", Ui.PRIMARY);
        listen.setOnClickListener(v -> ac.toggleLiveListening());
        body.addView(listen, Ui.lp(ac, 16));
        signal = Ui.text(ac, "", 13, Ui.MUTED); Ui.setLive(signal); body.addView(signal, Ui.lp(ac, 4));
        volumeLabel = Ui.text(ac, "", 13, Ui.MUTED); body.addView(volumeLabel, Ui.lp(ac, 8));
        // The volume scale is 0..100 and starts from the host's stored listening volume.
        SeekBar volume = new SeekBar(ac); volume.setMax(100); volume.setProgress(ac.listeningVolume());
        volume.setContentDescription("Volume do áudio no celular");
        volume.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        volume.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        volume.setMinimumHeight(Ui.dp(ac, 48));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Only user changes are written back to the host, while the label follows every
                // change.
                if (user) ac.listeningVolume(value);
                volumeLabel.setText("Volume no celular · " + value + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Set explicitly because setProgress ran before the listener was attached, so the listener
        // never labelled the start value.
        volumeLabel.setText("Volume no celular · " + ac.listeningVolume() + "%");
        body.addView(volume);
        // The status line stays hidden until showStatus first reveals it; setLive makes later text
        // changes announced.
        status = Ui.text(ac, "", 13, Ui.MUTED); status.setVisibility(GONE); Ui.setLive(status);
        body.addView(status, Ui.lp(ac, 8));

        LinearLayout tabs = new LinearLayout(ac);
        queueTab = Ui.button(ac, "Fila", Ui.SECONDARY); queueTab.setTextSize(13);
        relatedTab = Ui.button(ac, "Relacionadas", Ui.GHOST); relatedTab.setTextSize(13);
        historyTab = Ui.button(ac, "Histórico", Ui.GHOST); historyTab.setTextSize(13);
        tabs.addView(queueTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(relatedTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The history button is still built and styled in styleTabs, but it is only placed in the
        // tab row outside DJ mode.
        if (!ac.isDj()) tabs.addView(historyTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        queueTab.setOnClickListener(v -> selectTab(TAB_QUEUE));
        relatedTab.setOnClickListener(v -> selectTab(TAB_RELATED));
        historyTab.setOnClickListener(v -> selectTab(TAB_HISTORY));
        // Styling before display makes the queue tab, the default activeTab, appear selected from
        // the start.
        styleTabs(); body.addView(tabs, Ui.lp(ac, 18));
        // One container serves all three tabs; every render for any tab clears and refills it.
        upcoming = Ui.column(ac); body.addView(upcoming, Ui.lp(ac, 6));
    }

    /**
     * Builds a card with a horizontal row of preset buttons. Each table row holds a name followed
     * by bass, middle and treble values, and a click sends exactly those four values to
     * host.applyEqualizer.
     */
    private LinearLayout buildEqPanel() {
        LinearLayout card = Ui.card(host);
        card.addView(Ui.bold(host, "Equalizador da rádio", 13, Ui.ACCENT));
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        Object[][] presets = {
                {"Normal", 0, 0, 0},
                {"Grave+", 5, 0, 1},
                {"Vocal", -1, 4, 2},
                {"Pop", 3, 1, 4},
                {"Acústico", 2, 2, 3},
        };
        // The Object rows are unpacked by casts; the int literals in the table are autoboxed to
        // Integer, which is why the casts to Integer succeed.
        for (Object[] preset : presets) {
            String name = (String) preset[0];
            int bass = (Integer) preset[1];
            int middle = (Integer) preset[2];
            int treble = (Integer) preset[3];
            Button button = Ui.button(host, name, Ui.SECONDARY);
            button.setTextSize(12);
            // The lambda captures this iteration's locals, so each button keeps its own preset
            // values.
            button.setOnClickListener(v -> host.applyEqualizer(name, bass, middle, treble));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = Ui.dp(host, 8);
            row.addView(button, params);
        }
        scroll.addView(row); card.addView(scroll, Ui.lp(host, 8));
        return card;
    }

    /**
     * Seeks relative to the estimated live position. Example: sampled at 95 s, 3000 ms ago and
     * playing gives 98; +10 gives 108, capped at duration-1 = 99 for a 100 s track. Rewinding from
     * 4 s gives max(0, -6) = 0. With no known duration only the lower bound applies.
     */
    private void nudgePosition(int delta) {
        if (host.isDj() || state == null || state.nowPlaying == null || !state.hasTransport) return;
        double current = estimatedPosition(
                state.positionSeconds, state.nowPlaying.durationSeconds, state.paused,
                SystemClock.elapsedRealtime() - sampledAt);
        double target = Math.max(0, current + delta);
        if (state.nowPlaying.durationSeconds > 0)
            target = Math.min(state.nowPlaying.durationSeconds - 1, target);
        // The outer max(0) covers durations under one second, where duration-1 would be negative
        // (0.5 s would give -0.5).
        host.seekRoomTrack(Math.max(0, target));
    }

    /**
     * Shows a message in the status line, red when warning is true; nothing in this class hides
     * the line again once shown.
     */
    void showStatus(String message, boolean warning) {
        status.setText(message); status.setTextColor(warning ? Ui.RED : Ui.MUTED);
        status.setVisibility(VISIBLE);
    }

    void update(Models.BotState next) {
        // The stamp resets only when a different state object arrives, so passing the same object
        // again keeps the original base for extrapolation.
        if (state != next) sampledAt = SystemClock.elapsedRealtime();
        state = next;
        Models.Track track = next == null ? null : next.nowPlaying;
        title.setText(track == null ? "Rádio " + host.roomName() : track.title);
        detail.setText(track == null ? "Sem faixa na sala"
                : track.requestedBy.isEmpty() ? "Tocando na sala" : "Escolhida por " + track.requestedBy);
        String url = track == null ? "" : track.thumbnailUrl;
        // The cover reloads only when the URL differs from the view's tag; the placeholder is set
        // first so old art does not linger while the new image loads.
        if (!url.equals(cover.getTag())) {
            cover.setImageResource(R.mipmap.ic_launcher); Thumbnail.load(cover, url);
        }
        // writeBusy disables every write action while the host has a write in flight.
        saveCurrentBtn.setEnabled(track != null && !track.sourceUrl.isEmpty() && !host.writeBusy);
        renderPosition();
        boolean paused = next != null && next.paused;
        pause.setContentDescription(paused ? "Retomar música na sala" : "Pausar música na sala");
        pause.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(host, paused ? 4 : 5, ColorStateList.valueOf(Ui.BG)),
                null, null, null);
        // Transport needs a state with a track, transport support and no busy write; the seek bar
        // additionally requires non-DJ mode.
        boolean controls = !host.writeBusy && next != null && track != null
                && next.hasTransport;
        pause.setEnabled(controls); this.next.setEnabled(controls); rewindBtn.setEnabled(controls);
        forwardBtn.setEnabled(controls); progress.setEnabled(controls && !host.isDj());
        pause.setAlpha(pause.isEnabled() ? 1f : .55f);
        if (next != null && next.autoDjAvailable) {
            autoDjBtn.setVisibility(VISIBLE);
            autoDjBtn.setEnabled(!host.writeBusy);
            autoDjBtn.setText(next.autoDjEnabled ? "AutoDJ · Ligado" : "AutoDJ · Desligado");
            autoDjBtn.setBackground(Ui.shape(host,
                    next.autoDjEnabled ? Ui.ACCENT : Ui.SURFACE,
                    next.autoDjEnabled ? 0 : Ui.HAIRLINE, 12));
            autoDjBtn.setTextColor(next.autoDjEnabled ? Ui.BG : Ui.TEXT);
        } else autoDjBtn.setVisibility(GONE);
        // The queue count adds queued tracks, tracks still preparing and the pending count of
        // recent batches. Example: 3 queued, 1 preparing and 2 pending gives "Fila · 6".
        queueTab.setText("Fila · " + (next == null ? 0
                : next.queue.size() + next.preparingQueue.size()
                + MusicBatchRows.pending(next.recentBatches)));
        updateListening();
        // Each tab renderer has its own change guard, so calling it on every update does not
        // rebuild or refetch unless its key changed.
        if (activeTab == TAB_RELATED) refreshRelated();
        else if (activeTab == TAB_HISTORY) refreshHistory(false);
        else renderQueue();
    }

    /**
     * Listen stays enabled while listening, so the user can stop; starting also requires a state
     * reporting ready.
     */
    void updateListening() {
        listen.setText(host.isListening() ? "Parar de ouvir" : "Ouvir no celular");
        listen.setEnabled(host.isListening() || (state != null && state.ready));
        String msg = host.listeningStatus(); signal.setText(msg.isEmpty() ? "Áudio ao vivo da sala" : msg);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the preview observer and starts the clock; post runs the first tick on the
        // next loop pass, and the tick then reposts itself.
        host.previewPlayer().addListener(previewObserver);
        post(clock);
    }
    @Override protected void onDetachedFromWindow() {
        // Unregistering and removing the clock stops callbacks into a detached view; bumping both
        // counters makes any in-flight related or history response be ignored.
        host.previewPlayer().removeListener(previewObserver);
        removeCallbacks(clock);
        relatedSeq++;
        historySeq++;
        super.onDetachedFromWindow();
    }

    /**
     * Extrapolates the position from the last sampled one. Paused adds nothing, and elapsed time
     * is capped at 12 s so a stale state cannot run far ahead. Example: base 30 with 4500 ms
     * elapsed gives 34.5; with 20000 ms it gives 42; paused gives 30. A positive duration caps the
     * result.
     */
    static double estimatedPosition(double base, double duration,
                                    boolean paused, long elapsedMs) {
        double elapsed = paused ? 0
                : Math.max(0, Math.min(elapsedMs, 12_000) / 1000.0);
        double result = Math.max(0, base + elapsed);
        return duration > 0 ? Math.min(duration, result) : result;
    }

    /**
     * The time text appears whenever there is transport, but the bar only appears when the
     * duration is known; both updates are skipped while the user drags.
     */
    private void renderPosition() {
        Models.Track track = state == null ? null : state.nowPlaying;
        boolean available = track != null && state.hasTransport;
        boolean seekable = available && track.durationSeconds > 0;
        progress.setVisibility(seekable ? VISIBLE : GONE);
        time.setVisibility(available ? VISIBLE : GONE);
        if (!available || seeking) return;
        double position = estimatedPosition(state.positionSeconds, track.durationSeconds,
                state.paused, SystemClock.elapsedRealtime() - sampledAt);
        // Converts seconds to thousandths. Example: 34.5 s of 200 s gives (int)172.5 = 172.
        if (seekable) progress.setProgress((int) (1000 * position / track.durationSeconds));
        time.setText(Format.duration(position)
                + (seekable ? " / " + Format.duration(track.durationSeconds) : ""));
    }

    /**
     * Re-renders the position once a second for as long as the view is attached.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() { renderPosition(); postDelayed(this, 1000); }
    };

    /**
     * Resets every cache key so the newly chosen tab rebuilds. It bumps both counters so responses
     * for the old tab are dropped, and forces history to reload each time its tab is opened.
     */
    private void selectTab(int tab) {
        if (activeTab == tab) return;
        activeTab = tab; relatedSeq++; historySeq++; relatedFor = ""; renderedQueue = ""; historyLoaded = false; styleTabs();
        if (activeTab == TAB_RELATED) refreshRelated();
        else if (activeTab == TAB_HISTORY) refreshHistory(true);
        else renderQueue();
    }

    /**
     * Index i matches the TAB_* constants, so the button at activeTab is drawn selected with the
     * warm fill and accent outline.
     */
    private void styleTabs() {
        Button[] tabs = {queueTab, relatedTab, historyTab};
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == activeTab;
            tabs[i].setSelected(selected);
            tabs[i].setBackground(Ui.shape(host, selected ? Ui.WARM : 0, selected ? Ui.ACCENT : 0, 12));
            tabs[i].setTextColor(selected ? Ui.TEXT : Ui.MUTED);
        }
    }

    private void clearPreviewRegistry() {
        previewButtons.clear(); previewIds.clear(); previewTitles.clear();
    }

    /**
     * Re-applies the preview player's styling to every registered button, so they reflect preview
     * playback changes.
     */
    private void refreshPreviewButtons() {
        for (int i = 0; i < previewButtons.size(); i++)
            host.previewPlayer().styleButton(
                    previewButtons.get(i), previewIds.get(i), previewTitles.get(i));
    }

    /**
     * Rebuilds the queue list only when its signature changes. The signature covers the queue
     * size, limit, busy flag, ids and titles of the visible tracks, the preparing tracks and batch
     * progress. This keeps updates for unchanged data from recreating views; changes beyond the
     * first queueLimit tracks only count through the queue size.
     */
    private void renderQueue() {
        List<Models.Track> songs = state == null ? Collections.emptyList() : state.queue;
        List<Models.PreparingTrack> preparing = state == null ? Collections.emptyList()
                : state.preparingQueue;
        java.util.List<Models.MusicBatch> batches = state == null
                ? Collections.emptyList() : state.recentBatches;
        String signature = songs.size() + "|" + queueLimit + "|" + host.writeBusy + "|" +
                songs.stream().limit(queueLimit).map(track -> track.id + ":" + track.title)
                        .collect(java.util.stream.Collectors.joining("|")) + "|" +
                preparing.stream().map(track -> track.id + ":" + track.title)
                        .collect(java.util.stream.Collectors.joining("|")) + "|" +
                batches.stream().map(batch -> batch.id + ":" + batch.verified + ":" +
                        batch.finished + ":" + batch.attempt)
                        .collect(java.util.stream.Collectors.joining("|"));
        if (renderedQueue.equals(signature)) return;
        // The old rows and their preview buttons are gone, so the registry must be cleared before
        // new rows register.
        renderedQueue = signature; upcoming.removeAllViews(); clearPreviewRegistry();
        // Preparing tracks and batch rows are listed before the queued songs.
        for (Models.PreparingTrack track : preparing)
            upcoming.addView(Ui.text(host, track.title + " · Preparando", 14, Ui.ACCENT), Ui.lp(host, 8));
        MusicBatchRows.append(host, upcoming, batches);
        // The empty-queue note appears only when nothing is preparing and there are no batches;
        // tools and rows are skipped either way.
        if (songs.isEmpty()) {
            if (preparing.isEmpty() && batches.isEmpty())
                upcoming.addView(Ui.text(host, "A fila da sala está vazia.", 14, Ui.MUTED), Ui.lp(host, 8));
            return;
        }
        if (!host.isDj()) {
            LinearLayout tools = new LinearLayout(host); tools.setGravity(Gravity.CENTER_VERTICAL);
            // Shuffle is offered only with two or more songs; clear always appears outside DJ
            // mode.
            if (songs.size() > 1) {
                Button shuffle = Ui.button(host, "Embaralhar", Ui.SECONDARY);
                shuffle.setTextSize(12); shuffle.setEnabled(!host.writeBusy);
                shuffle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        DranonixBrand.icon(host, 20, ColorStateList.valueOf(Ui.ACCENT)),
                        null, null, null);
                shuffle.setCompoundDrawablePadding(Ui.dp(host, 6));
                shuffle.setOnClickListener(v -> host.shuffleQueue());
                tools.addView(shuffle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            Button clear = Ui.button(host, "Limpar fila", Ui.DANGER);
            clear.setTextSize(12); clear.setEnabled(!host.writeBusy);
            clear.setOnClickListener(v -> host.clearQueue());
            LayoutParams cl = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            // The left margin separates clear from shuffle only when shuffle was added.
            if (tools.getChildCount() > 0) cl.leftMargin = Ui.dp(host, 8);
            tools.addView(clear, cl);
            upcoming.addView(tools, Ui.lp(host, 6));
        }
        int limit = Math.min(queueLimit, songs.size());
        for (int i = 0; i < limit; i++) {
            Models.Track track = songs.get(i);
            String id = Models.extractVideoId(track.sourceUrl);
            LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
            // Thumbnail choice: the track's own URL, else one built from the extracted video id,
            // else empty.
            String thumb = !track.thumbnailUrl.isEmpty() ? track.thumbnailUrl
                    : !id.isEmpty() ? "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg" : "";
            android.widget.ImageView img = Thumbnail.view(host, thumb, 44);
            Ui.round(img, 8); row.addView(img);
            LinearLayout labels = Ui.column(host);
            LayoutParams ll = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); ll.leftMargin = Ui.dp(host, 10); row.addView(labels, ll);
            TextView name = Ui.bold(host, (i + 1) + ". " + track.title, 14, Ui.TEXT);
            name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name);
            String detailText = track.requestedBy;
            if (track.durationSeconds > 0) detailText += (detailText.isEmpty() ? "" : " · ") + Format.duration(track.durationSeconds);
            if (!detailText.isEmpty()) labels.addView(Ui.text(host, detailText, 12, Ui.MUTED));
            // The preview button exists only when a video id could be extracted, and it is
            // registered for restyling.
            if (!id.isEmpty()) {
                String previewThumb = thumb;
                Button preview = Ui.iconButton(host, 18, "Ouvir prévia de " + track.title);
                host.previewPlayer().styleButton(preview, id, track.title);
                preview.setOnClickListener(v -> host.togglePreview(id, track.title, track.requestedBy,
                        previewThumb, track.sourceUrl, track.durationSeconds));
                previewButtons.add(preview); previewIds.add(id); previewTitles.add(track.title);
                row.addView(preview, Ui.dp(host, 42), Ui.dp(host, 42));
            }
            if (!host.isDj()) {
                Button actions = Ui.iconButton(host, 16, "Opções da faixa " + track.title);
                // The row index is captured for the menu. The first row gets no move-up or
                // play-next items, and the last row no move-down. Example: with 3 songs, row 2
                // offers play next, move up, save if there is a URL, and remove.
                final int position = i;
                actions.setOnClickListener(v -> {
                    PopupMenu menu = new PopupMenu(host, actions);
                    if (position > 0) menu.getMenu().add(0, 1, 0, "Tocar a seguir (topo)");
                    if (position > 0) menu.getMenu().add(0, 2, 1, "Subir na fila");
                    if (position < songs.size() - 1) menu.getMenu().add(0, 3, 2, "Descer na fila");
                    if (!track.sourceUrl.isEmpty()) menu.getMenu().add(0, 4, 3, "Salvar em playlist");
                    menu.getMenu().add(0, 5, 4, "Remover da fila");
                    menu.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case 1: host.moveQueueTrack(position, 0); return true;
                            case 2: host.moveQueueTrack(position, position - 1); return true;
                            case 3: host.moveQueueTrack(position, position + 1); return true;
                            case 4: host.openSaveToPlaylistDialog(track.sourceUrl, track.title); return true;
                            case 5: host.removeQueueTrack(track); return true;
                            default: return false;
                        }
                    });
                    menu.show();
                });
                row.addView(actions, Ui.dp(host, 40), Ui.dp(host, 40));
            }
            upcoming.addView(row, Ui.lp(host, 8));
        }
        // Shows more in steps of 12; because queueLimit is part of the signature, the bumped value
        // forces renderQueue to rebuild.
        if (queueLimit < songs.size()) {
            Button more = Ui.button(host, "Ver mais da fila", Ui.GHOST);
            more.setOnClickListener(v -> {
                queueLimit += 12;
                renderQueue();
            });
            upcoming.addView(more);
        }
    }

    /**
     * Fetches related tracks for the now-playing track only when its id, or "none", differs from
     * relatedFor. The captured request number discards the answer if the tab or track changes
     * first.
     */
    private void refreshRelated() {
        Models.Track track = state == null ? null : state.nowPlaying;
        String related = track == null ? "none" : track.id;
        if (java.util.Objects.equals(relatedFor, related)) return;
        relatedFor = related; int request = ++relatedSeq;
        upcoming.removeAllViews(); clearPreviewRegistry();
        if (track == null) { upcoming.addView(Ui.text(host, "As relacionadas aparecem quando a sala estiver tocando.", 14, Ui.MUTED)); return; }
        upcoming.addView(Ui.text(host, "Buscando a partir desta faixa…", 14, Ui.MUTED));
        String roomKey = host.roomKey(), trackId = track.id;
        host.call(true, api -> api.related(roomKey, trackId), results -> {
            // A newer request, a tab switch or a detach has bumped the counter, so this result is
            // stale and dropped.
            if (request != relatedSeq) return;
            upcoming.removeAllViews(); clearPreviewRegistry();
            upcoming.addView(Ui.text(host, results.isEmpty() ? "Nenhuma relacionada disponível."
                    : "Mix desta faixa · toque no fone para ouvir prévia de 20s", 13, Ui.MUTED));
            for (Models.SearchResult item : results) addSuggestionRow(item);
        }, error -> {
            if (request != relatedSeq) return;
            upcoming.removeAllViews(); upcoming.addView(Ui.text(host, error.getMessage(), 14, Ui.MUTED));
            Button retry = Ui.button(host, "Atualizar relacionadas", Ui.GHOST);
            // Clearing relatedFor defeats the same-track guard so refreshRelated fetches again;
            // the host is also asked to refresh its state.
            retry.setOnClickListener(v -> { relatedFor = ""; host.refreshState(); refreshRelated(); });
            upcoming.addView(retry);
        });
    }

    /**
     * Loads the room's playback history. DJ mode never loads it, update passes false so it loads
     * once per tab visit, and selectTab forces a reload. A null room key returns before
     * historyLoaded is set.
     */
    private void refreshHistory(boolean force) {
        if (host.isDj() || (historyLoaded && !force)) return;
        String roomKey = host.roomKey();
        if (roomKey == null) return;
        historyLoaded = true; int request = ++historySeq;
        upcoming.removeAllViews(); clearPreviewRegistry();
        upcoming.addView(Ui.text(host, "Carregando músicas tocadas recentemente…", 14, Ui.MUTED));
        host.call(true, api -> api.playbackHistory(roomKey), items -> {
            if (request != historySeq) return;
            upcoming.removeAllViews(); clearPreviewRegistry();
            if (items.isEmpty()) {
                upcoming.addView(Ui.text(host, "Nenhuma música no histórico ainda.", 14, Ui.MUTED));
                return;
            }
            upcoming.addView(Ui.text(host,
                    "Tocadas recentemente · ouça prévia ou adicione de novo",
                    13, Ui.MUTED));
            for (Models.PlaybackHistoryItem item : items) addHistoryRow(item);
        }, error -> {
            // Stale errors are dropped the same way as stale results.
            if (request != historySeq) return;
            upcoming.removeAllViews();
            upcoming.addView(Ui.text(host, error.getMessage(), 14, Ui.MUTED));
        });
    }

    /**
     * Builds one related-track row. The id prefers the item's sourceId over one extracted from its
     * URL. The add-to-queue button appears in every mode, while the menu to play now or save to a
     * playlist appears only outside DJ mode.
     */
    private void addSuggestionRow(Models.SearchResult item) {
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        String id = !item.sourceId.isEmpty() ? item.sourceId : Models.extractVideoId(item.sourceUrl);
        String thumb = !item.thumbnailUrl.isEmpty() ? item.thumbnailUrl
                : !id.isEmpty() ? "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg" : "";
        android.widget.ImageView img = Thumbnail.view(host, thumb, 44); Ui.round(img, 8); row.addView(img);
        LinearLayout labels = Ui.column(host);
        LayoutParams ll = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); ll.leftMargin = Ui.dp(host, 10); row.addView(labels, ll);
        TextView name = Ui.bold(host, item.title, 14, Ui.TEXT);
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name);
        String detailText = item.channel;
        if (item.durationSeconds > 0) detailText += (detailText.isEmpty() ? "" : " · ") + Format.duration(item.durationSeconds);
        if (!detailText.isEmpty()) labels.addView(Ui.text(host, detailText, 12, Ui.MUTED));
        if (!id.isEmpty()) {
            Button preview = Ui.iconButton(host, 18, "Ouvir prévia de 20s de " + item.title);
            host.previewPlayer().styleButton(preview, id, item.title);
            String previewId = id; String previewThumb = thumb;
            preview.setOnClickListener(v -> host.togglePreview(previewId, item.title,
                    item.channel, previewThumb, item.sourceUrl, item.durationSeconds));
            previewButtons.add(preview); previewIds.add(id); previewTitles.add(item.title);
            row.addView(preview, Ui.dp(host, 44), Ui.dp(host, 44));
        }
        Button add = Ui.iconButton(host, 15, "Adicionar " + item.title + " à fila");
        add.setOnClickListener(v -> host.queueRelated(item)); row.addView(add, Ui.dp(host, 44), Ui.dp(host, 44));
        if (!host.isDj()) {
            Button more = Ui.iconButton(host, 16, "Mais opções para " + item.title);
            more.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(host, more);
                menu.getMenu().add(0, 1, 0, "Tocar agora na sala");
                menu.getMenu().add(0, 2, 1, "Salvar em playlist da sala");
                menu.setOnMenuItemClickListener(menuItem -> {
                    // Item 1 plays the track at once through a "play" music action; item 2 opens
                    // the playlist dialog.
                    if (menuItem.getItemId() == 1)
                        host.submitMusicAction("play", new String[]{item.sourceUrl}, item.title);
                    else if (menuItem.getItemId() == 2)
                        host.openSaveToPlaylistDialog(item.sourceUrl, item.title);
                    return true;
                });
                menu.show();
            });
            row.addView(more, Ui.dp(host, 40), Ui.dp(host, 40));
        }
        upcoming.addView(row, Ui.lp(host, 8));
    }

    /**
     * Builds one history row. The preview appears when a video id can be extracted, and the add
     * and save buttons only when the item has a source URL, since both act on that URL.
     */
    private void addHistoryRow(Models.PlaybackHistoryItem item) {
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        String id = Models.extractVideoId(item.sourceUrl);
        String thumb = !item.thumbnailUrl.isEmpty() ? item.thumbnailUrl
                : !id.isEmpty() ? "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg" : "";
        android.widget.ImageView img = Thumbnail.view(host, thumb, 44);
        Ui.round(img, 8); row.addView(img);
        LinearLayout labels = Ui.column(host);
        LayoutParams ll = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); ll.leftMargin = Ui.dp(host, 10); row.addView(labels, ll);
        TextView name = Ui.bold(host, item.title, 14, Ui.TEXT);
        name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name);
        String detailText = item.requestedBy;
        if (item.durationSeconds > 0)
            detailText += (detailText.isEmpty() ? "" : " · ")
                    + Format.duration(item.durationSeconds);
        if (!detailText.isEmpty()) labels.addView(Ui.text(host, detailText, 12, Ui.MUTED));
        if (!id.isEmpty()) {
            Button preview = Ui.iconButton(host, 18, "Ouvir prévia de " + item.title);
            host.previewPlayer().styleButton(preview, id, item.title);
            String previewThumb = thumb;
            preview.setOnClickListener(v -> host.togglePreview(id, item.title,
                    item.requestedBy, previewThumb, item.sourceUrl, item.durationSeconds));
            previewButtons.add(preview); previewIds.add(id); previewTitles.add(item.title);
            row.addView(preview, Ui.dp(host, 42), Ui.dp(host, 42));
        }
        if (!item.sourceUrl.isEmpty()) {
            Button add = Ui.iconButton(host, 15, "Adicionar " + item.title + " à fila");
            add.setOnClickListener(v -> host.submitMusicAction(
                    "add", new String[]{item.sourceUrl}, item.title));
            row.addView(add, Ui.dp(host, 42), Ui.dp(host, 42));
            Button save = Ui.iconButton(host, 21, "Salvar " + item.title + " em playlist");
            save.setOnClickListener(v -> host.openSaveToPlaylistDialog(item.sourceUrl, item.title));
            row.addView(save, Ui.dp(host, 40), Ui.dp(host, 40));
        }
        upcoming.addView(row, Ui.lp(host, 8));
    }
}
