/*
 * Builds the app's brand visuals from code: text pills stand in for icons, the wordmark is styled
 * text and the disc is a flat circle. icon() maps an index to a word and wraps it in a Glyph
 * drawable. navigation() and selectNavigation() build tab buttons that keep the icon index in the
 * button tag, and a new top icon is built from it whenever selection changes. Glyph takes its pill
 * colour from a tint for the current drawable state and switches its text between two palette
 * colours by brightness.
 */
package app.dranonix.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Brand art as plain placeholders: each icon is one solid pill in the given tint carrying a short
 * word, the wordmark is the name in the display font, and the disc is a solid circle.
 */
final class DranonixBrand {
  /** Words of icons 0–25 (see the callers: tabs, playback, chevrons, search, queue, preview…). */
  private static final String[] WORDS = {
    "Início", "Música", "Jogos", "Mais", "Tocar", "Pausa", "Liga", "Recon", "Próx", "▼", "▲", "›",
    null, "Busca", "Atual", "+", "•••", "×", "Ouvir", "Parar", "Mist", "Salvar", "Apagar", "-10s",
    "+10s", "EQ"};

  private DranonixBrand() {}

  static Drawable icon(Context context, int icon, ColorStateList tint) {
    // An index outside 0–25, or slot 12 whose word is null, still gives a Glyph. That Glyph draws
    // nothing but reserves a square the size of its height.
    String word = icon >= 0 && icon < WORDS.length ? WORDS[icon] : null;
    return new Glyph(context, word, tint);
  }

  static View wordmark(Context context, boolean large) {
    TextView mark = new TextView(context);
    mark.setText("Dranonix");
    mark.setTextColor(Ui.ACCENT);
    mark.setTypeface(Ui.display(context, 750));
    mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 34 : 20);
    mark.setContentDescription("Dranonix");
    return mark;
  }

  static Button navigation(Context context, String label, int index) {
    Button button = Ui.button(context, label, Ui.GHOST);
    // selectNavigation casts this tag back to Integer to rebuild the icon, so the tag must stay
    // the icon index.
    button.setTag(index);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    button.setGravity(Gravity.CENTER);
    button.setPadding(0, Ui.dp(context, 4), 0, Ui.dp(context, 4));
    button.setCompoundDrawablePadding(Ui.dp(context, 2));
    // Applies the unselected look at once, so a fresh button already has its muted text and icon.
    selectNavigation(button, false);
    return button;
  }

  static void selectNavigation(Button button, boolean selected) {
    Context context = button.getContext();
    int color = selected ? Ui.ACCENT : Ui.MUTED;
    button.setTextColor(color);
    button.setBackground(selected ? Ui.shape(context, Ui.WARM, Ui.ACCENT, 1) : null);
    // Each call builds a new Glyph with a single-colour tint, which is not stateful. The icon
    // therefore follows only this selected flag, not pressed or focused states.
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
        icon(context, (Integer) button.getTag(), ColorStateList.valueOf(color)), null, null);
  }

  static Drawable disc(Context context, int sizeDp, boolean playing) {
    GradientDrawable disc = new GradientDrawable();
    disc.setShape(GradientDrawable.OVAL);
    disc.setColor(playing ? Ui.ACCENT : Ui.SURFACE_HI);
    disc.setStroke(Ui.dp(context, 2), playing ? Ui.TEXT : Ui.HAIRLINE);
    int size = Ui.dp(context, sizeDp);
    // setSize gives the oval an intrinsic size, so a view that draws it at intrinsic bounds gets a
    // circle sizeDp across.
    disc.setSize(size, size);
    return disc;
  }

  /** A solid pill in the tint of the current state, with its word in a contrasting colour. */
  private static final class Glyph extends Drawable {
    private final String word;
    private final ColorStateList tint;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width, height;
    /**
     * Last colour applied to the paints; it starts at 0 and lets applyState skip a repeat of the
     * same colour.
     */
    private int current;

    Glyph(Context context, String word, ColorStateList tint) {
      this.word = word;
      this.tint = tint;
      text.setTypeface(Ui.body(context, 700));
      text.setTextSize(Ui.dp(context, 10));
      text.setTextAlign(Paint.Align.CENTER);
      height = Ui.dp(context, 22);
      // The pill is the word's width plus Ui.dp(context, 8), but never narrower than its height.
      // For example, with height 22 and a word measuring 30.4, the width is max(22, 30 + 8) = 38;
      // a word measuring 6 gives max(22, 14) = 22.
      width = Math.max(height, word == null ? 0 : Math.round(text.measureText(word)) + Ui.dp(context, 8));
      applyState(getState());
    }

    private boolean applyState(int[] state) {
      // Without a tint the accent colour is used; otherwise the tint's colour for this state, or
      // its default colour if the state has no entry.
      int color = tint == null ? Ui.ACCENT : tint.getColorForState(state, tint.getDefaultColor());
      // Returning false on an unchanged colour lets onStateChange skip the redraw.
      if (color == current) return false;
      current = color;
      fill.setColor(color);
      int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
      // Weighted brightness scaled by 1000 against a midpoint of 128. White scores 255000 and gets
      // Ui.BG text; pure red scores 255 × 299 = 76245 and gets Ui.TEXT. Alpha is ignored.
      text.setColor(r * 299 + g * 587 + b * 114 > 128_000 ? Ui.BG : Ui.TEXT);
      return true;
    }

    @Override public void draw(Canvas canvas) {
      if (word == null) return;
      Rect bounds = getBounds();
      // A corner radius of half the height makes both ends fully round, so bounds wider than tall
      // become a pill.
      float radius = bounds.height() / 2f;
      canvas.drawRoundRect(new RectF(bounds), radius, radius, fill);
      // ascent is negative, so this shifts the baseline below the centre to centre the glyphs
      // vertically. For example, ascent −9 and descent 3 give centre + 3.
      float baseline = bounds.exactCenterY() - (text.descent() + text.ascent()) / 2f;
      canvas.drawText(word, bounds.exactCenterX(), baseline, text);
    }

    @Override public boolean isStateful() { return tint != null && tint.isStateful(); }
    @Override protected boolean onStateChange(int[] state) {
      boolean changed = applyState(state);
      if (changed) invalidateSelf();
      return changed;
    }
    @Override public int getIntrinsicWidth() { return width; }
    @Override public int getIntrinsicHeight() { return height; }
    @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); text.setAlpha(alpha); invalidateSelf(); }
    /**
     * Only the pill takes the filter; the word keeps its own contrast colour.
     */
    @Override public void setColorFilter(ColorFilter filter) { fill.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
