package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncall.protocol_v2.Header_v2;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

/**
 * Builds the little-endian header for a Route reservation request and keeps its bytes in
 * headerBytes.
 */
public class ReserveNodeRequestData extends NodeRequestData
{
	private static final String	logTag	= ReserveNodeRequestData.class.getName();
	
	/**
	 * Must equal the number of slots GetGenericData fills, indexes 0 to 4.
	 */
	protected static final byte GenericCount = 5;						//Number of generic elements sent
	
	protected static final int FileSize = 0;
	
	//These are the generic request labels, each one is a flag/code for the node server
	protected static final String Line = "Line";						// Indicates that we should use the line phone to call out
	protected static final String Surf = "Surf";						// Indicates that we are trying to get rates for this URL
	protected static final String CollectCall = "CollectCall";			// Indicates a forced collect call
	protected static final String ClientRouting = "ClientRouting";		// Indicates that the client chooses the routing
	protected static final String Only = "Only";						// Appended to Line when only a line call is allowed
	protected static final String Phone = "Phone";						// Indicates a call going from the phone
	
	/**
	 * Two 8-byte longs written at the start of GetRegistrationData.
	 */
	private static final int ReserveRequestRegistrationDataSize = 16; 
	
	protected final String		surfUrl;
	
	public ReserveNodeRequestData(byte[] serverCode, long destination, boolean allowLine, boolean autoRouting, boolean collectCall, String addId, String surfUrl, boolean lineCallOnly)
	{
		
		// Assigned first because GetGenericData reads surfUrl to choose the routing label.
		this.surfUrl = surfUrl;
		byte[][] genericData = GetGenericData(allowLine, destination, collectCall, addId, lineCallOnly);
		byte[] registrationId = GetRegistrationData();
		Header_v2 reserveHeader = new Header_v2(serverCode, MessageType.Route.getCode(), destination, FileSize, GenericCount, genericData, registrationId, autoRouting);
		// Sized exactly to the encoded header so the copy below fills it completely.
		headerBytes = new byte[reserveHeader.getData().length];
		ByteBuffer bb = ByteBuffer.wrap(headerBytes);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(reserveHeader.getData());  
		
		
	}
	
	/**
	 * Slot 0 always starts with "ClientRouting" plus one suffix. A non-empty surfUrl wins over
	 * allowLine, so allowLine with lineCallOnly and no URL gives "ClientRoutingLineOnly". Slot 1
	 * is "CollectCall" or empty.
	 */
	protected byte[][] GetGenericData(boolean allowLine, long destination, boolean forceCollectCall, String advertId, boolean lineCallOnly)
	{
	
		ReplyParser nodeRequestHelper = new ReplyParser();
		String phoneData = ReplyParser.getDeviceInfo(); //Get the phone data
		String callerId = nodeRequestHelper.pickCallerId(destination); //Get the caller id for the destination
		String addId = GetAddId();
		
		String[] genericData = new String[GenericCount];
		genericData[0] = ClientRouting;
		if(forceCollectCall)
		{		
			genericData[1] = CollectCall;
		}
		else
			genericData[1] = "";
		genericData[2] = phoneData;
		genericData[3] = callerId;
		genericData[4] = addId;
		
		//If a surf URL is given then we are trying to get a rate for the URL
		if(Strings.isNotNullAndNotEmpty(surfUrl))
		{
			genericData[0] += Surf + ":" + surfUrl;			
		}
		//If there is no surf URL but allowLine is true, we are going to call from the line phone
		else if(allowLine)
		{
			genericData[0] += Line;
			if(lineCallOnly)
				genericData[0] += Only;	
		}
		//If neither is true, then this call goes from the phone
		else
		{			
			genericData[0] += Phone;	
		}
	
		int maxGenericLengthSize = Collections.max(Arrays.asList(genericData[0].getBytes().length, phoneData.getBytes().length, addId.getBytes().length));
		
		byte[][] genericDataBytes = new byte[GenericCount][maxGenericLengthSize];
		genericDataBytes[0] = genericData[0].getBytes();
		genericDataBytes[1] = genericData[1].getBytes();
		genericDataBytes[2] = genericData[2].getBytes();
		genericDataBytes[3] = genericData[3].getBytes();
		// Encoded from the advertId argument. A null or whitespace value becomes an empty entry.
		genericDataBytes[4] = Strings.isNullOrWhitespace(advertId) ? "".getBytes() : advertId.getBytes(); //ADD data
		
		return genericDataBytes;
	}
	
	private String GetAddId()
	{
		return "";
	}

	/**
	 * Layout is an 8-byte zero, an 8-byte token, one length byte, then the UTF-8 name. For "Bob"
	 * that is 16 + 1 + 3 = 20 bytes.
	 */
	protected byte[] GetRegistrationData()
	{		
		String friendlyName = Settings2.getString(SettingKey.FriendlyName);
		// Names over 15 characters become their first 11 characters plus " ...", which is 15
		// characters again.
		if(friendlyName.length() > 15)
			friendlyName = friendlyName.substring(0, 11) + " ...";
		byte[] friendlyNameBytes = null;
		if(friendlyName.length()  > 0)
		{
			try
			{
				friendlyNameBytes = friendlyName.getBytes("UTF-8");
				
			}
			catch (UnsupportedEncodingException e)
			{
				Session.logMessage(logTag, "Error getting bytes from friendly name");
				// An encoding failure sends an empty name instead of stopping the request.
				friendlyNameBytes = new byte[0];
			}
		}
		else
		{
			friendlyNameBytes = new byte[0];
		}
		ByteBuffer bb = ByteBuffer.allocate(ReserveRequestRegistrationDataSize + 1 + friendlyNameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(0);
		bb.putLong(Clock.now());
		// Single-byte length prefix. At 15 characters the UTF-8 name is at most 45 bytes, so the
		// count fits.
		bb.put((byte)friendlyNameBytes.length);
		bb.put(friendlyNameBytes);		
		return bb.array();
	}
}
