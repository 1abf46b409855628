package com.peltadex.android.horizoncalllibrary.manager;

import android.content.Context;
import android.media.AudioManager;

import com.peltadex.android.horizoncalllibrary.ChargeMode;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.reply.VoipCoefficients;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The user's account as the node reports it: registration status, credit, charge rates, display
 * flags and the message types the account may use. There is one account, so the state is
 * process-wide and kept in static fields; an instance (current, instance, AppState.AppSettings)
 * only gives a handle on it, like the app's AppStrings. Building one from a node reply's account
 * line (see CallerIdNumbers) updates the state.
 *
 * Until the node has sent an account line nothing is allowed: no credit, no message types, no
 * unlimited balance, and charging on.
 *
 * The account line, fields separated by ';' (a reply may stop after any field):
 * 0 status, 1 credit in cents, 2-4 data charge coefficients (a request costs
 * c0 + c1 per KB sent + c2 per KB received), 5 charge per SMS, 6 flags (see Flag*),
 * 7 message type codes the account may use, separated by ',', 8 first charge interval of a call in
 * seconds, 9 following charge intervals in seconds, 10 unread messages, 11 caller id numbers,
 * separated by ','.
 */
public class AppSettings
{
	public static final int FlagChargingDisabled = 1;
	public static final int FlagShowCharges = 2;
	public static final int FlagShowCredit = 4;
	public static final int FlagShowUnits = 8;
	public static final int FlagCreditTransfer = 16;
	public static final int FlagUnlimitedBalance = 32;
	public static final int FlagReceivedCallsCharged = 64;
	public static final int FlagSkipDisabled = 128;

	/** The status before any registration attempt. */
	public static final int StatusUnknown = -99;

	public static final AppSettings current = new AppSettings();
	public static final AppSettings instance = current;

	private static final String TAG = AppSettings.class.getName();

	private static int status = StatusUnknown;
	private static float credit;
	private static VoipCoefficients coefficients = new VoipCoefficients();
	private static float smsCharge;
	private static int flags;
	private static final Set<Integer> messageTypes = new HashSet<Integer>();
	private static int initialChargeInterval = 1;
	private static int chargeInterval = 1;
	private static int unread;
	private static String token = "";
	private static String pin = "";
	private static String serverVersion = "";
	private static String serverUrl = "";
	private static int lastSendResult;

	public static boolean chargingEnabled = true;
	public static boolean showCharges;
	public static boolean showCredit;
	public static boolean showUnits;
	public static boolean creditEnabled;
	public static boolean creditTransferEnabled;
	public static boolean transferEnabled;

	public AppSettings()
	{
	}

	/** Takes the account line of a reply to the given node instruction. */
	protected AppSettings(String[] line, MessageType instruction)
	{
		Session.logDebug(TAG, "Account line from " + instruction + " reply: " + line.length + " fields");
		status = intField(line, 0, status);
		if (line.length > 1)
			credit = intField(line, 1, 0) / 100f;
		if (line.length > 4)
			coefficients = new VoipCoefficients(line[2], line[3], line[4]);
		if (line.length > 5 && line[5].trim().length() > 0)
			smsCharge = Float.parseFloat(line[5].trim());
		if (line.length > 6)
			setFlags(intField(line, 6, 0));
		if (line.length > 7)
		{
			messageTypes.clear();
			for (String code : line[7].split(","))
			{
				if (code.trim().length() > 0)
					messageTypes.add(Integer.parseInt(code.trim()));
			}
		}
		initialChargeInterval = intField(line, 8, initialChargeInterval);
		chargeInterval = intField(line, 9, chargeInterval);
		unread = intField(line, 10, unread);
	}

	private static int intField(String[] line, int index, int otherwise)
	{
		return line.length > index && line[index].trim().length() > 0 ? Integer.parseInt(line[index].trim()) : otherwise;
	}

	private static void setFlags(int value)
	{
		flags = value;
		chargingEnabled = (value & FlagChargingDisabled) == 0;
		showCharges = (value & FlagShowCharges) != 0;
		showCredit = (value & FlagShowCredit) != 0;
		showUnits = (value & FlagShowUnits) != 0;
		creditEnabled = (value & FlagCreditTransfer) != 0;
		creditTransferEnabled = creditEnabled;
		transferEnabled = creditEnabled;
	}

	// Registration status.

	public void setStatus(int value)
	{
		status = value;
	}

	public int getRegistrationStatus()
	{
		return status;
	}

	/** A node request changed the account: the next registration refresh fetches it again. */
	public void requestRefresh(int value)
	{
		status = value;
		Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
	}

	public void setToken(String value)
	{
		token = value;
	}

	public void setPin(String value)
	{
		pin = value;
	}

	public void setServerVersion(String value)
	{
		serverVersion = value;
	}

	public void setServerUrl(String value)
	{
		serverUrl = value;
	}

	public void setLastSendResult(int value)
	{
		lastSendResult = value;
	}

	public long getUserExtension()
	{
		return Settings2.getLong(SettingKey.UserExt);
	}

	public long getUserNumber()
	{
		return getUserExtension();
	}

	public int getUnreadTotal()
	{
		return unread;
	}

	public int getNewMessageCount()
	{
		return unread;
	}

	// Credit, in currency units.

	public float getBalance()
	{
		return credit;
	}

	public float getCredit()
	{
		return credit;
	}

	public float getCreditBalance()
	{
		return credit;
	}

	public float currentBalance()
	{
		return credit;
	}

	public String getBalanceText()
	{
		return String.format(Locale.US, "%.2f", credit);
	}

	public String getCreditBalanceText()
	{
		return getBalanceText();
	}

	public void setBalance(float units)
	{
		credit = units;
	}

	public void setCreditBalance(float cents)
	{
		credit = cents / 100f;
	}

	public boolean hasUnlimitedBalance()
	{
		return (flags & FlagUnlimitedBalance) != 0;
	}

	/** Whether the credit has fallen to the threshold or below it. */
	public boolean checkThreshold(float threshold)
	{
		return !hasUnlimitedBalance() && credit <= threshold;
	}

	public void consumeCredit(float units)
	{
		if (chargingEnabled && !hasUnlimitedBalance())
			credit -= units;
	}

	public boolean isReceivedCallCharged()
	{
		return (flags & FlagReceivedCallsCharged) != 0;
	}

	public int getInitialChargeInterval()
	{
		return initialChargeInterval;
	}

	public int getChargeInterval()
	{
		return chargeInterval;
	}

	/**
	 * Takes the charge for a finished node request from the credit and returns it. An SMS costs
	 * the SMS charge. Over TCP, with rates the reply brought (RealTime) the request costs c0 plus
	 * its traffic at c1 per KB sent and c2 per KB received; without them (Default) c0 alone.
	 * Nothing is charged while charging is off for the account.
	 */
	public float calculateCharge(SocketConnection socket, Transport transport, ChargeMode mode)
	{
		if (!chargingEnabled)
			return 0f;
		float charge;
		if (transport == Transport.Sms)
			charge = smsCharge;
		else if (mode == ChargeMode.RealTime)
			charge = coefficients.getCoef0() + coefficients.getCoef1() * socket.getBytesOut() / 1024f
					+ coefficients.getCoef2() * socket.getBytesIn() / 1024f;
		else
			charge = coefficients.getCoef0();
		consumeCredit(charge);
		return charge;
	}

	public float charge(SocketConnection socket, Transport transport, ChargeMode mode)
	{
		return calculateCharge(socket, transport, mode);
	}

	// Message types the account may use.

	public boolean supports(int messageType)
	{
		return messageTypes.contains(messageType);
	}

	public boolean isFeatureEnabled(int messageType)
	{
		return supports(messageType);
	}

	public boolean isMessageTypeEnabled(int messageType)
	{
		return supports(messageType);
	}

	public boolean isMessageTypeSupported(int messageType)
	{
		return supports(messageType);
	}

	public boolean isTypeEnabled(int messageType)
	{
		return supports(messageType);
	}

	// Adverts.

	public boolean isSkipDisabled()
	{
		return (flags & FlagSkipDisabled) != 0;
	}

	/** The media volume, from 0 (silent) to 1. */
	public float getVolumeLevel()
	{
		AudioManager audio = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return max > 0 ? audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max : 0f;
	}
}
