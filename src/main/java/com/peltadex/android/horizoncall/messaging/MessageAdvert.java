/*
 * Holds the advert attached to a message: the message and advert ids, a duration, the starting and
 * current credit, when the balance was last updated, a banner file path and an expiration date
 * string. The ids can be replaced after construction, while the other fields are set only by the
 * constructors. GetDisplayExpirationDate turns the stored expiration string into local display
 * text through Convert.
 */
package com.peltadex.android.horizoncall.messaging;

import com.peltadex.android.horizoncall.support.Convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MessageAdvert {

	protected long associatedMessageID;
	protected long advertID;
	protected int duration;
	protected int startingCredit;
	protected int currentCredit;
	protected long balanceUpdateTimestamp;
	protected String bannerFilePath;
	protected String expirationDate;
	
	public MessageAdvert(long associatedMessageID, long advertID, int duration, int startingCredit, int currentCredit, long balanceUpdateTimeStamp, String bannerFilePath, String expirationDate)
	{
		this.associatedMessageID = associatedMessageID;
		this.advertID = advertID;
		this.duration = duration;
		this.currentCredit = currentCredit;
		this.startingCredit = startingCredit;
		this.balanceUpdateTimestamp = balanceUpdateTimeStamp;
		this.bannerFilePath = bannerFilePath;
		this.expirationDate = expirationDate;
	}
	
	/**
	 * For a new advert, the current credit equals the starting credit and the balance timestamp is
	 * the current time in milliseconds since the epoch.
	 */
	public MessageAdvert(long associatedMessageID, long advertID, int duration, int credit, String bannerFilePath, String expirationDate)
	{
		this.associatedMessageID = associatedMessageID;
		this.advertID = advertID;
		this.duration = duration;
		this.currentCredit = credit;
		this.startingCredit = credit;
		this.balanceUpdateTimestamp = Calendar.getInstance().getTimeInMillis();
		this.bannerFilePath = bannerFilePath;
		this.expirationDate = expirationDate;
	}

	public void SetMessageId(long id)
	{
		associatedMessageID = id;
	}
	
	public long GetMessgaeId()
	{
		return associatedMessageID;
	}
	
	public void SetAdvertId(long id)
	{
		advertID = id;
	}
	
	public long GetAdvertId()
	{
		return advertID;
	}
	
	public int GetDuration()
	{
		return duration;
	}

	public int GetStartingCredit()
	{
		return startingCredit;
	}
	
	public int GetCurrentCredit()
	{
		return currentCredit;
	}
	
	public long GetBalanceUpdateTimestamp()
	{
		return balanceUpdateTimestamp;
	}
	
	public String GetBannerFilePath()
	{
		return bannerFilePath;
	}
	
	public String GetExpirationDate()
	{
		return expirationDate;
	}

	public String GetDisplayExpirationDate()
	{
		Calendar c = Calendar.getInstance();

		// The stored string must match this pattern, which uses hyphens to separate the hours,
		// minutes and seconds as well as the date parts.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		
		// This text is returned as is when parsing fails, because the ParseException is swallowed.
		String lastUpdatedDate = "Bad Date";
		try {
			c.setTime(dateFormat.parse(expirationDate));
			lastUpdatedDate = Convert.GetLocalDateTime(c);
		} catch (ParseException e) {
		}	
		return lastUpdatedDate;
	}
}
