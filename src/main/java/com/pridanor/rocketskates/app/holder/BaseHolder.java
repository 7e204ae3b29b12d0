package com.pridanor.rocketskates.app.holder;

import android.content.Context;
import android.view.View;

import com.pridanor.rocketskates.app.ui.BaseApplication;

/**
 * A piece of a screen that builds its own view. The view is built in the constructor, so
 * getContentView and setData work right after new. context is set by its field initialiser,
 * before the constructor and a subclass's own field initialisers run.
 */
public abstract class BaseHolder<T> {
    protected Context context = BaseApplication.application;
    private View contentView;

    public BaseHolder() {
        contentView = initView();
    }

    public View getContentView() {
        return contentView;
    }

    public void setData(T data) {
        refreshView(data);
    }

    public abstract View initView();

    public abstract void refreshView(T data);

    /**
     * Kind of the connected skate; NONE when there is none.
     */
    public enum ConnectType {
        NONE, BL, BLS, RS, RS5
    }
}
