package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.io.IOException;
import java.util.Calendar;

/**
 * A voicemail, written as date_from_to_duration.spx (the name the app's VoicemailEntry reads).
 */
public class DataFileMessage extends DataMessage
{
	public DataFileMessage(String senderExt, VoiceMailPayload voicemail, DurationPayload duration) throws IOException
	{
		this(senderExt, voicemail, duration.getDuration());
	}

	public DataFileMessage(String senderExt, VoiceMailPayload voicemail) throws IOException
	{
		this(senderExt, voicemail, 0);
	}

	private DataFileMessage(String senderExt, VoiceMailPayload voicemail, int duration) throws IOException
	{
		super(senderExt, MessageType.VoiceMail, "");
		filePath = voicemail.write(DateFormatter.formatFileStamp(Calendar.getInstance()).replace("_", "") + "_" + senderExt + "_"
				+ Settings2.getLong(SettingKey.UserExt) + "_" + duration);
		reference = filePath;
	}
}
