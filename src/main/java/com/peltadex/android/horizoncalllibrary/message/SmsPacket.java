package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

/** Asks the node to send an SMS to the destination number; the one entry is the text. */
public class SmsPacket extends Message2
{
	public SmsPacket(byte[] salt, long destination, String text)
	{
		super(salt, MessageType.PutSms, destination, 0, text);
	}
}
