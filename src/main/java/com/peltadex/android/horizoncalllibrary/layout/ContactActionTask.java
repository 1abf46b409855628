package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;

import java.util.GregorianCalendar;

/**
 * Sends what a quick action made to the contact picked for it: the extras hold a text
 * ("messageText"), a voicemail ("voicemailFile"), a picture ("newImageSaveFileName"), a video
 * ("newVideoSaveFileName", sent file;original) or a GIF ("giphyId"). The message is stored in
 * the contact's conversation, then sent.
 */
public class ContactActionTask
{
	protected final Bundle extras;
	protected final String number;
	protected final Context context;

	public ContactActionTask(Bundle extras, String number, Context context)
	{
		this.extras = extras;
		this.number = number;
		this.context = context;
	}

	public void start()
	{
		byte type = MessageType.Text.getCode();
		String text = "";
		String reference = "";
		if (extras.containsKey("voicemailFile"))
		{
			type = MessageType.VoiceMail.getCode();
			reference = extras.getString("voicemailFile");
		}
		else if (extras.containsKey("newImageSaveFileName"))
		{
			reference = extras.getString("newImageSaveFileName");
			type = reference.toLowerCase().endsWith(".png") ? MessageType.Png.getCode() : MessageType.Jpeg.getCode();
		}
		else if (extras.containsKey("newVideoSaveFileName"))
		{
			type = MessageType.Mp4.getCode();
			reference = extras.getString("newVideoSaveFileName");
		}
		else if (extras.containsKey("giphyId"))
		{
			type = MessageType.Giphy.getCode();
			reference = extras.getString("giphyId");
		}
		else
		{
			text = extras.getString("messageText", "");
		}

		CallInfo message = new CallInfoImpl(number, 1, text, type, DateFormatter.format(GregorianCalendar.getInstance()),
				5, true, reference, "", Clock.now(), 0L, false, null, 0);
		long rowId = Session.saveMessage(message, false);
		Activity activity = context instanceof Activity ? (Activity) context : AppContext.getCurrentActivity();
		BitmapLoader task = new BitmapLoader(activity, rowId, message, message.getMessageId(), false, 0);
		if (type == MessageType.Giphy.getCode())
			task.setUrl(reference);
		task.start();
	}
}
