// Stand-in for charter's CharterYLabels: a view drawing its labels in a column, the first at the
// bottom and the last at the top.
package com.hrules.charter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CharterYLabels extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] values = new String[0];

    public CharterYLabels(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffbbbbbb);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = -paint.ascent(), bottom = getHeight() - paint.descent();
        for (int i = 0; i < values.length; i++) {
            float y = values.length > 1 ? bottom - i * (bottom - top) / (values.length - 1) : bottom;
            canvas.drawText(values[i], 0, y, paint);
        }
    }
}
