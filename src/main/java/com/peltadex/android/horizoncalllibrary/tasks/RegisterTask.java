package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Constants;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**<code>RegisterTask</code> implements a task used to register a new user.*/
public class RegisterTask extends RestfulRequestTask
{
    private final String logTag = RegisterTask.class.getName();
    protected static String            serverMessage   = Constants.defaultServerMessage;
    protected static final String      registerTitle   = AppContext.getActivity().getResources().getString(
                                                               ResourceIds.StringRes.register_page);

    /**<code>forgotPassword</code> Indicates if the user has forgotten their password.*/
    private static boolean             forgotPassword         = false;

    /**<code>voucherCode</code> The voucher code entered by the user.*/
    protected String                   voucherCode;
    /**<code>countryCode</code> The country code entered by the user.*/
    protected String                   countryCode;
    /**<code>phoneNumber</code> The phone number entered by the user.*/
    protected String                   phoneNumber;

    /**
     * Creates a new instance of a <code>RegisterTask</code> object.
     *
     * @param activity
     *            The activity calling the registration task.
     * @param voucherCode
     *            The voucher code entered by the user.
     * @param countryCode
     *            The country code entered by the user.
     * @param phoneNumber
     *            The phone number entered by the user.
     */
    public RegisterTask(final Activity activity, final String voucherCode, final String countryCode,
            final String phoneNumber)
    {
        super(activity, registerTitle, "", true);

        this.voucherCode = voucherCode;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Method used to set the forgotten password flag.
     *
     * @param flag
     *            If true it indicates that this registration is a re-registration performed because the
     *            user forgot their password.
     */
    public static void setForgotPassword(final boolean flag) {
        forgotPassword = flag;
    }

    @Override
    protected JSONArray GetPostData() throws JSONException {
        final JSONObject mainObject = new JSONObject();
        final int downloadToken = Settings2.getInt(SettingKey.DownloadToken);
        ReplyParser.getDeviceInfo();

        // phone number with leading zeros removed, prefixed by the country code
        final String ccphnum = countryCode + stripLeadingZeros(phoneNumber);

        Settings2.set(SettingKey.PhoneNumber, ccphnum);

        long temp = 0;
        try
        {
            temp = Long.valueOf(ccphnum);
        }
        catch (final NumberFormatException e)
        {
            Session.logDebug(logTag, "Invalid long for JSON param");
        }

        if (StringUtils.hasText(voucherCode))
        {
            mainObject.put("VoucherCode", voucherCode);
        }
        mainObject.put("PhoneNumber", String.valueOf(temp));
        mainObject.put("CountryCode", countryCode);
        mainObject.put("DownloadToken", downloadToken);
        mainObject.put("BrandName", Session.brandName);
        mainObject.put("DeviceId", 0);

        if (Settings2.getBoolean(SettingKey.RegisteredWithForgottenPin)) {
            mainObject.put("forgotPassword", 1);
        }

        final JSONArray ja = new JSONArray();
        ja.put(mainObject);
        return ja;
    }

    @Override
    protected int ParseJSONArray(final JSONArray jsonArray) throws JSONException
    {
        for (int kk = 0; kk < jsonArray.length(); kk++)
        {
            final Map<String, Object> iMap = new HashMap<String, Object>();
            final JSONObject jsonObject = jsonArray.getJSONObject(kk);
            ParseJSONArray(jsonObject);
        }
        return 200;
    }

    @Override
    protected int ParseJSONArray(final JSONObject jsonObject) throws JSONException
    {
        if (isShrinkWrapped) {
            onRegistered();
        } else {
            final String result = (String) jsonObject.get("Result");
            serverMessage = null;

            try
            {
                // text feedback
                serverMessage = (String) jsonObject.get("Text");
            }
            catch (final Exception e)
            {
                Session.logError(logTag, "Null message", e);
            }

            // Handle Success/Failure
            if (result.equalsIgnoreCase("Success"))
            {
                onRegistered();
            }
            else
            {
                if (serverMessage == null)
                {
                    return -2;
                }
                ShowMessageWithOk(serverMessage);
            }
        }

        return 200;
    }

    /**
     * Method used to strip any leading '0's from a string that represents a phone number.
     *
     * @param number
     *            The string representing a phone number.
     *
     * @return The number string with the leading '0's removed.
     */
    protected String stripLeadingZeros(String number) {
        while (number.startsWith("0")) {
            number = number.replaceFirst("0", "");
        }
        return number;
    }

    /**
     * Method called when a registration succeeds or the app is shrink-wrapped.
     */
    protected void onRegistered() {
    }

    @Override
    protected void onPostExecute(final Integer result)
    {
        super.onPostExecute(result);

        if (result != 200)
        {
            if (result == -2)
            {
                if (activity != null && !activity.isFinishing()) {
                    new BaseDialog(activity, "", Error_Server_Error).show3();
                }
            }
            else if (result == -1)
            {
                if (activity != null && !activity.isFinishing()) {
                    new BaseDialog(activity, "", Error_Network_Error).show3();
                }
            }
            else
            {
                if (activity != null && !activity.isFinishing()) {
                    new BaseDialog(activity, "", serverMessage).show3();
                }
            }
        }
    }
}
