/*
 * Draws a circular gauge. onDraw paints a full background ring, then an accent arc sized by
 * progress over max. setMax and setProgress redraw at once. setAnimation drives setProgress
 * through a ValueAnimator, and stopAnimation cancels the animator in flight.
 */
package com.pridanor.rocketskates.app.ui.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pridanor.rocketskates.app.R;

/**
 * A round gauge: a ring whose arc, from the top clockwise, shows progress out of max.
 */
public class BatteryProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private ValueAnimator animator;

    public BatteryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Moves the arc from where it stands to target in one second.
     */
    public void setAnimation(int target) {
        // The previous animator is cancelled first, so two animators do not feed setProgress at
        // the same time.
        stopAnimation();
        // Starts from the current progress. For example, 40 to 80 steps through the ints in
        // between over 1000 ms.
        animator = ValueAnimator.ofInt(progress, target).setDuration(1000);
        animator.addUpdateListener(animation -> setProgress((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * Stops a running animation where it is.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side, so 120 px gives 10. The oval is inset by
        // half the stroke so the ring stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(getResources().getColor(R.color.dark_item));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.accent));
        // The sweep starts at -90 degrees, the top. A progress of 25 with max 100 gives 90
        // degrees, a quarter ring.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
