package com.peltadex.android.horizoncalllibrary.records;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;

import java.util.concurrent.Future;

/**
 * A message of a group conversation (a group's address starts with 999 or 00999, the rule of the
 * app's GroupTextMessage). A received one keeps its sender in reference2.
 */
public class ConversationRecord extends CallInfoImpl
{
	public ConversationRecord(String number, int direction, String message, int type, String date, String date2, int status, boolean isNew,
			String reference, String reference2, long messageId, long headerId, boolean carbonCopy, Future future, int expiration)
	{
		super(number, direction, message, type, date, date2, status, isNew, reference, reference2, messageId, headerId, carbonCopy, future, expiration);
	}

	public ConversationRecord(String number, int direction, String message, int type, String date, int status, boolean isNew,
			String reference, String reference2, long messageId, long headerId, boolean carbonCopy, Future future, int expiration)
	{
		super(number, direction, message, type, date, status, isNew, reference, reference2, messageId, headerId, carbonCopy, future, expiration);
	}

	/** Received from the sender: direction 0, the sender's number in reference2. */
	public ConversationRecord(String number, long sender, String message, int type, String date, int status, boolean isNew,
			String reference, long messageId, long headerId, boolean carbonCopy, Future future, int expiration)
	{
		super(number, 0, message, type, date, status, isNew, reference, Long.toString(sender), messageId, headerId, carbonCopy, future, expiration);
	}

	public static boolean isGroup(String address)
	{
		return address != null && (address.startsWith("999") || address.startsWith("00999"));
	}

	public static boolean isGroupConversation(String address)
	{
		return isGroup(address);
	}

	public static boolean isGroupNumber(String address)
	{
		return isGroup(address);
	}

	public static boolean isAppUser(String number)
	{
		return Session.isAppUser(number);
	}
}
