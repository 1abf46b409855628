package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;

/**
 * Starts the countdown ring of a timed message's row: totalSeconds is the message's time to live,
 * secondsLeft what remains of it, messageId the message the row shows.
 */
public class ProgressCountdownProfile extends BaseViewProfile {

	protected int totalSeconds;
	protected int secondsLeft;
	protected long messageId;

	public ProgressCountdownProfile(int viewId, int visibility, int totalSeconds, int secondsLeft, long messageId)
			throws IllegalArgumentException {
		super(viewId, visibility);
		this.totalSeconds = totalSeconds;
		this.secondsLeft = secondsLeft;
		this.messageId = messageId;
	}

	@Override
	public void ApplyAttributes(View view) {
		((CircleProgressBar) view).startCountdown(messageId, totalSeconds, secondsLeft);
	}
}
