package com.peltadex.android.horizoncall.notifications;

import android.content.Context;

import com.peltadex.android.horizoncall.R;

import java.util.HashMap;

/**
 * New messages from one extension (type 20), opening that conversation.
 */
public class NewTextMessageNotification extends BaseNotification
{
	public NewTextMessageNotification(Context context, String destinationExt, String message, int count, HashMap<String, String> extras)
	{
		super(context, 20, destinationExt, "INewTextMessageNotify", extras);
		Build(R.drawable.icon_app, context.getString(R.string.Text_New_Message), message, count);
	}
}
