package com.peltadex.android.horizoncall.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.peltadex.android.horizoncall.AppStrings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions shared by the app. Dates are stored as GMT text in the pattern of
 * Session.iso8601Format, "yyyy-MM-dd HH-mm-ss"; numbers on the wire are little-endian.
 */
public class Convert
{
	protected static final String DbDateFormat = "yyyy-MM-dd HH-mm-ss";

	protected static final long MinuteMillis = 60 * 1000L;
	protected static final long HourMillis = 60 * MinuteMillis;
	protected static final long DayMillis = 24 * HourMillis;

	/**
	 * The calendar's instant as GMT text, e.g. "2024-05-01 13-45-10".
	 */
	public static String GetGMTString(Calendar calendar)
	{
		SimpleDateFormat format = new SimpleDateFormat(DbDateFormat, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(calendar.getTime());
	}

	/**
	 * Local time of day, e.g. "13:45:10".
	 */
	public static String GetLocalTimeOnly(Calendar calendar)
	{
		return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
	}

	/**
	 * Local date, one space, local time, e.g. "2024-05-01 13:45:10". Callers show the part before
	 * the space as the date.
	 */
	public static String GetLocalDateTime(Calendar calendar)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
	}

	/**
	 * How long ago a stored GMT date was: "now" under a minute, then whole minutes, hours or days,
	 * singular for 1, e.g. "5 minutes ago".
	 */
	public static String GetRelativeTime(String gmtDate) throws ParseException
	{
		long age = GetAge(gmtDate);

		if (age < MinuteMillis)
			return AppStrings.Text_Now;
		if (age < HourMillis)
			return CountAgo(age / MinuteMillis, AppStrings.Text_Minute_Ago, AppStrings.Text_Minutes_Ago);
		if (age < DayMillis)
			return CountAgo(age / HourMillis, AppStrings.Text_Hour_Ago, AppStrings.Text_Hours_Ago);
		return CountAgo(age / DayMillis, AppStrings.Text_Day_Ago, AppStrings.Text_Days_Ago);
	}

	/**
	 * As GetRelativeTime for dates under a day old; older dates give the local day and month,
	 * e.g. "01/05".
	 */
	public static String GetRelativeShortTime(String gmtDate) throws ParseException
	{
		if (GetAge(gmtDate) < DayMillis)
			return GetRelativeTime(gmtDate);
		return new SimpleDateFormat("dd/MM", Locale.getDefault()).format(ParseGMTString(gmtDate));
	}

	protected static Date ParseGMTString(String gmtDate) throws ParseException
	{
		SimpleDateFormat format = new SimpleDateFormat(DbDateFormat, Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.parse(gmtDate);
	}

	protected static long GetAge(String gmtDate) throws ParseException
	{
		return System.currentTimeMillis() - ParseGMTString(gmtDate).getTime();
	}

	protected static String CountAgo(long count, String one, String many)
	{
		return count + " " + (count == 1 ? one : many);
	}

	public static String EncloseInSquareBrackets(String text)
	{
		return "[" + text + "]";
	}

	/**
	 * The file path behind a content or file Uri, or null when the media store has none.
	 */
	public static String GetFilePathFromURI(Context context, Uri uri)
	{
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();

		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/**
	 * Cuts the number text to the given decimals, e.g. ("51.50749", 2) gives "51.50". Text that is
	 * no number throws NumberFormatException.
	 */
	public static String SetFLoatPrecision(String number, int precision)
	{
		return new BigDecimal(number.trim()).setScale(precision, RoundingMode.DOWN).toPlainString();
	}

	/**
	 * Two decimals, half up, e.g. 0.125f gives "0.13" and 0.004f gives "0.00".
	 */
	public static String RoundUpFloat(float value)
	{
		return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * The byte as unsigned, 0..255.
	 */
	public static int ByteToInt(byte value)
	{
		return value & 0xFF;
	}

	/**
	 * Four bytes, little-endian.
	 */
	public static byte[] IntToByteArray(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/**
	 * Reads a little-endian int from the first four bytes.
	 */
	public static int ByteArrayToInt(byte[] data)
	{
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public static int LongToInt(long value)
	{
		return (int) value;
	}

	public static boolean IntToBoolean(int value)
	{
		return value != 0;
	}

	public static int BooleanToInt(boolean value)
	{
		return value ? 1 : 0;
	}

	/**
	 * Latitude -90..90 scaled to -127..127, a coarse position for the register request.
	 */
	public static byte LatitudeToByte(float latitude)
	{
		return (byte) Math.round(latitude * 127 / 90);
	}

	/**
	 * Longitude -180..180 scaled to -127..127.
	 */
	public static byte LongitudeToByte(float longitude)
	{
		return (byte) Math.round(longitude * 127 / 180);
	}
}
