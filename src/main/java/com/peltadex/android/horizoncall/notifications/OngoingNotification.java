package com.peltadex.android.horizoncall.notifications;

import android.content.Context;

import com.peltadex.android.horizoncall.R;

/**
 * Stays in the bar during a call (type 30); touching it brings the call screen back.
 */
public class OngoingNotification extends BaseNotification
{
	public OngoingNotification(Context context, String destinationExt, String text, String subText, String action)
	{
		super(context, 30, destinationExt, action, null);
		builder.setOngoing(true).setAutoCancel(false);
		Build(R.drawable.icon_app, text, subText, 0);
	}
}
