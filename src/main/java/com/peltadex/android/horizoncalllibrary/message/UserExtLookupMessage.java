package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

/** An admin request asking the node to look a key (a number or name) up; without a key, the user's own. */
public class UserExtLookupMessage extends Message2
{
	public UserExtLookupMessage(byte[] salt, RequestType type)
	{
		super(salt, MessageType.Admin, 0, 0, type.name());
	}

	public UserExtLookupMessage(byte[] salt, RequestType type, String key)
	{
		super(salt, MessageType.Admin, 0, 0, type.name(), key);
	}
}
