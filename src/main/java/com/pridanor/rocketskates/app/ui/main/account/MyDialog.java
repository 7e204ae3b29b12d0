package com.pridanor.rocketskates.app.ui.main.account;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An AlertDialog that can be made with a theme of the caller's choice.
 */
public class MyDialog extends AlertDialog {

    public MyDialog(Context context, int theme) {
        super(context, theme);
    }
}
