package com.peltadex.android.horizoncalllibrary.model;

import java.util.concurrent.Future;

/**
 * A message as the conversation lists and stores it (the fields of the app's DbMessage, plus the
 * node's ids, the carbon copy flag, a pending download and the time to live).
 */
public interface CallInfo
{
	/** The conversation's address: a number, or a group's id. */
	String getNumber();

	/** Same as getNumber. */
	String getId();

	/** 0 received, 1 sent, 2 a received SMS (as the app's messaging.Direction). */
	int getDirection();

	String getMessage();

	void setMessage(String text);

	/** The MessageType segment code of what it carries. */
	byte getType();

	String getDate();

	String getDate2();

	int getStatus();

	boolean isNew();

	/** What goes with the message: a file's path, a subject, a media URL. */
	String getReference();

	/** A second reference: for a group message, the member who sent it. */
	String getReference2();

	/** The message's id: the node's for a received one, made here (Clock) for a sent one. */
	long getMessageId();

	/** The node's header id for a received message. */
	long getHeaderId();

	/** A copy of a message this user sent from elsewhere, filed under its recipient. */
	boolean isCarbonCopy();

	/** The download of the message, while it is being fetched; otherwise null. */
	Future getFuture();

	/** Seconds the message lives once read; 0 for ever. */
	int getExpiration();
}
