/*
 * Decodes a little-endian binary user-info record into read-only fields, which are filled once by
 * the constructor and exposed through getters and two text renderings. The fixed part is 69 bytes,
 * read in this order: status (1), extension (8), balance (8), origin (4), coefficient (4), six
 * unit floats (24), two counts (2), date (8), options size (2) and session ID (8). The options
 * bytes follow the session ID. A shorter array makes the constructor throw
 * BufferUnderflowException.
 */
package com.peltadex.android.horizoncall.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

public class UserInfoHorizon 
{
	private byte USER_STATUS;
	private long USER_EXT;
	private double CREDIT_BALANCE;
	private int ORIGIN;
	private float DATA_COEF;
	private float TCP_MIN_UNITS;
	private float UDP_MIN_UNITS;
	private float EMAIL_MIN_UNITS;
	private float SURF_MIN_UNITS;
	private float TEXT_MIN_UNITS;
	private float VMAIL_MIN_UNITS;
	private byte MESSAGE_COUNT;
	private byte NEW_EMAIL_COUNT;
	private Date DATE_TIME;
	/**
	 * Always 8 bytes, so buffer.get(SESSION_ID) below consumes exactly 8 bytes of the record.
	 */
	private byte[] SESSION_ID = new byte[8];
	private int USER_OPTIONS_SIZE;
	private byte[] USER_OPTIONS;

	// temp
	private long longDate;

	public UserInfoHorizon(byte[] bytes) 
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		USER_STATUS     = buffer.get();
		USER_EXT        = buffer.getLong();
		CREDIT_BALANCE  = buffer.getDouble();
	    ORIGIN          = buffer.getInt();
	  	// The coefficient is stored on the wire as a 4-byte int and widened to float, unlike the
	  	// six unit fields below, which are read as floats.
	  	DATA_COEF 		= buffer.getInt();
	  	TCP_MIN_UNITS   = buffer.getFloat();
	  	UDP_MIN_UNITS   = buffer.getFloat();
	  	EMAIL_MIN_UNITS = buffer.getFloat();
	  	SURF_MIN_UNITS  = buffer.getFloat();
	  	TEXT_MIN_UNITS  = buffer.getFloat();
	  	VMAIL_MIN_UNITS = buffer.getFloat();
	  	MESSAGE_COUNT   = buffer.get();
	  	NEW_EMAIL_COUNT = buffer.get();
	  	longDate        = buffer.getLong();
	  	// getChar reads an unsigned 16-bit value (0..65535), so the size is never negative and
	  	// only 0 skips the options read.
	  	USER_OPTIONS_SIZE = buffer.getChar();
	  	// The session ID sits between the options size and the options bytes, so this read must
	  	// stay before the options read.
	  	buffer.get(SESSION_ID);
	  	
	  	// The long is used directly as milliseconds since the Unix epoch; UserNewsMobile instead
	  	// converts its date through ServerHub.ConvertDotNetToJavaDate.
	  	DATE_TIME = new Date(longDate);
	  	
	  	if (USER_OPTIONS_SIZE > 0) 
	  	{
	  		// With size 0 no array is made, so getUSER_OPTIONS returns null rather than an empty
	  		// array.
	  		USER_OPTIONS = new byte[USER_OPTIONS_SIZE];
	  		buffer.get(USER_OPTIONS, 0, USER_OPTIONS_SIZE);
	  	}
	}
	
	

	public byte getUSER_STATUS() {
		return USER_STATUS;
	}



	public long getUSER_EXT() {
		return USER_EXT;
	}



	public double getCREDIT_BALANCE() {
		return CREDIT_BALANCE;
	}



	public int getORIGIN() {
		return ORIGIN;
	}



	public float getDATA_COEF() {
		return DATA_COEF;
	}



	public float getTCP_MIN_UNITS() {
		return TCP_MIN_UNITS;
	}



	public float getUDP_MIN_UNITS() {
		return UDP_MIN_UNITS;
	}



	public float getEMAIL_MIN_UNITS() {
		return EMAIL_MIN_UNITS;
	}



	public float getSURF_MIN_UNITS() {
		return SURF_MIN_UNITS;
	}



	public float getTEXT_MIN_UNITS() {
		return TEXT_MIN_UNITS;
	}



	public float getVMAIL_MIN_UNITS() {
		return VMAIL_MIN_UNITS;
	}



	public byte getMESSAGE_COUNT() {
		return MESSAGE_COUNT;
	}



	public byte getNEW_EMAIL_COUNT() {
		return NEW_EMAIL_COUNT;
	}



	public Date getDATE_TIME() {
		return DATE_TIME;
	}



	/**
	 * Returns the internal array itself, so a caller that changes it also changes this object.
	 */
	public byte[] getSESSION_ID() {
		return SESSION_ID;
	}



	public int getUSER_OPTIONS_SIZE() {
		return USER_OPTIONS_SIZE;
	}



	public byte[] getUSER_OPTIONS() {
		return USER_OPTIONS;
	}
	
	/**
	 * Short user-facing summary; it leaves out origin, coefficient and the unit fields that
	 * toString prints, and neither method prints the options bytes.
	 */
	public String Display()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("Status: ");
		sb.append(USER_STATUS);
		
		sb.append("\r\nUser Ext: ");
		sb.append(USER_EXT);
		
		sb.append("\r\nBalance: ");
		sb.append(CREDIT_BALANCE);
		
		sb.append("\r\nMessages :");
		sb.append(MESSAGE_COUNT);
		
		sb.append("\r\nUnread: ");
		sb.append(NEW_EMAIL_COUNT);
		
		sb.append("\r\nDate: ");
		sb.append(DATE_TIME);
		
		sb.append("\r\nSession ID: ");
		sb.append(Arrays.toString(SESSION_ID));
		
		sb.append("\r\nOptions Size: ");
		sb.append(USER_OPTIONS_SIZE);

		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("USER_STATUS       = ");
		sb.append(USER_STATUS);
		
		sb.append("\r\nUSER_EXT          = ");
		sb.append(USER_EXT);
		
		sb.append("\r\nCREDIT_BALANCE    = ");
		sb.append(CREDIT_BALANCE);
		
		sb.append("\r\nORIGIN            = ");
		sb.append(ORIGIN);
		
		sb.append("\r\nDATA_COEF         = ");
		sb.append(DATA_COEF);
		
		sb.append("\r\nTCP_MIN_UNITS     = ");
		sb.append(TCP_MIN_UNITS);
		
		sb.append("\r\nUDP_MIN_UNITS     = ");
		sb.append(UDP_MIN_UNITS);
		
		sb.append("\r\nEMAIL_MIN_UNITS   = ");
		sb.append(EMAIL_MIN_UNITS);
		
		sb.append("\r\nSURF_MIN_UNITS    = ");
		sb.append(SURF_MIN_UNITS);
		
		sb.append("\r\nTEXT_MIN_UNITS    = ");
		sb.append(TEXT_MIN_UNITS);
		
		sb.append("\r\nVMAIL_MIN_UNITS   = ");
		sb.append(VMAIL_MIN_UNITS);
		
		sb.append("\r\nMESSAGE_COUNT     = ");
		sb.append(MESSAGE_COUNT);
		
		sb.append("\r\nNEW_EMAIL_COUNT   = ");
		sb.append(NEW_EMAIL_COUNT);
		
		sb.append("\r\nDATE_TIME         = ");
		sb.append(DATE_TIME);
		
		sb.append("\r\nSESSION_ID        = ");
		sb.append(Arrays.toString(SESSION_ID));
		
		sb.append("\r\nUSER_OPTIONS_SIZE = ");
		sb.append(USER_OPTIONS_SIZE);
		
		return sb.toString();
	}
	
}
