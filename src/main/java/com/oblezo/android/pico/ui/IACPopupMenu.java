/*
 * Abstracts a popup menu so callers stay independent of the platform version: createPopMenu
 * returns an implementation chosen by SDK level. Callers add items with addMenu, register an
 * ACOnMenuClickListener, then call show. The listener receives an ACMenuItem that carries the
 * clicked item's id and title.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;

public abstract class IACPopupMenu {

	public static IACPopupMenu createPopMenu(Context context, View anchor) {

		// The net effect is that only SDK levels above GINGERBREAD_MR1 get ACPopupMenuV11. Every
		// lower level, including GINGERBREAD_MR1 itself, gets ACPopupMenuV10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				return new ACPopupMenuV11(context, anchor);
			else
				return new ACPopupMenuV10(context, anchor);
		} else {
			return new ACPopupMenuV10(context, anchor);
		}
	}

	public interface ACOnMenuClickListener {
		boolean onMenuItemClick(ACMenuItem menuItem);
	}

	public abstract void show();

	public abstract void addMenu(int groupId, int itemId, int order, String title);

	public abstract void setOnMenuItemClickListener(ACOnMenuClickListener ACOnMenuClickListener);

	/**
	 * This is an inner, non-static class, so each instance needs an enclosing IACPopupMenu
	 * instance.
	 */
	public class ACMenuItem {
		private int itemId;
		private String title;

		public ACMenuItem(int itemId, String title) {
			setItemId(itemId);
			setTitle(title);
		}

		public int getItemId() {
			return itemId;
		}

		public void setItemId(int itemId) {
			this.itemId = itemId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
