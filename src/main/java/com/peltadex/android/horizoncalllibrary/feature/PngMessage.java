package com.peltadex.android.horizoncalllibrary.feature;

import java.io.IOException;

/** A picture, written to the media folder; shown with its caption. */
public class PngMessage extends DataMessage
{
	public PngMessage(String senderExt, PngPayload media, String text) throws IOException
	{
		super(senderExt, MessageType.Png, text);
		filePath = media.write(senderExt + "_" + Clock.now());
		reference = filePath;
	}
}
