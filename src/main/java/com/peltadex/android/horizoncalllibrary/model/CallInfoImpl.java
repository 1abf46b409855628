package com.peltadex.android.horizoncalllibrary.model;

import java.util.concurrent.Future;

public class CallInfoImpl implements CallInfo
{
	/** Returned for a pushed message that was handled (a receipt or notification) and is not stored. */
	public static final CallInfoImpl HANDLED = new CallInfoImpl((Future) null);
	public static final CallInfoImpl SKIPPED = new CallInfoImpl((Future) null);
	public static final CallInfoImpl EMPTY = new CallInfoImpl((Future) null);

	protected String number;
	protected int direction;
	protected String message;
	protected byte type;
	protected String date;
	protected String date2;
	protected int status;
	protected boolean isNew;
	protected String reference;
	protected String reference2;
	protected long messageId;
	protected long headerId;
	protected boolean carbonCopy;
	protected Future future;
	protected int expiration;

	public CallInfoImpl(String number, int direction, String message, int type, String date, String date2, int status, boolean isNew,
			String reference, String reference2, long messageId, long headerId, boolean carbonCopy, Future future, int expiration)
	{
		this.number = number;
		this.direction = direction;
		this.message = message;
		this.type = (byte) type;
		this.date = date;
		this.date2 = date2;
		this.status = status;
		this.isNew = isNew;
		this.reference = reference;
		this.reference2 = reference2;
		this.messageId = messageId;
		this.headerId = headerId;
		this.carbonCopy = carbonCopy;
		this.future = future;
		this.expiration = expiration;
	}

	/** date2 is the date. */
	public CallInfoImpl(String number, int direction, String message, int type, String date, int status, boolean isNew,
			String reference, String reference2, long messageId, long headerId, boolean carbonCopy, Future future, int expiration)
	{
		this(number, direction, message, type, date, date, status, isNew, reference, reference2, messageId, headerId, carbonCopy, future, expiration);
	}

	/** A message still being downloaded; its record comes from the future. */
	public CallInfoImpl(Future future)
	{
		this("", 0, "", 0, "", 0, true, "", "", 0, 0, false, future, 0);
	}

	public String getNumber()
	{
		return number;
	}

	public String getId()
	{
		return number;
	}

	public int getDirection()
	{
		return direction;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String text)
	{
		message = text;
	}

	public byte getType()
	{
		return type;
	}

	public String getDate()
	{
		return date;
	}

	public String getDate2()
	{
		return date2;
	}

	public int getStatus()
	{
		return status;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public String getReference()
	{
		return reference;
	}

	public String getReference2()
	{
		return reference2;
	}

	public long getMessageId()
	{
		return messageId;
	}

	public long getHeaderId()
	{
		return headerId;
	}

	public boolean isCarbonCopy()
	{
		return carbonCopy;
	}

	public Future getFuture()
	{
		return future;
	}

	public int getExpiration()
	{
		return expiration;
	}

	@Override
	public String toString()
	{
		return "CallInfo [number=" + number + ", direction=" + direction + ", type=" + type + ", date=" + date + ", messageId="
				+ messageId + ", headerId=" + headerId + ", carbonCopy=" + carbonCopy + "]";
	}
}
