/*
 * Stand-in for the library's servers: one leg of a library call on the node's voice port
 * (nodePort + 1), the host and port of the node's reserve reply. The leg sends a mini header and
 * the conversation (long):
 * - ClientCalling (the caller's RouteWorker): the node sends 8 (Ack) once the callee rings, then
 *   200 and the media leg (int UDP relay port, 4-byte IPv4, byte call index, byte caller id type)
 *   when the callee answers, 4 (Reserved: busy) when the callee declines, 237 (NoAnswer) when
 *   nobody answers in time;
 * - Ringing (the callee's IncomingCallHandler, after the incoming call or transfer push), then
 *   the call id (long): the node sends 200 and the media leg at once, 6 (Cancel) when the caller
 *   gives up or nobody answers in time; the callee sends 200 to answer or 4 (Busy) to decline,
 *   which ends the call.
 * The media goes through the app stand-in's UDP relay.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.CidType;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.MiniHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class CallLegs implements Runnable
{
	final LibraryServer lib;
	final Socket socket;
	InputStream in;
	OutputStream out;

	CallLegs(LibraryServer lib, Socket socket)
	{
		this.lib = lib;
		this.socket = socket;
	}

	public void run()
	{
		try
		{
			socket.setSoTimeout(LibraryServer.AnswerTimeout);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			byte[] request = LibraryServer.ReadFully(in, MiniHeader.Length + 8);
			LibraryServer.NodeCall call = lib.calls.get(ByteBuffer.wrap(request, MiniHeader.Length, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
			if (call == null || call.relay.ended)
				out.write(LibraryServer.Error);
			else if (request[5] == InstructionsTerminal.Ringing)
				Callee(call);
			else if (request[5] == InstructionsTerminal.ClientCalling)
				Caller(call);
			else
				out.write(LibraryServer.Error);
			out.flush();
		}
		catch (IOException ex)
		{
			lib.app.Log("Call leg failed: " + ex);
		}
		finally
		{
			NodeUser.Close(socket);
		}
	}

	void Callee(LibraryServer.NodeCall call) throws IOException
	{
		try
		{
			LibraryServer.ReadFully(in, 8);
			call.ringing = true;
			Answer(call);
			out.flush();
			long deadline = System.currentTimeMillis() + lib.app.ringTimeout * 1000L;
			socket.setSoTimeout(100);
			while (true)
			{
				if (call.relay.ended || System.currentTimeMillis() > deadline)
				{
					out.write(LibraryServer.Cancel);
					return;
				}
				try
				{
					// Answered: the relay now ends when no media comes for a while
					if (in.read() == LibraryServer.Ok && !call.relay.ended)
						call.answered = call.relay.answered = true;
					return;
				}
				catch (SocketTimeoutException ex)
				{
					// Still ringing
				}
			}
		}
		finally
		{
			// Declined (or not answered): the node ends the call, and the caller's leg says so
			call.declined = !call.answered;
			if (call.declined)
				call.End();
		}
	}

	void Caller(LibraryServer.NodeCall call) throws IOException
	{
		long deadline = System.currentTimeMillis() + lib.app.ringTimeout * 1000L;
		boolean rang = false;
		socket.setSoTimeout(100);
		while (!call.answered)
		{
			int end = call.declined || call.relay.ended ? LibraryServer.Reserved : System.currentTimeMillis() > deadline ? LibraryServer.NoAnswer : 0;
			if (end != 0)
			{
				out.write(end);
				call.End();
				return;
			}
			if (call.ringing && !rang)
			{
				out.write(LibraryServer.Ack);
				out.flush();
				rang = true;
			}
			try
			{
				// The caller gave up
				if (in.read() < 0)
				{
					call.End();
					return;
				}
			}
			catch (SocketTimeoutException ex)
			{
				// Still ringing
			}
		}
		Answer(call);
	}

	void Answer(LibraryServer.NodeCall call) throws IOException
	{
		ByteBuffer leg = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
		leg.put((byte) LibraryServer.Ok).putInt(call.relay.relay.getLocalPort()).put(InetAddress.getByName(lib.app.host).getAddress());
		out.write(leg.put(call.relay.conversationId).put(CidType.Phone).array());
	}
}
