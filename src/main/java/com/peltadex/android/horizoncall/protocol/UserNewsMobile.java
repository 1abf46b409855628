/*
 * Parses a 17-byte news reply into a reply code, balance, counts and a formatted date, then pushes
 * balance and message counts into the shared ServerHub.userInfo. The constructor does all the
 * work, and the getters only return what it stored. ServerHub.userInfo must already be set before
 * construction, because UpdateUserInfo is called without a null check.
 */
package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncall.network.ServerHub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The first byte of the reply is the reply code; 16 bytes follow: balance int, two count bytes, an 8-byte
 * date and two more count bytes.
 */
public class UserNewsMobile 
{
	private byte replyCode;
	private int  creditBalanceInt;
	private byte voicemailCount;
	private byte emailCount;
	private long dateTimeLong;
	private String dateTime;
	private byte textMessageCount;
	private byte dataMessageCount;
	
	public UserNewsMobile(byte bytes[])
	{
		// The buffer starts at offset 1 because byte 0 is the reply code, which is read directly
		// from the array.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, 1, bytes.length-1);
		this.replyCode = bytes[0];
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.creditBalanceInt = buffer.getInt();
		this.voicemailCount = buffer.get();
		this.emailCount = buffer.get();
		this.dateTimeLong = buffer.getLong();
		this.textMessageCount = buffer.get();
		this.dataMessageCount = buffer.get();
		// The server date is converted by ServerHub.ConvertDotNetToJavaDate and then formatted as
		// text in the device's default locale.
		Calendar cal = ServerHub.ConvertDotNetToJavaDate(this.dateTimeLong);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		this.dateTime = formatter.format(cal.getTime());
		UpdateUserInfo();
	}
	
	public byte GetReplyCode()
	{
		return this.replyCode;
	}
	
	/**
	 * Copies the parsed values into the shared user info; the email count is kept only in this
	 * object and is not pushed.
	 */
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
