/*
 * Holds a routing reply code and a sponsor credit value, set in the constructor and read through
 * the two getters.
 */
package com.peltadex.android.horizoncall.protocol;

public class ClientRoutingReply
{
	protected int reply;
	protected int sponsorCredit;
	
	public ClientRoutingReply(int reply, int sponsorCredit)
	{
		this.reply=reply;
		this.sponsorCredit = sponsorCredit;
	}
	
	public int GetReply ()
	{
		return this.reply;
	}
	
	public int GetSponsorCredit ()
	{
		return this.sponsorCredit;
	}
}
