package com.peltadex.android.horizoncall.network;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.datamessaging.DataMessage;
import com.peltadex.android.horizoncall.datamessaging.DataMessageAdvert;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.DbMessageWithReply;
import com.peltadex.android.horizoncall.messaging.GroupTextMessage;
import com.peltadex.android.horizoncall.messaging.MessageAdvert;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.protocol.ClientRoutingReply;
import com.peltadex.android.horizoncall.protocol.DataChargeType;
import com.peltadex.android.horizoncall.protocol.HeaderSec;
import com.peltadex.android.horizoncall.protocol.InstructionsFileServer;
import com.peltadex.android.horizoncall.protocol.InstructionsRouter;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.InstructionsVoiceServer;
import com.peltadex.android.horizoncall.protocol.LibSec;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.ResolvedAlias;
import com.peltadex.android.horizoncall.protocol.SessionHeader;
import com.peltadex.android.horizoncall.protocol.UserInfoGeneric;
import com.peltadex.android.horizoncall.protocol.UserNewsMobileGeneric;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.support.CallDetails;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every request the app makes of its server, and the logged-in user's state.
 *
 * Wire format (TCP, little-endian, host ServerIP). Ports: router = BasePort, voice server =
 * BasePort + 1, file server = BasePort + 2. SH(i) is a SessionHeader (40 bytes: mini header
 * 9E 8E 9E 8C 04 i, user ext, 10-byte terminal id, billing id, session id) with i the
 * instruction plus 0x40. SIG is LibSec.CreateSignature_v2 (20 bytes) over all bytes before it,
 * with R = session id unless said otherwise. Replies start with one code byte: 200 ok, 9 session
 * expired, 23 out of credit, 3 no such user, 14 not allowed, 6 error. Strings are ASCII after a
 * length byte unless said otherwise. Every request uses a connection of its own, except the
 * router registration socket and the caller's call socket.
 *
 * Voice server:
 *  login     HeaderSec(12) [32], int GenericVersion, R (8 random bytes), SIG with that R.
 *            Reply: status (1 ok, 0 or 2 expired, 3 wrong PIN, 203 old version, 255 shut down);
 *            with 1 the rest of a UserInfoHorizon record follows (its option bytes are generic
 *            text, see ParseGenericData; the record carries the session id).
 *  news      SH(13), byte sendLocation, float latitude, float longitude. Reply: code; with 200
 *            UserNewsMobileGeneric's body: int credit (hundredths), byte voicemails, byte
 *            e-mails, long .NET ticks, byte texts, byte data messages, short n, n bytes generic.
 *  userext   SH(6), long ext. Reply: code (200 a user, 3 not a user).
 *  alias     SH(7), alias. Reply: code; with 200 the number.
 * File server:
 *  get       SH(4 text, 1 voicemail, 8 data message). Reply: code; with 200 long conversation
 *            (sender or group), int size, byte type (MessageType), size bytes (text, Speex file
 *            or RawDataMessage), long sender. The client answers 0xC8 once it has stored it,
 *            and the server then drops it from the queue.
 *  voicemail SH(2), long dest, int size, the Speex file. Reply: code.
 * Router:
 *  register  RequestClientRegister (63 bytes). Reply: code; with 200 the socket stays open.
 *            Client to server on it: keep-alive byte 0x00, echo 0x12, push answers, ringing.
 *            Server to client: cancel (6 bytes, the first 0x05: stop registering); server ping
 *            (mini header 0x3C, then 0x12); pushes (RequestGetRealTimeMessage: mini header
 *            0x07 text / 0x05 voicemail / 0x08 data, long sender, size as ushort, or as int for
 *            data followed by one type byte), answered 0x05 (declined, stays queued) or 0xC8,
 *            after which the server sends size bytes and a long sender and the client answers
 *            0xC8; incoming calls (ServerRouting's 34 bytes).
 *  unregister RequestClientUnregister (40 bytes) on a connection of its own. Reply: code.
 *  sms       SH(20), long dest, short n, n bytes UTF-8 text. Reply: code.
 *  data      SH(21), long dest, byte type, int size, size bytes RawDataMessage, SIG over the
 *            first 53 bytes; with signTwice (credit transfers) a second SIG over everything
 *            before it. Reply: code (200 delivered or queued).
 *  registered SH(19) with the caller's ext, byte n, n longs. Reply: code; with 200 n longs,
 *            above 0 for a number registered now.
 *  routing   SH(11 phone, 12 line), long caller id (UserCID), byte quality, long advert id
 *            (0 none), number, SIG. Reply: code (2 routed, 22 routed with line and phone
 *            swapped, else a CallActivity.GetErrorMessage code), int sponsor credit
 *            (hundredths). After 2 or 22 the socket stays open as the call socket:
 *  calling   mini header 0x03, byte line, byte route method. Reply when answered: code; with
 *            200 int UDP relay port (from 3000 up, on ServerIP), byte conversation id (0xFF
 *            none). Closing the call socket, after a 0x05, ends or cancels the call.
 *  incoming  pushed on the registration socket, 34 bytes: mini header (0x00, 0x09 local,
 *            0x0C line), long caller, long call session, int UDP port, 4 bytes IPv4 of the relay
 *            (0.0.0.0: ServerIP), byte caller id type, byte quality, byte conversation id, 0.
 *            Ringing answers on that socket: mini header 0x04, long call session; reply code.
 *            A 0x05 on it later refuses the call rung (the caller hears busy).
 * UDP relay: see UDP.
 */
public class ServerHub
{
	private static final String logTag = ServerHub.class.getName();
	protected static final int DefaultBasePort = 3000;
	protected static final int RingTimeout = 90000;
	protected static final byte Accept = (byte) 0xC8;
	protected static final byte Decline = 0x05;

	public static String ServerIP;
	protected static int BasePort = DefaultBasePort;
	public static UserInfoGeneric userInfo = new UserInfoGeneric();
	public static CallDetails callDetails = new CallDetails();

	/**
	 * The caller's routing socket, kept from ClientRouting until the call ends.
	 */
	protected TCPSocket callSocket;
	/**
	 * The registration socket an incoming call came on, answered by Ringing.
	 */
	protected TCPSocket routingSocket;

	/**
	 * An address stored at activation (Preference.ServerIP) takes the place of the given one.
	 */
	public ServerHub(String ip, int basePort)
	{
		String storedIp = Preferences.getString(Preference.ServerIP);
		ServerIP = storedIp.length() > 0 ? storedIp : ip;
		BasePort = basePort > 0 ? basePort : DefaultBasePort;
	}

	public static int GetVoipRouterPort()
	{
		return BasePort;
	}

	protected static int GetVoiceServerPort()
	{
		return BasePort + 1;
	}

	protected static int GetFileServerPort()
	{
		return BasePort + 2;
	}

	public static float GetTcpMinUnits()
	{
		return userInfo.GetTcpMinUnits();
	}

	public static float GetDataMessageMinUnits(byte type)
	{
		return userInfo.GetDataMessageMinUnits(type);
	}

	public static void PrintDataUsage(String tag, float units, TCPSocket socket, DataChargeType chargeType)
	{
		Session.logMessage(logTag, tag + " " + chargeType + ": " + socket.GetByteCountOut() + " bytes out, "
				+ socket.GetByteCountIn() + " bytes in, " + units + " units");
	}

	public static void PrintMTDataUsage(String tag, float units, TCPSocket socket, DataChargeType chargeType)
	{
		PrintDataUsage(tag + " (MT)", units, socket, chargeType);
	}

	/**
	 * .NET ticks count 100 ns from 0001-01-01 UTC.
	 */
	public static Calendar ConvertDotNetToJavaDate(long ticks)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis((ticks - 621355968000000000L) / 10000L);
		return calendar;
	}

	/**
	 * Generic text is "key=value;key=value;...". Read into Preferences: BlockUser, TrackingAllowed,
	 * ForceUnmutedMic (0/1), TrackingUpdateInterval, CallQuality1-3, AudioProfile (integers),
	 * DIDs (comma-separated caller IDs, kept as UserDIDList; a current UserCID not among them is
	 * moved to the first); into Session: lowCoef, mediumCoef, highCoef, lowMTCoef, mediumMTCoef,
	 * highMTCoef. Absent keys leave the old values.
	 */
	public static void ParseGenericData(String text, long cid)
	{
		Map<String, String> values = ParseGenericText(text);
		try
		{
			for (Preference preference : new Preference[] { Preference.BlockUser, Preference.TrackingAllowed, Preference.ForceUnmutedMic })
			{
				if (values.containsKey(preference.toString()))
					Preferences.setBoolean(preference, "1".equals(values.get(preference.toString())));
			}
			for (Preference preference : new Preference[] { Preference.TrackingUpdateInterval, Preference.CallQuality1, Preference.CallQuality2, Preference.CallQuality3, Preference.AudioProfile })
			{
				if (values.containsKey(preference.toString()))
					Preferences.setInt(preference, Integer.parseInt(values.get(preference.toString())));
			}
			if (values.containsKey("DIDs"))
			{
				Preferences.setString(Preference.UserDIDList, values.get("DIDs"));
				ArrayList<String> ids = UserInfoGeneric.GetUserDIDList();
				if (ids.size() > 0 && !ids.contains(String.valueOf(cid)))
					Preferences.setLong(Preference.UserCID, Long.parseLong(ids.get(0)));
			}
			Session.lowCoef = GetFloat(values, "lowCoef", Session.lowCoef);
			Session.mediumCoef = GetFloat(values, "mediumCoef", Session.mediumCoef);
			Session.highCoef = GetFloat(values, "highCoef", Session.highCoef);
			Session.lowMTCoef = GetFloat(values, "lowMTCoef", Session.lowMTCoef);
			Session.mediumMTCoef = GetFloat(values, "mediumMTCoef", Session.mediumMTCoef);
			Session.highMTCoef = GetFloat(values, "highMTCoef", Session.highMTCoef);
		}
		catch (NumberFormatException ex)
		{
			Session.logMessage(logTag, "Invalid generic data: " + text, ex);
		}
	}

	public static Map<String, String> ParseGenericText(String text)
	{
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : text.split(";"))
		{
			int split = pair.indexOf('=');
			if (split > 0)
				values.put(pair.substring(0, split).trim(), pair.substring(split + 1).trim());
		}
		return values;
	}

	protected static float GetFloat(Map<String, String> values, String key, float current)
	{
		return values.containsKey(key) ? Float.parseFloat(values.get(key)) : current;
	}

	protected static TCPSocket Connect(int port) throws IOException
	{
		TCPSocket socket = new TCPSocket(ServerIP, port);
		if (!socket.IsConnected())
			throw new IOException("Cannot connect to " + ServerIP + ":" + port);
		return socket;
	}

	protected static void Finish(String tag, TCPSocket socket)
	{
		if (socket != null)
		{
			PrintDataUsage(tag, GetTcpMinUnits(), socket, DataChargeType.TCP);
			socket.Close();
		}
	}

	protected static ByteBuffer Request(int instruction, String terminalId, long billingId, int bodyLength)
	{
		return Request(instruction, Preferences.getLong(Preference.UserExt), terminalId, billingId, bodyLength);
	}

	protected static ByteBuffer Request(int instruction, long userExt, String terminalId, long billingId, int bodyLength)
	{
		ByteBuffer buffer = ByteBuffer.allocate(SessionHeader.Length + bodyLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new SessionHeader(userInfo.sessionId, instruction + InstructionsRouter.Security, userExt, terminalId, billingId).data);
		return buffer;
	}

	/**
	 * Appends the signature of everything written so far, or of the first signedLength bytes.
	 */
	protected static void Sign(ByteBuffer buffer, int signedLength, byte[] R) throws NoSuchAlgorithmException, IOException
	{
		byte[] msg = Arrays.copyOf(buffer.array(), signedLength);
		buffer.put(LibSec.CreateSignature_v2(msg, R,
				Preferences.getLong(Preference.TerminalPin1), Preferences.getLong(Preference.TerminalPin2),
				Preferences.getLong(Preference.TerminalPin3), Preferences.getLong(Preference.UserPIN)));
	}

	protected static int ReadCode(TCPSocket socket) throws IOException
	{
		return socket.ReadByte() & 0xFF;
	}

	protected static ByteBuffer Read(TCPSocket socket, int length) throws IOException
	{
		byte[] data = new byte[length];
		socket.Receive(data, length, TCPSocket.ConnectionTimeout);
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	protected static String ReadString(TCPSocket socket) throws IOException
	{
		int length = ReadCode(socket);
		return new String(Read(socket, length).array(), "US-ASCII");
	}

	protected static void PutString(ByteBuffer buffer, String text)
	{
		byte[] bytes = text.getBytes();
		buffer.put((byte) bytes.length);
		buffer.put(bytes);
	}

	public int GetUserInfoMobileGeneric(long userExt, String terminalId, long billingId) throws NoSuchAlgorithmException, IOException
	{
		byte[] R = new byte[8];
		new SecureRandom().nextBytes(R);
		ByteBuffer request = ByteBuffer.allocate(32 + 4 + 8 + LibSec.SignatureLength);
		request.order(ByteOrder.LITTLE_ENDIAN);
		request.put(new HeaderSec(InstructionsVoiceServer.GetUserInfoMobileGeneric, userExt, terminalId, billingId).data);
		request.putInt(Session.GenericVersion);
		request.put(R);
		Sign(request, request.position(), R);

		TCPSocket socket = Connect(GetVoiceServerPort());
		try
		{
			socket.Send(request.array());
			int status = ReadCode(socket);
			if (status == UserStatus.Active)
			{
				// The rest of the UserInfoHorizon record: 68 fixed bytes, the option size at 59.
				byte[] record = new byte[69];
				record[0] = (byte) status;
				socket.Receive(record, 1, 68, TCPSocket.ConnectionTimeout);
				int optionsSize = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getChar(59);
				record = Arrays.copyOf(record, 69 + optionsSize);
				socket.Receive(record, 69, optionsSize, TCPSocket.ConnectionTimeout);
				userInfo = new UserInfoGeneric(record);
				ParseGenericData(new String(record, 69, optionsSize), Preferences.getLong(Preference.UserCID));
			}
			return status;
		}
		finally
		{
			Finish("GetUserInfo", socket);
		}
	}

	public int GetUserNewsMobileGeneric(String terminalId, long billingId, boolean sendLocation)
	{
		TCPSocket socket = null;
		try
		{
			ByteBuffer request = Request(InstructionsVoiceServer.GetUserNewsMobileGeneric, terminalId, billingId, 9);
			request.put((byte) (sendLocation ? 1 : 0));
			request.putFloat(Preferences.getFloat(Preference.GPSLatitude));
			request.putFloat(Preferences.getFloat(Preference.GPSLongitude));

			socket = Connect(GetVoiceServerPort());
			socket.Send(request.array());
			int code = ReadCode(socket);
			if (code == 200)
			{
				byte[] reply = new byte[19];
				reply[0] = (byte) code;
				socket.Receive(reply, 1, 18, TCPSocket.ConnectionTimeout);
				int genericSize = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getShort(17);
				reply = Arrays.copyOf(reply, 19 + Math.max(0, genericSize));
				socket.Receive(reply, 19, reply.length - 19, TCPSocket.ConnectionTimeout);
				new UserNewsMobileGeneric(reply);
			}
			return code;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "GetUserNews failed", ex);
			return UserStatus.NoConnection;
		}
		finally
		{
			Finish("GetUserNews", socket);
		}
	}

	public int CheckUserExt(String terminalId, long billingId, long userExt)
	{
		TCPSocket socket = null;
		try
		{
			ByteBuffer request = Request(InstructionsVoiceServer.CheckUserExt, terminalId, billingId, 8);
			request.putLong(userExt);
			socket = Connect(GetVoiceServerPort());
			socket.Send(request.array());
			return ReadCode(socket);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "CheckUserExt failed", ex);
			return UserStatus.NoConnection;
		}
		finally
		{
			Finish("CheckUserExt", socket);
		}
	}

	/**
	 * Each extension that belongs to a user is added to the app users.
	 */
	public void CheckUserExts(String terminalId, long billingId, ArrayList<Long> userExts)
	{
		for (Long userExt : userExts)
		{
			if (CheckUserExt(terminalId, billingId, userExt) == 200)
				Session.AddNumberToAppUsers(String.valueOf(userExt));
		}
	}

	/**
	 * Null when the server could not be asked; all -1 when it refused.
	 */
	public long[] CheckIfRegistered(long userExt, String terminalId, long billingId, Long[] numbers)
	{
		TCPSocket socket = null;
		try
		{
			ByteBuffer request = Request(InstructionsRouter.CheckIfRegistered, userExt, terminalId, billingId, 1 + 8 * numbers.length);
			request.put((byte) numbers.length);
			for (Long number : numbers)
				request.putLong(number);
			socket = Connect(GetVoipRouterPort());
			socket.Send(request.array());

			long[] results = new long[numbers.length];
			Arrays.fill(results, -1);
			if (ReadCode(socket) == 200)
			{
				ByteBuffer reply = Read(socket, 8 * numbers.length);
				for (int i = 0; i < results.length; i++)
					results[i] = reply.getLong();
			}
			return results;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "CheckIfRegistered failed", ex);
			return null;
		}
		finally
		{
			Finish("CheckIfRegistered", socket);
		}
	}

	public ResolvedAlias ResolveAlias(String terminalId, long billingId, String alias)
	{
		TCPSocket socket = null;
		try
		{
			ByteBuffer request = Request(InstructionsVoiceServer.ResolveAlias, terminalId, billingId, 1 + alias.getBytes().length);
			PutString(request, alias);
			socket = Connect(GetVoiceServerPort());
			socket.Send(request.array());
			int code = ReadCode(socket);
			return new ResolvedAlias(code, code == 200 ? ReadString(socket) : alias);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "ResolveAlias failed", ex);
			return new ResolvedAlias(UserStatus.NoConnection, alias);
		}
		finally
		{
			Finish("ResolveAlias", socket);
		}
	}

	public DbMessageWithReply GetUserTextMessage(String terminalId, long billingId)
	{
		return GetUserMessage(InstructionsFileServer.GetTextMessage, InstructionsTerminal.PushTextMessage, terminalId, billingId);
	}

	public DbMessageWithReply GetUserVoicemail(String terminalId, long billingId)
	{
		return GetUserMessage(InstructionsFileServer.GetVoiceMail, InstructionsTerminal.PushVoicemail, terminalId, billingId);
	}

	public DbMessageWithReply GetUserDataMessageSizeAndDataMessage(String terminalId, long billingId)
	{
		return GetUserMessage(InstructionsFileServer.GetDmSizeAndDm, InstructionsTerminal.PushData, terminalId, billingId);
	}

	protected DbMessageWithReply GetUserMessage(int instruction, byte kind, String terminalId, long billingId)
	{
		TCPSocket socket = null;
		try
		{
			socket = Connect(GetFileServerPort());
			socket.Send(Request(instruction, terminalId, billingId, 0).array());
			int code = ReadCode(socket);
			if (code != 200)
				return new DbMessageWithReply(code, null);

			ByteBuffer head = Read(socket, 13);
			long conversation = head.getLong();
			int size = head.getInt();
			byte type = head.get();
			byte[] body = Read(socket, size).array();
			long sender = Read(socket, 8).getLong();
			int cost = (int) (100.00f * userInfo.GetDownloadMessageCost(GetDataMessageMinUnits(type), size));
			DbMessage message = StoreMessage(kind, conversation, sender, body, cost);
			socket.Send(Accept);
			return new DbMessageWithReply(code, message);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "GetUserMessage failed", ex);
			return new DbMessageWithReply(UserStatus.NoConnection, null);
		}
		finally
		{
			Finish("GetUserMessage", socket);
		}
	}

	/**
	 * Stores a downloaded message as RegistrationThread.DownloadMessage stores a pushed one. Null
	 * for a data message that does not parse.
	 */
	protected DbMessage StoreMessage(byte kind, long conversation, long sender, byte[] body, int cost) throws IOException
	{
		String date = Convert.GetGMTString(Calendar.getInstance());
		String conversationId = Long.toString(conversation);
		DataMessage dataMsg = null;
		String message;
		byte messageType;
		int rawMsgFormat = 0;
		String filePath = null;
		String from = null;
		if (kind == InstructionsTerminal.PushData)
		{
			dataMsg = new RawDataMessage(body).GetMessage(conversationId);
			if (dataMsg == null)
				return null;
			message = dataMsg.toString();
			messageType = dataMsg.GetType();
			filePath = dataMsg.GetPath();
			from = dataMsg.GetFrom();
		}
		else if (kind == InstructionsTerminal.PushTextMessage)
		{
			message = new String(body);
			messageType = MessageType.TEXT;
			rawMsgFormat = 255;
		}
		else
		{
			filePath = date + "_" + conversationId + "_" + userInfo.GetUserExt() + ".spx";
			FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(), filePath, body);
			message = "";
			messageType = MessageType.VOICEMAIL;
		}

		DbMessage dbMsg;
		if (GroupTextMessage.IsGroupMessage(conversationId))
			dbMsg = new GroupTextMessage(conversationId, sender, message, messageType, date, rawMsgFormat, true, filePath, cost);
		else
			dbMsg = new DbMessage(conversationId, 0, message, messageType, date, rawMsgFormat, true, filePath, "", cost);

		long msgId = Session.WriteMessageToDb(dbMsg);
		if (dataMsg instanceof DataMessageAdvert)
		{
			DataMessageAdvert advert = (DataMessageAdvert) dataMsg;
			Session.WriteAdvertToDb(new MessageAdvert(msgId, advert.GetID(), advert.GetDuration(), advert.GetCredit(), advert.GetImageFilePath(), advert.GetExpirationDate()));
		}
		long chatId = Session.GetConversationId(conversationId);
		if (from != null)
			Session.UpdateChatFromField(chatId, from);
		Session.UpdateChatLatestMessageDate(chatId, date);
		return dbMsg;
	}

	public int PutUserSMS(String terminalId, long billingId, long destination, String message)
	{
		TCPSocket socket = null;
		try
		{
			byte[] text = message.getBytes("UTF-8");
			ByteBuffer request = Request(InstructionsRouter.PutSMSMessage, terminalId, billingId, 10 + text.length);
			request.putLong(destination);
			request.putShort((short) text.length);
			request.put(text);
			socket = Connect(GetVoipRouterPort());
			socket.Send(request.array());
			return ReadCode(socket);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "PutUserSMS failed", ex);
			return UserStatus.NoConnection;
		}
		finally
		{
			Finish("PutUserSMS", socket);
		}
	}

	public int PutUserVoicemail(String terminalId, long billingId, long destination, String filePath)
	{
		TCPSocket socket = null;
		try
		{
			File file = new File(filePath);
			byte[] voicemail = new byte[(int) file.length()];
			FileInputStream stream = new FileInputStream(file);
			try
			{
				int read = 0;
				while (read < voicemail.length)
					read += stream.read(voicemail, read, voicemail.length - read);
			}
			finally
			{
				stream.close();
			}
			ByteBuffer request = Request(InstructionsFileServer.PutVoiceMail, terminalId, billingId, 12 + voicemail.length);
			request.putLong(destination);
			request.putInt(voicemail.length);
			request.put(voicemail);
			socket = Connect(GetFileServerPort());
			socket.Send(request.array());
			return ReadCode(socket);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "PutUserVoicemail failed", ex);
			return UserStatus.NoConnection;
		}
		finally
		{
			Finish("PutUserVoicemail", socket);
		}
	}

	public int PutUserDataMessage(long rowId, String terminalId, long billingId, long destination, RawDataMessage message, byte type, boolean signTwice)
	{
		TCPSocket socket = null;
		try
		{
			byte[] body = message.GetBytes();
			ByteBuffer request = Request(InstructionsRouter.PutDataMessage, terminalId, billingId, 13 + body.length + LibSec.SignatureLength * (signTwice ? 2 : 1));
			request.putLong(destination);
			request.put(type);
			request.putInt(body.length);
			int headerLength = request.position();
			request.put(body);
			Sign(request, headerLength, userInfo.sessionId);
			if (signTwice)
				Sign(request, request.position(), userInfo.sessionId);
			socket = Connect(GetVoipRouterPort());
			socket.Send(request.array());
			int code = ReadCode(socket);
			Session.logMessage(logTag, "Data message " + rowId + " sent: " + code);
			return code;
		}
		catch (NoSuchAlgorithmException ex)
		{
			Session.logMessage(logTag, "No SHA1 on this phone!", ex);
			return 6;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "PutUserDataMessage failed", ex);
			return UserStatus.NoConnection;
		}
		finally
		{
			Finish("PutUserDataMessage", socket);
		}
	}

	public int ClientRoutingSec(String terminalId, long billingId, String number, boolean lineCall)
	{
		return ClientRoutingAdvertSec(terminalId, billingId, number, lineCall, 0).GetReply();
	}

	public ClientRoutingReply ClientRoutingAdvertSec(String terminalId, long billingId, String number, boolean lineCall, long advertId)
	{
		CancelClientCalling();
		try
		{
			int instruction = lineCall ? InstructionsRouter.ClientRoutingLine : InstructionsRouter.ClientRoutingPhone;
			ByteBuffer request = Request(instruction, terminalId, billingId, 17 + 1 + number.getBytes().length + LibSec.SignatureLength);
			request.putLong(Preferences.getLong(Preference.UserCID));
			request.put((byte) Preferences.getInt(Preference.CallQuality));
			request.putLong(advertId);
			PutString(request, number);
			Sign(request, request.position(), userInfo.sessionId);

			callSocket = Connect(GetVoipRouterPort());
			callSocket.Send(request.array());
			int code = ReadCode(callSocket);
			int sponsorCredit = Read(callSocket, 4).getInt();
			if (code != 2 && code != 22)
				CancelClientCalling();
			return new ClientRoutingReply(code, sponsorCredit);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "ClientRouting failed", ex);
			CancelClientCalling();
			return new ClientRoutingReply(0x13, 0);
		}
	}

	/**
	 * Waits for the callee to answer; the UDP port (from 3000 up) or an error code below 3000.
	 */
	public int ClientCalling(boolean lineCall, byte routeMethod)
	{
		if (callSocket == null)
			return 0x13;
		try
		{
			ByteBuffer request = ByteBuffer.allocate(MiniHeader.Length + 2);
			request.put(new MiniHeader(InstructionsTerminal.ClientCalling).data);
			request.put((byte) (lineCall ? 1 : 0));
			request.put(routeMethod);
			callSocket.Send(request.array());

			byte[] code = new byte[1];
			callSocket.Receive(code, 1, RingTimeout);
			if ((code[0] & 0xFF) != 200)
			{
				CancelClientCalling();
				return code[0] & 0xFF;
			}
			ByteBuffer reply = Read(callSocket, 5);
			int udpPort = reply.getInt();
			callDetails.SetUDPIP(ServerIP);
			callDetails.SetUDPPort(udpPort);
			CallDetails.conversationId = reply.get();
			return udpPort;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "ClientCalling failed", ex);
			CancelClientCalling();
			return 0x13;
		}
	}

	public void CancelClientCalling()
	{
		if (callSocket != null)
		{
			try
			{
				callSocket.Send(Decline);
			}
			catch (IOException ex)
			{
				// The server sees the close as well
			}
			Finish("ClientCalling", callSocket);
			callSocket = null;
		}
	}

	/**
	 * Reads an incoming call pushed on the registration socket into callDetails.
	 */
	public int ServerRouting(TCPSocket socket, byte[] data)
	{
		if (!new MiniHeader(data).ValidateHeader())
			return 6;
		ByteBuffer push = ByteBuffer.wrap(data, MiniHeader.Length, 28).order(ByteOrder.LITTLE_ENDIAN);
		callDetails.cid = push.getLong();
		callDetails.sessionId = push.getLong();
		callDetails.SetUDPPort(push.getInt());
		byte[] ip = new byte[4];
		push.get(ip);
		callDetails.SetUDPIP((ip[0] | ip[1] | ip[2] | ip[3]) == 0 ? ServerIP : (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF));
		callDetails.cidType = push.get();
		callDetails.quality = push.get();
		CallDetails.conversationId = push.get();
		callDetails.SetPhoneNumber(callDetails.cid);
		routingSocket = socket;
		return 200;
	}

	public int Ringing()
	{
		if (routingSocket == null)
			return 6;
		try
		{
			ByteBuffer request = ByteBuffer.allocate(MiniHeader.Length + 8).order(ByteOrder.LITTLE_ENDIAN);
			request.put(new MiniHeader(InstructionsTerminal.Ringing).data);
			request.putLong(callDetails.sessionId);
			routingSocket.Send(request.array());
			return ReadCode(routingSocket);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "Ringing failed", ex);
			return 6;
		}
	}

	/**
	 * Refuses the incoming call Ringing answered: Decline on the registration socket it came on.
	 */
	public void RefuseCall()
	{
		try
		{
			if (routingSocket != null)
				routingSocket.Send(Decline);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "RefuseCall failed", ex);
		}
	}
}
