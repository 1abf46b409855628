package com.peltadex.android.horizoncalllibrary.feature;

/** Where a message for a user is routed: the user, the voice server, the conversation and its TCP port. */
public class RoutingInfo
{
	private final long user;
	private final String server;
	private final long conversationId;
	private final short port;

	public RoutingInfo(long user, String server, long conversationId, short port)
	{
		this.user = user;
		this.server = server;
		this.conversationId = conversationId;
		this.port = port;
	}

	/** "user,server,conversationId,port", as it is kept for the user. */
	@Override
	public String toString()
	{
		return user + "," + server + "," + conversationId + "," + (port & 0xFFFF);
	}
}
