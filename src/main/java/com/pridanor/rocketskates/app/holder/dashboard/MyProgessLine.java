package com.pridanor.rocketskates.app.holder.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pridanor.rocketskates.app.R;

/**
 * A horizontal progress line: the track across the whole width, the progress from the left.
 */
public class MyProgessLine extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float percent;

    public MyProgessLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows percent (0 to 100) of the line as done.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.dark_item));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(getResources().getColor(R.color.accent));
        canvas.drawRect(0, 0, getWidth() * percent / 100, getHeight(), paint);
    }
}
