package com.peltadex.android.horizoncalllibrary.feature;

import java.io.IOException;

/** A picture, written to the media folder; shown with its caption. */
public class JpegMessage extends DataMessage
{
	public JpegMessage(String senderExt, JpegPayload media, String text) throws IOException
	{
		super(senderExt, MessageType.Jpeg, text);
		filePath = media.write(senderExt + "_" + Clock.now());
		reference = filePath;
	}
}
