/*
 * Stand-in for the library's servers (its real node, REST pages, JSON media API, Giphy and the
 * web companion's queue can't be had), on this machine, beside the app's stand-in and sharing
 * its users and their credit: the binary node the library's reply/* requests talk to (NodeRequests),
 * the call legs of the node's voice port (CallLegs), the REST, JSON, key, Giphy and queue pages
 * (LibraryPages). Everything it answers comes from what it was sent and what it keeps in memory.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ports: the node on nodePort (the library's BasePort, sent as NodeBasePort when a user is
 * provisioned), its voice port (call legs) on nodePort + 1, the JSON API, key page, Giphy and
 * queues over plain HTTP on mediaPort (the library's media_server), the REST pages on the app
 * stand-in's HTTPS port, and also on receiptPort when it is above 0 (PurchaseValidator asks
 * port 443). Calls are relayed by the app stand-in's UDP relay. Start after the app stand-in.
 */
public class LibraryServer
{
	// ReplyStatus codes of the library
	static final int Ok = 200;
	static final int Reserved = 4;
	static final int Cancel = 6;
	static final int No = 7;
	static final int Ack = 8;
	static final int CloseSocket = 12;
	static final int KeepOpen = 13;
	static final int ReserveBusy = 14;
	static final int OutOfCredit = 23;
	static final int NoAnswer = 237;
	static final int NotAvailable = 238;
	static final int NotFound = 242;
	static final int NoCredit = 245;
	static final int UnknownInstruction = 252;
	static final int InvalidSignature = 254;
	static final int Error = 255;
	// How long a node socket waits for the other side, in ms
	static final int AnswerTimeout = 30000;

	public final StubServer app;
	public final int nodePort;
	public final int mediaPort;
	public int receiptPort = 0;
	public final int nodeId = 1;
	/** Call price per minute in hundredths, shown to the library as its route coefficient. */
	public int callPrice = 10;

	final Map<Long, NodeUser> users = new ConcurrentHashMap<Long, NodeUser>();
	final Map<Long, Group> groups = new ConcurrentHashMap<Long, Group>();
	final Map<Long, NodeCall> calls = new ConcurrentHashMap<Long, NodeCall>();
	final Map<Integer, String[]> keys = new ConcurrentHashMap<Integer, String[]>();
	final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	/** Group ids start with 999, as the library tells group conversations. */
	final AtomicLong groupIds = new AtomicLong(9990000);
	final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	LibraryPages pages;

	/** A group: its name, its creator and the members with their RoleFlags. */
	static class Group
	{
		final long id;
		final String name;
		final long owner;
		final Map<Long, Integer> members = new LinkedHashMap<Long, Integer>();

		Group(long id, String name, long owner)
		{
			this.id = id;
			this.name = name;
			this.owner = owner;
		}
	}

	/**
	 * A library call on a relay of the app stand-in: the users on its two legs (caller 0, callee
	 * 1; a transfer replaces one) and how far the callee got.
	 */
	static class NodeCall
	{
		final com.peltadex.android.horizoncall.stubserver.Call relay;
		final NodeUser[] legs;
		volatile boolean ringing, answered, declined;

		NodeCall(com.peltadex.android.horizoncall.stubserver.Call relay, NodeUser caller, NodeUser callee)
		{
			this.relay = relay;
			legs = new NodeUser[] { caller, callee };
		}

		void End()
		{
			relay.End();
		}
	}

	public LibraryServer(StubServer app, int nodePort, int mediaPort)
	{
		this.app = app;
		this.nodePort = nodePort;
		this.mediaPort = mediaPort;
	}

	public synchronized void Start() throws Exception
	{
		try
		{
			Listen(nodePort, false);
			Listen(nodePort + 1, true);
			pages = new LibraryPages(this);
			pages.Start();
		}
		catch (Exception ex)
		{
			Stop();
			throw ex;
		}
		app.Log("Library node on " + app.host + ":" + nodePort + ", voice " + (nodePort + 1) + ", media " + mediaPort);
	}

	void Listen(int port, final boolean voice) throws IOException
	{
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(app.host));
		listeners.add(listener);
		app.threads.execute(new Runnable()
		{
			public void run()
			{
				while (!listener.isClosed())
				{
					try
					{
						app.threads.execute(voice ? new CallLegs(LibraryServer.this, listener.accept()) : new NodeRequests(LibraryServer.this, listener.accept()));
					}
					catch (Exception ex)
					{
						// Closed by Stop, or a refused connection
					}
				}
			}
		});
	}

	public synchronized void Stop()
	{
		if (pages != null)
			pages.Stop();
		pages = null;
		for (ServerSocket listener : listeners)
		{
			try
			{
				listener.close();
			}
			catch (IOException ex)
			{
				// Already closed
			}
		}
		listeners.clear();
		for (NodeUser user : users.values())
		{
			if (user.poll != null)
				NodeUser.Close(user.poll);
		}
		for (NodeCall call : calls.values())
			call.End();
	}

	NodeUser User(long ext)
	{
		NodeUser user = users.get(ext);
		if (user == null)
		{
			users.putIfAbsent(ext, new NodeUser(this, ext));
			user = users.get(ext);
		}
		return user;
	}

	/**
	 * The account line of node replies, as the library's AppSettings reads it: status, credit in
	 * hundredths, the data charge (nothing per request, a price per KB sent), the SMS charge,
	 * flags (charges, credit and credit transfer shown), the message types allowed, the call
	 * charge intervals, messages waiting and the caller ids.
	 */
	String AccountLine(Account account)
	{
		StringBuilder types = new StringBuilder("0");
		for (int type = 1; type <= 39; type++)
			types.append(',').append(type);
		return "200;" + account.credit + ";0;" + app.dataPrice / 100f + ";0;" + app.smsPrice / 100f + ";22;" + types + ";60;60;" + User(account.ext).Count() + ";"
				+ account.ext;
	}

	/** A new terminal for the account: terminal id and pins the library signs with. */
	void NewTerminal(Account account)
	{
		synchronized (account)
		{
			StringBuilder terminalId = new StringBuilder();
			for (int i = 0; i < 10; i++)
				terminalId.append((char) ('A' + app.random.nextInt(26)));
			account.terminalId = terminalId.toString();
			for (int i = 0; i < 3; i++)
				account.terminalKeys[i] = app.RandomLong();
		}
	}

	/**
	 * A message packet ([version][count]{type, int length, data}) with a credit transfer segment
	 * (12: int hundredths) moves that credit from the sender to each recipient; false, moving
	 * nothing, when the sender's credit can't pay it and the message's cost.
	 */
	boolean TransferCredit(Account from, List<Long> recipients, byte[] packet, long cost)
	{
		java.nio.ByteBuffer segments = java.nio.ByteBuffer.wrap(packet).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		long amount = 0;
		segments.position(2);
		for (int i = 0; i < (packet.length > 1 ? packet[1] & 0xFF : 0) && segments.remaining() >= 5; i++)
		{
			byte type = segments.get();
			int length = segments.getInt();
			if (type == MessageType.CreditTransfer.getCode() && length == 4)
				amount = segments.getInt(segments.position());
			segments.position(segments.position() + Math.min(Math.max(length, 0), segments.remaining()));
		}
		if (amount <= 0)
			return true;
		synchronized (from)
		{
			if (from.credit < amount * recipients.size() + cost)
				return false;
			from.credit -= amount * recipients.size();
		}
		for (long recipient : recipients)
		{
			Account to = app.accounts.get(recipient);
			synchronized (to)
			{
				to.credit += amount;
			}
		}
		return true;
	}

	/**
	 * An advertiser's advert for the user, queued as the node delivers adverts: a packet of the
	 * advert (long id, int credit it pays in hundredths, long expiry in .NET ticks, a week on),
	 * its text, the seconds to watch, a logo and a large image (PNG).
	 */
	public void Advertise(long ext, long advertiser, long advertId, int credit, String text) throws IOException
	{
		long expiry = 621355968000000000L + (System.currentTimeMillis() + 7 * 86400000L) * 10000L;
		byte[][] segments = { java.nio.ByteBuffer.allocate(20).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(advertId).putInt(credit).putLong(expiry).array(),
				text.getBytes("UTF-8"), java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(5).array(),
				LibraryPages.Image("png", 0xC04000), LibraryPages.Image("png", 0x0040C0) };
		byte[] types = { MessageType.Advert.getCode(), MessageType.Text.getCode(), MessageType.Duration.getCode(), MessageType.Png.getCode(), MessageType.Png.getCode() };
		java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
		packet.write(2);
		packet.write(types.length);
		for (int i = 0; i < types.length; i++)
		{
			packet.write(types[i]);
			packet.write(java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(segments[i].length).array());
			packet.write(segments[i]);
		}
		User(ext).Queue(new NodeUser.Message(NextMessageId(), advertiser, ext, 0, app.RandomLong(), packet.toByteArray()));
	}

	/**
	 * A new message id, rising: its first twelve digits are the time it was put, yyMMddHHmmss,
	 * as the library reads a header's time from its id; a count follows.
	 */
	synchronized long NextMessageId()
	{
		long id = Math.max(ids.get() + 1, Long.parseLong(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date())) * 1000000);
		ids.set(id);
		return id;
	}

	static byte[] MiniHeader(int instruction)
	{
		return new MiniHeader(instruction).data;
	}

	static byte[] ReadFully(InputStream in, int length) throws IOException
	{
		if (length < 0 || length > Requests.MaxBody)
			throw new IOException("Invalid length " + length);
		byte[] data = new byte[length];
		for (int read = 0, count; read < length; read += count)
		{
			count = in.read(data, read, length - read);
			if (count < 0)
				throw new EOFException();
		}
		return data;
	}
}
