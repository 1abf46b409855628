package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

/** A PNG picture, kept in the media folder (the secure one for a message of this user's). */
public class PngPayload extends MediaPayload
{
	public PngPayload(byte[] data, boolean isLocal)
	{
		super(data, StoragePaths.getMediaDir(isLocal), ".png", isLocal);
	}
}
