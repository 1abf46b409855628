/*
 * Stand-in for the library's servers: one connection to the node, in the wire format of the
 * library's NodeRequest, Message2 (the app's Header_v2) and ReplyParser, little-endian:
 *
 * - node: int 4, then 4 salt bytes (ReplyParser.readHeader);
 * - app: the v2 request: 12-byte mini header (8C 9E 8E 9E, int 2, short 4, short size of the
 *   rest), int instruction, 10-byte terminal id, long billing id, long user, float latitude,
 *   float longitude, short, short, long destination, int file size, byte entry count, flag byte,
 *   the entries (short length, UTF-8), extra data, then the LibSec signature (SHA-1 over all
 *   before it, the salt and the terminal pins and user PIN; 20 bytes);
 * - node: a status byte (the library's ReplyStatus), then reply blocks: int body length, short
 *   text length, byte entry count, byte 1 on the last block; the body is the text, then each
 *   entry as short length and bytes. Error entries start with the status as a signed byte
 *   ("-11 ..." for NoCredit), as RouteRequest reads them. Entry 2 of most replies is the account
 *   line (LibraryServer.AccountLine);
 * - app: 12 (CloseSocket), or 13 (KeepOpen) after a KeepOpen reply, answered 200: the socket then
 *   is the user's polling socket (NodeUser.Serve).
 *
 * PutDataMessage: 200 before the app sends the payload (the header's file size), the reply after
 * it. GetDataMessage (extra data: header id, message id, CDR token, sender, node id, mode): int
 * length and the payload, the app's ack byte, then the reply when the node ids match; an unknown
 * message gets length 0.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.protocol.CidType;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.LibSec;
import com.peltadex.android.horizoncall.protocol_v2.MiniHeader_v2;
import com.peltadex.android.horizoncalllibrary.manager.IncomingCallHandler;
import com.peltadex.android.horizoncalllibrary.message.RoleFlags;
import com.peltadex.android.horizoncalllibrary.packets.CallHeader;
import com.peltadex.android.horizoncalllibrary.packets.ConferenceJoinHeader;
import com.peltadex.android.horizoncalllibrary.packets.PushAckHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class NodeRequests implements Runnable
{
	// Node instructions: the library's MessageType codes
	static final int Register = 1;
	static final int PutSms = 3;
	static final int GetDataMessage = 5;
	static final int Route = 11;
	static final int PutDataMessage = 21;
	static final int Admin = 60;
	static final int ConferenceJoinPhone = 69;
	static final int ConferenceJoinLine = 70;
	static final int Transfer = 71;
	static final int SecureChat = 72;
	static final int Surf = 73;
	// ReplyStatus of the library: the reserve reply of a route
	static final int ReservedPhone = 2;
	// Push instruction on the polling socket: a message delivered
	static final byte PushAck = 9;
	// Message segment types
	static final byte TextSegment = 0;
	static final byte EncryptionKeySegment = 25;
	// RoleFlags of group members
	static final int Active = RoleFlags.Active;
	static final int GroupAdmin = RoleFlags.Admin;
	static final int Creator = RoleFlags.Creator;
	// Wire format: the v2 mini header's marker, the text encoding
	static final byte[] Marker = { (byte) 0x8C, (byte) 0x9E, (byte) 0x8E, (byte) 0x9E };
	static final Charset Utf8 = Charset.forName("UTF-8");

	final LibraryServer lib;
	final StubServer app;
	final Socket socket;
	InputStream in;
	OutputStream out;
	final byte[] salt = new byte[4];
	int instruction;
	String terminalId;
	long billingId;
	long ext;
	long destination;
	int fileSize;
	boolean flag;
	String[] entries = new String[0];
	byte[] extra = new byte[0];
	Account account;
	NodeUser user;

	NodeRequests(LibraryServer lib, Socket socket)
	{
		this.lib = lib;
		this.app = lib.app;
		this.socket = socket;
	}

	public void run()
	{
		try
		{
			socket.setSoTimeout(LibraryServer.AnswerTimeout);
			socket.setTcpNoDelay(true);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			app.random.nextBytes(salt);
			out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(salt.length).put(salt).array());
			out.flush();
			boolean signed = Read();
			app.Log("Node: " + ext + " asks " + instruction + " " + Arrays.toString(entries) + " for " + destination + (signed ? "" : " (not signed)"));
			if (instruction == Admin && "VerifyPin".equals(Entry(0)))
				VerifyPin();
			else if (!signed && instruction == GetDataMessage)
				out.write(new byte[4]);
			else if (!signed)
				Done(LibraryServer.InvalidSignature, Fail(LibraryServer.InvalidSignature, "Invalid signature"));
			else if (instruction == Register)
				Register();
			else if (instruction == Route || instruction == Surf)
				Route();
			else if (instruction == PutDataMessage)
				PutData();
			else if (instruction == GetDataMessage)
				GetData();
			else if (instruction == PutSms)
				PutSms();
			else if (instruction == Admin)
				Admin();
			else if (instruction == SecureChat)
				SecureChat();
			else if (instruction == Transfer)
				Transfer();
			else if (instruction == ConferenceJoinPhone || instruction == ConferenceJoinLine)
				ConferenceJoin();
			else
				Done(LibraryServer.UnknownInstruction, Fail(LibraryServer.UnknownInstruction, "Unknown instruction " + instruction));
		}
		catch (Exception ex)
		{
			app.Log("Node request failed: " + ex);
		}
		finally
		{
			NodeUser.Close(socket);
		}
	}

	/**
	 * Reads the request; true when it comes from a known terminal with a valid signature.
	 */
	boolean Read() throws Exception
	{
		byte[] head = LibraryServer.ReadFully(in, MiniHeader_v2.Length);
		if (!Arrays.equals(Arrays.copyOf(head, 4), Marker))
			throw new IOException("Not a v2 request");
		int size = ByteBuffer.wrap(head, 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
		if (size < 56 + LibSec.SignatureLength)
			throw new IOException("Short request");
		byte[] request = Arrays.copyOf(head, MiniHeader_v2.Length + size);
		System.arraycopy(LibraryServer.ReadFully(in, size), 0, request, MiniHeader_v2.Length, size);
		int end = request.length - LibSec.SignatureLength;
		ByteBuffer buffer = ByteBuffer.wrap(request, 0, end).order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(MiniHeader_v2.Length);
		instruction = buffer.getInt();
		terminalId = new String(request, 16, 10, "US-ASCII");
		buffer.position(26);
		billingId = buffer.getLong();
		ext = buffer.getLong();
		buffer.position(54);
		destination = buffer.getLong();
		fileSize = buffer.getInt();
		entries = new String[buffer.get() & 0xFF];
		flag = buffer.get() == 1;
		for (int i = 0; i < entries.length; i++)
		{
			int length = buffer.getShort() & 0xFFFF;
			entries[i] = new String(request, buffer.position(), length, Utf8);
			buffer.position(buffer.position() + length);
		}
		extra = Arrays.copyOfRange(request, buffer.position(), end);
		account = app.accounts.get(ext);
		if (account == null)
			return false;
		user = lib.User(ext);
		byte[] expected = LibSec.CreateSignature_v2(Arrays.copyOf(request, end), salt, account.terminalKeys[0], account.terminalKeys[1], account.terminalKeys[2],
				account.pin);
		return terminalId.equals(account.terminalId) && billingId == account.billingId && MessageDigest.isEqual(expected, Arrays.copyOfRange(request, end, request.length));
	}

	String Entry(int index)
	{
		return index >= 0 && index < entries.length ? entries[index] : "";
	}

	static long Number(String text)
	{
		try
		{
			return Long.parseLong(text.trim());
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	/** An error entry: the status as the library's signed byte, then the reason. */
	static String Fail(int status, String reason)
	{
		return (byte) status + " " + reason;
	}

	static byte[] Block(String text, boolean last, String... lines)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] textBytes = text.getBytes(Utf8);
		body.write(textBytes, 0, textBytes.length);
		for (String line : lines)
		{
			byte[] bytes = line.getBytes(Utf8);
			body.write(bytes.length & 0xFF);
			body.write(bytes.length >> 8);
			body.write(bytes, 0, bytes.length);
		}
		ByteBuffer block = ByteBuffer.allocate(8 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
		block.putInt(body.size()).putShort((short) textBytes.length).put((byte) lines.length).put((byte) (last ? 1 : 0));
		return block.put(body.toByteArray()).array();
	}

	void Reply(int status, String text, boolean last, String... lines) throws IOException
	{
		out.write(status);
		out.write(Block(text, last, lines));
		out.flush();
	}

	/** The last reply, then the app's CloseSocket. */
	void Done(int status, String... lines) throws IOException
	{
		Reply(status, "", true, lines);
		socket.setSoTimeout(5000);
		in.read();
	}

	void Register() throws IOException
	{
		String[] lines = { "Registered", String.valueOf(ext), lib.AccountLine(account) };
		if (!flag && Entry(1).length() > 0)
			user.pushToken = Entry(1);
		if (!flag)
		{
			Done(LibraryServer.Ok, lines);
			return;
		}
		Reply(LibraryServer.KeepOpen, "", true, lines);
		if (in.read() != LibraryServer.KeepOpen)
			return;
		out.write(LibraryServer.Ok);
		out.flush();
		app.Log(ext + " polls the node (" + Entry(2) + ")");
		user.Serve(socket);
	}

	/**
	 * A call to a user: a relay, the incoming route pushed to the callee, a reserve reply (not
	 * last; text: conversation, voice host, rate coefficients, credit, time, voice port, caller)
	 * whose voice port the caller's RouteWorker connects to, then the last reply. Messages and
	 * rate lookups (Surf) get the reserve reply without a call.
	 */
	void Route() throws IOException
	{
		String type = instruction == Surf ? "Surf" : Entry(0);
		Account callee = app.Find(String.valueOf(destination));
		NodeUser calleeUser = callee == null ? null : lib.User(callee.ext);
		String details = "," + app.host + "," + lib.callPrice / 100f + ",0,0," + account.credit + "," + System.currentTimeMillis() + "," + (lib.nodePort + 1) + "," + ext;
		String[] lines = { "Routed", String.valueOf(destination), lib.AccountLine(account) };
		if (type.equals("Surf") || (type.equals("Message") && callee != null))
		{
			Reply(ReservedPhone, "0" + details, false);
			Done(LibraryServer.Ok, lines);
		}
		else if (callee == null)
			Done(LibraryServer.NotFound, Fail(LibraryServer.NotFound, "+" + destination + " is no user"));
		else if (callee == account || user.Busy() || calleeUser.Busy())
		{
			Reply(LibraryServer.ReserveBusy, "", false, Fail(LibraryServer.ReserveBusy, "Busy"));
			Done(LibraryServer.ReserveBusy, Fail(LibraryServer.ReserveBusy, "Busy"));
		}
		else if (account.credit <= 0)
			Done(LibraryServer.NoCredit, Fail(LibraryServer.NoCredit, "No credit"));
		else if (!calleeUser.Online())
			Done(LibraryServer.NotAvailable, Fail(LibraryServer.NotAvailable, "+" + destination + " is not available"));
		else
		{
			for (LibraryServer.NodeCall ended : lib.calls.values())
			{
				if (ended.relay.ended)
					lib.calls.remove(ended.relay.session);
			}
			LibraryServer.NodeCall call = new LibraryServer.NodeCall(new Call(app, account, callee, (byte) 0), user, calleeUser);
			lib.calls.put(call.relay.session, call);
			user.call = call;
			calleeUser.call = call;
			app.threads.execute(call.relay);
			calleeUser.pushes.add(new NodeUser.Push(IncomingCall(call), 1));
			Reply(ReservedPhone, call.relay.session + details, false);
			Done(LibraryServer.Ok, lines);
		}
	}

	/**
	 * The incoming call on the callee's polling socket, 53 bytes (IncomingCallHandler reads it):
	 * mini header (ClientRouting), long conversation, long number dialled (the caller's number),
	 * long calling user, 4-byte voice server IPv4, short voice port, 13 reserved bytes. The callee
	 * answers one status byte (OK, or Busy: declined).
	 */
	byte[] IncomingCall(LibraryServer.NodeCall call) throws IOException
	{
		ByteBuffer push = ByteBuffer.allocate(IncomingCallHandler.CallLength).order(ByteOrder.LITTLE_ENDIAN);
		push.put(LibraryServer.MiniHeader(InstructionsTerminal.ClientRouting));
		push.putLong(call.relay.session).putLong(ext).putLong(ext);
		push.put(InetAddress.getByName(app.host).getAddress());
		push.putShort((short) (lib.nodePort + 1));
		return push.array();
	}

	/** The users a message to the destination goes to: a user, or the other members of a group the sender is in. */
	List<Long> Recipients()
	{
		List<Long> recipients = new ArrayList<Long>();
		LibraryServer.Group group = lib.groups.get(destination);
		if (group == null && app.accounts.containsKey(destination))
			recipients.add(destination);
		if (group != null)
		{
			synchronized (group)
			{
				if (group.members.containsKey(ext))
				{
					for (long member : group.members.keySet())
					{
						if (member != ext)
							recipients.add(member);
					}
				}
			}
		}
		return recipients;
	}

	/** Charged at the data price per started KB, queued for each recipient as sent. */
	void PutData() throws IOException
	{
		List<Long> recipients = Recipients();
		long cost = Requests.Cost(app.dataPrice, fileSize);
		if (recipients.isEmpty())
		{
			Done(LibraryServer.NotFound, Fail(LibraryServer.NotFound, "+" + destination + " is no user or group of yours"));
			return;
		}
		if (account.credit < cost)
		{
			Done(LibraryServer.OutOfCredit, Fail(LibraryServer.OutOfCredit, "Not enough credit"));
			return;
		}
		out.write(LibraryServer.Ok);
		out.flush();
		byte[] payload = LibraryServer.ReadFully(in, fileSize);
		if (!lib.TransferCredit(account, recipients, payload, cost))
		{
			Done(LibraryServer.NoCredit, Fail(LibraryServer.NoCredit, "Not enough credit to transfer"));
			return;
		}
		if (!account.Charge(cost))
		{
			Done(LibraryServer.OutOfCredit, Fail(LibraryServer.OutOfCredit, "Not enough credit"));
			return;
		}
		long id = 0;
		for (long recipient : recipients)
		{
			id = lib.NextMessageId();
			lib.User(recipient).Queue(new NodeUser.Message(id, ext, destination, Number(Entry(0)), app.RandomLong(), payload));
		}
		Done(LibraryServer.Ok, String.valueOf(id), String.valueOf(destination), lib.AccountLine(account));
	}

	void GetData() throws IOException
	{
		if (extra.length < 34)
		{
			out.write(new byte[4]);
			return;
		}
		ByteBuffer request = ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN);
		request.getLong();
		NodeUser.Message message = user.Find(request.getLong());
		request.position(32);
		byte node = request.get();
		byte mode = request.get();
		if (message == null)
		{
			out.write(new byte[4]);
			return;
		}
		if (mode != LibraryServer.No)
		{
			out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(message.payload.length).array());
			out.write(message.payload);
			out.flush();
			socket.setSoTimeout(LibraryServer.AnswerTimeout * 2);
			int ack = in.read();
			// 200 received, 8 had it already, 11 a typing notice: delivered; only a received message is acknowledged to its sender
			if (ack != LibraryServer.Ok && ack != LibraryServer.Ack && ack != 11)
				return;
			if (ack == LibraryServer.Ok)
				Delivered(message);
		}
		user.Remove(message);
		if (node == (byte) lib.nodeId)
			Done(LibraryServer.Ok, "Delivered", String.valueOf(message.id), lib.AccountLine(account));
	}

	/**
	 * The PushAckHeader for the sender, 44 bytes: mini header (9), long message id, long link id
	 * (the sender's id for it), long conversation, long delivery time, 4 reserved bytes, short
	 * display name length (0). The sender answers one byte.
	 */
	void Delivered(NodeUser.Message message)
	{
		ByteBuffer ack = ByteBuffer.allocate(PushAckHeader.Length).order(ByteOrder.LITTLE_ENDIAN);
		ack.put(LibraryServer.MiniHeader(PushAck));
		ack.putLong(message.id).putLong(message.linkId).putLong(message.conversation).putLong(System.currentTimeMillis());
		lib.User(message.sender).pushes.add(new NodeUser.Push(ack.array(), 1));
	}

	/** A message packet of one segment, as the library's MessagePacket writes it (version 2). */
	static byte[] Packet(byte type, byte[] data)
	{
		return ByteBuffer.allocate(7 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).put((byte) 1).put(type).putInt(data.length).put(data).array();
	}

	/** An SMS to a user arrives as a text message; one to any other number goes to the SMS outbox. */
	void PutSms() throws IOException
	{
		String text = Entry(0);
		if (!account.Charge((long) app.smsPrice * Math.max(1, (text.length() + 159) / 160)))
		{
			Done(LibraryServer.OutOfCredit, Fail(LibraryServer.OutOfCredit, "Not enough credit"));
			return;
		}
		if (app.accounts.containsKey(destination))
			lib.User(destination).Queue(new NodeUser.Message(lib.NextMessageId(), ext, destination, 0, app.RandomLong(), Packet(TextSegment, text.getBytes(Utf8))));
		else
			app.SendSms(String.valueOf(destination), String.valueOf(ext), text);
		Done(LibraryServer.Ok, "Sent", String.valueOf(destination), lib.AccountLine(account));
	}

	/** Answered from the PIN the user was given: "Valid" or "Invalid". */
	void VerifyPin() throws IOException
	{
		Account holder = app.Find(Entry(1));
		Done(LibraryServer.Ok, holder != null && Entry(2).equals(String.valueOf(holder.pin)) ? "Valid" : "Invalid");
	}

	void Admin() throws IOException
	{
		String request = Entry(0);
		String line = lib.AccountLine(account);
		if (request.equals("UserExtLookup"))
		{
			// When each user was last seen: now while polling, else 0
			List<String> seen = new ArrayList<String>();
			for (String key : (Entry(1).length() > 0 ? Entry(1) : String.valueOf(ext)).split(","))
			{
				Account found = app.Find(key);
				NodeUser other = found == null ? null : lib.users.get(found.ext);
				seen.add(String.valueOf(other != null && other.Online() ? System.currentTimeMillis() : 0));
			}
			Done(LibraryServer.Ok, "OK", WebPages.Join(seen, ","), line);
		}
		else if (request.equals("MemberGetMember"))
		{
			Account member = app.Find(Entry(1));
			String text;
			if (Entry(1).length() == 0)
				text = "No number given";
			else if (member != null)
				text = "+" + member.ext + " already uses the app";
			else
			{
				app.SendSms(Entry(1).replaceAll("[^0-9]", ""), String.valueOf(ext), Entry(2) + " (+" + ext + ") invites you to the app");
				text = "Invitation sent to " + Entry(1);
			}
			Done(LibraryServer.Ok, "OK", Entry(1), line, text);
		}
		else if (request.equals("ToggleVoicemailBoxEnabled"))
		{
			user.voicemailBox = !user.voicemailBox;
			Done(LibraryServer.Ok, "OK", user.voicemailBox ? "1" : "0", line);
		}
		else if (request.equals("SubmitDocumentId"))
		{
			user.documentId = Entry(1);
			Done(LibraryServer.Ok, "OK", user.documentId, line);
		}
		else
			Group(request, line);
	}

	static String Members(LibraryServer.Group group)
	{
		List<String> members = new ArrayList<String>();
		for (Map.Entry<Long, Integer> member : group.members.entrySet())
			members.add(member.getKey() + "=" + member.getValue());
		return WebPages.Join(members, ",");
	}

	/**
	 * The group operations of GroupAdminNodeRequest (GroupAction names). Entries: the operation,
	 * its arguments, the affected members last. Replies: group id, name, account line, members
	 * with their RoleFlags, creator; GetGroups: "id:name" pairs as entry 1.
	 */
	void Group(String operation, String line) throws IOException
	{
		if (!operation.matches("(Create|Delete|Join|Leave)Group|GetGroups|GetGroupDetails|AddMember|RemoveGroupMembers|(Add|Remove|Set)Permissions"))
		{
			Done(LibraryServer.UnknownInstruction, Fail(LibraryServer.UnknownInstruction, "Unknown request " + operation));
			return;
		}
		List<Long> affected = new ArrayList<Long>();
		int bits = (int) Number(Entry(2));
		for (String member : Entry(entries.length - 1).split(","))
		{
			if (Number(member) != 0)
				affected.add(Number(member));
		}
		if (operation.equals("GetGroups"))
		{
			List<String> list = new ArrayList<String>();
			for (LibraryServer.Group group : lib.groups.values())
			{
				if (group.members.containsKey(ext))
					list.add(group.id + ":" + group.name);
			}
			Done(LibraryServer.Ok, "OK", WebPages.Join(list, ","), line);
			return;
		}
		LibraryServer.Group group;
		if (operation.equals("CreateGroup"))
		{
			group = new LibraryServer.Group(lib.groupIds.incrementAndGet(), Entry(1), ext);
			group.members.put(ext, Active | GroupAdmin | Creator);
			for (long member : affected)
			{
				if (member != ext)
					group.members.put(member, Active);
			}
			lib.groups.put(group.id, group);
			Done(LibraryServer.Ok, String.valueOf(group.id), String.valueOf(group.id), line, Members(group), String.valueOf(ext));
			return;
		}
		group = lib.groups.get(Number(Entry(1)));
		if (group == null)
		{
			Done(LibraryServer.NotFound, "-101 No group " + Entry(1));
			return;
		}
		synchronized (group)
		{
			int role = group.members.containsKey(ext) ? group.members.get(ext) : 0;
			boolean admin = (role & GroupAdmin) != 0;
			boolean allowed;
			if (operation.equals("JoinGroup"))
				allowed = true;
			else if (operation.equals("GetGroupDetails"))
				allowed = role != 0;
			else if (operation.equals("LeaveGroup"))
				allowed = Number(Entry(2)) == ext || admin;
			else if (operation.equals("DeleteGroup"))
				allowed = (role & Creator) != 0;
			else
				allowed = admin;
			if (!allowed)
			{
				Done(LibraryServer.Error, "-102 Not allowed in group " + group.id);
				return;
			}
			if (operation.equals("JoinGroup") && role == 0)
				group.members.put(ext, Active);
			else if (operation.equals("LeaveGroup"))
				group.members.remove(Number(Entry(2)));
			else if (operation.equals("DeleteGroup"))
				lib.groups.remove(group.id);
			for (long member : affected)
			{
				Integer current = group.members.get(member);
				if (operation.equals("AddMember") && current == null)
					group.members.put(member, Active);
				else if (operation.equals("RemoveGroupMembers") && member != group.owner)
					group.members.remove(member);
				else if (operation.endsWith("Permissions") && current != null && (bits != 0 || !operation.startsWith("Set")))
					group.members.put(member, operation.startsWith("Add") ? current | bits : operation.startsWith("Remove") ? current & ~bits : bits);
			}
			Done(LibraryServer.Ok, String.valueOf(group.id), group.name, line, Members(group), String.valueOf(group.owner));
		}
	}

	/**
	 * The key of a conversation (a pair of users, or a group): its id is the reply's text and
	 * entry. When the key is new, or asked to tell the other user, the node sends them a message
	 * with the key (EncryptionKey segment: int key version, then the key's text), which has them
	 * also fetch it from the key page, before the conversation's first encrypted message.
	 */
	void SecureChat() throws IOException
	{
		String parties = lib.groups.containsKey(destination) ? "g" + destination : Math.min(ext, destination) + ":" + Math.max(ext, destination);
		int keyId = 0;
		boolean made = false;
		synchronized (lib.keys)
		{
			for (Map.Entry<Integer, String[]> key : lib.keys.entrySet())
			{
				if (key.getValue()[1].equals(parties))
					keyId = key.getKey();
			}
			if (keyId == 0)
			{
				byte[] secret = new byte[16];
				app.random.nextBytes(secret);
				StringBuilder text = new StringBuilder();
				for (byte b : secret)
					text.append(String.format("%02x", b));
				keyId = lib.keys.size() + 1;
				lib.keys.put(keyId, new String[] { text.toString(), parties });
				made = true;
			}
		}
		if ((made || Entry(2).equals("1")) && app.accounts.containsKey(destination))
		{
			byte[] secret = lib.keys.get(keyId)[0].getBytes(Utf8);
			byte[] keySegment = ByteBuffer.allocate(4 + secret.length).order(ByteOrder.LITTLE_ENDIAN).putInt(keyId).put(secret).array();
			lib.User(destination).Queue(new NodeUser.Message(lib.NextMessageId(), ext, destination, 0, app.RandomLong(), Packet(EncryptionKeySegment, keySegment)));
		}
		Reply(LibraryServer.Ok, String.valueOf(keyId), true, String.valueOf(keyId));
		socket.setSoTimeout(5000);
		in.read();
	}

	/**
	 * Hands the user's leg of its answered call to the destination user: pushed to them as a
	 * transfer (56 bytes, CallHeader; they ring on the voice port, then answer one status byte),
	 * the relay leg freed for their first datagram.
	 */
	void Transfer() throws IOException
	{
		LibraryServer.NodeCall call = user.call;
		NodeUser target = lib.users.get(destination);
		if (call == null || call.relay.ended || !call.answered)
			Done(LibraryServer.NotAvailable, Fail(LibraryServer.NotAvailable, "No call to transfer"));
		else if (target == null || !target.Online() || target.Busy())
			Done(LibraryServer.NotAvailable, Fail(LibraryServer.NotAvailable, "+" + destination + " is not available"));
		else
		{
			int leg = call.legs[0] == user ? 0 : 1;
			NodeUser other = call.legs[1 - leg];
			ByteBuffer push = ByteBuffer.allocate(CallHeader.Length).order(ByteOrder.LITTLE_ENDIAN);
			push.put(LibraryServer.MiniHeader(Transfer));
			push.putLong(call.relay.session).putLong(call.relay.session).putLong(other.ext).putLong(ext);
			push.putShort((short) (lib.nodePort + 1)).putShort((short) call.relay.relay.getLocalPort());
			push.put(call.relay.conversationId).put(CidType.Phone).put((byte) Number(Entry(8))).put((byte) leg);
			push.putLong(other.ext).putShort((short) 0);
			target.pushes.add(new NodeUser.Push(push.array(), 1));
			call.legs[leg] = target;
			user.call = null;
			target.call = call;
			call.relay.legs[leg] = null;
			Done(LibraryServer.Ok, "Transferred", String.valueOf(destination), lib.AccountLine(account));
		}
	}

	/**
	 * Invites the destination into a conference: pushed to them (56 bytes, ConferenceJoinHeader;
	 * they answer 200 and the conversation id). Entries: the call, the conference number, the
	 * data rate.
	 */
	void ConferenceJoin() throws IOException
	{
		NodeUser member = lib.users.get(destination);
		if (member == null || !member.Online())
		{
			Done(LibraryServer.NotAvailable, Fail(LibraryServer.NotAvailable, "+" + destination + " is not available"));
			return;
		}
		float rate;
		try
		{
			rate = Float.parseFloat(Entry(2));
		}
		catch (NumberFormatException ex)
		{
			rate = 0;
		}
		ByteBuffer push = ByteBuffer.allocate(ConferenceJoinHeader.Length).order(ByteOrder.LITTLE_ENDIAN);
		push.put(LibraryServer.MiniHeader(ConferenceJoinPhone));
		push.putLong(Number(Entry(0))).putLong(Number(Entry(1))).putLong(ext).putLong(destination).putFloat(rate);
		member.pushes.add(new NodeUser.Push(push.array(), 9));
		Done(LibraryServer.Ok, "Invited", String.valueOf(destination), lib.AccountLine(account));
	}
}
