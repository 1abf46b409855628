package com.peltadex.android.horizoncalllibrary.feature;

/** A sticker: "setId;stickerName" as text. */
public class StickerPayload extends Payload
{
	public StickerPayload(byte[] data)
	{
		super(data);
	}

	public String getSetId()
	{
		return toString().split(";", 2)[0];
	}

	public String getStickerName()
	{
		String[] parts = toString().split(";", 2);
		return parts.length > 1 ? parts[1] : "";
	}
}
