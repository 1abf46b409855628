/*
 * Re-registers an existing account from a client id and access PIN, then stores the provisioning
 * data the server returns. doInBackground either calls the inherited PostData, when the PIN is
 * shorter than 20 characters, or parses the PIN text itself as a JSON reply. GetPostData builds a
 * one-element JSON array carrying the credentials. ParseJSONArray checks each reply's Result; on
 * success it hands the fields to applyProvisioning, which writes host, account, security and
 * default settings, reloads them and calls onProvisioned to mark setup complete. onPostExecute
 * then either finishes the activity and starts sync checks, or shows an error dialog using the
 * static serverMessage.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.Constants;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**<code>ReRegisterTask</code> implements a task used to re-register an existing account.*/
public class ReRegisterTask extends RestfulRequestTask
{
    private final String logTag = ReRegisterTask.class.getName();
    /**
     * Static, so the message from the last parsed reply is shared by all instances; it is reset to
     * null on each parse and read by onPostExecute for the error dialog.
     */
    protected static String   serverMessage   = Constants.defaultServerMessage;
    /**
     * Looked up once, when the class is first initialized, through the activity that AppContext
     * returns at that moment.
     */
    protected static final String reregisterTitle = AppContext.getActivity().getResources().getString(
            ResourceIds.StringRes.reregister_page);

    /**<code>clientId</code> The CLI of the client.*/
    protected String          clientId;
    /**<code>accessPin</code> The access PIN for the account.*/
    protected String          accessPin;

    /**
     * Method used to load the Register page.
     */
    protected static void openRegisterActivity() {
        // Uses AppContext.context rather than the task's activity, which onPostExecute may already
        // have finished by the time this runs.
        final Intent activityIntent = new Intent(AppContext.context, NewRegisterActivity.class);
        AppContext.context.startActivity(activityIntent);
    }

    /**
     * Creates a new instance of a <code>ReRegisterTask</code> object.
     *
     * @param activity
     *            The activity calling the request.
     * @param clientId
     *            The CLI of the client.
     * @param accessPin
     *            The access PIN for the client.
     */
    public ReRegisterTask(final Activity activity, final String clientId, final String accessPin)
    {
        super(activity, reregisterTitle, "", true);

        this.clientId = clientId;
        this.accessPin = accessPin;
    }

    @Override
    protected JSONArray GetPostData() throws JSONException {
        final JSONObject mainObject = new JSONObject();
        final String deviceInfo = ReplyParser.getDeviceInfo();
        // String.valueOf turns a null id or PIN into the text "null" rather than throwing.
        mainObject.put("Cli", String.valueOf(clientId));
        mainObject.put("Pin", String.valueOf(accessPin));
        // The remaining identity fields are sent as fixed zero or empty values; only Cli, Pin,
        // DeviceInfo and BrandName vary.
        mainObject.put("DownloadToken", 0);
        mainObject.put("SecurityToken", "");
        mainObject.put("TerminalType", 0);
        mainObject.put("DeviceId", 0);
        mainObject.put("TerminalId", "");
        mainObject.put("DeviceInfo", deviceInfo);
        mainObject.put("BrandName", Session.brandName);
        final JSONArray ja = new JSONArray();
        ja.put(mainObject);
        return ja;
    }

    @Override
    protected int ParseJSONArray(final JSONArray jsonArray) throws JSONException
    {
        // Stops at the first item whose result is not 200 and returns that code; an empty array
        // yields 200.
        for (int kk = 0; kk < jsonArray.length(); kk++)
        {
            final Map<String, Object> iMap = new HashMap<String, Object>();
            final JSONObject jsonObject = jsonArray.getJSONObject(kk);
            final int itemResult = ParseJSONArray(jsonObject);
            if (itemResult != 200)
            {
                return itemResult;
            }
        }
        return 200;
    }

    /**
     * Returns 200 on success, -1 when the server reports a failure with a message, and -2 when it
     * reports one without a message. A reply lacking Result, or any required success field, throws
     * JSONException, which doInBackground turns into -99.
     */
    @Override
    protected int ParseJSONArray(final JSONObject jsonObject) throws JSONException
    {
        // Get result
        final String result = (String) jsonObject.get("Result");

        // Get message
        serverMessage = null;
        // A missing Message makes get throw; the error is logged and serverMessage stays null,
        // which the failure branch turns into -2.
        try
        {
            serverMessage = (String) jsonObject.get("Message");
        }
        catch (final Exception e)
        {
            Session.logError(logTag, "Null message", e);
        }

        // Handle Success/Failure
        if (result.equalsIgnoreCase("Success"))
        {
            // Every one of these fields is required on success; a missing or mistyped one throws
            // before any setting is written.
            final int credit = jsonObject.getInt("CreditBalance");
            final int nodeId = jsonObject.getInt("NodeId");
            final long cli = jsonObject.getLong("Cli");
            final long pin = jsonObject.getLong("Pin");
            final long billingId = jsonObject.getLong("BillingId");
            final String terminalId = jsonObject.getString("TerminalId");
            final long terminalPin1 = jsonObject.getLong("SecKey1");
            final long terminalPin2 = jsonObject.getLong("SecKey2");
            final long terminalPin3 = jsonObject.getLong("SecKey3");

            String x = jsonObject.getString("CordX");
            String y = jsonObject.getString("CordY");

            boolean gpc = jsonObject.getBoolean("GPC");

            // NodeBasePort is optional; leaving port at 0 makes applyProvisioning store 3010.
            int port = 0;
            if (jsonObject.has("NodeBasePort")) {
                port = jsonObject.getInt("NodeBasePort");
            }

            // The code that applyProvisioning returns is not used here; this branch returns 200
            // once the call completes.
            this.applyProvisioning(nodeId, cli, pin, terminalId, billingId, terminalPin1, terminalPin2,
                    terminalPin3, port, x, y, gpc);
        }
        else
        {
            // A failure reply without a Message yields -2, shown later as the generic server
            // error; one with a message shows it right away and yields -1.
            if (serverMessage == null)
            {
                return -2;
            }
            ShowMessageWithOk(serverMessage);
            return -1;
        }

        return 200;
    }

    /**
     * The method used to apply the provisioning data received from the server.
     *
     * @param nodeId
     *            Node ID
     * @param cli
     *            Client CLI
     * @param pin
     *            Client PIN
     * @param terminalId
     *            Terminal ID
     * @param billingId
     *            Billing account ID
     * @param terminalPin1
     *            First terminal security key
     * @param terminalPin2
     *            Second terminal security key
     * @param terminalPin3
     *            Third terminal security key
     * @param basePort
     *            Node base port; 3010 is stored when it is not positive
     * @param cordX
     *            Latitude, stored as {@link SettingKey#GPSLatitude}
     * @param cordY
     *            Longitude, stored as {@link SettingKey#GPSLongitude}
     * @param gpc
     *            Whether the account uses global phone credit
     */
    protected int applyProvisioning(final long nodeId, final long cli, final long pin, final String terminalId,
            final long billingId, final long terminalPin1, final long terminalPin2, final long terminalPin3,
            final int basePort, final String cordX, final String cordY, final boolean gpc)
    {
        // Stays -2 unless every step below completes, so a NumberFormatException at any step
        // returns the server-error code.
        int res = -2; // server error

        try
        {
            // Save the node hosts to App State
            AppState.serverIp = NodeAddresses.getNodeHost(nodeId);
            // The hosts must be in AppState before the ServerIP and ServerIPFailover settings
            // below, which copy them from there.
            AppState.serverIpFailover = NodeAddresses.getFailoverNodeHost(nodeId);

            // Provisioning
            Settings2.set(SettingKey.NodeID, nodeId);
            Settings2.set(SettingKey.UserExt, cli);
            Settings2.set(SettingKey.UserPIN, pin);
            Settings2.set(SettingKey.TerminalID, terminalId);
            Settings2.set(SettingKey.BillingID, billingId);
            Settings2.set(SettingKey.TerminalPin1, terminalPin1);
            Settings2.set(SettingKey.TerminalPin2, terminalPin2);
            Settings2.set(SettingKey.TerminalPin3, terminalPin3);

            // Mark as V2
            Settings2.getBoolean(SettingKey.IsV2);
            // The account is also reset to fixed defaults: no CID, an empty DID list, SMS capture
            // and previews on, typing and seen status shared, and the web client off.
            Settings2.set(SettingKey.IsV2, true);
            Settings2.set(SettingKey.UserCID, 0L);
            Settings2.set(SettingKey.UserDIDList, "");

            // Default to sharing SMS
            Settings2.set(SettingKey.CaptureSMS, true);
            Settings2.set(SettingKey.ShowMessagePreview, true);

            // Default to sharing "typing" and read status
            Settings2.set(SettingKey.SendTypingAndSeen, true);
            Settings2.set(SettingKey.SendTypingAndSeenSet, true);
            Settings2.set(SettingKey.RejoinPause, 2);
            Settings2.set(SettingKey.SendReceivedDelta, 60000);

            Settings2.set(SettingKey.UsesGlobalPhoneCredit, gpc);

            // Save the servers serverHost IP in the settings
            Settings2.set(SettingKey.ServerIP, AppState.serverIp);

            // Save the servers serverHost IP in the settings
            Settings2.set(SettingKey.ServerIPFailover, AppState.serverIpFailover);

            // Disable Web client
            Settings2.set(SettingKey.IsWebClientEnabled, false);

            // Example: a port of 4000 is stored as is, while 0 or a negative value stores 3010.
            if (basePort > 0)
            {
                try
                {
                    Settings2.set(SettingKey.BasePort, basePort);
                }
                catch (final NumberFormatException e)
                {
                    Session.logError(logTag, "Base Port was not an integer", e);
                    Settings2.set(SettingKey.BasePort, 3000);
                }
            }
            else
            {
                Settings2.set(SettingKey.BasePort, 3010);
            }

            // GPS visibility
            if (cordX != null) {
                try {
                    float tmpX = Float.parseFloat(cordX);
                    Settings2.set(SettingKey.GPSLatitude, tmpX);
                } catch (NumberFormatException nfe) {
                    Settings2.set(SettingKey.GPSLatitude, (float) 0.0);
                }
            }

            if (cordY != null) {
                try {
                    float tmpY = Float.parseFloat(cordY);
                    Settings2.set(SettingKey.GPSLongitude, tmpY);
                } catch (NumberFormatException nfe) {
                    Settings2.set(SettingKey.GPSLongitude, (float) 0.0);
                }
            }

            // Reloaded only after every setting has been written, so the reload sees the full
            // provisioning, and before onProvisioned marks setup complete.
            AppContext.reloadSettings();

            onProvisioned();

            res = 200;
        }
        catch (final NumberFormatException nfe)
        {
            Session.logDebug(logTag, "Invalid parameter format. Auto-provision failed.");
            res = -2;   // server error
        }
        catch (IllegalArgumentException e) {

        }
        return res;
    }

    /**
     * The method called once provisioning has been completed successfully.
     */
    protected void onProvisioned() {
        // Mark SetUp as complete
        Settings2.set(SettingKey.AlreadyConfigured, true);
        Settings2.set(SettingKey.HasEnteredDetails, true);

        // Stop Register Activity
        NewRegisterActivity.finishRegistration();

        // A single-thread scheduler opens the register page one second later, off the calling
        // thread.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        scheduler.schedule(new Runnable() {
            public void run() {
                openRegisterActivity();
            }
        }, 1, TimeUnit.SECONDS);
        // Shutting down right after scheduling still lets the pending delayed task run, which is
        // the default for a scheduled executor, and then lets its thread end.
        scheduler.shutdown();
    }

    @Override
    protected Integer doInBackground(final String... args)
    {
        int result;
        try
        {
            // A PIN of 20 or more characters is parsed directly as a JSON reply object instead of
            // being posted; a null PIN throws here and ends as -99.
            if (accessPin.length() < 20)
            {
                result = PostData();
            }
            else
            {
                result = ParseJSONArray(new JSONObject(accessPin));
            }
        }
        catch (final Exception e)
        {
            Session.logError(logTag, "AbstractRESTfulTask", e);
            // -99 is not matched in onPostExecute, so it falls through to the dialog that shows
            // serverMessage.
            result = -99;
        }

        return result;
    }

    @Override
    protected void onPostExecute(final Integer result)
    {
        super.onPostExecute(result);

        if (result == 200)
        {
            // skip the main tutorial after a re-registration
            Settings2.set(SettingKey.HasSeenMainTutorial, true);
            try
            {
                // Example: "+15550100" becomes 15550100; an id that still does not parse leaves
                // PhoneNumber unchanged.
                final long tmp = Long.parseLong(clientId.replace("+", ""));
                Settings2.set(SettingKey.PhoneNumber, tmp);
            }
            catch (final Exception e)
            {
                // fail softly, not critical
            }

            // The activity is finished and the checks started only if it is still present and not
            // already finishing.
            if (ActivityNotNull())
            {
                if (!GetActivity().isFinishing())
                {
                    // close this activity
                    GetActivity().finish();
                    // do any pending sync checks
                    new BulkContactCheckerTask(AppContext.context, false, false, null).Execute(new String[0]);
                    // Both checks use AppContext.context, because the activity has just been
                    // finished.
                    new GroupMembershipsCheckerTask(AppContext.context, false).Execute(new String[0]);
                }
            }
        }
        else if (result == -2)
        {
            if (activity != null && !activity.isFinishing()) {
                // Error_Server_Error comes from the parent class; the dialog is skipped when the
                // activity is gone or finishing.
                new BaseDialog(activity, "", Error_Server_Error).show3();
            }
        }
        else
        {
            if (activity != null && !activity.isFinishing()) {
                // Any other code, including -1 and -99, shows whatever serverMessage currently
                // holds.
                new BaseDialog(activity, "", serverMessage).show3();
            }
        }
    }
}
