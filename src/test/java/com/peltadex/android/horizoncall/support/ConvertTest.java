package com.peltadex.android.horizoncall.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncall.AppStrings;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ConvertTest
{
	@Test
	public void gmtStringIsStoredPatternInGmtWhateverTheCalendarZone()
	{
		Calendar noonAtPlusTwo = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
		noonAtPlusTwo.clear();
		noonAtPlusTwo.set(2024, Calendar.MAY, 1, 12, 0, 5);

		assertEquals("2024-05-01 10-00-05", Convert.GetGMTString(noonAtPlusTwo));
	}

	@Test
	public void relativeTimeOfStoredDateUsesLargestWholeUnit() throws Exception
	{
		AppStrings.Text_Now = "now";
		AppStrings.Text_Minute_Ago = "minute ago";
		AppStrings.Text_Minutes_Ago = "minutes ago";
		AppStrings.Text_Hour_Ago = "hour ago";
		AppStrings.Text_Hours_Ago = "hours ago";
		AppStrings.Text_Day_Ago = "day ago";
		AppStrings.Text_Days_Ago = "days ago";

		assertEquals("now", Convert.GetRelativeTime(StoredDateMinutesAgo(0)));
		assertEquals("1 minute ago", Convert.GetRelativeTime(StoredDateMinutesAgo(1)));
		assertEquals("3 hours ago", Convert.GetRelativeTime(StoredDateMinutesAgo(3 * 60 + 5)));
		assertEquals("2 days ago", Convert.GetRelativeTime(StoredDateMinutesAgo(2 * 24 * 60)));
		// Older than a day, the short form is the local day and month.
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(new SimpleDateFormat("dd/MM", Locale.getDefault()).format(twoDaysAgo.getTime()),
				Convert.GetRelativeShortTime(StoredDateMinutesAgo(2 * 24 * 60)));
	}

	/**
	 * The stored GMT text, read back as ViewContactActivity does: parsed and formatted again in
	 * the device zone with the same pattern.
	 */
	private static String StoredDateMinutesAgo(int minutes) throws Exception
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, -minutes);
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		return local.format(local.parse(Convert.GetGMTString(calendar)));
	}

	@Test
	public void protocolIntsAreLittleEndianAndBytesUnsigned()
	{
		assertArrayEquals(new byte[] {0x04, 0x03, 0x02, 0x01}, Convert.IntToByteArray(0x01020304));
		assertEquals(95, Convert.ByteArrayToInt(Convert.IntToByteArray(95)));
		assertEquals(200, Convert.ByteToInt((byte) 0xC8));
		assertEquals(127, Convert.LatitudeToByte(90f));
		assertEquals(-127, Convert.LongitudeToByte(-180f));
	}
}
