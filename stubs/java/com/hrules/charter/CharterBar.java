// Stand-in for charter's CharterBar: a view drawing one bar per value, scaled to the largest value,
// each over a background bar of full height.
package com.hrules.charter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CharterBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] values = new float[0];
    private int[] colors = {0xff808080};
    private int[] colorsBackground = {0x00000000};
    private float barMargin;

    public CharterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float[] getValues() {
        return values;
    }

    public void setValues(float[] values) {
        this.values = values;
        invalidate();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setColorsBackground(int[] colorsBackground) {
        this.colorsBackground = colorsBackground;
        invalidate();
    }

    public void setBarMargin(float barMargin) {
        this.barMargin = barMargin;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (values.length == 0) return;
        float max = 0;
        for (float v : values) max = Math.max(max, v);
        float slot = (float) getWidth() / values.length;
        float bottom = getHeight();
        for (int i = 0; i < values.length; i++) {
            float left = i * slot + barMargin / 2, right = (i + 1) * slot - barMargin / 2;
            paint.setColor(colorsBackground[i % colorsBackground.length]);
            canvas.drawRect(left, 0, right, bottom, paint);
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect(left, max > 0 ? bottom * (1 - values[i] / max) : bottom, right, bottom, paint);
        }
    }
}
