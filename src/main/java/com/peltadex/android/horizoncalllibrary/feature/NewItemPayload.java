package com.peltadex.android.horizoncalllibrary.feature;

/** Something new in the app (a feature, an offer): int item type, then the text to show. */
public class NewItemPayload extends Payload
{
	public NewItemPayload(byte[] data)
	{
		super(data);
	}

	public int getItemType()
	{
		return buffer().getInt();
	}

	public String getText()
	{
		return text(4);
	}
}
