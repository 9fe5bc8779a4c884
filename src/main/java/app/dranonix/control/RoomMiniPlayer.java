/*
 * Compact now-playing bar for the room's music, built hidden and refreshed only when the host
 * calls update. update reads the host's login state, bot state, DJ flag, busy flag and room name.
 * It then shows the track title, pause state, cover art and progress, or hides the bar when there
 * is no session or no track. Taps on the row and on the pause and next buttons are passed to the
 * host's openRoomPlayer, toggleRoomPlayback and skipRoomTrack.
 */
package app.dranonix.control;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dranonix.control.net.Models;

/**
 * Compact presentation of the room's current track. Tapping the artwork/details opens the
 * full player.
 */
final class RoomMiniPlayer extends LinearLayout {
    /**
     * Shown state is read from this activity; beyond its views the bar keeps none of its own.
     */
    private final MainActivity host;
    private final ImageView cover;
    private final TextView title;
    private final TextView subtitle;
    private final Button pause;
    private final Button next;
    private final ProgressBar progress;

    RoomMiniPlayer(MainActivity host) {
        super(host);
        this.host = host;
        setOrientation(VERTICAL);
        setBackground(Ui.shape(host, Ui.SURFACE_HI, 0, 0));

        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(host, 8);
        row.setPadding(pad, pad, Ui.dp(host, 2), pad);
        addView(row);

        cover = Thumbnail.view(host, "", 48);
        cover.setBackground(Ui.shape(host, Ui.INK, 0, 0));
        row.addView(cover);
        Ui.round(cover, 8);
        LinearLayout meta = Ui.column(host);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        metaParams.leftMargin = Ui.dp(host, 12);
        row.addView(meta, metaParams);
        title = Ui.bold(host, "", 14, Ui.TEXT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(title);
        subtitle = Ui.text(host, "", 11, Ui.MUTED);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(subtitle, Ui.lp(host, 2));

        row.setOnClickListener(v -> host.openRoomPlayer());
        row.setContentDescription("Abrir player em tela cheia");
        row.setFocusable(true);

        pause = icon(5, "Pausar música na sala");
        pause.setOnClickListener(v -> host.toggleRoomPlayback());
        row.addView(pause, new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48)));
        next = icon(8, "Próxima música na sala");
        next.setOnClickListener(v -> host.skipRoomTrack());
        row.addView(next, new LinearLayout.LayoutParams(Ui.dp(host, 48), Ui.dp(host, 48)));

        progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        // A 1000-step scale gives per-mille resolution for the position fraction computed in
        // update.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.HAIRLINE));
        // The thin bar has no label, so screen readers skip it.
        progress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 2)));
        // Stays hidden until an update finds a playing track.
        setVisibility(GONE);
    }

    /**
     * Text-less button whose only content is a start-side icon, so the description is what
     * accessibility services announce.
     */
    private Button icon(int icon, String description) {
        Button button = Ui.button(host, "", Ui.GHOST);
        button.setPadding(Ui.dp(host, 12), 0, Ui.dp(host, 12), 0);
        button.setContentDescription(description);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DranonixBrand.icon(host, icon, ColorStateList.valueOf(Ui.TEXT)), null, null, null);
        return button;
    }

    void update() {
        // When isDj is true, the pause and next controls are hidden.
        boolean locked = host.isDj();
        pause.setVisibility(locked ? GONE : VISIBLE);
        next.setVisibility(locked ? GONE : VISIBLE);
        Models.BotState state = host.botState;
        Models.Track track = state == null ? null : state.nowPlaying;
        // Clearing the cover tag on hide means the next track shown always reloads its image.
        if (!host.loggedIn() || track == null) {
            setVisibility(GONE);
            cover.setImageResource(R.mipmap.ic_launcher);
            cover.setTag(null);
            title.setText("");
            subtitle.setText("");
            return;
        }
        setVisibility(VISIBLE);
        title.setText(track.title);
        subtitle.setText((state.paused ? "Pausada" : "Na sala") + " · " + host.roomName());
        // The cover's tag is compared with the thumbnail URL, so the image is reset and reloaded
        // only when the URL differs.
        if (!track.thumbnailUrl.equals(cover.getTag())) {
            cover.setImageResource(R.mipmap.ic_launcher);
            Thumbnail.load(cover, track.thumbnailUrl);
        }
        // While the host reports a write in progress, both controls are disabled so a second
        // command can't be sent.
        boolean writable = !host.writeBusy;
        pause.setEnabled(writable);
        next.setEnabled(writable);
        // The description and icon follow the paused flag, so the button offers the action that
        // would change it.
        pause.setContentDescription(state.paused ? "Retomar música na sala" : "Pausar música na sala");
        pause.setCompoundDrawablesRelativeWithIntrinsicBounds(DranonixBrand.icon(host,
                state.paused ? 4 : 5,
                ColorStateList.valueOf(Ui.TEXT)), null, null, null);
        // A track without a positive duration has no fraction to show, so the bar is hidden and
        // the division below is skipped.
        progress.setVisibility(track.durationSeconds > 0 ? VISIBLE : GONE);
        if (track.durationSeconds > 0) {
            // The fraction is clamped to 0..1 before scaling; a position of 200 on a 180-second
            // track clamps to 1 and shows 1000.
            double percent = Math.max(0.0, Math.min(1.0, state.positionSeconds / track.durationSeconds));
            progress.setProgress((int) (percent * 1000));
        }
    }
}
