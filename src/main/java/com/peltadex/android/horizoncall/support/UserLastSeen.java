/*
 * Pairs a last-seen Calendar with an integer status, both set only in the constructor. The
 * Calendar is kept as passed, not copied.
 */
package com.peltadex.android.horizoncall.support;

import java.util.Calendar;

public class UserLastSeen
{
	protected Calendar date;
	protected int status;
	
	public UserLastSeen(Calendar date, int status)
	{
		this.date = date;
		this.status = status;
	}
	
	public Calendar getDate()
	{
		return this.date;
	}
	
	public int getStatus()
	{
		return this.status;
	}
}
