package com.peltadex.android.horizoncalllibrary.manager;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.reply.UdpDetails;

/**
 * The current call's routing state, and the rules for writing numbers.
 *
 * There is one current call, so the state is process-wide and kept in static fields; an instance
 * (instance, AppState.NumberFormatter, AppState.currentCall) only gives a handle on it, like the
 * app's AppStrings. reset() clears it when a new call is routed, all but the number at the other
 * end, which each call sets before it is routed and which stays until the call is recorded.
 *
 * Number forms: a dialled number becomes international with a "00" prefix by the dialling rules
 * (normalize); a number the node sends is international already and only gains the prefix
 * (toInternational); numbers are shown with "+" for "00" (format).
 */
public class NumberFormatter
{
	public static final NumberFormatter instance = new NumberFormatter();

	/** Node protocol spoken on calls (the v2 header). */
	private static final int ProtocolVersion = 2;
	private static final int ProtocolRevision = 0;
	/** The highest call quality level. */
	private static final int MaxQuality = 6;

	/** The number at the other end of the call: dialled, or calling in. */
	private static String number = "";
	private static String displayNumber = "";
	/** The callee's terminal as the node's reserve reply names it ("VP-..." or an address), for calls this phone places. */
	private static String remoteId = "";
	private static String serverAddress = "";
	private static int udpPort;
	private static String serviceType = "";
	private static long lastRouting;
	private static long advertId;
	private static int advertMessageId;
	private static long advertDate;
	private static int result;
	private static long startTime = System.currentTimeMillis();

	public static long callId;
	public static long connectionId;
	public static long conversationId;
	public static long callerExtension;
	public static String serverNode = "";
	public static String node = "";
	public static String callerName = "";
	public static byte callQuality;
	public static byte callFlags;
	public static byte callType;
	public static long callSequence;
	public static boolean isOutbound;
	public static boolean isCallback;
	public static boolean isLocalCall;
	public static boolean freeCall;

	/** Clears the call state but the number before a new call is routed. */
	public static void reset()
	{
		displayNumber = "";
		remoteId = "";
		serverAddress = "";
		udpPort = 0;
		serviceType = "";
		lastRouting = 0;
		advertId = 0;
		advertMessageId = 0;
		advertDate = 0;
		result = 0;
		startTime = System.currentTimeMillis();
		callId = 0;
		connectionId = 0;
		conversationId = 0;
		callerExtension = 0;
		serverNode = "";
		node = "";
		callerName = "";
		callFlags = 0;
		callType = 0;
		callSequence = 0;
		isOutbound = false;
		isCallback = false;
		isLocalCall = false;
		freeCall = false;
	}

	// The number at the other end, under the names the call screens use for it.

	public static void setPhoneNumber(String phoneNumber)
	{
		number = stripNumber(phoneNumber);
	}

	public static void setDialedNumber(String dialedNumber)
	{
		setPhoneNumber(dialedNumber);
	}

	/** A number kept while the user is asked for a country code, to be called after. */
	public static void setPendingNumber(String pendingNumber)
	{
		setPhoneNumber(pendingNumber);
	}

	public static void rememberNumber(String pendingNumber)
	{
		setPhoneNumber(pendingNumber);
	}

	public static void setNumber(String callerNumber)
	{
		setPhoneNumber(callerNumber);
	}

	/** The caller of an incoming call; the call starts now. */
	public static void setRemoteNumber(Object callerNumber)
	{
		setPhoneNumber(String.valueOf(callerNumber));
		remoteId = "";
		startTime = System.currentTimeMillis();
	}

	public static String getPhoneNumber()
	{
		return number;
	}

	public static String getNumber()
	{
		return number;
	}

	public static String getRemoteNumber()
	{
		return number;
	}

	/** The other end's terminal: the one the node reserved for a placed call, else its number. */
	public static String getRemoteId()
	{
		return remoteId.length() > 0 ? remoteId : number;
	}

	public static String getDestination()
	{
		return number;
	}

	public static String getCurrentNumber()
	{
		return number;
	}

	public static String getConversationNumber()
	{
		return number;
	}

	public static String getBillingNumber()
	{
		return number;
	}

	/** The other end as a number; 0 when it holds no digits. */
	public static long getReachedNumber()
	{
		String digits = toDigits(number);
		try
		{
			return digits.isEmpty() ? 0 : Long.parseLong(digits);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static void setDisplayNumber(String text)
	{
		displayNumber = text;
	}

	/** What the ringing screen shows for the caller: the display text, else the number. */
	public static String getCallerNumber()
	{
		return (displayNumber != null && displayNumber.length() > 0) ? displayNumber : number;
	}

	/** The call's conversation, which is also the connection the node knows the call by (as the GCM receiver sets it). */
	public static void setConversationId(long id)
	{
		conversationId = id;
		connectionId = id;
	}

	public static long getCallId()
	{
		return callId;
	}

	public static void setCallId(long id)
	{
		callId = id;
	}

	public static String getSessionId()
	{
		return String.valueOf(connectionId);
	}

	public static int getSessionToken()
	{
		return (int) lastRouting;
	}

	public static int getProtocolVersion()
	{
		return ProtocolVersion;
	}

	public static int getProtocolRevision()
	{
		return ProtocolRevision;
	}

	/** When the current call started, in milliseconds. */
	public static long getTimestamp()
	{
		return startTime;
	}

	public static void setLastRouting(long routing)
	{
		lastRouting = routing;
	}

	/** The node's result code for the last route request. */
	public static void setResult(int resultCode)
	{
		result = resultCode;
	}

	/** Media go to the server that routed the call. */
	public static void setServerAddress(String address)
	{
		serverAddress = address;
	}

	/** The media leg the reserve reply named: its UDP server and port. */
	public static void update(UdpDetails details)
	{
		recordAddress(details.getUdpIp());
		udpPort = details.getUdpPort();
		if (details.getReserveResponse() != null)
			remoteId = details.getReserveResponse().getCalleeTerminal();
	}

	public static void recordAddress(String address)
	{
		if (address != null && address.length() > 0)
			serverAddress = address;
	}

	public static String getServerAddress()
	{
		return serverAddress;
	}

	public static int getUdpPort()
	{
		return udpPort;
	}

	public static int getGateway()
	{
		return udpPort;
	}

	/** A pushed call: the number its caller dialled (the user's number it reached) and the server's TCP port to take it up on. */
	public static long numberDialled;
	public static short serverPort;

	public static void setNumberDialled(long dialled)
	{
		numberDialled = dialled;
	}

	public static void setPort(short port)
	{
		serverPort = port;
	}

	public static void setServerNode(String serverNodeName)
	{
		serverNode = serverNodeName;
		node = serverNodeName;
	}

	public static String getServiceType()
	{
		return serviceType;
	}

	public static int getCountryCode()
	{
		return Settings2.getInt(SettingKey.CountryCode);
	}

	/**
	 * The call's mean opinion score for the call report, from 1 (bad) to 5 (excellent), as its
	 * quality level (0 to MaxQuality) gives it.
	 */
	public static float getCallStats()
	{
		int quality = Math.max(0, Math.min(MaxQuality, (int) callQuality));
		return 1f + 4f * quality / MaxQuality;
	}

	// Routing flags the node sends: bit 0 prepaid (billed from the number's own balance), bit 1
	// bundled (inside a call bundle).

	public static boolean isPrepaid()
	{
		return (lastRouting & 1) != 0;
	}

	public static boolean isBundled()
	{
		return (lastRouting & 2) != 0;
	}

	// Sponsored calls: an advert pays for the call. A call is sponsored while an advert id is set.

	public static void setAdvert(int messageId, long advert)
	{
		advertMessageId = messageId;
		advertId = advert;
	}

	public static void switchToAdvert(int messageId, long advert)
	{
		setAdvert(messageId, advert);
	}

	public static void markAdvertConsumed(int messageId, long advert)
	{
		setAdvert(messageId, advert);
	}

	public static void setCallTarget(long advert, long date)
	{
		advertId = advert;
		advertDate = date;
	}

	public static void switchToCash()
	{
		clearSponsor();
	}

	public static void clearSponsor()
	{
		advertId = 0;
		advertMessageId = 0;
		advertDate = 0;
	}

	public static boolean isSponsored()
	{
		return advertId > 0;
	}

	public static long getSponsorId()
	{
		return advertId;
	}

	/** What the sponsoring advert has left to pay for the call, in currency units. */
	public static float getSponsorBalance()
	{
		return Session.getSponsorCredit(advertId) / 100f;
	}

	// Number rules.

	/** Keeps the characters a number can be dialled with: digits, '+', '#' and '*'. */
	public static String stripNumber(String text)
	{
		if (text == null)
			return "";
		return text.replaceAll("[^0-9+#*]", "");
	}

	/** Only the digits. */
	public static String toDigits(String text)
	{
		if (text == null)
			return "";
		return text.replaceAll("[^0-9]", "");
	}

	/**
	 * A dialled number in international form with a "00" prefix, by the dialling rules of the
	 * user's country (CountryCode, AreaCode settings): "+" becomes "00"; a leading '#' (or "##")
	 * is dropped and the rest dialled as is; a trunk "0" is replaced by the country code, and a
	 * number without one gains it. North America dials "011" abroad and adds the area code to
	 * short local numbers; countries with trunk prefix 8 (7, 370, 375) and Hungary's "06" are
	 * handled too. Without a country code the number is dialled as it is.
	 */
	public static String normalize(String dialled)
	{
		String n = stripNumber(dialled);
		if (n.length() == 0)
			return n;
		int countryCode = Settings2.getInt(SettingKey.CountryCode);
		if (n.startsWith("+"))
			return "00" + n.substring(1);
		if (n.startsWith("##"))
			return n.substring(2);
		if (n.startsWith("#"))
			return n.substring(1);
		if (countryCode == 0 || n.startsWith("00"))
			return n;
		if (countryCode == 1)
		{
			if (n.startsWith("011"))
				return "00" + n.substring(3);
			if (n.startsWith("1"))
				return "00" + n;
			if (n.length() < 10)
				return "001" + Settings2.getInt(SettingKey.AreaCode) + n;
			return "001" + n;
		}
		if ((countryCode == 7 || countryCode == 375 || countryCode == 370) && n.startsWith("8"))
			return "00" + countryCode + n.substring(1);
		if (countryCode == 36 && n.startsWith("06"))
			return "0036" + n.substring(2);
		if (n.startsWith("0"))
			return "00" + countryCode + n.substring(1);
		return "00" + countryCode + n;
	}

	public static String normalizeNumber(String dialled)
	{
		return normalize(dialled);
	}

	public static String addCountryCode(String dialled)
	{
		return normalize(dialled);
	}

	/**
	 * A number the node sent (international, without prefix) with the "00" prefix: "+" becomes
	 * "00", a number that starts with '0' is kept, any other gains "00".
	 */
	public static String toInternational(String number)
	{
		String n = stripNumber(number);
		if (n.length() == 0 || n.startsWith("0"))
			return n;
		if (n.startsWith("+"))
			return "00" + n.substring(1);
		return "00" + n;
	}

	public static String fromNumeric(String number)
	{
		return toInternational(number);
	}

	/**
	 * The number as shown: "00" becomes "+"; a national number with a trunk "0" gets "+" and the
	 * user's country code; other digits are taken as international and get "+".
	 */
	public static String format(String number)
	{
		String n = stripNumber(number);
		if (n.length() == 0 || n.startsWith("+") || n.startsWith("#") || n.startsWith("*"))
			return n;
		if (n.startsWith("00"))
			return "+" + n.substring(2);
		int countryCode = Settings2.getInt(SettingKey.CountryCode);
		if (n.startsWith("0") && countryCode != 0)
			return "+" + countryCode + n.substring(1);
		return "+" + n;
	}

	public static String formatNumber(String number)
	{
		return format(number);
	}

	/** The extension in a conversation id: its digits. */
	public static String extractExtension(String conversationId)
	{
		return toDigits(conversationId);
	}

	// The user's own account.

	public static String getLocalNumber()
	{
		return String.valueOf(Settings2.getLong(SettingKey.UserExt));
	}

	public static long getAccountId()
	{
		return Settings2.getLong(SettingKey.UserExt);
	}

	public static long getAccountPin()
	{
		return Settings2.getLong(SettingKey.UserPIN);
	}
}
