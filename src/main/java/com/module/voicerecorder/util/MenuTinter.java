/*
 * Tints the icon of every top-level menu item with one color, replacing each icon with a wrapped,
 * mutated copy. Items without an icon are skipped. Submenu items are not visited.
 */
package com.module.voicerecorder.util;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTinter {

    public static void tintMenu(Menu menu, final int textColor) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tintItem(textColor, item);
        }
    }

    private static void tintItem(final int mMenuItemTextColor, MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            Drawable wrapped = DrawableCompat.wrap(icon);
            // Mutating gives this icon its own state, so the tint does not spill onto other users
            // of the same drawable resource.
            icon.mutate();
            DrawableCompat.setTint(wrapped, mMenuItemTextColor);
            item.setIcon(wrapped);
        }
    }
}
