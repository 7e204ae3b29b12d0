// Stand-in for fontify's Switch: the android.widget.Switch, inflated from layouts.
package com.danh32.fontify;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
