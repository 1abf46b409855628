/*
 * Stand-in for the library's servers: what the node keeps for one user (the account itself is
 * the app stand-in's Account: credentials, pins, credit): messages waiting for the user, the
 * KeepOpen polling socket the node pushes on (RegistrationTask.processIncoming reads it), the
 * library call the user is in, owned sticker sets and account flags.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

class NodeUser
{
	static final byte PushDataHeader = 10;
	static final int Retry = 60000;

	/** A message put for this user; the payload is the sender's MessagePacket bytes as sent. */
	static class Message
	{
		final long id;
		final long sender;
		final long conversation;
		final long linkId;
		final long cdrToken;
		final byte[] payload;
		long announced;

		Message(long id, long sender, long conversation, long linkId, long cdrToken, byte[] payload)
		{
			this.id = id;
			this.sender = sender;
			this.conversation = conversation;
			this.linkId = linkId;
			this.cdrToken = cdrToken;
			this.payload = payload;
		}
	}

	/** Bytes to push on the polling socket and how many answer bytes the app writes back. */
	static class Push
	{
		final byte[] data;
		final int answer;

		Push(byte[] data, int answer)
		{
			this.data = data;
			this.answer = answer;
		}
	}

	final LibraryServer server;
	final long ext;
	final List<Message> queue = new ArrayList<Message>();
	final ConcurrentLinkedQueue<Push> pushes = new ConcurrentLinkedQueue<Push>();
	final Set<String> stickerSets = new HashSet<String>();
	volatile Socket poll;
	volatile LibraryServer.NodeCall call;
	boolean voicemailBox = true;
	String documentId = "";
	/** The push token the app gave when it last registered without polling, if any. */
	volatile String pushToken;

	NodeUser(LibraryServer server, long ext)
	{
		this.server = server;
		this.ext = ext;
	}

	boolean Online()
	{
		return poll != null;
	}

	boolean Busy()
	{
		LibraryServer.NodeCall current = call;
		return current != null && !current.relay.ended;
	}

	synchronized void Queue(Message message)
	{
		queue.add(message);
	}

	synchronized Message Find(long id)
	{
		for (Message message : queue)
		{
			if (message.id == id)
				return message;
		}
		return null;
	}

	synchronized void Remove(Message message)
	{
		queue.remove(message);
	}

	synchronized int Count()
	{
		return queue.size();
	}

	/** The oldest message not announced yet, or announced a while ago and still not fetched. */
	synchronized Message NextToAnnounce()
	{
		long now = System.currentTimeMillis();
		for (Message message : queue)
		{
			if (now - message.announced > Retry)
			{
				message.announced = now;
				return message;
			}
		}
		return null;
	}

	/**
	 * The PushDataHeader (instruction 10) of PacketHeader: the app fetches the message from the
	 * node it names with GetDataMessage.
	 */
	byte[] Announcement(Message message)
	{
		ByteBuffer header = ByteBuffer.allocate(PacketHeader.Length).order(ByteOrder.LITTLE_ENDIAN);
		header.put(LibraryServer.MiniHeader(PushDataHeader));
		header.putLong(message.id).putLong(message.id).putLong(message.sender).putLong(message.conversation).putLong(message.cdrToken);
		header.putInt(message.payload.length).putInt(server.nodeId).putShort((short) 0);
		return header.array();
	}

	/**
	 * Serves the polling socket until the app closes it or registers again: pushes queued for
	 * the user (an incoming call answered other than OK is declined and ended), then announcements of
	 * waiting messages (answer RetryLater: the app fetches it; No: it has it already, and it
	 * leaves the queue). Bytes the app writes unasked are read and dropped.
	 */
	void Serve(Socket socket) throws IOException
	{
		Socket former = poll;
		poll = socket;
		if (former != null)
			Close(former);
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		try
		{
			while (poll == socket && !socket.isClosed())
			{
				Push push = pushes.poll();
				Message message = push == null ? NextToAnnounce() : null;
				if (push != null || message != null)
				{
					out.write(push != null ? push.data : Announcement(message));
					out.flush();
					socket.setSoTimeout(LibraryServer.AnswerTimeout);
					byte[] answer = LibraryServer.ReadFully(in, push != null ? push.answer : 1);
					if (message != null && answer[0] == LibraryServer.No)
						Remove(message);
					else if (push != null && push.data[5] == InstructionsTerminal.ClientRouting && (answer[0] & 0xFF) != LibraryServer.Ok && call != null)
					{
						call.declined = true;
						call.End();
					}
					continue;
				}
				socket.setSoTimeout(100);
				try
				{
					if (in.read() < 0)
						break;
				}
				catch (SocketTimeoutException ex)
				{
					// Nothing from the app: look for pushes again
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				if (poll == socket)
					poll = null;
			}
			Close(socket);
			server.app.Log(ext + " stopped polling the node");
		}
	}

	static void Close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException ex)
		{
			// Already closed
		}
	}
}
