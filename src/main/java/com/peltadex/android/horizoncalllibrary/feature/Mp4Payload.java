package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

/** An MP4 video, kept in the media folder (the secure one for a message of this user's). */
public class Mp4Payload extends MediaPayload
{
	public Mp4Payload(byte[] data, boolean isLocal)
	{
		super(data, StoragePaths.getMediaDir(isLocal), ".mp4", isLocal);
	}
}
