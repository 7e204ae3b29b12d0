/*
 * A TextView that only passes its context and attributes to the platform TextView.
 */
package com.pridanor.rocketskates.app.ui.main.about;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RichText extends TextView {

    public RichText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
