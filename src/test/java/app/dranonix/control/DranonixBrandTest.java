/*
 * Checks by rendering to a bitmap that DranonixBrand's tabs and icons change colour with their
 * state. A tab goes from Ui.MUTED to Ui.ACCENT and gains a background when selected. An icon
 * follows the enabled or disabled row of its ColorStateList. Both tests read colours through
 * pillColor, which draws the drawable, so they need the native graphics mode set on the class.
 */
package app.dranonix.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The states DranonixBrand switches: selected navigation and a disabled tint. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DranonixBrandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void navigationShowsItsSelectedState() {
        Button tab = DranonixBrand.navigation(context, "Música", 1);
        assertEquals(Ui.MUTED, tab.getCurrentTextColor());
        assertNull(tab.getBackground());
        DranonixBrand.selectNavigation(tab, true);
        assertEquals(Ui.ACCENT, tab.getCurrentTextColor());
        assertNotNull(tab.getBackground());
        // Index 1 of the relative compound drawables is the top one, the icon drawn above the
        // tab's label.
        assertEquals(Ui.ACCENT, pillColor(tab.getCompoundDrawablesRelative()[1]));
        DranonixBrand.selectNavigation(tab, false);
        assertEquals(Ui.MUTED, pillColor(tab.getCompoundDrawablesRelative()[1]));
    }

    @Test public void iconsFollowADisabledTint() {
        // A negative attribute matches only when state_enabled is absent. An empty state therefore
        // takes the first colour, while an enabled state falls through to the empty wildcard row
        // and gets Ui.ACCENT.
        ColorStateList tint = new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
                new int[] {0xFF8F8276, Ui.ACCENT});
        Drawable icon = DranonixBrand.icon(context, 5, tint);
        assertTrue(icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0);
        assertTrue(icon.isStateful());
        // setState returns true only when the drawable's look changes, which proves the tint
        // reacts to the enabled flag.
        assertTrue(icon.setState(new int[] {android.R.attr.state_enabled}));
        assertEquals(Ui.ACCENT, pillColor(icon));
        assertTrue(icon.setState(new int[] {}));
        assertEquals(0xFF8F8276, pillColor(icon));
        // Each call must give its own drawable, so state set on one icon cannot reach another.
        assertNotEquals(icon, DranonixBrand.icon(context, 5, tint));
    }

    /** The colour of the pill just above its word. */
    private static int pillColor(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        // Samples the horizontal centre two pixels below the top edge, where the pill sits.
        return bitmap.getPixel(bitmap.getWidth() / 2, 2);
    }
}
