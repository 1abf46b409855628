package com.peltadex.android.horizoncalllibrary.layout;

import android.view.MotionEvent;
import android.view.View;

/**
 * Wires a screen's floating menu to its content view: a tap on the content that no other view
 * takes shows the hidden menu, or hides the shown menu and its popup list.
 */
public class FloatingMenuHelper {

	/**
	 * startHidden hides the menu now; otherwise it keeps the visibility it has.
	 */
	public static void attach(View content, final FloatingMenuLayout menu, boolean startHidden) {
		if (startHidden) {
			menu.setContainerVisible(false);
		}
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP)
					return event.getAction() == MotionEvent.ACTION_DOWN;
				boolean shown = menu.container.getVisibility() == View.VISIBLE;
				if (shown) {
					menu.hidePopup();
				}
				menu.setContainerVisible(!shown);
				return true;
			}
		});
	}
}
