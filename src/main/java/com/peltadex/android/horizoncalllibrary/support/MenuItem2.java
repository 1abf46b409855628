package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncall.support.MenuPopupItem;

/**
 * A floating-menu popup entry: a title and a drawable icon, the app's MenuPopupItem read through
 * the names MenuItemAdapter uses.
 */
public class MenuItem2 extends MenuPopupItem {

	public MenuItem2(String title, int iconResId) {
		super(title, iconResId);
	}

	public String getTitle() {
		return name;
	}

	public int getIconResId() {
		return icon;
	}
}
