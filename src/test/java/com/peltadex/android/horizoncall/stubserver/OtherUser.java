package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;

/** Another user's text as the stand-in queues it when that user's app puts it: pushed to the recipient while registered. */
public class OtherUser
{
	public static void SendText(StubServer server, long from, long to, String text)
	{
		server.accounts.get(to).Queue(new Account.Message(InstructionsTerminal.PushTextMessage, (byte) 0, from, from, text.getBytes()));
	}

	/** What waits on the stand-in for the user, the bodies as text. */
	public static String Waiting(StubServer server, long to) throws Exception
	{
		StringBuilder bodies = new StringBuilder();
		for (Account.Message message : server.accounts.get(to).queue)
			bodies.append(new String(message.body, "ISO-8859-1"));
		return bodies.toString();
	}

	/** Another user's call as the stand-in routes it when that user's app dials: offered to the callee while registered. */
	public static void Call(StubServer server, long from, long to) throws Exception
	{
		Account caller = server.accounts.get(from), callee = server.accounts.get(to);
		Call call = new Call(server, caller, callee, (byte) 2);
		caller.call = call;
		callee.call = call;
		server.threads.execute(call);
	}
}
