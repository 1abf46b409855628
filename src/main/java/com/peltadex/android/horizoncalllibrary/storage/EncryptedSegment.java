package com.peltadex.android.horizoncalllibrary.storage;

import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

/** A segment holding secure messaging data (a key, or encrypted segments), and the names of media kept for it. */
public class EncryptedSegment extends MessageSegment
{
	public EncryptedSegment(byte type, byte[] data)
	{
		super(type, data);
	}

	/** A new media file's name, IMG_20240131_235959 plus the extension. */
	public static String createFileName(String extension)
	{
		return DateFormatter.timestampedName("IMG") + extension;
	}
}
