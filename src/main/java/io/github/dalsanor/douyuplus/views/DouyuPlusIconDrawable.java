/*
 * Draws a square-fitted settings-style glyph entirely with stroked lines: six thick radial spokes,
 * a ring over their inner ends, and a plus sign at the centre. Everything scales from the smaller
 * side of the bounds, so the icon stays centred and undistorted in any rectangle. The only state
 * besides the shared paint is the colour and the alpha: setIconColor and setAlpha change them, and
 * draw applies the colour to the paint on each pass with its alpha scaled by the drawable's. The
 * colour filter is stored on the paint, so it applies on top of whatever icon colour is current.
 */
package io.github.dalsanor.douyuplus.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DouyuPlusIconDrawable extends Drawable {
    private final Paint paint;
    /**
     * Default stroke colour until setIconColor is called; draw copies it into the paint on each
     * pass.
     */
    private int iconColor = Color.parseColor("#333333");
    private int alpha = 255;

    public DouyuPlusIconDrawable() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Redraw is requested only when the colour actually changes, so setting the same value
     * repeatedly costs nothing.
     */
    public void setIconColor(int color) {
        if (iconColor != color) {
            iconColor = color;
            invalidateSelf();
        }
    }

    public int getIconColor() {
        return iconColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // An empty or inverted bounds rectangle would give zero or negative sizes, so nothing is
        // drawn.
        if (width <= 0 || height <= 0) {
            return;
        }

        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Example: bounds 48 by 60 give size 48, base stroke 4.08, spoke width about 6.32, spokes
        // from radius 13.44 to 20.16, ring radius 13.92 and cross half-length 6.24.
        float size = Math.min(width, height);
        float stroke = size * 0.085f;

        paint.setColor(iconColor);
        paint.setAlpha(Color.alpha(iconColor) * alpha / 255);

        float outerRadius = size * 0.42f;
        // The spokes start at 0.28 of size, just inside the ring at 0.29, so their rounded inner
        // ends tuck under the ring stroke.
        float spokeRadius = size * 0.28f;
        paint.setStrokeWidth(stroke * 1.55f);
        for (int i = 0; i < 6; i++) {
            // Angles step by 60 degrees starting at the positive x axis; canvas y grows downward,
            // so angles advance clockwise on screen.
            double angle = Math.PI / 3.0d * i;
            float sx = cx + (float) Math.cos(angle) * spokeRadius;
            float sy = cy + (float) Math.sin(angle) * spokeRadius;
            float ex = cx + (float) Math.cos(angle) * outerRadius;
            float ey = cy + (float) Math.sin(angle) * outerRadius;
            canvas.drawLine(sx, sy, ex, ey, paint);
        }

        // The stroke width must be reset here because the spoke loop left the paint at the wider
        // spoke width.
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, size * 0.29f, paint);

        float crossHalf = size * 0.13f;
        canvas.drawLine(cx - crossHalf, cy, cx + crossHalf, cy, paint);
        canvas.drawLine(cx, cy - crossHalf, cx, cy + crossHalf, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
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
