/*
 * Draws a dimmed layer with a rounded hole around a target view, with centred text below or above
 * the hole, and turns a tap into one call of the current dismiss callback. show stores the target,
 * message and callback and makes the view visible. hide clears them and takes the view out of
 * layout. HelpUtils drives it one step at a time: each dismiss callback calls show for the next
 * step, or hide after the last.
 */
package ai.ixritra.aibooks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An overlay that dims the screen except for a spotlight on one view, with a message under (or above) it. A tap
 * dismisses the current spotlight.
 */
public class SpotLightView extends View {
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();
    private View target;
    private String message;
    private Runnable onDismiss;

    public SpotLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(190, 0, 0, 0));
        textPaint.setColor(Color.WHITE);
        // 16sp is turned into pixels with the scaled density, so the text follows the user's font
        // size setting.
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        // The view stays hidden until show is called.
        setVisibility(GONE);
    }

    /** Spotlights the target with the message; onDismiss runs when the user taps. */
    public void show(View target, String message, Runnable onDismiss) {
        this.target = target;
        this.message = message;
        this.onDismiss = onDismiss;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        target = null;
        onDismiss = null;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no target, before show or after hide, nothing is drawn.
        if (target == null) {
            return;
        }
        int[] own = new int[2];
        int[] other = new int[2];
        // Both positions are window coordinates. Subtracting this view's own position puts the
        // hole in this view's coordinates: a target at (100, 300) with this view at (0, 50) gives
        // a hole from (100 - pad, 250 - pad).
        getLocationInWindow(own);
        target.getLocationInWindow(other);
        // pad is 8dp in pixels. It widens the hole on every side and also serves as the corner
        // radius, the text gap and half the side margin.
        float pad = 8 * getResources().getDisplayMetrics().density;
        hole.set(other[0] - own[0] - pad, other[1] - own[1] - pad,
                other[0] - own[0] + target.getWidth() + pad, other[1] - own[1] + target.getHeight() + pad);
        Path path = new Path();
        // With the EVEN_ODD fill, the area covered by both shapes stays unpainted, so the rounded
        // rectangle becomes a clear hole in the full-view dim.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addRoundRect(hole, pad, pad, Path.Direction.CW);
        canvas.drawPath(path, dimPaint);

        // The text width leaves 2*pad on each side, matching the translate below. Math.max keeps
        // the width at least 1 when the view is narrower than 4*pad, for example before layout.
        int width = (int) (getWidth() - 4 * pad);
        StaticLayout text = StaticLayout.Builder.obtain(message, 0, message.length(), textPaint, Math.max(width, 1))
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        // The text goes pad below the hole. If it would run past the bottom it moves above the
        // hole instead, with no further check that it fits there.
        float top = hole.bottom + pad;
        if (top + text.getHeight() > getHeight()) {
            top = hole.top - pad - text.getHeight();
        }
        canvas.save();
        canvas.translate(2 * pad, top);
        text.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // Every touch is consumed, so views beneath the overlay receive none while it is shown.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // onDismiss is cleared before it runs. A second tap therefore cannot run the same step
        // twice, and a callback that calls show sets a new onDismiss that is kept.
        Runnable dismiss = onDismiss;
        if (dismiss != null) {
            onDismiss = null;
            dismiss.run();
        }
        return true;
    }
}
