package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;

/** Another user's text as the stand-in queues it when that user's app puts it: pushed to the recipient while registered. */
public class OtherUser
{
	public static void SendText(StubServer server, long from, long to, String text)
	{
		server.accounts.get(to).Queue(new Account.Message(InstructionsTerminal.PushTextMessage, (byte) 0, from, from, text.getBytes()));
	}

	/** Another user's voicemail (kind 0x05) or data message (0x08, of a type) as the stand-in queues it when that user's app puts it. */
	public static void Put(StubServer server, long from, long to, byte kind, byte type, byte[] body)
	{
		server.accounts.get(to).Queue(new Account.Message(kind, type, from, from, body));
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

	/** The user answers the next call offered to it within 10 s, as its app would on the ringing screen. */
	public static void AnswerNextCall(final StubServer server, final long ext)
	{
		server.threads.execute(new Runnable()
		{
			public void run()
			{
				for (int wait = 0; wait < 100 && server.accounts.get(ext).call == null; wait++)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ex)
					{
						return;
					}
				}
				if (server.accounts.get(ext).call != null)
					server.accounts.get(ext).call.answered = true;
			}
		});
	}

	/** The user answered its call: its media reached the relay. */
	public static boolean Answered(StubServer server, long ext)
	{
		Call call = server.accounts.get(ext).call;
		return call != null && call.answered && call.legs[Call.Callee] != null;
	}

	/** The user's call is answered and the caller's media reached the relay. */
	public static boolean InCall(StubServer server, long ext)
	{
		Call call = server.accounts.get(ext).call;
		return call != null && call.answered && call.legs[Call.Caller] != null;
	}
}
