package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

/** A file of any kind, kept under the name it was sent with. */
public class BinaryPayload extends MediaPayload
{
	private final String fileName;

	public BinaryPayload(byte[] data, String fileName, boolean isLocal)
	{
		super(data, StoragePaths.getMediaDir(isLocal), "", isLocal);
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}
}
