package com.peltadex.android.horizoncalllibrary.feature;

/**
 * Times for messages. now() gives each message made here its id: the current time in
 * milliseconds, moved on by one when two messages fall in the same millisecond, so ids never
 * repeat within a run.
 */
public class Clock
{
	private static long last;

	public static synchronized long now()
	{
		long time = System.currentTimeMillis();
		last = time > last ? time : last + 1;
		return last;
	}

	public static long currentTimestamp()
	{
		return now();
	}

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
