package com.pridanor.rocketskates.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Sets up the screen's views. Screens that override it call it themselves from onCreate.
     */
    protected void initViews(Bundle savedInstanceState) {
    }
}
