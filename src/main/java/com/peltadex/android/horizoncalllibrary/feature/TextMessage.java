package com.peltadex.android.horizoncalllibrary.feature;

public class TextMessage extends DataMessage
{
	public TextMessage(String senderExt, String text)
	{
		super(senderExt, MessageType.Text, text);
	}
}
