package com.peltadex.android.horizoncalllibrary.feature;

import java.io.IOException;

/** A file, written under the name it was sent with. */
public class BinaryMessage extends DataMessage
{
	public BinaryMessage(String senderExt, BinaryPayload file) throws IOException
	{
		super(senderExt, MessageType.Binary, file.getFileName());
		filePath = file.write(file.getFileName());
		reference = filePath;
	}
}
