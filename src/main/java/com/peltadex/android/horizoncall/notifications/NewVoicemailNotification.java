package com.peltadex.android.horizoncall.notifications;

import android.content.Context;

import com.peltadex.android.horizoncall.R;

import java.util.HashMap;

/**
 * A new voicemail from one extension (type 20, shared with its other messages), opening that
 * conversation.
 */
public class NewVoicemailNotification extends BaseNotification
{
	public NewVoicemailNotification(Context context, String destinationExt, int count, String message, HashMap<String, String> extras)
	{
		super(context, 20, destinationExt, "INewVoicemailNotify", extras);
		Build(R.drawable.voicemail, context.getString(R.string.Text_Voicemail), message, count);
	}
}
