package com.peltadex.android.horizoncalllibrary.feature;

import java.io.IOException;

/** A video, written to the media folder; shown with its caption. */
public class Mp4Message extends DataMessage
{
	public Mp4Message(String senderExt, Mp4Payload media, String text) throws IOException
	{
		super(senderExt, MessageType.Mp4, text);
		filePath = media.write(senderExt + "_" + Clock.now());
		reference = filePath;
	}
}
