/*
 * Stand-in for the app's server: a user's registration socket on the router, kept open after
 * RequestClientRegister. It pushes queued messages and incoming calls, pings, and reads what the
 * app's RegistrationThread sends on it (keep-alive 0x00, ping echo 0x12, push answers, Ringing), and
 * 0x05 refusing the call it rings, which ends that call at once.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.MiniHeader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Registration implements Runnable
{
	static final int Idle = 0;
	static final int PushOffered = 1;
	static final int PushSent = 2;
	static final int CallOffered = 3;
	static final int AnswerTimeout = 30000;

	final StubServer server;
	final Account account;
	final Socket socket;
	final boolean notify;
	volatile long lastSeen = System.currentTimeMillis();
	volatile boolean closed = false;
	volatile boolean cancel = false;
	int state = Idle;
	long stateSince;
	Account.Message pushed;
	Call offeredCall;
	long lastPing = System.currentTimeMillis();
	boolean pingPending = false;
	InputStream in;
	OutputStream out;

	Registration(StubServer server, Account account, Socket socket, boolean notify)
	{
		this.server = server;
		this.account = account;
		this.socket = socket;
		this.notify = notify;
	}

	void Close()
	{
		closed = true;
		try
		{
			socket.close();
		}
		catch (IOException ex)
		{
			// Already closed
		}
	}

	/**
	 * Ends the registration telling the app to stop registering (its terminal was replaced).
	 */
	void Cancel()
	{
		cancel = true;
		closed = true;
	}

	public void run()
	{
		try
		{
			in = socket.getInputStream();
			out = socket.getOutputStream();
			socket.setSoTimeout(100);
			while (!closed)
			{
				long now = System.currentTimeMillis();
				Call call = account.call;
				if (state == Idle)
				{
					if (call != null && call.callee == account && offeredCall != call && !call.answered)
					{
						offeredCall = call;
						Send(call.Push());
						SetState(CallOffered);
					}
					else if (notify && (pushed = account.Take(Account.Push)) != null)
					{
						Send(PushHeader(pushed));
						SetState(PushOffered);
					}
					else if (now - lastPing > server.pingInterval * 1000L)
					{
						// No echo of the previous ping: the app is gone.
						if (pingPending)
							break;
						Send(new MiniHeader(InstructionsTerminal.AdminCommand).data);
						Send(new byte[] { InstructionsTerminal.ReversePing });
						pingPending = true;
						lastPing = now;
					}
				}
				else if (now - stateSince > AnswerTimeout)
				{
					if (state != CallOffered)
						break;
					SetState(Idle);
				}

				int value;
				try
				{
					value = in.read();
				}
				catch (SocketTimeoutException ex)
				{
					continue;
				}
				if (value < 0)
					break;
				lastSeen = System.currentTimeMillis();
				if (value == InstructionsTerminal.ReversePing)
					pingPending = false;
				else if (value == 0xC8 && state == PushOffered)
				{
					ByteBuffer body = ByteBuffer.allocate(pushed.body.length + 8).order(ByteOrder.LITTLE_ENDIAN);
					body.put(pushed.body).putLong(pushed.sender);
					account.Sent(pushed);
					Send(body.array());
					SetState(PushSent);
				}
				else if (value == 0xC8 && state == PushSent)
				{
					account.Release(pushed, true);
					pushed = null;
					SetState(Idle);
				}
				else if (value == 0x05 && state == PushOffered)
				{
					pushed.declined = true;
					account.Release(pushed, false);
					pushed = null;
					SetState(Idle);
				}
				else if (value == 0x05 && call != null && call.callee == account && !call.answered)
				{
					call.refused = true;
					call.End();
				}
				else if (value == 0x9E)
					Ringing();
				// 0x00 is the keep-alive byte
			}
			if (cancel)
			{
				byte[] cancelMessage = new byte[MiniHeader.Length];
				cancelMessage[0] = 0x05;
				Send(cancelMessage);
			}
		}
		catch (IOException ex)
		{
			server.Log("Registration of " + account.ext + " failed: " + ex);
		}
		finally
		{
			if (pushed != null)
				account.Release(pushed, false);
			Close();
			synchronized (account)
			{
				if (account.registration == this)
					account.registration = null;
			}
			server.Log(account.ext + " unregistered");
		}
	}

	void SetState(int state)
	{
		this.state = state;
		stateSince = System.currentTimeMillis();
	}

	void Send(byte[] data) throws IOException
	{
		out.write(data);
		out.flush();
	}

	/**
	 * RequestGetRealTimeMessage's header: the sender and the size (2 bytes for text and
	 * voicemail; 4 bytes and the message type for data messages).
	 */
	static byte[] PushHeader(Account.Message message)
	{
		boolean data = message.kind == InstructionsTerminal.PushData;
		ByteBuffer header = ByteBuffer.allocate(MiniHeader.Length + 8 + (data ? 5 : 2)).order(ByteOrder.LITTLE_ENDIAN);
		header.put(new MiniHeader(message.kind).data);
		header.putLong(message.conversation);
		if (data)
			header.putInt(message.body.length).put(message.type);
		else
			header.putChar((char) message.body.length);
		return header.array();
	}

	/**
	 * The rest of the mini header (0x04) and the call session the callee rings for.
	 */
	void Ringing() throws IOException
	{
		byte[] rest = new byte[MiniHeader.Length - 1 + 8];
		int read = 0;
		socket.setSoTimeout(AnswerTimeout);
		while (read < rest.length)
		{
			int count = in.read(rest, read, rest.length - read);
			if (count < 0)
				throw new EOFException();
			read += count;
		}
		socket.setSoTimeout(100);
		long session = ByteBuffer.wrap(rest, MiniHeader.Length - 1, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
		Call call = account.call;
		boolean ringing = rest[MiniHeader.Length - 2] == InstructionsTerminal.Ringing && call != null && call.callee == account && call.session == session && !call.ended;
		Send(new byte[] { (byte) (ringing ? Requests.Ok : Requests.Error) });
		if (state == CallOffered)
			SetState(Idle);
	}
}
