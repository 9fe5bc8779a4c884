/*
 * Builds this app's views in code from one dark palette, so screens need no XML layouts or themes.
 * Colour and role constants feed the view factories: text, title, bold and kicker all start from
 * text(), and fold() and iconButton() reuse card() and button(). Fonts come through face(), which
 * caches one Typeface per family and weight in a shared map. dp() converts every size in the file
 * to pixels at the current screen density.
 */
package app.dranonix.control;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
  static final int BG = 0xFF0D0A09;
  /** Superfície de campo: sólida, mínimo contraste sobre BG. */
  private static final int FIELD_BG = 0xFF171210;
  /** Superfície de cartões e campos; SURFACE_HI é a elevada (botões secundários). */
  static final int SURFACE = FIELD_BG;
  static final int SURFACE_HI = 0xFF221B18;

  /** Cor de destaque (cobre da marca). */
  static final int ACCENT = 0xFFD98C6C;
  /** Tint quente. */
  static final int WARM = 0xFF2E1E17;
  static final int TEXT = 0xFFF5EFE8;
  static final int MUTED = 0xFFA99B90;
  /**
   * RED and DANGER_BG colour DANGER buttons, and INK and GREEN are not used here.
   */
  static final int RED = 0xFFFFA196, GREEN = 0xFF7FD18B, INK = 0xFF0A0706, DANGER_BG = 0xFF4A2420;
  /** Fundo e texto de botão desabilitado. */
  private static final int DISABLED_BG = 0xFF232326;
  private static final int DISABLED_FG = 0xFF8F8784;
  /** Contorno único de campos e painéis. */
  static final int FIELD_STROKE = 0xFF332924, HAIRLINE = 0xFF332924;

  /**
   * PRIMARY to GHOST are the role codes for button(), and the TYPE_ values are InputType flag sets
   * passed to input().
   */
  static final int PRIMARY = 0, SECONDARY = 1, DANGER = 2, GHOST = 3, TYPE_TEXT = InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
  static final int TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  static final int TYPE_URL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
  static final int TYPE_NUMBER = InputType.TYPE_CLASS_NUMBER;

  /** Esconde o teclado e solta o foco do campo. */
  static void hideKeyboard(Context c, View focused) {
    // The window token comes from the focused view, so the keyboard is hidden for that view's
    // window before its focus is dropped.
    InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    focused.clearFocus();
  }

  private Ui() {}

  /**
   * The outline is computed from the view's size each time it is requested, so a resized view
   * keeps its radius; clipping then trims the content to that rounded shape.
   */
  static void round(View view, int radius) {
    view.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline outline) {
        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(v.getContext(), radius));
      }
    });
    view.setClipToOutline(true);
  }

  /**
   * Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px, and 1 dp at density 0.4 gives
   * 0.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /** Fonte de títulos (fonts/display.ttf, com serif da plataforma como reserva). */
  static android.graphics.Typeface display(Context context, int weight) {
    return face(context, true, weight);
  }
  /** Fonte de corpo (fonts/body.ttf, com a fonte padrão da plataforma como reserva). */
  static android.graphics.Typeface body(Context context, int weight) {
    return face(context, false, weight);
  }

  private static final java.util.Map<String, android.graphics.Typeface> FACES = new java.util.HashMap<>();
  /**
   * Synchronized because FACES is a plain HashMap shared by every caller. The key joins family and
   * weight, for example "d750" or "b400". A platform fallback is cached as well, so a font that
   * failed to load is not loaded again for that key.
   */
  private static synchronized android.graphics.Typeface face(Context context, boolean display, int weight) {
    String key = (display ? "d" : "b") + weight;
    android.graphics.Typeface cached = FACES.get(key);
    if (cached != null) return cached;
    android.content.res.AssetManager assets = context.getApplicationContext().getAssets();
    String asset = display ? "fonts/display.ttf" : "fonts/body.ttf";
    android.graphics.Typeface result = load(assets, asset, display, weight);
    if (result == null) {
      // Fallback only: weights 600 and up map to bold and lower ones to normal, so 750 becomes a
      // bold serif.
      int style = weight >= 600 ? android.graphics.Typeface.BOLD
          : android.graphics.Typeface.NORMAL;
      result = display ? android.graphics.Typeface.create(android.graphics.Typeface.SERIF, style)
          : android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, style);
    }
    FACES.put(key, result);
    return result;
  }

  /**
   * First tries the variable font with explicit axes; title weight 750 gives "'wght' 750, 'opsz'
   * 48" and body weight 400 gives "'wght' 400". If that throws or yields null, it loads the asset
   * as a static face. It returns null only when that also throws, and face() then falls back to a
   * platform font.
   */
  private static android.graphics.Typeface load(
      android.content.res.AssetManager assets, String asset, boolean display, int weight) {
    String variation = "'wght' " + weight + (display ? ", 'opsz' 48" : "");
    try {
      android.graphics.Typeface face = new android.graphics.Typeface.Builder(assets, asset)
          .setFontVariationSettings(variation)
          .setWeight(weight).build();
      if (face != null) return face;
    } catch (RuntimeException ignored) {
      // Cai para a weight estática e depois para a plataforma.
    }
    try {
      return android.graphics.Typeface.createFromAsset(assets, asset);
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Every factory that returns a TextView starts here, so body weight 400, size in sp and 1.12
   * line spacing are the shared defaults.
   */
  static TextView text(Context context, CharSequence value, float sp, int color) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    view.setTypeface(body(context, 400)); // Texto de corpo: regular.
    view.setLineSpacing(0, 1.12f);
    return view;
  }

  static TextView title(Context context, CharSequence value, float sp) {
    TextView view = text(context, value, sp, TEXT);
    view.setTypeface(display(context, 750));
    view.setLineSpacing(0, 1.08f);
    // The heading flag lets screen readers jump between titles, but it exists only from API 28.
    if (android.os.Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    return view;
  }

  static TextView bold(Context context, CharSequence value, float sp, int color) {
    TextView view = text(context, value, sp, color);
    view.setTypeface(body(context, 700));
    return view;
  }

  static TextView kicker(Context context, CharSequence value, int color) {
    // Uses the root locale so letters upper-case the same way in any device language. The
    // unchanged value is set as the content description, so screen readers read the original words
    // rather than the capitals.
    TextView view = bold(context, value.toString().toUpperCase(java.util.Locale.ROOT), 12, color);
    view.setLetterSpacing(0.14f);
    view.setContentDescription(value);
    return view;
  }

  static View rule(Context context) {
    View rule = new View(context);
    rule.setBackgroundColor(HAIRLINE);
    rule.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    rule.setLayoutParams(
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1))));
    return rule;
  }

  static LinearLayout.LayoutParams lp(Context context, float topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(context, topDp);
    return params;
  }

  static LinearLayout column(Context context) {
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  static LinearLayout card(Context context) {
    LinearLayout card = column(context);
    int p = dp(context, 16);
    card.setPadding(p, p, p, p);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(SURFACE);
    bg.setCornerRadius(dp(context, 16));
    bg.setStroke(dp(context, 1), HAIRLINE);
    card.setBackground(bg);
    return card;
  }

  static GradientDrawable shape(Context context, int fill, int stroke, int strokeDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    // All shapes share a 12 dp radius. The stroke colour is ignored when strokeDp is 0 or less.
    drawable.setCornerRadius(dp(context, 12));
    if (strokeDp > 0) drawable.setStroke(dp(context, strokeDp), stroke);
    return drawable;
  }

  /**
   * Moves each channel a fifth of the way toward 255 and forces full opacity. For ACCENT 0xD98C6C:
   * red 217+7=224, green 140+23=163, blue 108+29=137, giving 0xFFE0A389.
   */
  private static int lighten(int color) {
    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
    return 0xFF000000 | ((r + (255 - r) / 5) << 16) | ((g + (255 - g) / 5) << 8) | (b + (255 - b) / 5);
  }

  static Button button(Context context, CharSequence label, int role) {
    Button button = new Button(context);
    button.setAllCaps(false);
    button.setText(label);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setTypeface(body(context, 600));
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(context, 48));
    // Both minimums are set to 48 dp: setMinHeight limits the TextView's text area and
    // setMinimumHeight limits the View itself.
    button.setMinimumHeight(dp(context, 48));
    button.setMinWidth(dp(context, 48));
    button.setMinimumWidth(dp(context, 48));
    button.setStateListAnimator(null);
    boolean ghost = role == GHOST;
    // A role outside the four codes gets the secondary fill and text colour, but no outline. A
    // ghost fill of 0 is fully transparent.
    int fill = role == PRIMARY ? ACCENT : role == DANGER ? DANGER_BG : (ghost ? 0 : SURFACE_HI);
    int textColor = role == PRIMARY ? BG : role == DANGER ? RED : TEXT;
    int pressedFill = ghost ? 0x33F6A586 : lighten(fill);
    button.setTextColor(new android.content.res.ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
        new int[] {DISABLED_FG, textColor}));
    // StateListDrawable uses the first state that matches, so disabled must come before pressed,
    // pressed before focused, and the empty set, which matches anything, must come last.
    StateListDrawable states = new StateListDrawable();
    // Estado desabilitado.
    states.addState(new int[] {-android.R.attr.state_enabled},
        shape(context, ghost ? 0 : DISABLED_BG, 0, 0));
    // A pressed ghost button shows a translucent tint with a 1 dp accent outline. Other roles show
    // their fill lightened by lighten().
    states.addState(new int[] {android.R.attr.state_pressed}, shape(context, pressedFill,
        ghost ? ACCENT : 0, ghost ? 1 : 0));
    states.addState(new int[] {android.R.attr.state_focused},
        shape(context, fill, TEXT, 2));
    // Only SECONDARY gets a 1 dp hairline outline in the normal state. PRIMARY then swaps its flat
    // fill for a vertical gradient from lighten(ACCENT) down to ACCENT.
    GradientDrawable enabled = shape(context, fill, HAIRLINE, role == SECONDARY ? 1 : 0);
    if (role == PRIMARY) {
      // Botão principal: gradiente cobre com contorno claro.
      enabled.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
      enabled.setColors(new int[] {lighten(ACCENT), ACCENT});
      enabled.setStroke(dp(context, 1), 0xFFEDAC8A);
    }
    states.addState(new int[] {}, enabled);
    button.setBackground(states);
    int inset = dp(context, 16);
    button.setPadding(inset, dp(context, 8), inset, dp(context, 8));
    button.setFocusable(true);
    return button;
  }

  /**
   * Has no label, so the description is the only name screen readers get. The icon sits at the
   * start edge and is tinted with the accent colour.
   */
  static Button iconButton(Context context, int icon, String description) {
    Button button = button(context, "", GHOST);
    button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
    button.setContentDescription(description);
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(DranonixBrand.icon(context, icon,
        android.content.res.ColorStateList.valueOf(ACCENT)), null, null, null);
    return button;
  }

  /**
   * The content starts hidden and the hint stays visible. Each tap on the header flips the content
   * between VISIBLE and GONE, then updates the spoken state and the arrow icon to match. Until the
   * first tap the header has no expanded or collapsed description.
   */
  static LinearLayout fold(Context context, String label, String hint, View content) {
    LinearLayout card = card(context);
    card.setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 8));
    Button disclosure = button(context, label, GHOST);
    disclosure.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    // Ícone 9: seta para baixo (recolhido); 10: seta para cima (expandido).
    disclosure.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
        DranonixBrand.icon(context, 9,
            android.content.res.ColorStateList.valueOf(MUTED)), null);
    card.addView(disclosure);
    card.addView(text(context, hint, 12, MUTED), lp(context, 0));
    content.setVisibility(View.GONE);
    card.addView(content, lp(context, 12));
    disclosure.setOnClickListener(v -> {
      boolean show = content.getVisibility() != View.VISIBLE;
      content.setVisibility(show ? View.VISIBLE : View.GONE);
      disclosure.setContentDescription(label + (show ? ", expandido" : ", recolhido"));
      disclosure.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
          DranonixBrand.icon(context, show ? 10 : 9,
              android.content.res.ColorStateList.valueOf(MUTED)), null);
    });
    return card;
  }

  static EditText input(Context context, String hint, int type) {
    EditText input = new EditText(context);
    input.setHint(hint);
    input.setHintTextColor(MUTED);
    input.setTextColor(TEXT);
    input.setTypeface(body(context, 500));
    input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    input.setSingleLine(true);
    input.setInputType(type);
    input.setMinHeight(dp(context, 48));
    StateListDrawable states = new StateListDrawable();
    // While focused the field draws a 2 dp accent border. Otherwise it has a 1 dp FIELD_STROKE
    // border on the same surface.
    states.addState(new int[] {android.R.attr.state_focused},
        shape(context, SURFACE, ACCENT, 2));
    states.addState(new int[] {}, shape(context, SURFACE, FIELD_STROKE, 1));
    input.setBackground(states);
    input.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
    // The hint also becomes the content description, so the field still has a spoken name after
    // text is typed.
    input.setContentDescription(hint);
    return input;
  }

  static void setLive(View view) {
    // Polite live regions announce text changes to accessibility services once they finish
    // speaking.
    view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
  }
}
