package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.tasks.BadgeUpdateTask;

/**
 * Menu rows carry "new item" badges; the layout tags each badge view "uiId:badgeType" (type 1 the
 * "new" mark, type 2 the count), and BadgeUpdateTask shows or hides it from UI_Highlights.
 */
public class NavigationHelper {

	public static void UpdateNewItemBadges(View badge) {
		if (badge == null || badge.getTag() == null)
			return;
		new BadgeUpdateTask((Activity) badge.getContext(), badge).Execute(new String[] { badge.getTag().toString() });
	}
}
