/*
 * Holds one message record and exposes each field through a getter. The main constructor rejects a
 * null number and normalises it by direction through ServerHub.callDetails before storing it. The
 * shorter constructors chain into the main one, copying date into date2 and, in the shortest,
 * setting cost to zero.
 */
package com.peltadex.android.horizoncall.messaging;

import com.peltadex.android.horizoncall.network.ServerHub;

public class DbMessage {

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
	protected int cost;
	
	public static final String NoReply = "009991";

	public DbMessage(String number, int direction, String message, byte type, String date, String date2, int status, boolean isNew, String reference, String reference2, int cost) throws IllegalArgumentException
	{			
		if( number == null)
		{
			throw new IllegalArgumentException("Message Number cannot be null");
		}
		
		// Incoming numbers, voice or SMS, are completed as inbound numbers, and outgoing ones have
		// dialling rules applied. Any other direction value keeps the number as given.
		if(direction == Direction.INCOMING || direction == Direction.INCOMING_SMS )
		{
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);			
		}
		else if(direction == Direction.OUTGOING || direction == Direction.OUTGOING_SMS )
		{
			number = ServerHub.callDetails.ApplyDiallingRules(number);
		}
		
		this.number = number;
		this.direction = direction;
		this.message = message;
		this.type = type;
		this.date = date;
		this.date2 = date2;
		this.status = status;
		this.isNew = isNew;
		this.reference = reference;
		this.reference2 = reference2;
		this.cost = cost;
	}
	
	/**
	 * The single date is used for both date and date2.
	 */
	public DbMessage(String number, int direction, String message, byte type, String date, int status, boolean isNew, String reference, String reference2, int cost) {
		this(number,direction,message,type,date,date,status,isNew,reference,reference2,cost);

	}
	
 	/**
 	 * This also sets cost to 0, so the main constructor gets date2 equal to date and a zero cost.
 	 */
 	public DbMessage(String number, int direction, String message, byte type, String date, int status, boolean isNew, String reference, String reference2) {
		this(number,direction,message,type,date,date,status,isNew,reference,reference2,0);
	}
 	
 	public String GetNumber()
	{
		return number;
	}
	
	public int GetDirection()
	{
		return direction;
	}
	
	public String GetMessage()
	{
		return message;
	}
	
	public byte GetType()
	{
		return type;
	}
	
	public String GetDate()
	{
		return date;
	}
	
	public String GetDate2()
	{
		return date2;
	}
	
	public int GetStatus()
	{
		return status;
	}
	
	public boolean IsNew()
	{
		return isNew;
	}
	
	public String GetReference()
	{
		return reference;
	}
	
	public String GetReference2()
	{
		return reference2;
	}

	public int GetCost()
	{
		return cost;
	}
	
	/**
	 * Returns the body unchanged; subclasses can override it.
	 */
	public String GetFormattedMessage()
	{
		return message;
	}

}
