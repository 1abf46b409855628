/*
 * Parses the same 17-byte news reply as UserNewsMobile, followed by a length-prefixed generic-data
 * block. When present, that block is decoded to text and handed to ServerHub.ParseGenericData
 * along with the stored user CID. The balance is logged, the date is formatted, and the shared
 * ServerHub.userInfo is updated only when it exists. Its fields are protected, so subclasses can
 * read the parsed values.
 */
package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.network.ServerHub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserNewsMobileGeneric 
{
	protected    byte replyCode;
	protected    int  creditBalanceInt;
	protected    byte voicemailCount;
	protected    byte emailCount;
	protected    long dateTimeLong;
	protected    String dateTime;
	protected    byte textMessageCount;
	protected    byte dataMessageCount;
	/**
	 * A signed 16-bit length, read right after the 16 fixed bytes that follow the reply code.
	 */
	protected    short genericDataSize;
	
	public UserNewsMobileGeneric(byte bytes[])
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes, 1, bytes.length-1);
		this.replyCode = bytes[0];
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.creditBalanceInt = buffer.getInt();
		this.voicemailCount = buffer.get();
		this.emailCount = buffer.get();
		this.dateTimeLong = buffer.getLong();
		this.textMessageCount = buffer.get();
		this.dataMessageCount = buffer.get();

		// genericdatasize
		this.genericDataSize = buffer.getShort();
		// A zero or negative length skips the block entirely, so no parsing happens and no bytes
		// are consumed.
		if (this.genericDataSize > 0)
		{
			byte [] genericData = new byte [this.genericDataSize];
			buffer.get(genericData);
			// Decoded with the platform default charset.
			String text = new String(genericData);
			ServerHub.ParseGenericData(text, Preferences.getLong(Preference.UserCID));
		}
		Session.logMessage("UserNews", "New Balance "+this.creditBalanceInt);
		Calendar cal = ServerHub.ConvertDotNetToJavaDate(this.dateTimeLong);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		this.dateTime = formatter.format(cal.getTime());
		// Unlike UserNewsMobile, this tolerates a reply that arrives before the shared user info
		// exists; in that case the values stay only in this object.
		if (ServerHub.userInfo != null)
		{
			UpdateUserInfo();
		}
		
	}
	
	public byte GetReplyCode()
	{
		return this.replyCode;
	}
	
	private void UpdateUserInfo()
	{
		ServerHub.userInfo.SetCreditBalance(this.creditBalanceInt);
		ServerHub.userInfo.SetVoiceMessageCount(this.voicemailCount);
		ServerHub.userInfo.SetTextMessageCount(this.textMessageCount);
		ServerHub.userInfo.SetDataMessageCount(this.dataMessageCount);
	}
	
	public byte GetDataMessageCount()
	{
		return this.dataMessageCount;
	}
	
	public byte GetTextMessageCount()
	{
		return this.textMessageCount;
	}	
	
	public byte GetEmailCount()
	{
		return this.emailCount;
	}
	
	public String GetDateTime()
	{
		return this.dateTime;
	}		
}
