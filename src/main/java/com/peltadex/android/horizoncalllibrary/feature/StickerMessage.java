package com.peltadex.android.horizoncalllibrary.feature;

import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.IOException;

/** A sticker, shown from the sticker set's stored image; with text when some came with it. */
public class StickerMessage extends DataMessage
{
	public StickerMessage(StickerPayload sticker, String senderExt, TextPayload text) throws IOException
	{
		super(senderExt, MessageType.Sticker, text == null ? "" : text.toString());
		filePath = StoragePaths.getStickerPath(sticker.getSetId(), sticker.getStickerName());
		reference = sticker.toString();
	}
}
