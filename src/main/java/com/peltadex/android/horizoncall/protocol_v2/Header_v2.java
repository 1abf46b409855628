/*
 * Builds signed little-endian request packets and also parses the start of a received header. The
 * sending constructors write a 12-byte mini header, a 55-byte fixed body, the optional data, and
 * finally a 20-byte signature computed over everything before it. Identity values, GPS position
 * and PINs come from Preferences at construction time. The parsing constructor reads a 6-byte mini
 * header, then the extension, a 10-byte terminal ID and the billing ID.
 */
package com.peltadex.android.horizoncall.protocol_v2;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.protocol.LibSec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;

public class Header_v2 
{
	private static final int SignatureSize = 20;

	public MiniHeader_v2 miniHeader;
	public long userext;
	public byte[] terminalId = new byte[10];
	public String terminalString;
	public long billingId;
	
	private static final String logTag = Header_v2.class.getName();
	
	public byte[] data;
	
	//send
	public Header_v2(byte[] R, int cmd, long destext)
	{
		// Sends no optional data: a count byte of 0 and an empty array.
		this(R, cmd, destext, 0, zeroBytes, emptyBytes);
	}
	
	//set up for optional data
	public Header_v2(byte[] R, int cmd, long destext, int filesize, byte OptionalDatacount, byte[] optionalData)
	{
		short optionalDataSize = (short)optionalData.length;
		
		// size of everything following the mini header
		short totalSize = (short) ( optionalDataSize +
									55 + 
									SignatureSize ); 
		
		miniHeader = new MiniHeader_v2(totalSize);

		// the data array also holds the mini header itself
		data = new byte[totalSize + MiniHeader_v2.Length];
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		long userext      = Preferences.getLong(Preference.UserExt);
		// This local String shadows the byte[] field of the same name; the field is set from its
		// bytes just below.
		String terminalId = Preferences.getString(Preference.TerminalID);
		long billingId    = Preferences.getLong(Preference.BillingID);
		
		this.terminalId = terminalId.getBytes();
		this.billingId  = billingId;
		this.userext    = userext;

		float latitude  = Preferences.getFloat(Preference.GPSLatitude);
		float longitude = Preferences.getFloat(Preference.GPSLongitude);
	
		short freeChannels  = 1;
		short totalChannels = 1;
    	
    	buffer.put(miniHeader.data);
    	
    	buffer.putInt(cmd);
    	buffer.put(this.terminalId);
    	buffer.putLong(this.billingId);
    	buffer.putLong(this.userext);
    	
    	buffer.putFloat(latitude);
    	buffer.putFloat(longitude);
    	
    	buffer.putShort(freeChannels);
    	buffer.putShort(totalChannels);
    	buffer.putLong(destext);
    	buffer.putInt(filesize);
    	// The count byte is written as given and is not derived from the contents of optionalData.
    	buffer.put(OptionalDatacount);
    	
    	if (optionalDataSize > 0)
    	{
    		buffer.put(optionalData);
    	}


    	// total packet size minus the last 20 bytes, where the signature will be placed
		int msgSize = totalSize + MiniHeader_v2.Length - SignatureSize;

    	byte[] msg = new byte[msgSize];
    	
    	for (int i = 0; i < msg.length; i++)
    	{
    		msg[i] = data[i];
    	}
		try 
		{
			// If signing throws, only a log entry is written, and the last 20 bytes of data stay
			// zero.
			byte[] signature = GetSignature(R, msg);

			buffer.put(signature);			
		} 
		catch (NoSuchAlgorithmException ex)
		{
			Session.logMessage(logTag, "No Algo?", ex);     
		} 
		catch (IOException ex)
		{
			Session.logMessage(logTag, "IO Error?", ex);
		}
	}

	/**
	 * A request with entries (the node's generic data): the optional data is the flag byte (1 when
	 * set; auto routing for a route reservation), then each entry as a little-endian short length
	 * and its bytes, then the extra data as it is. Null entries or extra data send none.
	 */
	public Header_v2(byte[] R, int cmd, long destext, int filesize, byte entryCount, byte[][] entries, byte[] extraData, boolean flag)
	{
		this(R, cmd, destext, filesize, entryCount, optionalData(entries, extraData, flag));
	}

	/**
	 * Size is 1 for the flag, plus 2 plus the length of each entry, plus the extra data. For
	 * example, entries of 3 and 5 bytes with 4 extra bytes give 1 + 5 + 7 + 4 = 17. Any null
	 * element inside entries throws NullPointerException.
	 */
	protected static byte[] optionalData(byte[][] entries, byte[] extraData, boolean flag)
	{
		int size = 1 + (extraData == null ? 0 : extraData.length);
		if (entries != null)
			for (byte[] entry : entries)
				size += 2 + entry.length;
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) (flag ? 1 : 0));
		if (entries != null)
			for (byte[] entry : entries)
			{
				buffer.putShort((short) entry.length);
				buffer.put(entry);
			}
		if (extraData != null)
			buffer.put(extraData);
		return buffer.array();
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Must stay above emptyBytes: static fields initialise in textual order, and emptyBytes takes
	 * its length from this value.
	 */
	protected static byte zeroBytes = 0;
	
	protected static byte[] emptyBytes = new byte[zeroBytes];
	
	/**
	 * Reads only the first 32 bytes: the 6-byte mini header, the extension (8), the terminal ID
	 * (10) and the billing ID (8). The terminal ID is decoded with the default charset.
	 */
	public Header_v2(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		byte []miniHeaderBuffer = new byte[6];
		buffer.get(miniHeaderBuffer);
		this.miniHeader = new MiniHeader_v2(miniHeaderBuffer);
		
		this.userext = buffer.getLong();
		buffer.get(terminalId);
		this.terminalString = new String(terminalId);
		this.billingId = buffer.getLong();		
	}
	
	/**
	 * Reads the three terminal PINs and the user PIN from Preferences and passes them to
	 * LibSec.CreateSignature_v2 together with the message and R.
	 */
	protected byte[] GetSignature(byte[] R, byte[] msg) throws NoSuchAlgorithmException, IOException
	{ 		
		long TerminalPin1 = Preferences.getLong(Preference.TerminalPin1);
		long TerminalPin2 = Preferences.getLong(Preference.TerminalPin2);
		long TerminalPin3 = Preferences.getLong(Preference.TerminalPin3);
		long UserPin = Preferences.getLong(Preference.UserPIN);

		byte[] signature = LibSec.CreateSignature_v2(
				msg, R, 
				TerminalPin1, TerminalPin2, TerminalPin3, UserPin);
		return signature;
	}
}
