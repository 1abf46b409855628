package com.peltadex.android.horizoncall.notifications;

import android.content.Context;

import com.peltadex.android.horizoncall.R;

import java.util.HashMap;

/**
 * Missed calls from one extension (type 10), opening the recents tab.
 */
public class MissedCallNotification extends BaseNotification
{
	public MissedCallNotification(Context context, String destinationExt, int count, String message, HashMap<String, String> extras)
	{
		super(context, 10, destinationExt, "IMissedCallNotify", extras);
		Build(R.drawable.recent_missed, context.getString(R.string.Text_Missed_Call), message, count);
	}
}
