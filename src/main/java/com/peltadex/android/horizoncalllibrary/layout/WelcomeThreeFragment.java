package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.support.TapGestureListener;

/**
 * The last welcome screen: a tap or a left swipe closes the welcome screens, a right swipe goes back
 * to the second.
 */
public class WelcomeThreeFragment extends Fragment {

	private final GestureDetector gestureDetector = new GestureDetector(new WelcomeGestureListener());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View parentView = inflater.inflate(ResourceIds.LayoutRes.welcome_3, container, false);

		parentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Its button pages on as a tap does
		parentView.findViewById(ResourceIds.IdRes.buttonWelcomeNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WelcomeActivity.markSeenAndFinish();
			}
		});

		return parentView;
	}

	public class WelcomeGestureListener extends TapGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			WelcomeActivity.markSeenAndFinish();
			return true;
		}

		@Override
		public void onSwipeLeft() {
			WelcomeActivity.markSeenAndFinish();
		}

		@Override
		public void onSwipeRight() {
			WelcomeActivity.showWelcomeTwo(false);
		}
	}
}
