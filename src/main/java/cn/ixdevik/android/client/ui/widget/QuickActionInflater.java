/*
 * Fills a QuickAction from a menu XML resource, adding one action per menu item in menu order,
 * with the item's id, title and icon.
 */
package cn.ixdevik.android.client.ui.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Turns the items of a menu resource into the items of a {@link QuickAction}.
 */
public class QuickActionInflater {

	private final Context mContext;

	public QuickActionInflater(Context context) {
		mContext = context;
	}

	public void inflate(int menuRes, QuickAction action) {
		// A PopupMenu on a throwaway view is created only to get an empty Menu object to inflate
		// into; it is never shown.
		Menu menu = new PopupMenu(mContext, new View(mContext)).getMenu();
		new MenuInflater(mContext).inflate(menuRes, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			action.addActionItem(item.getItemId(), item.getTitle(), item.getIcon());
		}
	}
}
