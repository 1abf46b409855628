package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting helpers: the database's date stamps ("yyyy-MM-dd HH-mm-ss", which sort as text),
 * texts shown for dates and amounts, hex, the default captions of media messages, and the file
 * path behind a content Uri.
 */
public class DateFormatter
{
	public static final String DatabaseFormat = "yyyy-MM-dd HH-mm-ss";
	private static final String FileStampFormat = "yyyyMMdd_HHmmss";
	private static final long MinuteMillis = 60 * 1000L;
	private static final long HourMillis = 60 * MinuteMillis;
	private static final long DayMillis = 24 * HourMillis;

	/** The database stamp of a moment, in the calendar's own time zone. */
	public static String format(Calendar calendar)
	{
		SimpleDateFormat format = new SimpleDateFormat(DatabaseFormat, Locale.US);
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	public static String formatTimestamp(Calendar calendar)
	{
		return format(calendar);
	}

	public static String formatDateTime(Calendar calendar)
	{
		return format(calendar);
	}

	/** A stamp for file names, without spaces: 20240131_235959. */
	public static String formatFileStamp(Calendar calendar)
	{
		SimpleDateFormat format = new SimpleDateFormat(FileStampFormat, Locale.US);
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/** prefix_20240131_235959, for something made now. */
	public static String timestampedName(String prefix)
	{
		return prefix + "_" + formatFileStamp(Calendar.getInstance());
	}

	private static Date parse(String stamp) throws ParseException
	{
		return new SimpleDateFormat(DatabaseFormat, Locale.US).parse(stamp);
	}

	/** Seconds from a database stamp until now; 0 for a stamp in the future or one that does not parse. */
	public static int secondsElapsed(String stamp)
	{
		try
		{
			long elapsed = System.currentTimeMillis() - parse(stamp).getTime();
			return elapsed > 0 ? toInt(elapsed / 1000) : 0;
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	/** "just now", "5 minutes ago", "1 hour ago", "3 days ago" for a database stamp. */
	public static String toTimeAgo(String stamp) throws ParseException
	{
		long elapsed = Math.max(0, System.currentTimeMillis() - parse(stamp).getTime());
		if (elapsed < MinuteMillis)
			return "just now";
		if (elapsed < HourMillis)
			return plural(elapsed / MinuteMillis, "minute") + " ago";
		if (elapsed < DayMillis)
			return plural(elapsed / HourMillis, "hour") + " ago";
		return plural(elapsed / DayMillis, "day") + " ago";
	}

	private static String plural(long count, String unit)
	{
		return count + " " + unit + (count == 1 ? "" : "s");
	}

	/** "today at 14:05", "yesterday at 09:30", or "31 Jan 2024 at 14:05" for a database stamp. */
	public static String toLastSeenText(String stamp) throws ParseException
	{
		Date date = parse(stamp);
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar today = Calendar.getInstance();
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		if (sameDay(then, today))
			return "today at " + time;
		today.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(then, today))
			return "yesterday at " + time;
		return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date) + " at " + time;
	}

	private static boolean sameDay(Calendar a, Calendar b)
	{
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** "31 Jan 2024 14:05" for a database stamp. */
	public static String toDisplayDate(String stamp) throws ParseException
	{
		return new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(parse(stamp));
	}

	/** The number with exactly places decimals and a '.' point, e.g. ("51.50731", 2) gives "51.51". */
	public static String formatDecimals(String number, int places)
	{
		return String.format(Locale.US, "%." + places + "f", Double.parseDouble(number.trim()));
	}

	/** An amount of money with two decimals, e.g. 0.125 gives "0.13". */
	public static String formatAmount(double amount)
	{
		return String.format(Locale.US, "%.2f", amount);
	}

	/**
	 * The caption a media message carries when it has none of its own: the label in square
	 * brackets, e.g. "Image" gives "[Image]".
	 */
	public static String resolveText(String label)
	{
		return "[" + label + "]";
	}

	public static String format(String label)
	{
		return resolveText(label);
	}

	public static String formatLabel(String label)
	{
		return resolveText(label);
	}

	/** Database flags are stored as integers; any value but 0 is true. */
	public static boolean toBoolean(int value)
	{
		return value != 0;
	}

	/** A long clamped into the int range. */
	public static int toInt(long value)
	{
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
	}

	public static int toUnsignedInt(byte value)
	{
		return value & 0xFF;
	}

	/** Lower-case hex, two digits a byte. */
	public static String toHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}

	public static String bytesToHex(byte[] bytes)
	{
		return toHex(bytes);
	}

	public static String encode(byte[] bytes)
	{
		return toHex(bytes);
	}

	/**
	 * The file path behind a Uri: a file Uri's own path, or the data column a content provider
	 * gives for it. Null when the provider keeps no file path for it.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme()))
			return null;
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (column >= 0 && !cursor.isNull(column))
					return cursor.getString(column);
			}
		}
		catch (RuntimeException e)
		{
			// The provider has no data column for this Uri.
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static String getPathFromUri(Context context, Uri uri)
	{
		return getPath(context, uri);
	}

	public static String resolveUriPath(Context context, Uri uri)
	{
		return getPath(context, uri);
	}
}
