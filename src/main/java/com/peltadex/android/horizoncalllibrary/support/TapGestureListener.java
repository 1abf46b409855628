package com.peltadex.android.horizoncalllibrary.support;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells taps and horizontal swipes apart for the welcome screens. A fling of more than 120 px
 * sideways, faster than 200 px/s and drifting less than 250 px vertically, is a swipe; down
 * returns true so the detector keeps following the gesture.
 */
public abstract class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 250;

	public abstract void onSwipeLeft();

	public abstract void onSwipeRight();

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH
				|| Math.abs(velocityX) <= SWIPE_THRESHOLD_VELOCITY)
			return false;

		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
			onSwipeLeft();
			return true;
		}
		if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
			onSwipeRight();
			return true;
		}
		return false;
	}
}
