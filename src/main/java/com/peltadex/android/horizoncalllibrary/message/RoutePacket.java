package com.peltadex.android.horizoncalllibrary.message;

import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;

/**
 * Asks the node to route a call, a message or a rate lookup (Surf) to the destination. Entries:
 * the request type, the caller id to show, the call's tag, the user data, and the options set
 * (Encrypted, Compressed, Reroute, Failover) joined with commas.
 */
public class RoutePacket extends Message2
{
	public RoutePacket(byte[] salt, long destination, boolean encrypted, boolean reroute, boolean allowFailover, String routeTag,
			String userData, boolean compressed, RequestType type)
	{
		super(salt, type == RequestType.Surf ? MessageType.Surf : MessageType.Route, destination, 0, type.name(),
				new ReplyParser().pickCallerId(destination), routeTag, userData,
				options(encrypted, compressed, reroute, allowFailover));
	}

	private static String options(boolean encrypted, boolean compressed, boolean reroute, boolean allowFailover)
	{
		StringBuilder options = new StringBuilder();
		if (encrypted)
			options.append(",Encrypted");
		if (compressed)
			options.append(",Compressed");
		if (reroute)
			options.append(",Reroute");
		if (allowFailover)
			options.append(",Failover");
		return options.length() > 0 ? options.substring(1) : "";
	}
}
