/*
 * A reusable row view that inflates account_edit_item into itself, with a fixed label on the left
 * and an editable field on the right. Both texts can come from the RichItem XML attributes when
 * the row is inflated, or be set later through the two setters.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridanor.rocketskates.app.R;

public class RichItem extends RelativeLayout {


    private TextView tv_left;
    private EditText et_right;


    public RichItem(Context context) {
        this(context, null);
    }

    public RichItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this layout makes the inflated row the view's own children, so findViewById
        // on this finds both widgets.
        LayoutInflater.from(context).inflate(R.layout.account_edit_item, this, true);
        tv_left = (TextView) findViewById(R.id.tv_left);
        et_right = (EditText) findViewById(R.id.et_right);
        init(context, attrs);
    }

    /**
     * Index 0 of the styleable holds the left label and index 1 holds the right text; empty or
     * missing values keep the layout's own text.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RichItem);
        String left = a.getString(0);
        if (!TextUtils.isEmpty(left)) {
            tv_left.setText(left);
        }
        String right = a.getString(1);
        if (!TextUtils.isEmpty(right)) {
            et_right.setText(right);
        }
        // The TypedArray is recycled once both values have been read.
        a.recycle();
    }

    /**
     * A null or empty argument clears the label to an empty string.
     */
    public void setLeftText(String left) {
        if (!TextUtils.isEmpty(left)) {
            tv_left.setText(left);
        } else {
            tv_left.setText("");
        }
    }

    /**
     * A null or empty argument clears the field to an empty string.
     */
    public void setRightText(String right) {
        if (!TextUtils.isEmpty(right)) {
            et_right.setText(right);
        } else {
            et_right.setText("");
        }
    }


}
