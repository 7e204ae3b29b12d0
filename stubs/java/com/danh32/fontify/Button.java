// Stand-in for fontify's Button: the android.widget.Button, inflated from layouts.
package com.danh32.fontify;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
