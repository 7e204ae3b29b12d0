// Stand-in for charter's CharterXLabels: a view drawing its labels in a row, one per equal slot,
// or spread from edge to edge when the edges are sticky.
package com.hrules.charter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CharterXLabels extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] values = new String[0];
    private boolean stickyEdges;

    public CharterXLabels(Context context, AttributeSet attrs) {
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

    public void setStickyEdges(boolean stickyEdges) {
        this.stickyEdges = stickyEdges;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < values.length; i++) {
            float width = paint.measureText(values[i]);
            float x;
            if (stickyEdges && values.length > 1) {
                // the first label starts at the left edge, the last ends at the right edge
                x = i * (getWidth() - width) / (values.length - 1);
            } else {
                x = (i + 0.5f) * getWidth() / values.length - width / 2;
            }
            canvas.drawText(values[i], x, y, paint);
        }
    }
}
