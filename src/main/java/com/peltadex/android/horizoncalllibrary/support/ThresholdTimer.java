/*
 * Reports, when polled through hasElapsed, whether a fixed number of milliseconds has passed since
 * start. After stop, hasElapsed returns false until the next start.
 */
package com.peltadex.android.horizoncalllibrary.support;

public class ThresholdTimer
{
	private long startTime;
	private long currentTime = 0;
	private boolean running = false;
	private long thresholdMillis;
	
	public ThresholdTimer(int thresholdMillis)
	{
		this.thresholdMillis = thresholdMillis;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * A start while already running keeps the first start time, so repeated calls never reset the
	 * countdown.
	 */
	public void start()
	{
		if (!running)
		{
			running = true;
			startTime = System.currentTimeMillis();
		}
	}
	
	public void stop()
	{
		running = false;
	}
	
	public boolean hasElapsed()
	{
		if (running)
		{
			currentTime = System.currentTimeMillis();
			if ((currentTime - startTime) >= thresholdMillis)
			{
				return true;
			}
		}
		return false;
	}
}
