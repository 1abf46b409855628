/*
 * Sends an auto-provisioning request built from the entered country code and phone number plus the
 * stored PIN, download token and device info. On a successful reply it writes the returned node,
 * terminal, credential and preference values into Settings2. RestfulRequestTask drives the flow:
 * GetPostData supplies the posted array, ParseJSONArray(JSONArray) hands each object to
 * ParseJSONArray(JSONObject), and the resulting code reaches onPostExecute. A "Success" result
 * goes through provision and finishProvisioning, and any other result shows the server's Message
 * when one came back. The static message field carries that server text from parsing to the
 * failure dialog in onPostExecute.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoProvisionTask extends RestfulRequestTask
{
    /**
     * Static and shared by all instances. Each response overwrites it, and a response without a
     * usable Message leaves it null.
     */
    protected static String message = Strings.defaultMessage;
    /**
     * This is read once, when the class is first initialized, so AppContext must already hold an
     * instance with its resources by then.
     */
    protected static final String title = AppContext.getInstance().getResources().getString(ResourceIds.StringRes.migration_page);
    private final String tag = AutoProvisionTask.class.getName();
    protected String countryCode;
    protected String phoneNumber;

    public AutoProvisionTask(Activity activity, String countryCode, String phoneNumber)
    {
        super(activity, title, "", true);

        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected JSONArray GetPostData()
            throws JSONException
    {
        JSONObject jsonPostObject         = new JSONObject();

        int downloadToken	= Settings2.getInt(SettingKey.DownloadToken);
        String deviceInfo	= ReplyParser.getDeviceInfo();
        // phoneNum stays 0 when phoneNumber is not a plain integer, so "555-1234" or a null number
        // is posted as "0". Leading zeros are lost, so "0412" is posted as "412".
        long phoneNum       = 0;
        long pin 			= Settings2.getLong(SettingKey.UserPIN);

        try
        {
            phoneNum        = Long.valueOf(phoneNumber);
        }
        catch(NumberFormatException e)
        {
            Session.logDebug(tag, "Invalid long for JSON param");
        }

        // PhoneNumber and UserPin are sent as decimal strings of the parsed longs, while
        // DownloadToken goes out as a JSON number.
        jsonPostObject.put("PhoneNumber", 	String.valueOf(phoneNum));
        jsonPostObject.put("UserPin", 		String.valueOf(pin));
        jsonPostObject.put("CountryCode", 	countryCode);
        jsonPostObject.put("DownloadToken", downloadToken);
        // TerminalType is always posted as 0.
        jsonPostObject.put("TerminalType", 	0);
        jsonPostObject.put("DeviceInfo", 	deviceInfo);
        jsonPostObject.put("BrandName",     Session.brandName);

        // The post body is a one-element array that wraps the single request object.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonPostObject);

        return jsonArray;
    }

    @Override
    protected int ParseJSONArray(JSONArray jsonArray)
            throws JSONException
    {
        // Each object is parsed in turn, and the per-object codes are not kept. This returns 200
        // whenever no JSONException escapes, whatever each object's own code was.
        for (int i = 0; i < jsonArray.length(); i++)
        {
            HashMap<String, String> map = new HashMap<String, String>();
            JSONObject o = jsonArray.getJSONObject(i);
            ParseJSONArray(o);
        }
        return 200;
    }

    @Override
    protected int ParseJSONArray(JSONObject jsonObject)
            throws JSONException
    {
        // If Result is missing, a JSONException leaves this method before message is touched.
        String result = (String)jsonObject.get("Result");
        // message is cleared first, so a reply without a usable Message never shows text left over
        // from an earlier response.
        message = null;
        try
        {
            // org.json throws on a missing key, and a JSON null cannot be cast to String. Both are
            // caught, and message stays null.
            message = (String)jsonObject.get("Message");
        }
        catch(Exception e)
        {
            Session.logError(tag, "Null message", e);
        }

        // The comparison ignores case, so "SUCCESS" and "success" both take this branch.
        if(result.equalsIgnoreCase("Success"))
        {
            // Every field is read before anything is stored. A missing or unconvertible key throws
            // JSONException here, so no partial provisioning reaches Settings2.
            long cli = jsonObject.getLong("Cli");
            long pin	= jsonObject.getLong("Pin");
            int creditBalance	= jsonObject.getInt("CreditBalance");
            String terminalId	= jsonObject.getString("TerminalId");
            long billingId	= jsonObject.getLong("BillingId");
            long secKey1	= jsonObject.getLong("SecKey1");
            long secKey2	= jsonObject.getLong("SecKey2");
            long secKey3	= jsonObject.getLong("SecKey3");
            int nodeId			= jsonObject.getInt("NodeId");
            int deviceId		= jsonObject.getInt("DeviceId");
            String cordX		= jsonObject.getString("CordX");
            String cordY		= jsonObject.getString("CordY");
            boolean gpc			= jsonObject.getBoolean("GPC");
            int newBasePort     = jsonObject.getInt("NodeBasePort");
            long phoneNumber    = jsonObject.getLong("PhoneNumber");

            // provision's own code is not returned, so a successful reply yields 200 from this
            // method in every case.
            provision(nodeId, deviceId, cli, pin, creditBalance, terminalId,
                      billingId, secKey1, secKey2, secKey3, newBasePort,
                      cordX, cordY, gpc, phoneNumber);

        }
        else
        {
            // -2 makes onPostExecute show the generic server-error dialog instead of an empty
            // message.
            if (message == null)
                return -2;

            // A failure that carries text is shown here, and the method still returns 200.
            ShowMessageWithOk(message);
        }
        return 200;
    }

    /**
     * Stores the provisioning values, marks the device activated and finishes registration,
     * returning 200. It returns -2 when a NumberFormatException or IllegalArgumentException
     * escapes any of the calls inside.
     */
    protected int provision(long nodeId, int deviceId, long cli, long pin,
                            int creditBalance, String terminalId, long billingId,
                            long secKey1, long secKey2, long secKey3,
                            int newBasePort, String cordX, String cordY,
                            boolean gpc, long phoneNumber)
    {
        try
        {
            // The node hosts are resolved from nodeId and kept in AppState for immediate use. The
            // same values are also saved as ServerIP and ServerIPFailover further down.
            AppState.serverIp	= NodeAddresses.getNodeHost(nodeId);
            AppState.serverIpFailover	= NodeAddresses.getFailoverNodeHost(nodeId);

            Settings2.set(SettingKey.NodeID, 		nodeId);
            Settings2.set(SettingKey.DeviceID, 		deviceId);
            Settings2.set(SettingKey.UserExt, 		cli);
            Settings2.set(SettingKey.UserPIN,		pin);
            Settings2.set(SettingKey.TerminalID, 	terminalId);
            Settings2.set(SettingKey.BillingID, 		billingId);
            Settings2.set(SettingKey.TerminalPin1, 	secKey1);
            Settings2.set(SettingKey.TerminalPin2, 	secKey2);
            Settings2.set(SettingKey.TerminalPin3, 	secKey3);
            // IsV2 is removed before it is set, so the stored entry is written fresh as true.
            Settings2.remove(SettingKey.IsV2);
            Settings2.set(SettingKey.IsV2, true);
            // UserCID is reset to 0 and the DID list is emptied, so values from a previous account
            // do not carry over.
            Settings2.set(SettingKey.UserCID,        0L);
            Settings2.set(SettingKey.UserDIDList,    "");
            Settings2.set(SettingKey.CaptureSMS,     true);
            Settings2.set(SettingKey.ShowMessagePreview, true);
            Settings2.set(SettingKey.SendTypingAndSeen, true);
            Settings2.set(SettingKey.SendTypingAndSeenSet, true);
            Settings2.set(SettingKey.RejoinPause,    2);
            // 1000 * 60 is 60000 ms, which is one minute.
            Settings2.set(SettingKey.SendReceivedDelta, 1000 * 60);

            Settings2.set(SettingKey.UsesGlobalPhoneCredit, gpc);
            Settings2.set(SettingKey.PhoneNumber, 	phoneNumber);
            Settings2.set(SettingKey.ServerIP, 		AppState.serverIp);
            Settings2.set(SettingKey.ServerIPFailover, AppState.serverIpFailover);
            Settings2.set(SettingKey.IsWebClientEnabled, false);

            // A positive port is stored as given. A port of 0 or less stores 3010, and 3000 is
            // used only if storing the given port throws NumberFormatException.
            if (newBasePort > 0)
            {
                try
                {
                    Settings2.set(SettingKey.BasePort, newBasePort);
                }
                catch(NumberFormatException e)
                {
                    Session.logError(tag, "Base Port was not an integer", e);
                    Settings2.set(SettingKey.BasePort, 3000);
                }
            }
            else
            {
                Settings2.set(SettingKey.BasePort, 3010);
            }

            // Text that cannot be parsed, such as "abc", stores 0f. A null argument skips the key
            // entirely and leaves any earlier latitude in place.
            if (cordX != null)
            {
                try
                {
                    float lat = Float.parseFloat(cordX);
                    Settings2.set(SettingKey.GPSLatitude, lat);
                }
                catch(NumberFormatException e)
                {
                    Settings2.set(SettingKey.GPSLatitude, 0f);
                }
            }

            // The longitude follows the same rules as the latitude: unparsable text stores 0f and
            // null leaves the old value.
            if (cordY != null)
            {
                try
                {
                    float lon = Float.parseFloat(cordY);
                    Settings2.set(SettingKey.GPSLongitude, lon);
                }
                catch(NumberFormatException e)
                {
                    Settings2.set(SettingKey.GPSLongitude, 0f);
                }
            }

            // The refresh reason is recorded before AppContext.onActivated runs. The configured
            // flags are set last, inside finishProvisioning.
            RegistrationTask.setPendingRefreshReason(AnalyticsEvent.Activation);
            AppContext.onActivated();
            finishProvisioning();
            return 200;
        }
        catch (NumberFormatException e)
        {
            Session.logDebug(tag, "Invalid parameter format. Auto-provision failed.");
            return -2;
        }
        catch (IllegalArgumentException e)
        {}
        return -2;
    }

    /**
     * This is an empty hook for subclasses. finishProvisioning calls it after the configured flags
     * are saved and before registration is finished.
     */
    protected void onProvisioned()
    {

    }

    protected void finishProvisioning()
    {
        // Both flags are set before onProvisioned, so an override already sees the device as
        // configured.
        Settings2.set(SettingKey.AlreadyConfigured, true);
        Settings2.set(SettingKey.HasEnteredDetails, true);

        onProvisioned();
        NewRegisterActivity.finishRegistration();

    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // The superclass handling runs before any result-specific work.
        super.onPostExecute(result);

        if(result == 200)
        {
            // Country and area code are stored only when both strings have text. For country code
            // "1" with phone number "4155550100", CountryCode becomes 1 and AreaCode becomes 415,
            // the first three digits.
            if(StringUtils.hasText(countryCode) && StringUtils.hasText(phoneNumber))
            {
                final int cCode = Integer.parseInt(countryCode);
                Settings2.set(SettingKey.CountryCode, cCode);

                if(cCode == 1)
                {
                    final int areaCode = Integer.parseInt(phoneNumber.substring(0, 3));
                    Settings2.set(SettingKey.AreaCode, areaCode);
                }
            }

            // The follow-up checks are started with AppContext.currentActivity rather than this
            // task's activity.
            new BulkContactCheckerTask(AppContext.currentActivity, false, false, null).Execute();
            new GroupMembershipsCheckerTask(AppContext.currentActivity, false).Execute();
        }
        else if(result == -2)
        {
            // Dialogs appear only while the activity is still alive. A -2 shows
            // Error_Server_Error, and any other code other than 200 shows the static message.
            if(activity != null && !activity.isFinishing())
            {
                new BaseDialog(activity, "", Error_Server_Error).show3();
            }
        }
        else
        {
            if(activity != null && !activity.isFinishing())
            {
                new BaseDialog(activity, "", message).show3();
            }
        }
    }

}
