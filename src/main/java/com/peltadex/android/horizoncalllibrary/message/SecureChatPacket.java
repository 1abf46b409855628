package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;

/**
 * Asks the node for a secure chat key for the conversation. Entries: the recipient, the contact
 * id, and "1" when the recipient is to be told.
 */
public class SecureChatPacket extends Message2
{
	public SecureChatPacket(byte[] salt, long conversationId, boolean notifyUser, String recipient, long contactId)
	{
		super(salt, MessageType.SecureChat, conversationId, 0, recipient, String.valueOf(contactId), notifyUser ? "1" : "0");
	}
}
