/*
 * Pairs a Calendar with an integer index, both set by the constructor and read back through two
 * getters.
 */
package com.peltadex.android.horizoncalllibrary.support;

import java.util.Calendar;

public class CalendarEntry
{
	protected Calendar calendar;
	protected int index;

	public CalendarEntry(Calendar calendar, int index)
	{
		this.calendar = calendar;
		this.index = index;
	}
	
	public Calendar getCalendar()
	{
		return calendar;
	}
	
	public int getIndex()
	{
		return index;
	}
}
