package com.peltadex.android.horizoncall.notifications;

import android.content.Context;

import com.peltadex.android.horizoncall.R;

import java.util.HashMap;

/**
 * A new data message (picture, video, file, ...) from one extension (type 20, shared with its
 * other messages). It opens the conversation like a text message, the action MainActivity
 * handles for that.
 */
public class NewDataMessageNotification extends BaseNotification
{
	public NewDataMessageNotification(Context context, String destinationExt, int count, String message, HashMap<String, String> extras)
	{
		super(context, 20, destinationExt, "INewTextMessageNotify", extras);
		Build(R.drawable.icon_app, context.getString(R.string.Text_New_Message), message, count);
	}
}
