/*
 * Tests SettingsTheme and DouyuPlusIconDrawable under native graphics so that pixels can be read
 * back. Dark mode follows the host's choice when it has made one and the system night qualifier
 * otherwise. The other cases check the styled switch's width and track colours, and the gear
 * icon's colour, alpha and drawing in empty bounds.
 */
package io.github.dalsanor.douyuplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Switch;

import com.douyu.lib.theme.BaseThemeUtils;

import io.github.dalsanor.douyuplus.views.DouyuPlusIconDrawable;
import io.github.dalsanor.douyuplus.views.SettingsTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClassLoader loader = getClass().getClassLoader();

    @Test
    @Config(qualifiers = "night")
    public void themeFollowsTheHostThenTheSystemNightMode() {
        // null means the host has made no choice, so the night qualifier decides.
        BaseThemeUtils.night = null;
        assertTrue(SettingsTheme.isDarkMode(app, loader));
        assertSame(SettingsTheme.Palette.of(true), SettingsTheme.of(true));
        assertTrue(SettingsTheme.of(true).isDark);
        // A null context gives light mode.
        assertFalse(SettingsTheme.isDarkMode(null, loader));
        // The host's false overrides the system night qualifier.
        BaseThemeUtils.night = false;
        assertFalse(SettingsTheme.isDarkMode(app, loader));
        // Reset because the static field outlives this test.
        BaseThemeUtils.night = null;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void styledSwitchShowsTheTrackOfItsStateAtTheScreensDensity() {
        SettingsTheme.Palette light = SettingsTheme.of(false);
        Switch sw = SettingsTheme.createStyledSwitch(app, light);
        // 88 px at xhdpi, density 2, is 44 dp.
        assertEquals(88, sw.getSwitchMinWidth());
        sw.setChecked(true);
        // getCurrent returns the track drawable for the current checked state.
        assertEquals(light.switchTrackOn, ((GradientDrawable) sw.getTrackDrawable().getCurrent()).getColor().getDefaultColor());
        sw.setChecked(false);
        assertEquals(light.switchTrackOff, ((GradientDrawable) sw.getTrackDrawable().getCurrent()).getColor().getDefaultColor());
    }

    @Test
    public void gearDrawsInItsColourAndAlphaAndNothingInEmptyBounds() {
        DouyuPlusIconDrawable gear = new DouyuPlusIconDrawable();
        gear.setIconColor(0xFFFF0000);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        gear.setBounds(0, 0, 48, 48);
        gear.draw(new Canvas(bitmap));
        // The centre pixel is drawn in the icon colour, while the corner stays transparent.
        assertEquals(0xFFFF0000, bitmap.getPixel(24, 24));
        assertEquals(0, bitmap.getPixel(0, 0));

        Bitmap faded = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        gear.setAlpha(0x80);
        gear.draw(new Canvas(faded));
        // Setting alpha to 0x80 gives a drawn pixel alpha 0x80.
        assertEquals(0x80, Color.alpha(faded.getPixel(24, 38)));

        Bitmap empty = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // Zero-width bounds draw nothing.
        gear.setBounds(24, 24, 24, 48);
        gear.draw(new Canvas(empty));
        assertEquals(0, empty.getPixel(24, 30));
    }
}
