/*
 * Timeout timer that reports a timeout once the set number of milliseconds has passed since the
 * first Update after creation or Stop. Later Update calls do not move the start time, so they do
 * not extend the period. Stop clears the running flag, and the next Update starts a new period.
 * With a timeout of 5000, IsTimedOut returns false until 5000 ms after that first Update.
 */
package com.peltadex.android.horizoncall.support;

public class WatchDog 
{

	private boolean timeoutStarted = false;
	private long firstTick;
	private long lastTick = 0;
	private long udpTimeout = 0;

	public WatchDog(int timeout)
	{
		udpTimeout = timeout;
	}

	public boolean IsStarted()
	{
		return timeoutStarted;
	}

	public void Update()
	{
		if(!timeoutStarted)
		{
			timeoutStarted = true;
			firstTick = System.currentTimeMillis();
		}
	}

	public void Stop()
	{
		timeoutStarted = false;
	}

	public boolean IsTimedOut()
	{
		boolean timedOut = false;

		// A watchdog that is not running never reports a timeout.
		if(timeoutStarted)
		{
			lastTick = System.currentTimeMillis();

			long tickDifference = lastTick - firstTick;

			// The comparison uses >=, so a difference exactly equal to the timeout already counts
			// as timed out.
			if(tickDifference >= udpTimeout)
			{
				timedOut = true;
			}
		}

		return timedOut;
	}
}
