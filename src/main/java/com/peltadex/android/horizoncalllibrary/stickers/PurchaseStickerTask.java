/*
 * Requests the purchase of a sticker set through a signed REST GET URL and checks that the JSON
 * object reply carries the expected result fields; an array reply yields -1.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStickerTask extends AbstractRESTfulGetTask
{
	protected String stickerSetID;
	
	protected static final String URL_Sticker_Set_ID = "/stickersetid/";
	protected static final String PurchaseDir = "purchase";
	
	protected static final String JSON_Code = "code";
	protected static final String JSON_Credit_Balance = "creditbalance";
	protected static final String JSON_System_Message = "systemmessage";
	protected static final String JSON_Display_Message = "displaymessage";
	
	public PurchaseStickerTask(Activity activity, String stickerSetID, boolean showProgreess)
	{
		super(activity, showProgreess);
		this.stickerSetID = stickerSetID;
	}

	@Override
	protected String CreateURL()
	{
		StringBuilder stBuffer;
		stBuffer = new StringBuilder(super.CreateBaseURL());
		stBuffer.append(URL_Sticker_Set_ID + stickerSetID);
		// The signature is computed over base + "/stickersetid/" + set ID + "/" before the
		// purchase segment is added, so any change to the path above alters the signed string.
		stBuffer.append("/signature/" + GetSignature(stBuffer.toString() + "/"));
		stBuffer.append("/" + PurchaseDir);
		
		return stBuffer.toString();
	}
	
	@Override
	protected int ParseJSONArray(JSONArray jStickers) throws JSONException
	{
		return -1;
	}
	
	@Override
	protected int ParseJSONArray(JSONObject response) throws JSONException
	{
		// getString throws JSONException when a key is missing, so this overload returns 0 only
		// when all four keys are present in the reply.
		response.getString(JSON_Code);
		response.getString(JSON_Credit_Balance);
		response.getString(JSON_System_Message);
		response.getString(JSON_Display_Message);
		
		return 0;
	}

}
