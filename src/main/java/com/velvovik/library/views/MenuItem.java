/*
 * An immutable value: every field is set once by the constructor and only read back through
 * getters. A PopupMenu can therefore build and style each row from it without the item changing
 * underneath.
 */
package com.velvovik.library.views;

import android.graphics.drawable.Drawable;

/**
 * One entry of a PopupMenu. layoutId picks how the row is built; backgroundRes and textColorRes
 * are -1 when the layout's own look is kept.
 */
public class MenuItem {

    private final int id;
    private final int layoutId;
    private final int type;
    private final String title;
    private final Drawable icon;
    private final int backgroundRes;
    private final int textColorRes;
    private final boolean keepOpen;

    /**
     * No argument is checked; null title or icon and any int values are stored as given.
     */
    public MenuItem(int id, int layoutId, int type, String title, Drawable icon, int backgroundRes,
                    int textColorRes, boolean keepOpen) {
        this.id = id;
        this.layoutId = layoutId;
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.backgroundRes = backgroundRes;
        this.textColorRes = textColorRes;
        this.keepOpen = keepOpen;
    }

    public int getId() {
        return id;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Compare with -1 before using this as a resource; the same goes for getTextColorRes.
     */
    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getTextColorRes() {
        return textColorRes;
    }

    public boolean isKeepOpen() {
        return keepOpen;
    }
}
