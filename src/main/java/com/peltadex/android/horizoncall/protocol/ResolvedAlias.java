package com.peltadex.android.horizoncall.protocol;

/**
 * Answer to ServerHub.ResolveAlias: the reply code (200 when the alias is known) and the number.
 */
public class ResolvedAlias
{
	protected int status;
	protected String number;

	public ResolvedAlias(int status, String number)
	{
		this.status = status;
		this.number = number;
	}

	public int GetStatus()
	{
		return status;
	}

	public String GetNumber()
	{
		return number;
	}
}
