package com.peltadex.android.horizoncalllibrary.feature;

import java.io.IOException;

/** The media a caller plays while their call rings here (already stored). */
public class ProgressMediaMessage extends DataMessage
{
	public ProgressMediaMessage(String senderExt, ProgressMediaPayload media, String fileName) throws IOException
	{
		super(senderExt, MessageType.ProgressMedia, media.getMediaName());
		filePath = fileName;
		reference = fileName;
	}
}
