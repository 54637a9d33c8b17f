/*
 * Paints a decorative background: faded white arc rings around a point near the top-left of the
 * bounds, plus one filled circle near the bottom-right. The large flag picks four wider rings and
 * a bigger circle, the small variant three rings. Every size goes through ui.dpToPx, so the
 * pattern scales with screen density.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ArcWaveDrawable extends Drawable {
    public final Paint paint = new Paint(1);
    public final ThemeLayoutHelper ui;
    public final boolean large;

    public ArcWaveDrawable(ThemeLayoutHelper ui, boolean large) {
        this.ui = ui;
        this.large = large;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float centerX = bounds.left + this.ui.dpToPx(this.large ? 30.0F : 20.0F);
        float centerY = bounds.top + this.ui.dpToPx(this.large ? 10.0F : 0.0F);
        // Only the first radiiDp.length alphas are read, so the small variant never uses 10. For
        // large ring 0 the radius is 70 dp, the arc box spans the centre ±70 dp, the stroke is 16
        // dp and the alpha is 26.
        float[] radiiDp = this.large ? new float[]{70.0F, 120.0F, 170.0F, 220.0F} : new float[]{60.0F, 105.0F, 150.0F};
        int[] alphas = {26, 20, 14, 10};
        for (int i = 0; i < radiiDp.length; i++) {
            Paint paint = this.paint;
            ThemeLayoutHelper ui = this.ui;
            paint.setStrokeWidth(ui.dpToPx(this.large ? 16.0F : 12.0F));
            paint.setAlpha(alphas[i]);
            float radius = ui.dpToPx(radiiDp[i]);
            // Android measures angles clockwise from three o'clock, so each arc runs from -10° to
            // 110°, sweeping down and right from the centre. useCenter false draws only the curved
            // stroke.
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), -10.0F, 120.0F, false, paint);
        }
        Paint dot = new Paint(1);
        dot.setColor(-3562148);
        // This is set after setColor so that it replaces the colour's own alpha.
        dot.setAlpha(80);
        float dotX = bounds.right - this.ui.dpToPx(36.0F);
        float dotY = bounds.bottom - this.ui.dpToPx(30.0F);
        canvas.drawCircle(dotX, dotY, this.ui.dpToPx(this.large ? 46.0F : 26.0F), dot);
    }

    /**
     * Drawable-level alpha and colour filters are ignored, and only the paint alphas above apply.
     */
    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
