/*
 * Pairs a DbMessage with an integer reply value; both are set once in the constructor and only
 * read after that.
 */
package com.peltadex.android.horizoncall.messaging;

public class DbMessageWithReply {
	
	private int reply;
	private DbMessage message;
	
	public DbMessageWithReply(int reply, DbMessage message)
	{
		this.reply = reply;
		this.message = message;
	}
	
	public int GetReply()
	{
		return reply;
	}
	
	public DbMessage GetMessage()
	{
		return message;
	}

}
