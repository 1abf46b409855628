/*
 * Reports the device to the first-touch page and stores the DownloadToken the server returns.
 * GetPostData posts one JSON object with the device id, the Wi-Fi IP address and the session's
 * store, licence and brand fields. The device id is the Wi-Fi MAC address, or a UUID built from
 * telephony and Android ids when no MAC is available. Each object in the reply writes
 * DownloadToken to Settings2 and sets HasSentFirstTouch.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTouchRequest extends RestfulRequestTask
{

    protected static final String firstTouchEndpoint = AppContext.getContext().getResources()
                                                                 .getString(ResourceIds.StringRes.first_touch_page);

    public FirstTouchRequest(
            Activity activity
    )
    {
        super(activity, firstTouchEndpoint, "", false);
    }

    @Override
    protected JSONArray GetPostData() throws JSONException
    {
        String deviceUniqueId = getDeviceId();
        String clientIPAddress = getClientIp();

        JSONObject dataObject = new JSONObject();
        dataObject.put("DeviceUniqueId", String.valueOf(deviceUniqueId));
        dataObject.put("StorePlatform", Session.storePlatform);
        dataObject.put("ClientIpAddress", clientIPAddress);
        dataObject.put("LicenceStatus", String.valueOf(Session.licenceStatus));
        // A null licence timestamp is replaced by an empty string, so the LicenceTimeStamp key is
        // present in every request.
        dataObject.put("LicenceTimeStamp", Session.licenceTimeStamp != null ? Session.licenceTimeStamp : "");
        dataObject.put("BrandName", Session.brandName);
        JSONArray mAuthJSONArray = new JSONArray();
        mAuthJSONArray.put(dataObject);
        return mAuthJSONArray;
    }

    @Override
    protected int ParseJSONArray(JSONArray response) throws JSONException
    {
        // Every element goes through the object overload for its settings writes; the returned
        // codes are ignored, and this method returns -1 whenever nothing throws.
        for (int n = 0; n < response.length(); ++n)
        {
            HashMap<String, String> returnVal = new HashMap<String, String>();
            JSONObject jsonObject = response.getJSONObject(n);
            ParseJSONArray(jsonObject);
        }
        return -1;
    }

    @Override
    protected int ParseJSONArray(JSONObject response) throws JSONException
    {
        // Data represents a single object from the JSONArray
        Integer downloadToken = (Integer) response.get("DownloadToken");
        // DownloadToken must be a JSON integer, or the cast above throws ClassCastException before
        // anything is saved; HasSentFirstTouch is set only after the token is stored.
        Settings2.setInt(SettingKey.DownloadToken, downloadToken);
        Settings2.setBoolean(SettingKey.HasSentFirstTouch, true);
        return 200;
    }

    protected String getClientIp()
    {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // Formatter.formatIpAddress reads the int in the byte order WifiInfo uses and returns a
        // dotted IPv4 string.
        String ipAddress = Formatter.formatIpAddress(ip);
        return ipAddress;
    }

    protected String getDeviceId()
    {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        String id = wifiManager.getConnectionInfo().getMacAddress();
        // A null MAC address falls through to the telephony-based id.
        if (id == null)
        {
            id = generateFallbackId();
        }
        return id;
    }

    protected String generateFallbackId()
    {
        //fetch identifiers
        TelephonyManager tm = (TelephonyManager) activity.getBaseContext()
                                                         .getSystemService(Context.TELEPHONY_SERVICE);
        // Prefixing with "" turns a null result into the text "null", so the hashCode calls below
        // never meet a null.
        String tmDevice = "" + tm.getDeviceId();
        String tmSerial = "" + tm.getSimSerialNumber();

        String androidId =
                "" + android.provider.Settings.Secure.getString(
                        activity.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID
                );

        //use hashcode to convert into a 64 bit Long
        long devIDShort = (long) tmDevice.hashCode() << 32;
        // Each int hash is sign-extended into a long. For example, a device hash of 1 gives
        // devIDShort 0x0000000100000000, and a serial hash of 2 then makes the low half
        // 0x0000000100000002. A negative serial hash sets all 32 upper bits of the low half
        // through sign extension.
        long androidIdHash = androidId.hashCode();
        long tmSerialHash = tmSerial.hashCode();

        long mostSignificantBits = androidIdHash;
        long leastSignificantBits = devIDShort;
        //Use the 2 longs as input to UUID() constructor
        UUID deviceUniqueID = new UUID(mostSignificantBits, leastSignificantBits | tmSerialHash);

        //create a String representation
        return deviceUniqueID.toString();
    }
}
