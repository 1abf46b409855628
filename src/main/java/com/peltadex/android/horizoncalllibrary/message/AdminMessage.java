package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

/** An admin request: the request type, then the token and the PIN when given. */
public class AdminMessage extends Message2
{
	public AdminMessage(byte[] salt, RequestType type)
	{
		super(salt, MessageType.Admin, 0, 0, type.name());
	}

	public AdminMessage(byte[] salt, RequestType type, String token)
	{
		super(salt, MessageType.Admin, 0, 0, type.name(), token);
	}

	public AdminMessage(byte[] salt, RequestType type, String token, String pin)
	{
		super(salt, MessageType.Admin, 0, 0, type.name(), token, pin);
	}
}
