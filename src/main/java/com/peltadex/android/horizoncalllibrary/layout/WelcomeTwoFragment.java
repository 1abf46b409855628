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
 * The second welcome screen: a tap or a left swipe goes on to the third, a right swipe back to the
 * first.
 */
public class WelcomeTwoFragment extends Fragment {

	private final GestureDetector gestureDetector = new GestureDetector(new WelcomeGestureListener());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View parentView = inflater.inflate(ResourceIds.LayoutRes.welcome_2, container, false);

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
				WelcomeActivity.showWelcomeThree(true);
			}
		});

		return parentView;
	}

	public class WelcomeGestureListener extends TapGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			WelcomeActivity.showWelcomeThree(true);
			return true;
		}

		@Override
		public void onSwipeLeft() {
			WelcomeActivity.showWelcomeThree(true);
		}

		@Override
		public void onSwipeRight() {
			WelcomeActivity.showWelcomeOne(false);
		}
	}
}
