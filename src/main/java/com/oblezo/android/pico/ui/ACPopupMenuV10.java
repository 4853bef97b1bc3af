/*
 * Shows menu items as a list in an AlertDialog with an info icon and a cancel button. addMenu
 * appends each title to the adapter and records its item under the list position that title gets.
 * show attaches the adapter with a click handler that maps the tapped position back to that item,
 * passes it to the listener and then dismisses the dialog. groupId and order are ignored, so items
 * appear in the order they were added.
 */
package com.oblezo.android.pico.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.HashMap;

public class ACPopupMenuV10 extends IACPopupMenu {
    protected static final String TAG = "ACPopupMenuV10";

    private AlertDialog.Builder builderSingle = null;
    private ArrayAdapter<String> arrayAdapter = null;
    private ACOnMenuClickListener listener = null;
    /**
     * Keys are list positions, starting at zero.
     */
    private HashMap<Integer, ACMenuItem> map = null;

    protected ACPopupMenuV10(Context context, View anchor) {
        builderSingle = new AlertDialog.Builder(context);
        builderSingle.setIcon(android.R.drawable.ic_dialog_info);

        arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item);

        map = new HashMap<Integer, ACMenuItem>();

        builderSingle.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void setOnMenuItemClickListener(ACOnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // The adapter and click handler are attached again on every show call.
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    Log.d(TAG, "item clicked = " + which);
                    // The listener is read at click time, so a listener set after show still
                    // receives clicks.
                    ACMenuItem item = map.get(Integer.valueOf(which));
                    Log.d(TAG, "item clicked = " + item.getTitle());
                    listener.onMenuItemClick(item);
                }

                dialog.dismiss();
            }
        });

        builderSingle.show();
    }

    @Override
    public void addMenu(int groupId, int itemId, int order, String title) {
        ACMenuItem item = new ACMenuItem(itemId, title);
        Log.d(TAG, "item added = " + title + " : " + arrayAdapter.getCount());
        // The count before the add is the new title's position: with two titles already added,
        // this one is stored under key 2.
        map.put(Integer.valueOf(arrayAdapter.getCount()), item);
        arrayAdapter.add(title);
    }
}
