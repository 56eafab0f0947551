/*
 * Applies one color to the icons of a menu's items.
 */
package com.velvovik.library.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtil {

    /**
     * Tints every item icon of the menu with the color resource.
     */
    public static void tintMenuIcons(Context context, Menu menu, int colorRes) {
        int color = context.getResources().getColor(colorRes);
        // Only the menu's direct items are tinted; items inside submenus are not visited.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the tint does not reach other places
                // that load the same drawable.
                icon = icon.mutate();
                icon.setTint(color);
                item.setIcon(icon);
            }
        }
    }
}
