/*
 * Stand-in for the app's server: one binary request on the router, voice server or file server
 * port, in the wire format of network.ServerHub (see its comment), read with the app's own
 * protocol classes and answered from the accounts the stand-in keeps. Requests in a SessionHeader
 * must carry the session of the user's last login (else 9), and a login ends the registration made
 * under the session it replaces; login, registration, data messages
 * and routing must carry a valid LibSec signature (else 3 at login, 0x0F at routing, 14).
 * Nothing queued of the asked kind: 3. An SMS to a user becomes a text message for it.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.protocol.HeaderSec;
import com.peltadex.android.horizoncall.protocol.InstructionsFileServer;
import com.peltadex.android.horizoncall.protocol.InstructionsRouter;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.InstructionsVoiceServer;
import com.peltadex.android.horizoncall.protocol.LibSec;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.SessionHeader;
import com.peltadex.android.horizoncall.protocol.UserStatus;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class Requests implements Runnable
{
	static final int Router = 0;
	static final int VoiceServer = 1;
	static final int FileServer = 2;

	static final int Ok = 200;
	static final int NoSuchUser = 3;
	static final int Busy = 0x05;
	static final int Error = 6;
	static final int WrongRequest = 7;
	static final int SessionExpired = 9;
	static final int NoRoute = 0x0B;
	static final int NotAllowed = 14;
	static final int NotTrusted = 0x0F;
	static final int TerminalOffline = 0x10;
	static final int OutOfCredit = 23;
	static final int NotAvailable = 0x18;
	static final int Routed = 2;
	static final int RoutedSwapped = 22;
	static final long CreditManagementNumber = 9995;
	static final long GroupManagementNumber = 9994;
	static final int MaxBody = 16 * 1024 * 1024;

	final StubServer server;
	final int role;
	final Socket socket;
	InputStream in;
	OutputStream out;
	final ByteArrayOutputStream received = new ByteArrayOutputStream();
	boolean keepSocket = false;

	Requests(StubServer server, int role, Socket socket)
	{
		this.server = server;
		this.role = role;
		this.socket = socket;
	}

	public void run()
	{
		try
		{
			socket.setSoTimeout(15000);
			socket.setTcpNoDelay(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			Read(MiniHeader.Length);
			byte[] head = received.toByteArray();
			if (!new MiniHeader(head).ValidateHeader() || (head[5] & InstructionsRouter.Security) == 0)
			{
				Reply(WrongRequest);
				return;
			}
			int instruction = (head[5] & 0xFF) - InstructionsRouter.Security;
			if (role == VoiceServer && instruction == InstructionsVoiceServer.GetUserInfoMobileGeneric)
			{
				Login();
				return;
			}
			Read(SessionHeader.Length - MiniHeader.Length);
			Account account = CheckSession();
			boolean routing = role == Router && (instruction == InstructionsRouter.ClientRoutingPhone || instruction == InstructionsRouter.ClientRoutingLine);
			if (account == null)
			{
				Reply(routing ? Reply(SessionExpired, 5).putInt(0) : Reply(SessionExpired, 1));
				return;
			}
			server.Log(account.ext + " asks " + (role == Router ? "router" : role == VoiceServer ? "voice server" : "file server") + " instruction " + instruction);
			if (role == VoiceServer && instruction == InstructionsVoiceServer.GetUserNewsMobileGeneric)
				News(account);
			else if (role == VoiceServer && instruction == InstructionsVoiceServer.CheckUserExt)
			{
				// A group's number is known as a user's is: the app writes to it
				long number = Read(8).getLong();
				Reply(server.accounts.containsKey(number) || server.groups.containsKey(number) ? Ok : NoSuchUser);
			}
			else if (role == VoiceServer && instruction == InstructionsVoiceServer.ResolveAlias)
				ResolveAlias();
			else if (role == FileServer && instruction == InstructionsFileServer.GetTextMessage)
				GetMessage(account, InstructionsTerminal.PushTextMessage);
			else if (role == FileServer && instruction == InstructionsFileServer.GetVoiceMail)
				GetMessage(account, InstructionsTerminal.PushVoicemail);
			else if (role == FileServer && instruction == InstructionsFileServer.GetDmSizeAndDm)
				GetMessage(account, InstructionsTerminal.PushData);
			else if (role == FileServer && instruction == InstructionsFileServer.PutVoiceMail)
				PutVoicemail(account);
			else if (role == Router && instruction == InstructionsRouter.RegisterPhoneClient)
				Register(account);
			else if (role == Router && instruction == InstructionsRouter.UnregisterPhoneTerminal)
				Unregister(account);
			else if (role == Router && instruction == InstructionsRouter.PutSMSMessage)
				PutSms(account);
			else if (role == Router && instruction == InstructionsRouter.PutDataMessage)
				PutDataMessage(account);
			else if (role == Router && instruction == InstructionsRouter.CheckIfRegistered)
				CheckIfRegistered();
			else if (routing)
				Routing(account, instruction == InstructionsRouter.ClientRoutingLine);
			else
				Reply(WrongRequest);
		}
		catch (Exception ex)
		{
			server.Log("Request failed: " + ex);
		}
		finally
		{
			if (!keepSocket)
				Close();
		}
	}

	void Close()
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

	/**
	 * Reads exactly length bytes of the request, kept for the signature check.
	 */
	ByteBuffer Read(int length) throws IOException
	{
		if (length < 0 || length > MaxBody)
			throw new IOException("Invalid length " + length);
		byte[] data = new byte[length];
		int read = 0;
		while (read < length)
		{
			int count = in.read(data, read, length - read);
			if (count < 0)
				throw new EOFException();
			read += count;
		}
		received.write(data);
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ByteBuffer Reply(int code, int length)
	{
		ByteBuffer reply = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		reply.put((byte) code);
		return reply;
	}

	void Reply(int code) throws IOException
	{
		Reply(Reply(code, 1));
	}

	void Reply(ByteBuffer reply) throws IOException
	{
		out.write(reply.array(), 0, reply.position());
		out.flush();
	}

	/**
	 * The account whose logged-in session the SessionHeader carries, or null.
	 */
	Account CheckSession()
	{
		byte[] data = received.toByteArray();
		HeaderSec header = new HeaderSec(data);
		Account account = server.accounts.get(header.userext);
		if (account == null || account.sessionId == null || !header.terminalString.equals(account.terminalId) || header.billingId != account.billingId
				|| !Arrays.equals(account.sessionId, Arrays.copyOfRange(data, 32, 40)))
			return null;
		return account;
	}

	/**
	 * Reads the LibSec signature that follows and checks it against the first signedLength bytes.
	 */
	boolean CheckSignature(Account account, int signedLength, byte[] R) throws IOException, NoSuchAlgorithmException
	{
		byte[] expected = LibSec.CreateSignature_v2(Arrays.copyOf(received.toByteArray(), signedLength), R,
				account.terminalKeys[0], account.terminalKeys[1], account.terminalKeys[2], account.pin);
		return MessageDigest.isEqual(expected, Read(LibSec.SignatureLength).array());
	}

	void Login() throws IOException, NoSuchAlgorithmException
	{
		Read(32 - MiniHeader.Length);
		HeaderSec header = new HeaderSec(received.toByteArray());
		int version = Read(4).getInt();
		byte[] R = Read(8).array();
		Account account = server.accounts.get(header.userext);
		int status;
		if (account == null)
			status = UserStatus.WrongPIN;
		else if (!header.terminalString.equals(account.terminalId) || header.billingId != account.billingId)
			status = UserStatus.Expired;
		else if (!CheckSignature(account, 44, R))
			status = UserStatus.WrongPIN;
		else if (version < server.minGenericVersion)
			status = 203;
		else
			status = UserStatus.Active;
		server.Log("Login of " + header.userext + ": " + status);
		if (status != UserStatus.Active)
		{
			Reply(status);
			return;
		}

		byte[] sessionId = new byte[8];
		server.random.nextBytes(sessionId);
		account.sessionId = sessionId;
		byte[] options = account.GenericText(server).getBytes("US-ASCII");
		ByteBuffer reply = Reply(status, 69 + options.length);
		reply.putLong(account.ext);
		reply.putDouble(account.credit / 100.0);
		reply.putInt(account.countryCode);
		reply.putInt(1);
		reply.putFloat(0);
		reply.putFloat(0);
		reply.putFloat(0);
		reply.putFloat(server.dataPrice / 100f);
		reply.putFloat(server.textPrice / 100f);
		reply.putFloat(server.voicemailPrice / 100f);
		reply.put((byte) Math.min(127, account.queue.size()));
		reply.put((byte) 0);
		reply.putLong(System.currentTimeMillis());
		reply.putChar((char) options.length);
		reply.put(sessionId);
		reply.put(options);
		Reply(reply);
		// The registration made under the session this login replaced ends; the app registers again under the new one
		Registration former = account.registration;
		if (former != null)
			former.Close();
	}

	void News(Account account) throws IOException
	{
		ByteBuffer request = Read(9);
		if (request.get() == 1)
		{
			account.latitude = request.getFloat();
			account.longitude = request.getFloat();
		}
		byte[] generic = account.GenericText(server).getBytes("US-ASCII");
		ByteBuffer reply = Reply(Ok, 19 + generic.length);
		reply.putInt((int) account.credit);
		reply.put((byte) account.Count(InstructionsTerminal.PushVoicemail));
		reply.put((byte) 0);
		reply.putLong(System.currentTimeMillis() * 10000L + 621355968000000000L);
		reply.put((byte) account.Count(InstructionsTerminal.PushTextMessage));
		reply.put((byte) account.Count(InstructionsTerminal.PushData));
		reply.putShort((short) generic.length);
		reply.put(generic);
		Reply(reply);
	}

	void ResolveAlias() throws IOException
	{
		String alias = new String(Read(Read(1).get() & 0xFF).array(), "US-ASCII");
		Account account = server.Find(alias);
		if (account == null)
		{
			Reply(NoSuchUser);
			return;
		}
		byte[] number = String.valueOf(account.ext).getBytes("US-ASCII");
		Reply(Reply(Ok, 2 + number.length).put((byte) number.length).put(number));
	}

	/**
	 * Hands over the oldest queued message of a kind; it leaves the queue once the app answers
	 * 0xC8. Nothing queued: NoSuchUser.
	 */
	void GetMessage(Account account, byte kind) throws IOException
	{
		Account.Message message = account.Take(kind);
		if (message == null)
		{
			Reply(NoSuchUser);
			return;
		}
		boolean delivered = false;
		try
		{
			ByteBuffer reply = Reply(Ok, 22 + message.body.length);
			reply.putLong(message.conversation);
			reply.putInt(message.body.length);
			reply.put(message.type);
			reply.put(message.body);
			reply.putLong(message.sender);
			account.Sent(message);
			Reply(reply);
			delivered = (byte) in.read() == (byte) 0xC8;
		}
		finally
		{
			account.Release(message, delivered);
		}
	}

	/**
	 * The cost of a message in hundredths: its price per started kilobyte.
	 */
	static long Cost(int price, int size)
	{
		return (long) price * Math.max(1, (size + 1023) / 1024);
	}

	void PutVoicemail(Account account) throws IOException
	{
		ByteBuffer request = Read(12);
		long destination = request.getLong();
		byte[] voicemail = Read(request.getInt()).array();
		Account recipient = server.accounts.get(destination);
		if (recipient == null)
			Reply(NoSuchUser);
		else if (!account.Charge(Cost(server.voicemailPrice, voicemail.length)))
			Reply(OutOfCredit);
		else
		{
			recipient.Queue(new Account.Message(InstructionsTerminal.PushVoicemail, MessageType.VOICEMAIL, account.ext, account.ext, voicemail));
			Reply(Ok);
		}
	}

	/**
	 * An SMS to a user arrives as a text message; one to any other number goes to the SMS
	 * outbox.
	 */
	void PutSms(Account account) throws IOException
	{
		long destination = Read(8).getLong();
		byte[] text = Read(Read(2).getShort() & 0xFFFF).array();
		Account recipient = server.accounts.get(destination);
		if (!account.Charge((long) server.smsPrice * Math.max(1, (text.length + 159) / 160)))
			Reply(OutOfCredit);
		else
		{
			if (recipient != null)
				recipient.Queue(new Account.Message(InstructionsTerminal.PushTextMessage, MessageType.TEXT, account.ext, account.ext, text));
			else
				server.SendSms(String.valueOf(destination), String.valueOf(account.ext), new String(text, "UTF-8"));
			Reply(Ok);
		}
	}

	void PutDataMessage(Account account) throws IOException, NoSuchAlgorithmException
	{
		ByteBuffer request = Read(13);
		long destination = request.getLong();
		byte type = request.get();
		byte[] body = Read(request.getInt()).array();
		boolean signed = CheckSignature(account, SessionHeader.Length + 13, account.sessionId);
		// A credit transfer carries a second signature over everything before it.
		if (signed && type == MessageType.CREDIT_TRANSFER)
			signed = CheckSignature(account, received.size(), account.sessionId);
		if (!signed)
			Reply(NotAllowed);
		else if (destination == CreditManagementNumber && type == MessageType.CREDIT_TRANSFER)
			Reply(TransferCredit(account, body));
		else if (destination == GroupManagementNumber)
			Reply(CreateGroup(account, body));
		else if (type == MessageType.SMS && !server.accounts.containsKey(destination))
			Reply(SmsToPhone(account, destination, body));
		else
		{
			Account recipient = server.accounts.get(destination);
			java.util.List<Long> members = server.groups.get(destination);
			int price = type == MessageType.TEXT ? server.textPrice : type == MessageType.VOICEMAIL ? server.voicemailPrice : type == MessageType.SMS ? server.smsPrice : server.dataPrice;
			if (recipient == null && (members == null || !members.contains(account.ext)))
				Reply(NoSuchUser);
			else if (!account.Charge(Cost(price, body.length)))
				Reply(OutOfCredit);
			else
			{
				// A group's message goes to every member but its sender, in the group's conversation
				for (Long member : members == null ? java.util.Collections.singletonList(destination) : members)
					if (member != account.ext)
						server.accounts.get(member).Queue(new Account.Message(InstructionsTerminal.PushData, type, members == null ? account.ext : destination, account.ext, body));
				Reply(Ok);
			}
		}
	}

	/**
	 * An SMS sent as a data message (type 2, its text in segment 2) to a number that is no user
	 * goes to the SMS outbox, charged as PutSms charges it.
	 */
	int SmsToPhone(Account account, long destination, byte[] body) throws IOException
	{
		ByteBuffer segment = Segment(body, MessageType.SMS);
		if (segment == null)
			return WrongRequest;
		byte[] text = new byte[segment.remaining()];
		segment.get(text);
		if (!account.Charge((long) server.smsPrice * Math.max(1, (text.length + 159) / 160)))
			return OutOfCredit;
		server.SendSms(String.valueOf(destination), String.valueOf(account.ext), new String(text, "UTF-8"));
		return Ok;
	}

	/**
	 * The transfer segment (type 12: long recipient, int hundredths) moves credit to another user, who
	 * gets a data message with a text and a credit update segment (type 10: int new balance).
	 */
	int TransferCredit(Account account, byte[] body) throws IOException
	{
		ByteBuffer segment = Segment(body, MessageType.CREDIT_TRANSFER);
		if (segment == null || segment.remaining() < 12)
			return WrongRequest;
		Account recipient = server.accounts.get(segment.getLong());
		long amount = segment.getInt();
		if (recipient == null || recipient == account)
			return NoSuchUser;
		if (amount <= 0 || !account.Charge(amount))
			return OutOfCredit;
		long balance;
		synchronized (recipient)
		{
			recipient.credit += amount;
			balance = recipient.credit;
		}
		byte[] text = String.format(java.util.Locale.US, "Credit transfer of %.2f from +%d", amount / 100.0, account.ext).getBytes("UTF-8");
		ByteBuffer message = ByteBuffer.allocate(2 + 5 + text.length + 5 + 4).order(ByteOrder.LITTLE_ENDIAN);
		message.put(RawDataMessage.VERSION).put((byte) 2);
		message.put(MessageType.TEXT).putInt(5 + text.length).put(text);
		message.put(MessageType.CREDIT_UPDATE).putInt(5 + 4).putInt((int) balance);
		recipient.Queue(new Account.Message(InstructionsTerminal.PushData, MessageType.CREDIT_UPDATE, account.ext, account.ext, message.array()));
		return Ok;
	}

	/**
	 * A group management message to 9994: segment 14 (command byte, int member count, per member
	 * a long number and a status byte) and segment 6 (the group's name). Create (command 0) makes
	 * a group numbered from 999001 up with the sender as its owner, and invites each member who is
	 * a user, and the owner: a data message from the group (segment 14 with command 2, the invite,
	 * and the name) is queued for each. Any other command is not allowed here.
	 */
	int CreateGroup(Account account, byte[] body) throws IOException
	{
		ByteBuffer command = Segment(body, MessageType.GROUP_MANAGEMENT);
		ByteBuffer name = Segment(body, (byte) 6);
		if (command == null || command.remaining() < 5 || command.get() != 0)
			return NotAllowed;
		int count = command.getInt();
		if (count < 0 || count > command.remaining() / 9)
			return WrongRequest;
		java.util.List<Long> members = new java.util.ArrayList<Long>();
		members.add(account.ext);
		for (int i = 0; i < count; i++)
		{
			long number = command.getLong();
			command.get();
			if (server.accounts.containsKey(number) && !members.contains(number))
				members.add(number);
		}
		if (members.size() < 2)
			return NoSuchUser;
		long group;
		synchronized (server.groups)
		{
			group = 999001 + server.groups.size();
			server.groups.put(group, members);
		}
		byte[] groupName = new byte[name == null ? 0 : name.remaining()];
		if (name != null)
			name.get(groupName);
		ByteBuffer invite = ByteBuffer.allocate(2 + 6 + 5 + groupName.length).order(ByteOrder.LITTLE_ENDIAN);
		invite.put(RawDataMessage.VERSION).put((byte) 2);
		invite.put(MessageType.GROUP_MANAGEMENT).putInt(6).put((byte) 2);
		invite.put((byte) 6).putInt(5 + groupName.length).put(groupName);
		for (Long member : members)
			server.accounts.get(member).Queue(new Account.Message(InstructionsTerminal.PushData, MessageType.GROUP_MANAGEMENT, group, account.ext, invite.array()));
		server.Log(account.ext + " created group " + group + " of " + members);
		return Ok;
	}

	/**
	 * The data of the first segment of a type in a RawDataMessage body, or null.
	 */
	static ByteBuffer Segment(byte[] body, byte type)
	{
		ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		if (body.length < 2 || buffer.get() != 0)
			return null;
		int count = buffer.get() & 0xFF;
		for (int i = 0; i < count && buffer.remaining() >= 5; i++)
		{
			byte segmentType = buffer.get();
			int length = buffer.getInt() - 5;
			if (length < 0 || length > buffer.remaining())
				return null;
			if (segmentType == type)
				return ByteBuffer.wrap(body, buffer.position(), length).slice().order(ByteOrder.LITTLE_ENDIAN);
			buffer.position(buffer.position() + length);
		}
		return null;
	}

	void CheckIfRegistered() throws IOException
	{
		int count = Read(1).get() & 0xFF;
		ByteBuffer numbers = Read(8 * count);
		ByteBuffer reply = Reply(Ok, 1 + 8 * count);
		for (int i = 0; i < count; i++)
		{
			Account account = server.accounts.get(numbers.getLong());
			Registration registration = account == null ? null : account.registration;
			reply.putLong(registration == null ? 0 : registration.lastSeen);
		}
		Reply(reply);
	}

	void Register(Account account) throws IOException, NoSuchAlgorithmException
	{
		ByteBuffer request = Read(3);
		boolean notify = request.get() == 1;
		if (!CheckSignature(account, SessionHeader.Length + 3, account.sessionId))
		{
			Reply(NotAllowed);
			return;
		}
		keepSocket = true;
		Registration registration = new Registration(server, account, socket, notify);
		Registration old = account.registration;
		account.registration = registration;
		if (old != null)
			old.Close();
		Reply(Ok);
		server.Log(account.ext + " registered");
		registration.run();
	}

	void Unregister(Account account) throws IOException
	{
		Registration registration = account.registration;
		if (registration != null)
			registration.Close();
		Reply(Ok);
	}

	/**
	 * Routing, then on the same socket the calling request, the ringing of the callee (ended by
	 * its refusal: busy, or by the ring time: not available) and the call itself, which ends when
	 * the caller sends 0x05 or closes the socket. A caller without credit is routed when the
	 * request names an advert it was sent (WebPages.Advertise); the reply gives that advert's credit.
	 */
	void Routing(Account caller, boolean lineCall) throws IOException, NoSuchAlgorithmException
	{
		ByteBuffer request = Read(17);
		request.getLong();
		byte quality = request.get();
		Integer sponsor = caller.adverts.get(request.getLong());
		String number = new String(Read(Read(1).get() & 0xFF).array(), "US-ASCII");
		boolean signed = CheckSignature(caller, received.size(), caller.sessionId);
		Account callee = server.Find(number);
		int code;
		if (!signed)
			code = NotTrusted;
		else if (callee == null)
			code = NoRoute;
		else if (callee == caller || callee.call != null || caller.call != null)
			code = Busy;
		else if (caller.credit <= 0 && sponsor == null)
			code = OutOfCredit;
		else if (callee.registration == null)
			code = TerminalOffline;
		else
			code = lineCall ? RoutedSwapped : Routed;
		server.Log(caller.ext + " routes " + number + ": " + code);
		Reply(Reply(code, 5).putInt(sponsor == null ? 0 : sponsor));
		if (code != Routed && code != RoutedSwapped)
			return;

		socket.setSoTimeout(server.ringTimeout * 1000);
		byte[] calling = new byte[MiniHeader.Length + 2];
		if (in.read(calling, 0, 1) != 1 || calling[0] == Busy)
			return;
		if (Read(calling.length - 1).get(MiniHeader.Length - 2) != InstructionsTerminal.ClientCalling)
		{
			Reply(WrongRequest);
			return;
		}
		Call call;
		synchronized (server)
		{
			if (callee.call != null || caller.call != null)
			{
				Reply(Busy);
				return;
			}
			call = new Call(server, caller, callee, quality);
			caller.call = call;
			callee.call = call;
		}
		try
		{
			server.threads.execute(call);
			long deadline = System.currentTimeMillis() + server.ringTimeout * 1000L;
			socket.setSoTimeout(100);
			while (!call.answered)
			{
				if (call.ended || callee.registration == null)
				{
					Reply(call.refused ? Busy : call.ended ? NotAvailable : TerminalOffline);
					return;
				}
				if (System.currentTimeMillis() > deadline)
				{
					Reply(NotAvailable);
					return;
				}
				if (Cancelled())
					return;
			}
			ByteBuffer reply = Reply(Ok, 6);
			reply.putInt(call.relay.getLocalPort());
			reply.put(call.conversationId);
			Reply(reply);
			server.Log("Call " + caller.ext + " to " + callee.ext + " on UDP " + call.relay.getLocalPort());
			while (!call.ended && !Cancelled())
				;
		}
		finally
		{
			call.End();
		}
	}

	/**
	 * Waits up to the socket timeout for the caller to cancel (0x05) or close the call socket.
	 */
	boolean Cancelled() throws IOException
	{
		try
		{
			int value = in.read();
			return value < 0 || value == Busy;
		}
		catch (SocketTimeoutException ex)
		{
			return false;
		}
	}
}
