/*
 * Invites one phone number to the service and shows the server's reply text. GetPostData posts the
 * user's extension and PIN, the stripped number and a prepared SMS invite text as a one-element
 * JSON array. The array parser returns the invitation status from the reply, and onPostExecute
 * compares that status with the InvitationStatus codes. Only a Pending or Accepted result shows
 * the reply text.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.manager.AppState;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a place-holder for the parameters and return values for
 * inviting a single user to this service
 */

public class InviteUserRequest extends RestfulRequestTask
{
    /**
     * Static, rebuilt by each constructor from the invite text and URL resources joined by a space
     * and passed through Session.prepareInviteText.
     */
    protected static String smsInviteText;
    /**
     * Holds the Text of the last reply element; static, so it is shared across instances.
     */
    protected static String inviteResponseText;
    protected static final String invitePage = AppContext.getContext().getResources().getString(
            ResourceIds.StringRes.invite_user_page);
    protected final String inviteNumber;

    public InviteUserRequest(Activity activity, String inviteNumber)
    {
        super(activity, invitePage, "", false);
        this.activity = activity;
        this.inviteNumber = inviteNumber;
        this.reqeustUsesArray = true;
        this.responseUsesArray = true;
        InviteUserRequest.smsInviteText = Session.prepareInviteText(
                activity.getResources().getString(ResourceIds.StringRes.Text_SMSInvite) + " " +
                        activity.getResources().getString(ResourceIds.StringRes.Text_SMSInvite_Url));
        Text_Users_Found = GetActivity().getString(ResourceIds.StringRes.Text_Users_Found);
    }

    /**
     * onPostExecute compares the integer result with these codes, so a status of 1 or 2 from the
     * server shows the reply text.
     */
    protected enum InvitationStatus
    {
        Cancelled(0), Pending(1), Accepted(2), Rejected(3);

        private final int code;

        private InvitationStatus(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    @Override
    protected JSONArray GetPostData() throws JSONException
    {
        // The number is stripped before sending, and the extension and PIN go as decimal strings.
        String strippedInvitation = AppState.NumberFormatter.stripNumber(inviteNumber);
        long ext = Settings2.getLong(SettingKey.UserExt);
        long pin = Settings2.getLong(SettingKey.UserPIN);

        JSONObject dataObject = new JSONObject();
        dataObject.put("Cli", String.valueOf(ext));
        dataObject.put("Pin", String.valueOf(pin));
        dataObject.put("InviteNumber", strippedInvitation);
        dataObject.put("Text", smsInviteText);
        dataObject.put("SecurityToken", "");
        dataObject.put("BrandName", Session.brandName);

        JSONArray mAuthJSONArray = new JSONArray();
        mAuthJSONArray.put(dataObject);
        return mAuthJSONArray;
    }

    @Override
    protected int ParseJSONArray(JSONArray response) throws JSONException
    {
        // -1 is returned for an empty array; otherwise the last element's status wins, since each
        // pass overwrites it. InvitationStatus must be a JSON integer and the other two fields
        // strings, or the casts throw.
        int inviteStatus = -1;
        for (int n = 0; n < response.length(); ++n)
        {
            HashMap<String, String> returnVal = new HashMap<String, String>();
            JSONObject jsonObject = response.getJSONObject(n);
            String invitationCode = (String) jsonObject.get("InvitationCode");
            inviteStatus = (Integer) jsonObject.get("InvitationStatus");
            inviteResponseText = (String) jsonObject.get("Text");
            invitationCode = invitationCode.trim();
        }
        return inviteStatus;
    }

    @Override
    protected int
    ParseJSONArray(JSONObject response)
    {
        // Returns 0, the Cancelled code, which onPostExecute treats as no dialog.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        // Cancelled, Rejected, -1 and any other code show nothing beyond what the base class does.
        if (result == InvitationStatus.Pending.getCode() || result == InvitationStatus.Accepted.getCode())
        {
            if (activity != null && !activity.isFinishing())
            {
                BaseDialog useDialog = new BaseDialog(activity, "", inviteResponseText);
                useDialog.show3();
            }
        }
    }
}
