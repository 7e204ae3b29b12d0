// Stand-in for fontify's TextView: the android.widget.TextView, inflated from layouts.
package com.danh32.fontify;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
