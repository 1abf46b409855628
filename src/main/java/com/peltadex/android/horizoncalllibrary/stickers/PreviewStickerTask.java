/*
 * Fetches a preview for one sticker set as a REST GET task: CreateURL builds the signed request
 * URL from the set ID, and the object overload of ParseJSONArray stores the returned sticker ID
 * and base64 image string in fields.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewStickerTask extends AbstractRESTfulGetTask
{
	protected String stickerSetID;
	protected String stickerID;
	protected String binaryImage;
	
	protected static final String URL_Sticker_Set_ID = "/stickerSetid/";
	protected static final String PreviewDir = "preview";
	
	public PreviewStickerTask(Activity activity, String stickerSetID, boolean showProgreess)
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
		// The signature covers only the URL built so far plus a trailing slash, e.g. base +
		// "/stickerSetid/abc123/", so the preview segment appended next is not part of the signed
		// string.
		stBuffer.append("/signature/" + GetSignature(stBuffer.toString() + "/"));
		stBuffer.append("/" + PreviewDir);
		return stBuffer.toString();
	}
	
	@Override
	protected int ParseJSONArray(JSONArray response) throws JSONException
	{
		return -1;
	
	}
	
	@Override
	protected int ParseJSONArray(JSONObject jStickerSet) throws JSONException
	{
		stickerID = jStickerSet.getString(Sticker.JSON_ID);
		binaryImage = jStickerSet.getString(Sticker.JSON_IMAGE);
		
		return 0;
	}

}
