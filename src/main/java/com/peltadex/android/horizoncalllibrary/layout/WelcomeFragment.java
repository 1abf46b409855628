/*
 * Shows the first welcome page and moves on to the second page when the Next button is pressed,
 * when the page is tapped once, or when it is swiped left; a right swipe does nothing. Touches on
 * the page are passed to a GestureDetector that reports to WelcomeGestureListener.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.TapGestureListener;

public class WelcomeFragment extends Fragment {

	private final GestureDetector gestureDetector = new GestureDetector(new WelcomeGestureListener());

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View parentView = inflater.inflate(ResourceIds.LayoutRes.welcome_1, container, false);

		// Pass touches on to the gesture detector
		parentView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Returning the detector's result decides whether the touch counts as consumed.
	            return gestureDetector.onTouchEvent(event);
	        }
	    });

		((TextView) parentView.findViewById(ResourceIds.IdRes.textViewWelcomeTitle)).setText(Session.formatText(getString(ResourceIds.StringRes.Text_Welcome)));
		// Its button pages on as a tap does
		parentView.findViewById(ResourceIds.IdRes.buttonWelcomeNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WelcomeActivity.showWelcomeTwo(true);
			}
		});

		return parentView;
	}


	public class WelcomeGestureListener extends TapGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}


		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Runs only once the detector has ruled out a double tap, so a double tap does not
			// page on.
			WelcomeActivity.showWelcomeTwo(true);
			return true;
		}
		

		@Override
		public void onSwipeLeft() {
			WelcomeActivity.showWelcomeTwo(true);

		}


		@Override
		public void onSwipeRight() {
		}

	}



}
