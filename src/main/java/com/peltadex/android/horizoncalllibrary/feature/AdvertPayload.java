package com.peltadex.android.horizoncalllibrary.feature;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * An advert: long advert id, int credit it pays, long expiry in .NET ticks (100 ns since
 * 0001-01-01, UTC), as the app's DataMessageSegmentAdvert.
 */
public class AdvertPayload extends Payload
{
	private static final long TicksAtEpoch = 621355968000000000L;

	public AdvertPayload(byte[] data)
	{
		super(data);
	}

	public long getAdvertId()
	{
		return buffer().getLong(0);
	}

	public int getCredit()
	{
		return buffer().getInt(8);
	}

	public Calendar getExpiry()
	{
		Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		expiry.setTimeInMillis((buffer().getLong(12) - TicksAtEpoch) / 10000L);
		return expiry;
	}

	@Override
	public String toString()
	{
		return String.valueOf(getAdvertId());
	}
}
