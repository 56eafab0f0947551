/*
 * A plain holder whose title and icon PopupMenuWindow reads; context is used only to load iconRes,
 * and icon stays null without one.
 */
package com.velvovik.library.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One row of a PopupMenuWindow: a title and an optional icon.
 */
public class PopupMenuItem {

    public CharSequence title;
    public Drawable icon;

    public PopupMenuItem(Context context, String title) {
        this.title = title;
    }

    public PopupMenuItem(Context context, String title, int iconRes) {
        this.title = title;
        this.icon = context.getResources().getDrawable(iconRes);
    }
}
