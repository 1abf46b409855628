package com.peltadex.android.horizoncall.protocol;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.network.ServerHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * The logged-in user's state. The login reply is a UserInfoHorizon record; its option bytes are
 * generic text in ServerHub.ParseGenericData's key=value; format, of which this class reads
 * Prepaid, MTCharging, SMS, NoCreditCalls (0/1), CallMinTime, CallIncrement (seconds),
 * Permissions (data segment bit mask), SmsUnits and AdvertUnits. Unit prices: TCP, TEXT and VMAIL
 * from their record fields, data messages from SURF_MIN_UNITS. Each price is charged per started
 * kilobyte, SMS per started 160 bytes. Credit is kept in units; the news reply's integer credit
 * is in hundredths of a unit.
 */
public class UserInfoGeneric
{
	public boolean isPrepaid = true;
	public byte[] sessionId = new byte[8];

	protected int userStatus = UserStatus.NotConnected;
	protected long userExt;
	protected float creditBalance;
	protected int textMessageCount, voiceMessageCount, dataMessageCount;
	protected float tcpMinUnits, textMinUnits, vmailMinUnits, dataMinUnits, smsMinUnits, advertMinUnits;
	protected boolean usesMTCharging, supportsSMS, noCreditCalls;
	protected int callMinTime = 60, callIncrementalTime = 60;
	protected DataSegmentPermissions permissions = new DataSegmentPermissions(0);
	protected float minCreditRequiredForDownload;

	public UserInfoGeneric()
	{
	}

	public UserInfoGeneric(byte[] reply)
	{
		UserInfoHorizon info = new UserInfoHorizon(reply);
		userStatus = info.getUSER_STATUS();
		userExt = info.getUSER_EXT();
		creditBalance = (float) info.getCREDIT_BALANCE();
		tcpMinUnits = info.getTCP_MIN_UNITS();
		textMinUnits = info.getTEXT_MIN_UNITS();
		vmailMinUnits = info.getVMAIL_MIN_UNITS();
		dataMinUnits = info.getSURF_MIN_UNITS();
		sessionId = Arrays.copyOf(info.getSESSION_ID(), 8);

		String options = info.getUSER_OPTIONS() == null ? "" : new String(info.getUSER_OPTIONS());
		Map<String, String> values = ServerHub.ParseGenericText(options);
		isPrepaid = !"0".equals(values.get("Prepaid"));
		usesMTCharging = "1".equals(values.get("MTCharging"));
		supportsSMS = "1".equals(values.get("SMS"));
		noCreditCalls = "1".equals(values.get("NoCreditCalls"));
		if (values.containsKey("CallMinTime"))
			callMinTime = Integer.parseInt(values.get("CallMinTime"));
		if (values.containsKey("CallIncrement"))
			callIncrementalTime = Integer.parseInt(values.get("CallIncrement"));
		if (values.containsKey("Permissions"))
			permissions = new DataSegmentPermissions(Long.parseLong(values.get("Permissions")));
		if (values.containsKey("SmsUnits"))
			smsMinUnits = Float.parseFloat(values.get("SmsUnits"));
		if (values.containsKey("AdvertUnits"))
			advertMinUnits = Float.parseFloat(values.get("AdvertUnits"));
	}

	// The caller IDs the server gave in the generic data (key DIDs), kept in UserDIDList.
	public static ArrayList<String> GetUserDIDList()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (String id : Preferences.getString(Preference.UserDIDList).split(","))
		{
			if (id.trim().length() > 0)
				list.add(id.trim());
		}
		return list;
	}

	public int GetUserStatus()
	{
		return userStatus;
	}

	public void SetUserStatus(int status)
	{
		userStatus = status;
	}

	public String GetUserExt()
	{
		return String.valueOf(userExt);
	}

	public float GetCreditBalance()
	{
		return creditBalance;
	}

	public void SetCreditBalance(int hundredths)
	{
		creditBalance = hundredths / 100f;
	}

	public String GetCreditDisplay()
	{
		return String.format(Locale.US, "%.2f", creditBalance);
	}

	public void DecreaseCredit(float units)
	{
		creditBalance -= units;
	}

	public int GetTextMessageCount()
	{
		return textMessageCount;
	}

	public void SetTextMessageCount(int count)
	{
		textMessageCount = count;
	}

	public int GetVoicemailCount()
	{
		return voiceMessageCount;
	}

	public void SetVoiceMessageCount(int count)
	{
		voiceMessageCount = count;
	}

	public int GetDataMessageCount()
	{
		return dataMessageCount;
	}

	public void SetDataMessageCount(int count)
	{
		dataMessageCount = count;
	}

	public int GetMessageCount()
	{
		return textMessageCount + voiceMessageCount + dataMessageCount;
	}

	public void DecreaseTextMessageCount()
	{
		if (textMessageCount > 0)
			textMessageCount--;
	}

	public void DecreaseVoicemailCount()
	{
		if (voiceMessageCount > 0)
			voiceMessageCount--;
	}

	public void DecreaseDataMessageCount()
	{
		if (dataMessageCount > 0)
			dataMessageCount--;
	}

	public boolean HasMessage()
	{
		return GetMessageCount() > 0;
	}

	public boolean HasTextMessage()
	{
		return textMessageCount > 0;
	}

	public boolean HasVoicemailMessage()
	{
		return voiceMessageCount > 0;
	}

	public boolean HasDataMessage()
	{
		return dataMessageCount > 0;
	}

	public float GetTextMinUnits()
	{
		return textMinUnits;
	}

	public float GetVmailMinUnits()
	{
		return vmailMinUnits;
	}

	public float GetTcpMinUnits()
	{
		return tcpMinUnits;
	}

	// Units of one message of a data message type (MessageType codes); 0x0A is the advert rate.
	public float GetDataMessageMinUnits(byte type)
	{
		if (type == 0)
			return textMinUnits;
		else if (type == 1)
			return vmailMinUnits;
		else if (type == 2)
			return smsMinUnits;
		else if (type == 0x0A)
			return advertMinUnits;
		return dataMinUnits;
	}

	public float GetDownloadMessageCost(float units, long size)
	{
		return units * Math.max(1, (size + 1023) / 1024);
	}

	public float GetSendSMSCost(int size)
	{
		return smsMinUnits * Math.max(1, (size + 159) / 160);
	}

	public float GetSendVoicemailCost(long size)
	{
		return GetDownloadMessageCost(vmailMinUnits, size);
	}

	public float GetSendMessageCost(byte type, long size)
	{
		return GetDownloadMessageCost(GetDataMessageMinUnits(type), size);
	}

	public boolean IsOutOfMessageCreditOutgoing(float cost)
	{
		return isPrepaid && cost > creditBalance;
	}

	// A download refused for credit raises the credit that pending downloads wait for.
	public boolean IsOutOfMessageCreditIncoming(float cost)
	{
		boolean out = isPrepaid && cost > creditBalance;
		if (out)
			minCreditRequiredForDownload = cost;
		return out;
	}

	public boolean HasEnoughCreditForPendingMessageDownloadCost()
	{
		return !isPrepaid || creditBalance >= minCreditRequiredForDownload;
	}

	// After a download of this type the next one needs at least one message's units of it.
	public void ResetMinCreditRequiredForDownload(byte type)
	{
		minCreditRequiredForDownload = GetDataMessageMinUnits(type);
	}

	public boolean CanPlaceCallWithNoCredit()
	{
		return !isPrepaid || noCreditCalls;
	}

	public boolean IsOutOfCallCredit()
	{
		return !CanPlaceCallWithNoCredit() && creditBalance <= 1e-08F;
	}

	public int GetCallMinTime()
	{
		return callMinTime;
	}

	public int GetCallIncrementalTime()
	{
		return callIncrementalTime;
	}

	public boolean UsesMTCharging()
	{
		return usesMTCharging;
	}

	public boolean SupportsSMS()
	{
		return supportsSMS;
	}

	public boolean HasDataSegmentPermission(int index)
	{
		return permissions.HasPermission(index);
	}
}
