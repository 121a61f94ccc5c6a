/*
 * Builds the styled pieces of a settings UI in a light or a dark scheme: isDarkMode picks the
 * scheme, Palette.of returns one of two shared colour sets, and the factory methods turn those
 * colours into drawables, switches and seek bars. Sizes are given in dp and converted to pixels
 * through the context's display density by dp and dpF. The rounded-rectangle helpers are the base
 * for the ripple, switch and seek bar builders, and two private drawables draw the radio dot and
 * the chevron with a stroked paint. Palettes are immutable, so the same instance can be shared by
 * every view.
 */
package io.github.dalsanor.douyuplus.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import de.robv.android.xposed.XposedHelpers;

public final class SettingsTheme {

    private SettingsTheme() {}

    /**
     * The host app's theme utility is tried first through the module's class loader and then
     * through the host's own loader, with any failure swallowed. If neither yields a Boolean, the
     * system night-mode configuration decides, and with no context the answer is light mode.
     */
    public static boolean isDarkMode(Context host, ClassLoader moduleLoader) {
        ClassLoader[] loaders;
        // When the host loader is missing or is the module loader itself, it is tried only once.
        if (host == null || host.getClassLoader() == null || host.getClassLoader() == moduleLoader) {
            loaders = new ClassLoader[]{moduleLoader};
        } else {
            loaders = new ClassLoader[]{moduleLoader, host.getClassLoader()};
        }
        for (ClassLoader l : loaders) {
            if (l == null) continue;
            try {
                Class<?> baseThemeUtils = XposedHelpers.findClass("com.douyu.lib.theme.BaseThemeUtils", l);
                Object result = XposedHelpers.callStaticMethod(baseThemeUtils, "i");
                // A non-Boolean result, including null, falls through to the next loader instead
                // of being treated as false.
                if (result instanceof Boolean) return (Boolean) result;
            } catch (Throwable ignored) {}
        }
        if (host != null) {
            try {
                int mask = host.getResources().getConfiguration().uiMode
                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
                return mask == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            } catch (Throwable ignored) {}
        }
        // Reached when there is no context or reading the configuration threw.
        return false;
    }

    public static Palette of(boolean isDark) {
        return Palette.of(isDark);
    }

    /**
     * Rounds to the nearest pixel; for example, 0.5 dp at density 1.5 gives 0.75 and rounds to 1,
     * while at density 0.75 it gives 0.375 and rounds to 0.
     */
    public static int dp(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static float dpF(Context ctx, float dp) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * A radius or stroke width of zero or less leaves that property unset, so passing 0 yields
     * plain square corners or no border.
     */
    public static GradientDrawable roundedRect(int color, float radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        if (radiusPx > 0) d.setCornerRadius(radiusPx);
        if (strokeWidthPx > 0) d.setStroke(strokeWidthPx, strokeColor);
        return d;
    }

    /**
     * The radii array follows GradientDrawable's layout of eight values, one x and y pair per
     * corner; null keeps square corners.
     */
    public static GradientDrawable radiiRect(int color, float[] radiiPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        if (radiiPx != null) d.setCornerRadii(radiiPx);
        if (strokeWidthPx > 0) d.setStroke(strokeWidthPx, strokeColor);
        return d;
    }

    /**
     * The opaque white mask only defines the shape the ripple is clipped to, so the ripple stays
     * inside the same rounded corners as the solid fill.
     */
    public static Drawable rippleRoundedRect(int solidColor, int rippleColor, float radiusPx) {
        GradientDrawable content   = roundedRect(solidColor, radiusPx, 0, 0);
        GradientDrawable maskShape = roundedRect(0xFFFFFFFF,  radiusPx, 0, 0);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, maskShape);
    }

    /**
     * With no content layer, only the ripple is drawn, clipped to the rounded mask, so it can sit
     * over a background supplied elsewhere.
     */
    public static Drawable rippleOverlay(int rippleColor, float radiusPx) {
        GradientDrawable maskShape = roundedRect(0xFFFFFFFF, radiusPx, 0, 0);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, maskShape);
    }

    /**
     * The mask has radius 0, so the ripple covers the full rectangle whatever shape the background
     * has.
     */
    public static Drawable rippleWithBackground(Drawable background, int rippleColor) {
        GradientDrawable maskShape = roundedRect(0xFFFFFFFF, 0, 0, 0);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), background, maskShape);
    }

    /**
     * Builds a 44 by 24 dp pill switch; the 12 dp radius is half the track height, which fully
     * rounds the ends.
     */
    public static Switch createStyledSwitch(Context ctx, Palette p) {
        int w     = dp(ctx, 44);
        int h     = dp(ctx, 24);

        GradientDrawable trackOn = roundedRect(p.switchTrackOn, dpF(ctx, 12), 0, 0);
        trackOn.setSize(w, h);
        GradientDrawable trackOff = roundedRect(p.switchTrackOff, dpF(ctx, 12), 0, 0);
        trackOff.setSize(w, h);
        StateListDrawable trackSelector = new StateListDrawable();
        trackSelector.addState(new int[]{android.R.attr.state_checked}, trackOn);
        // The empty state set matches every state, so it must be added after the checked state,
        // because a StateListDrawable uses the first state that matches.
        trackSelector.addState(new int[]{}, trackOff);

        int thumbSize = dp(ctx, 18);
        int thumbInset = dp(ctx, 3);
        // Only the light palette gets a thin translucent border so the white thumb stays visible
        // on a pale track; the max keeps it at least one pixel on low-density screens.
        int thumbBorder = p.isDark ? 0 : Math.max(1, dp(ctx, 0.5f));
        GradientDrawable thumbOn = new GradientDrawable();
        thumbOn.setShape(GradientDrawable.OVAL);
        thumbOn.setColor(p.switchThumbOn);
        thumbOn.setSize(thumbSize, thumbSize);
        if (thumbBorder > 0) thumbOn.setStroke(thumbBorder, 0x18000000);
        GradientDrawable thumbOff = new GradientDrawable();
        thumbOff.setShape(GradientDrawable.OVAL);
        thumbOff.setColor(p.switchThumbOff);
        thumbOff.setSize(thumbSize, thumbSize);
        if (thumbBorder > 0) thumbOff.setStroke(thumbBorder, 0x18000000);
        StateListDrawable thumbSelector = new StateListDrawable();
        // An 18 dp thumb inset by 3 dp on every side has an intrinsic size of 24 dp, matching the
        // track height, so the thumb sits centred inside the pill.
        thumbSelector.addState(new int[]{android.R.attr.state_checked}, new InsetDrawable(thumbOn, thumbInset));
        thumbSelector.addState(new int[]{}, new InsetDrawable(thumbOff, thumbInset));

        Switch sw = new Switch(ctx);
        sw.setShowText(false);
        sw.setText("");
        // Clearing the tints stops the theme's switch colours from recolouring the palette
        // drawables set just below.
        sw.setThumbTintList(null);
        sw.setTrackTintList(null);
        sw.setThumbDrawable(thumbSelector);
        sw.setTrackDrawable(trackSelector);
        sw.setSwitchMinWidth(w);
        sw.setMinimumWidth(0);
        sw.setMinimumHeight(0);
        sw.setPadding(0, 0, 0, 0);
        return sw;
    }

    public static SeekBar createStyledSeekBar(Context ctx, Palette p) {
        int trackH   = dp(ctx, 4);
        int thumbSz  = dp(ctx, 16);

        GradientDrawable bg = roundedRect(p.switchTrackOff, dpF(ctx, 2), 0, 0);
        // Width MATCH_PARENT is -1, which leaves these layers without an intrinsic width so they
        // stretch to the bar; only the 4 dp height is fixed.
        bg.setSize(ViewGroup.LayoutParams.MATCH_PARENT, trackH);
        GradientDrawable fg = roundedRect(p.accent, dpF(ctx, 2), 0, 0);
        fg.setSize(ViewGroup.LayoutParams.MATCH_PARENT, trackH);
        // The accent layer is clipped from the start edge in proportion to the drawable's level,
        // so the seek bar reveals exactly the filled part of the track.
        ClipDrawable clipped = new ClipDrawable(fg, Gravity.START, ClipDrawable.HORIZONTAL);

        LayerDrawable trackDrawable = new LayerDrawable(new Drawable[]{bg, clipped});
        // These ids are how the SeekBar finds the background and the progress layer whose level it
        // updates.
        trackDrawable.setId(0, android.R.id.background);
        trackDrawable.setId(1, android.R.id.progress);
        // Fixed layer heights with vertical centring keep the track 4 dp thick in the middle, even
        // though the view is taller because of the thumb and padding.
        trackDrawable.setLayerHeight(0, trackH);
        trackDrawable.setLayerGravity(0, Gravity.CENTER_VERTICAL);
        trackDrawable.setLayerHeight(1, trackH);
        trackDrawable.setLayerGravity(1, Gravity.CENTER_VERTICAL);

        int border = dp(ctx, 2);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(0xFFFFFFFF);
        thumb.setSize(thumbSz, thumbSz);
        thumb.setStroke(border, p.accent);

        SeekBar sb = new SeekBar(ctx);
        sb.setSplitTrack(false);
        sb.setProgressTintList(null);
        sb.setProgressBackgroundTintList(null);
        sb.setThumbTintList(null);
        sb.setProgressDrawable(trackDrawable);
        sb.setThumb(thumb);
        // Example: a 16 dp thumb gives an 8 dp offset and 8 dp side padding, so at 0 and at
        // maximum progress the thumb's centre lands on the track end without being clipped.
        sb.setThumbOffset(thumbSz / 2);
        int vpad = dp(ctx, 6);
        sb.setPadding(thumbSz / 2, vpad, thumbSz / 2, vpad);
        return sb;
    }

    /**
     * Selected dots get a thicker ring in the accent colour plus a filled centre; unselected ones
     * show only a thinner muted ring.
     */
    public static Drawable createRadioDotDrawable(Context ctx, Palette p, boolean selected) {
        int sizePx = dp(ctx, 20);
        float strokePx = dpF(ctx, selected ? 2f : 1.5f);
        int ringColor = selected ? p.accent : p.textMuted;
        int dotColor = p.accent;
        return new RadioDotDrawable(sizePx, strokePx, ringColor, dotColor, selected);
    }

    /**
     * Returns a 14 dp stroked chevron pointing up or down in one fixed colour.
     */
    public static Drawable createChevronDrawable(Context ctx, int color, boolean up) {
        int sizePx = dp(ctx, 14);
        float strokePx = dpF(ctx, 1.6f);
        return new ChevronDrawable(sizePx, strokePx, color, up);
    }

    /**
     * Draws a single open V path centred in its bounds; the path object is reused and reset on
     * each draw.
     */
    private static final class ChevronDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int sizePx;
        private final boolean up;

        ChevronDrawable(int sizePx, float strokePx, int color, boolean up) {
            this.sizePx = sizePx;
            this.up = up;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokePx);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
        }

        @Override
        public int getIntrinsicWidth() {
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float size = Math.min(b.width(), b.height());
            if (size <= 0) {
                return;
            }

            // Example: at 14 dp and density 2, size is 28 px, so the arms reach 7.84 px to each
            // side and the tip is 3.92 px above or below centre.
            float arm = size * 0.28f;
            float rise = size * 0.14f;
            path.reset();
            // Up places the tip above the centre with both ends below it; down mirrors this
            // vertically.
            if (up) {
                path.moveTo(cx - arm, cy + rise);
                path.lineTo(cx, cy - rise);
                path.lineTo(cx + arm, cy + rise);
            } else {
                path.moveTo(cx - arm, cy - rise);
                path.lineTo(cx, cy + rise);
                path.lineTo(cx + arm, cy - rise);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws a stroked ring and, when selected, a filled inner dot from one shared paint.
     */
    private static final class RadioDotDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int sizePx;
        private final float strokePx;
        private final int ringColor;
        private final int dotColor;
        private final boolean selected;

        RadioDotDrawable(int sizePx, float strokePx, int ringColor, int dotColor, boolean selected) {
            this.sizePx = sizePx;
            this.strokePx = strokePx;
            this.ringColor = ringColor;
            this.dotColor = dotColor;
            this.selected = selected;
        }

        @Override
        public int getIntrinsicWidth() {
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // Subtracting the whole stroke width keeps the ring inside the bounds; for example, 40
            // px bounds and a 4 px stroke give r = 16 and a dot of radius 8.64.
            float r = Math.min(b.width(), b.height()) * 0.5f - strokePx;
            if (r <= 0) {
                return;
            }

            // The style is set back to stroke on every draw because the previous selected draw
            // left the shared paint on fill.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokePx);
            paint.setColor(ringColor);
            canvas.drawCircle(cx, cy, r, paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(dotColor);
                canvas.drawCircle(cx, cy, r * 0.54f, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * An immutable colour set; only the two private instances below exist, and of returns one of
     * them rather than allocating.
     */
    public static final class Palette {
        public final boolean isDark;
        public final int dialogBg;
        public final int headerBg;

        public final int cardBg;
        public final int cardStroke;
        public final int entryRowBg;

        public final int sectionTitle;
        public final int textPrimary;
        public final int textSecondary;
        public final int textMuted;
        public final int divider;

        public final int accent;
        public final int accentPressed;
        public final int accentSoftBg;
        public final int secondaryBtnBg;
        public final int secondaryBtnText;
        public final int ripple;

        /**
         * The on and off thumb colours are the same in the light set, where the border added in
         * createStyledSwitch separates the thumb from the track instead.
         */
        public final int switchTrackOn;
        public final int switchTrackOff;
        public final int switchThumbOn;
        public final int switchThumbOff;

        public final int chipBg;
        public final int chipText;
        public final int closeBtnBg;
        public final int closeBtnIcon;

        private Palette(
                boolean isDark,
                int dialogBg, int headerBg,
                int cardBg, int cardStroke, int entryRowBg,
                int sectionTitle, int textPrimary, int textSecondary, int textMuted, int divider,
                int accent, int accentPressed, int accentSoftBg,
                int secondaryBtnBg, int secondaryBtnText, int ripple,
                int switchTrackOn, int switchTrackOff, int switchThumbOn, int switchThumbOff,
                int chipBg, int chipText, int closeBtnBg, int closeBtnIcon) {
            this.isDark = isDark;
            this.dialogBg = dialogBg;
            this.headerBg = headerBg;
            this.cardBg = cardBg;
            this.cardStroke = cardStroke;
            this.entryRowBg = entryRowBg;
            this.sectionTitle = sectionTitle;
            this.textPrimary = textPrimary;
            this.textSecondary = textSecondary;
            this.textMuted = textMuted;
            this.divider = divider;
            this.accent = accent;
            this.accentPressed = accentPressed;
            this.accentSoftBg = accentSoftBg;
            this.secondaryBtnBg = secondaryBtnBg;
            this.secondaryBtnText = secondaryBtnText;
            this.ripple = ripple;
            this.switchTrackOn = switchTrackOn;
            this.switchTrackOff = switchTrackOff;
            this.switchThumbOn = switchThumbOn;
            this.switchThumbOff = switchThumbOff;
            this.chipBg = chipBg;
            this.chipText = chipText;
            this.closeBtnBg = closeBtnBg;
            this.closeBtnIcon = closeBtnIcon;
        }

        public static Palette of(boolean isDark) {
            return isDark ? DARK : LIGHT;
        }
    }

    /**
     * The light set; accentSoftBg reuses the accent's RGB at low alpha, and the ripple is
     * translucent black so it darkens whatever lies under it.
     */
    private static final Palette LIGHT = new Palette(
            /* isDark            */ false,

            /* dialogBg          */ 0xFFF4F5F7,
            /* headerBg          */ 0xFFFFFFFF,

            /* cardBg            */ 0xFFFFFFFF,
            /* cardStroke        */ 0xFFEAECEF,
            /* entryRowBg        */ 0xFFFFFFFF,

            /* sectionTitle      */ 0xFF6E7480,
            /* textPrimary       */ 0xFF1D2129,
            /* textSecondary     */ 0xFF78808C,
            /* textMuted         */ 0xFF9BA3AF,
            /* divider           */ 0xFFEEF0F3,

            /* accent            */ 0xFFFF5D23,
            /* accentPressed     */ 0xFFE64E18,
            /* accentSoftBg      */ 0x1AFF5D23,
            /* secondaryBtnBg    */ 0xFFEDEFF2,
            /* secondaryBtnText  */ 0xFF3B414D,
            /* ripple            */ 0x1A000000,

            /* switchTrackOn     */ 0xFFFF5D23,
            /* switchTrackOff    */ 0xFFD2D6DE,
            /* switchThumbOn     */ 0xFFFFFFFF,
            /* switchThumbOff    */ 0xFFFFFFFF,

            /* chipBg            */ 0xFFF1F3F6,
            /* chipText          */ 0xFF5A6270,
            /* closeBtnBg        */ 0xFFF0F2F5,
            /* closeBtnIcon      */ 0xFF5A6270
    );

    /**
     * The dark set; here the ripple is translucent white to lighten surfaces, and the off thumb is
     * greyer than the on thumb because dark switches get no thumb border.
     */
    private static final Palette DARK = new Palette(
            /* isDark            */ true,

            /* dialogBg          */ 0xFF121316,
            /* headerBg          */ 0xFF1B1D22,

            /* cardBg            */ 0xFF1C1E24,
            /* cardStroke        */ 0xFF292C35,
            /* entryRowBg        */ 0xFF1E1F24,

            /* sectionTitle      */ 0xFF8E95A5,
            /* textPrimary       */ 0xFFF0F2F5,
            /* textSecondary     */ 0xFF969DA9,
            /* textMuted         */ 0xFF6E7582,
            /* divider           */ 0xFF282B33,

            /* accent            */ 0xFFFF6D38,
            /* accentPressed     */ 0xFFE55A27,
            /* accentSoftBg      */ 0x26FF6D38,
            /* secondaryBtnBg    */ 0xFF282B33,
            /* secondaryBtnText  */ 0xFFD8DCE3,
            /* ripple            */ 0x24FFFFFF,

            /* switchTrackOn     */ 0xFFFF6D38,
            /* switchTrackOff    */ 0xFF3A3F4B,
            /* switchThumbOn     */ 0xFFFFFFFF,
            /* switchThumbOff    */ 0xFFC9CFD9,

            /* chipBg            */ 0xFF262932,
            /* chipText          */ 0xFFB0B7C3,
            /* closeBtnBg        */ 0xFF262932,
            /* closeBtnIcon      */ 0xFFB8BFC9
    );
}
