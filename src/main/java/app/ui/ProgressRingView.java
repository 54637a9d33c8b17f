/*
 * Draws a circular progress ring with two centred lines of text. The constructor sizes the strokes
 * and text through the helper's dp conversion and fonts. onDraw fits a full track circle inside
 * the view, draws a rounded progress arc over it, then draws primaryText and secondaryText around
 * the centre. Callers set progress and both texts as plain fields, so nothing redraws until they
 * ask the view to.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class ProgressRingView extends View {
  public final Paint trackPaint;
  public final Paint progressPaint;
  public final Paint primaryTextPaint;
  public final Paint secondaryTextPaint;
  public final RectF bounds;
  public String primaryText;
  public String secondaryText;
  /**
   * A fraction of a full turn: 0.25 sweeps 90 degrees. Values at or below 0 draw no arc, and
   * values above 1 are not clamped.
   */
  public float progress;

  public ProgressRingView(ThemeLayoutHelper helper) {
    super(helper.activity);

    trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    primaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    secondaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bounds = new RectF();
    primaryText = "";
    secondaryText = "";

    float strokeWidth = helper.dpToPx(9.0f);

    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(strokeWidth);
    trackPaint.setColor(ThemeLayoutHelper.dividerColor);

    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(strokeWidth);
    progressPaint.setStrokeCap(Paint.Cap.ROUND);
    progressPaint.setColor(0xFFC9A55C);

    primaryTextPaint.setTypeface(helper.typefaceBold);
    primaryTextPaint.setColor(ThemeLayoutHelper.textColor);
    primaryTextPaint.setTextAlign(Paint.Align.CENTER);
    primaryTextPaint.setTextSize(helper.dpToPx(26.0f));

    secondaryTextPaint.setTypeface(helper.typefaceRegular);
    secondaryTextPaint.setColor(ThemeLayoutHelper.mutedTextColor);
    secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
    secondaryTextPaint.setTextSize(helper.dpToPx(11.5f));
  }

  public final void onDraw(Canvas canvas) {
    // Insetting by half the stroke plus 2px keeps the stroke from being clipped at the edges: an
    // 18px stroke gives an inset of 11px.
    float inset = (trackPaint.getStrokeWidth() / 2.0f) + 2.0f;

    RectF arcBounds = bounds;

    arcBounds.set(
        inset,
        inset,
        getWidth() - inset,
        getHeight() - inset);

    // The bounds follow width and height, so on a non-square view both the track and the arc are
    // ellipses.
    canvas.drawArc(
        arcBounds,
        0.0f,
        360.0f,
        false,
        trackPaint);

    if (progress > 0.0f) {
      // Starts at -90 degrees, the top, and sweeps clockwise in proportion to progress.
      canvas.drawArc(
          arcBounds,
          -90.0f,
          progress * 360.0f,
          false,
          progressPaint);
    }

    float centerY = getHeight() / 2.0f;

    // Shifting the baseline down by 0.22 of the text size makes the primary text look vertically
    // centred: at 52px that is 11.44px.
    canvas.drawText(
        primaryText,
        getWidth() / 2.0f,
        centerY + (primaryTextPaint.getTextSize() * 0.22f),
        primaryTextPaint);

    // The secondary baseline sits 1.45 times its own text size below the primary baseline, so the
    // two lines don't overlap.
    canvas.drawText(
        secondaryText,
        getWidth() / 2.0f,
        centerY
            + (primaryTextPaint.getTextSize() * 0.22f)
            + (secondaryTextPaint.getTextSize() * 1.45f),
        secondaryTextPaint);
  }
}
