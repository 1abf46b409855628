package com.peltadex.android.horizoncalllibrary.manager;

import com.peltadex.android.horizoncalllibrary.ChargeMode;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;

/**
 * The library's running state: the account as the node reports it, the current call, and the
 * node servers in use. The node servers default to this machine until activation names the
 * user's node.
 */
public class AppState
{
	private static final String TAG = AppState.class.getName();

	public static final String defaultServerIp = "127.0.0.1";
	public static final String defaultServerIpFailover = "127.0.0.1";

	public static String serverIp = defaultServerIp;
	public static String serverIpFailover = defaultServerIpFailover;

	/** The account; replaced by each account line a node reply brings. */
	public static AppSettings AppSettings = com.peltadex.android.horizoncalllibrary.manager.AppSettings.current;
	public static final AppSettings appSettings = AppSettings;
	public static final AppSettings account = AppSettings;
	public static final AppSettings current = AppSettings;

	/** The current call. */
	public static final NumberFormatter NumberFormatter = com.peltadex.android.horizoncalllibrary.manager.NumberFormatter.instance;
	public static final NumberFormatter numberFormatter = NumberFormatter;
	public static final NumberFormatter currentCall = NumberFormatter;

	/** Requests sent as SMS go by SMS; everything else over TCP. */
	public static Transport getTransport(int serviceType)
	{
		return serviceType == MessageType.Sms.getCode() ? Transport.Sms : Transport.Tcp;
	}

	/** The reply status with this wire value; Unknown for a value no status has. */
	public static ReplyStatus toResultCode(byte value)
	{
		return ReplyStatus.fromCode(value);
	}

	/** A dialled number as the node takes it: its international digits, 0 when there are none. */
	public static long parseNumber(String number)
	{
		String digits = com.peltadex.android.horizoncalllibrary.manager.NumberFormatter.toDigits(
				com.peltadex.android.horizoncalllibrary.manager.NumberFormatter.normalize(number));
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	/** Logs what an exchange on the connection sent and received. */
	public static void logSession(String name, SocketConnection connection)
	{
		Session.logDebug(TAG, name + ": " + connection.getBytesOut() + " bytes out, " + connection.getBytesIn() + " bytes in");
	}

	/** Logs an exchange and charges it to the account. */
	public static void logTraffic(String name, SocketConnection connection, Transport transport, ChargeMode mode)
	{
		logSession(name, connection);
		float charge = AppSettings.calculateCharge(connection, transport, mode);
		Session.logDebug(TAG, name + ": charged " + charge + ", credit " + AppSettings.getCredit());
	}
}
