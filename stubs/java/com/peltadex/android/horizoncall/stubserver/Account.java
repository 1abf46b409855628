/*
 * Stand-in for the app's server: one user's account as the stand-in keeps it in memory (its
 * credentials from activation, credit, login session, queued messages, adverts, registration and call).
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Account
{
	/**
	 * A message waiting for its recipient. Kind is the push instruction (0x07 text, 0x05
	 * voicemail, 0x08 data message), type the message type the file server reports.
	 */
	static class Message
	{
		final byte kind;
		final byte type;
		final long conversation;
		final long sender;
		final byte[] body;
		/**
		 * Being pushed or downloaded now.
		 */
		boolean busy;
		/**
		 * Push declined by the app: it stays queued for download only.
		 */
		boolean declined;

		Message(byte kind, byte type, long conversation, long sender, byte[] body)
		{
			this.kind = kind;
			this.type = type;
			this.conversation = conversation;
			this.sender = sender;
			this.body = body;
		}
	}

	static final int Push = -1;

	final long ext;
	final int countryCode;
	long pin;
	long billingId;
	String terminalId;
	long[] terminalKeys = new long[3];
	/**
	 * Hundredths of a unit.
	 */
	long credit;
	/**
	 * From the last login; null before it.
	 */
	byte[] sessionId;
	float latitude, longitude;
	final List<Message> queue = new ArrayList<Message>();
	/**
	 * The adverts delivered to the user: id, and the credit in hundredths each gives its calls.
	 */
	final Map<Long, Integer> adverts = new ConcurrentHashMap<Long, Integer>();
	volatile Registration registration;
	volatile Call call;

	Account(long ext, int countryCode, long credit)
	{
		this.ext = ext;
		this.countryCode = countryCode;
		this.credit = credit;
	}

	/**
	 * Takes the cost when the credit covers it.
	 */
	synchronized boolean Charge(long cost)
	{
		if (cost > credit)
			return false;
		credit -= cost;
		return true;
	}

	synchronized void Queue(Message message)
	{
		queue.add(message);
	}

	/**
	 * The oldest message of a kind that nobody is handling, marked busy; null when none. For a
	 * push (kind Push): of any kind, not declined, and with a size the push header can carry
	 * (text and voicemail pushes give it in 2 bytes).
	 */
	synchronized Message Take(int kind)
	{
		for (Message message : queue)
		{
			boolean fits = kind == Push ? !message.declined && (message.kind == InstructionsTerminal.PushData || message.body.length <= 0xFFFF) : message.kind == kind;
			if (fits && !message.busy)
			{
				message.busy = true;
				return message;
			}
		}
		return null;
	}

	/**
	 * Leaves the queue as it is sent, so that the app's next sync no longer counts it.
	 */
	synchronized void Sent(Message message)
	{
		queue.remove(message);
	}

	/**
	 * Ends handling: a message not delivered stays queued, or goes back first in the queue.
	 */
	synchronized void Release(Message message, boolean delivered)
	{
		message.busy = false;
		if (delivered)
			queue.remove(message);
		else if (!queue.contains(message))
			queue.add(0, message);
	}

	synchronized int Count(byte kind)
	{
		int count = 0;
		for (Message message : queue)
		{
			if (message.kind == kind)
				count++;
		}
		return Math.min(count, 127);
	}

	/**
	 * The generic text of the login and news replies, in ServerHub.ParseGenericData's format: calls
	 * without credit are allowed while an advert delivered to the user sponsors them.
	 */
	String GenericText(StubServer server)
	{
		return "Prepaid=1;MTCharging=0;SMS=1;NoCreditCalls=" + (adverts.isEmpty() ? 0 : 1) + ";CallMinTime=60;CallIncrement=60;Permissions=" + ((1L << 21) - 1)
				+ ";SmsUnits=" + server.smsPrice / 100f + ";AdvertUnits=0;DIDs=" + ext;
	}
}
