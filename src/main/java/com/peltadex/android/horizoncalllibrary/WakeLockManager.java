package com.peltadex.android.horizoncalllibrary;

import android.os.PowerManager;

/**
 * The one partial wake lock that keeps the CPU running while messages are delivered in local
 * mode. It is not reference counted: acquiring it again while held does nothing.
 */
public class WakeLockManager
{
	private static WakeLockManager instance;

	private final PowerManager.WakeLock wakeLock;

	private WakeLockManager(PowerManager pm)
	{
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockManager.class.getName());
		wakeLock.setReferenceCounted(false);
	}

	public static synchronized WakeLockManager getInstance(PowerManager pm)
	{
		if (instance == null)
			instance = new WakeLockManager(pm);
		return instance;
	}

	public void acquire()
	{
		if (!wakeLock.isHeld())
			wakeLock.acquire();
	}
}
