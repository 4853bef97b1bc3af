/*
 * Wraps the platform PopupMenu anchored to a view. Items are added with their group, id and order,
 * and each click reaches the listener as a new ACMenuItem built from the clicked item's id and
 * title.
 */
package com.oblezo.android.pico.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

@SuppressLint("NewApi")
public class ACPopupMenuV11 extends IACPopupMenu {
    private PopupMenu popupMenu = null;
    private ACOnMenuClickListener listener = null;

    protected ACPopupMenuV11(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (listener != null) {
                    // The listener's result tells PopupMenu whether the click was handled; with no
                    // listener set, false is returned.
                    return listener.onMenuItemClick(new ACMenuItem(item.getItemId(), item.getTitle().toString())); 
                }
                
                return false;
            }
        });
    }

    @Override
    public void setOnMenuItemClickListener(ACOnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        if (popupMenu != null) {
            popupMenu.show();
        }
    }

    @Override
    public void addMenu(int groupId, int itemId, int order, String title) {
        if (popupMenu != null) {
            popupMenu.getMenu().add(groupId, itemId, order, title);
        }
    }
}
