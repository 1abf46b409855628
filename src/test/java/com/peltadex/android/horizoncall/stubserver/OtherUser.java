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

	/** The user has no call at the stand-in: its next call, or one to it, is routed. */
	public static boolean Free(StubServer server, long ext)
	{
		return server.accounts.get(ext).call == null;
	}

	/** The user's app is registered with the router (reachable for pushes and calls). */
	public static boolean Registered(StubServer server, long ext)
	{
		return server.accounts.get(ext).registration != null;
	}

	/** The library user's app online on the stand-in node: its side of the polling socket the node serves, as after a KeepOpen registration. */
	public static com.peltadex.android.horizoncalllibrary.manager.SocketConnection OnNode(final LibraryServer lib, final long ext) throws Exception
	{
		java.net.ServerSocket listener = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		com.peltadex.android.horizoncalllibrary.manager.SocketConnection app = new com.peltadex.android.horizoncalllibrary.manager.SocketConnection("127.0.0.1", listener.getLocalPort());
		final java.net.Socket node = listener.accept();
		listener.close();
		lib.app.threads.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					lib.User(ext).Serve(node);
				}
				catch (java.io.IOException ex)
				{
					// The test closed it
				}
			}
		});
		for (int wait = 0; wait < 50 && !lib.User(ext).Online(); wait++)
			Thread.sleep(100);
		return app;
	}

	/** The library user's phone rings and answers the next call the node routes to it within 10 s, as its app would. */
	public static void AnswerNextLibraryCall(final LibraryServer lib, final long ext)
	{
		lib.app.threads.execute(new Runnable()
		{
			public void run()
			{
				for (int wait = 0; wait < 100 && lib.User(ext).call == null; wait++)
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
				LibraryServer.NodeCall call = lib.User(ext).call;
				if (call != null)
				{
					call.ringing = true;
					call.answered = call.relay.answered = true;
				}
			}
		});
	}

	/** The number of the other user in the library user's call once it is answered and media reached the relay (this user's phone sends none), else 0. */
	public static long InLibraryCall(LibraryServer lib, long ext)
	{
		LibraryServer.NodeCall call = lib.User(ext).call;
		if (call == null || !call.answered || call.relay.legs[Call.Caller] == null && call.relay.legs[Call.Callee] == null)
			return 0;
		return call.legs[0].ext == ext ? call.legs[1].ext : call.legs[0].ext;
	}

	/** Whom the node has the library user's call with, answered or not (0 for none): after a transfer, the user it was handed to. */
	public static long LibraryCallWith(LibraryServer lib, long ext)
	{
		LibraryServer.NodeCall call = lib.User(ext).call;
		if (call == null)
			return 0;
		return call.legs[0].ext == ext ? call.legs[1].ext : call.legs[0].ext;
	}

	/** The user has spent all the credit on the account. */
	public static void SpendCredit(StubServer server, long ext)
	{
		Account account = server.accounts.get(ext);
		synchronized (account)
		{
			account.credit = 0;
		}
	}

	/** The library user's app polls the node (registered with KeepOpen). */
	public static boolean Polling(LibraryServer lib, long ext)
	{
		return lib.User(ext).Online();
	}

	/** Another user's call as the node routes it when that user's app dials a library user: pushed to the callee while polling. */
	public static long CallLibraryUser(LibraryServer lib, long from, long to) throws Exception
	{
		Request(lib, NodeRequests.Route, from, to).Route();
		return lib.User(to).call.relay.session;
	}

	/** The node's request of the user's app, to another user, its bytes already read. */
	static NodeRequests Request(LibraryServer lib, int instruction, long from, long to) throws Exception
	{
		NodeRequests request = new NodeRequests(lib, new java.net.Socket());
		request.in = new java.io.ByteArrayInputStream(new byte[0]);
		request.out = new java.io.ByteArrayOutputStream();
		request.instruction = instruction;
		request.ext = from;
		request.destination = to;
		request.account = lib.app.accounts.get(from);
		request.user = lib.User(from);
		return request;
	}

	/** The push token the library user's app last registered with (given when it registers without polling). */
	public static String PushToken(LibraryServer lib, long ext)
	{
		return lib.User(ext).pushToken;
	}

	/** The library user hands the call it answered to another user, as its app's transfer asks the node: the node pushes the transfer to them. */
	public static void TransferLibraryCall(LibraryServer lib, long from, long to) throws Exception
	{
		for (int wait = 0; wait < 100 && (lib.User(from).call == null || !lib.User(from).call.answered); wait++)
			Thread.sleep(100);
		Request(lib, NodeRequests.Transfer, from, to).Transfer();
	}
}
