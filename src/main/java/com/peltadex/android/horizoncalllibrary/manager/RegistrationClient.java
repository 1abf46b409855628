package com.peltadex.android.horizoncalllibrary.manager;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.reply.RouteRequest;
import com.peltadex.android.horizoncalllibrary.reply.SmsRequest;
import com.peltadex.android.horizoncalllibrary.reply.UdpDetails;
import com.peltadex.android.horizoncalllibrary.reply.UserExtLookupRequest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The call's and the SMS's way to the node. reserve() routes a call and waits for a reserved
 * line to answer; the route stays current (instance) until the call ends.
 */
public class RegistrationClient
{
	/** The route of the current call; null when there is none. */
	public static volatile RegistrationClient instance;

	private static UdpDetails udpDetails;

	private final RouteRequest route;
	private final ReplyStatus result;

	private RegistrationClient(RouteRequest route, ReplyStatus result)
	{
		this.route = route;
		this.result = result;
	}

	/**
	 * Routes a call to the callee and waits, up to the ringing timeout, for a reserved line to
	 * answer. Reserved when one did: its media leg is then in getUdpDetails() and the call's
	 * state; ReserveBusy when none did and a line was busy. Options the node needs go as the
	 * route's user data: NoRing, HiddenCallee, HiddenCaller.
	 */
	public static ReplyStatus reserve(String callee, boolean ringing, BlockingQueue<Integer> ringSignal, boolean hiddenCallee,
			String sponsorId, boolean hiddenCaller, boolean encrypted)
	{
		RouteRequest route = new RouteRequest(AppState.parseNumber(callee), encrypted, ringSignal,
				Settings2.getBoolean(SettingKey.AllowFailover), sponsorId, RequestType.Call, false);
		StringBuilder options = new StringBuilder();
		if (!ringing)
			options.append(",NoRing");
		if (hiddenCallee)
			options.append(",HiddenCallee");
		if (hiddenCaller)
			options.append(",HiddenCaller");
		route.setUserData(options.length() > 0 ? options.substring(1) : "");

		ReplyStatus status = route.send();
		instance = new RegistrationClient(route, status);
		if (status != ReplyStatus.OK)
			return status;
		try
		{
			UdpDetails details;
			boolean busy = false;
			// A line that was busy (BUSY) is noted; the route request's own signal ends the wait
			while ((details = route.getControlQueue().poll(
					Settings2.getInt(SettingKey.RingingTimeout) * 1000L + SocketConnection.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)) == UdpDetails.BUSY)
				busy = true;
			if (details == null || details.getUdpPort() == 0)
				return busy ? ReplyStatus.ReserveBusy : ReplyStatus.NotAvailable;
			udpDetails = details;
			AppState.NumberFormatter.setServerAddress(details.getUdpIp());
			return ReplyStatus.Reserved;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return ReplyStatus.Cancel;
		}
	}

	public static UdpDetails getUdpDetails()
	{
		return udpDetails;
	}

	/** Ends the current call's route. */
	public static void onCallEnded()
	{
		RegistrationClient current = instance;
		if (current != null)
			current.cancel();
		instance = null;
	}

	/** Signals every line of the route to stop. */
	public void cancel()
	{
		route.cancelAll();
	}

	/**
	 * Asks the node for the online status of users: one number each, 0 when offline, else when
	 * they were last seen (ms since 1970). Null when the node did not answer.
	 */
	public static long[] getOnlineStatus(Long[] userExts)
	{
		StringBuilder keys = new StringBuilder();
		for (Long ext : userExts)
			keys.append(keys.length() > 0 ? "," : "").append(ext);
		UserExtLookupRequest lookup = new UserExtLookupRequest(keys.toString());
		if (lookup.send() != ReplyStatus.OK || lookup.getLookupResult() == null)
			return null;
		String[] values = lookup.getLookupResult().split(",");
		long[] status = new long[values.length];
		for (int i = 0; i < values.length; i++)
			status[i] = Long.parseLong(values[i].trim());
		return status;
	}

	/** Sends an SMS through the node; the node's status is the result. */
	public static RegistrationClient sendSms(long number, String text)
	{
		return new RegistrationClient(null, new SmsRequest(number, text).send());
	}

	public int getResultCode()
	{
		return result.getCode();
	}
}
