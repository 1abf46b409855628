package com.peltadex.android.horizoncalllibrary.statistics;

import android.os.SystemClock;

import com.peltadex.android.horizoncalllibrary.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage of the library's screens, by activity type code: how often each was opened and how long
 * it stayed open. A screen has two pairs of events, create/destroy (visible false) and
 * resume/pause (visible true); each pair is counted on its own. A close without an open before it
 * counts nothing.
 */
public class ActivityStatistics
{
	private static final String TAG = ActivityStatistics.class.getName();

	/** Open time of each screen and pair that is open now, by key. */
	static final Map<String, Long> openSince = new HashMap<String, Long>();
	/** For each key: times opened, then milliseconds spent open over the closed visits. */
	static final Map<String, long[]> usage = new HashMap<String, long[]>();

	private static String key(String activityType, boolean visible)
	{
		return activityType + (visible ? "/visible" : "/created");
	}

	public static synchronized void recordOpen(String activityType, boolean visible)
	{
		String key = key(activityType, visible);
		openSince.put(key, SystemClock.elapsedRealtime());
		long[] counts = usage.get(key);
		if (counts == null)
		{
			counts = new long[2];
			usage.put(key, counts);
		}
		counts[0]++;
	}

	public static synchronized void recordClose(String activityType, boolean visible)
	{
		String key = key(activityType, visible);
		Long since = openSince.remove(key);
		if (since == null)
			return;
		long[] counts = usage.get(key);
		counts[1] += SystemClock.elapsedRealtime() - since;
		Session.logDebug(TAG, key + " opened " + counts[0] + " times, open " + counts[1] + " ms in all");
	}
}
