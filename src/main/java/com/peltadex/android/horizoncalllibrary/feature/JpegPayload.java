package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

/** A JPEG picture, kept in the media folder (the secure one for a message of this user's). */
public class JpegPayload extends MediaPayload
{
	public JpegPayload(byte[] data, boolean isLocal)
	{
		super(data, StoragePaths.getMediaDir(isLocal), ".jpg", isLocal);
	}
}
