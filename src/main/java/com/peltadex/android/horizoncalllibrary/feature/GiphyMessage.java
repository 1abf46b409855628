package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.IOException;

/** A GIF, shown from the GIF cache once downloaded by its Giphy id. */
public class GiphyMessage extends DataMessage
{
	public GiphyMessage(GiphyPayload gif, String senderExt) throws IOException
	{
		super(senderExt, MessageType.Giphy, "");
		filePath = StoragePaths.getGifUri(gif.getGiphyId()).getPath();
		reference = gif.getGiphyId();
	}
}
