/*
 * Downloads a whole sticker set: CreateURL builds the signed readall URL, and the object overload
 * of ParseJSONArray turns the reply into a StickerSet record in the session store, marks the set
 * downloaded, then saves each sticker's image under the set's storage path. An array reply returns
 * 0 without being parsed.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadAllTask extends AbstractRESTfulGetTask
{
	protected String stickerSetID;
	
	protected static final String URL_Sticker_Set_ID = "/stickersetid/";
	protected static final String ReadAllDir = "readall";
	
	protected static final String JSON_SET_ID = "setid";
	protected static final String JSON_SET_NAME = "setname";
	protected static final String JSON_DESCRIPTION = "description";
	protected static final String JSON_TITLE_GRAHPIC_ID = "titlegraphicid";
	protected static final String JSON_RANK = "rank";
	protected static final String JSON_DATE_CREATED = "datecreated";
	protected static final String JSON_DATE_UPDATED = "dateupdated";
	protected static final String JSON_TERMS_AND_CONDITIONS = "tandc";
	protected static final String JSON_PREVIOUS_PRICE = "previousprice";
	protected static final String JSON_CATEGORY = "category";
	protected static final String JSON_PRICE = "price";
	protected static final String JSON_OWNED = "owned";
	
	protected static final String JSON_Stickers = "stickers";
	
	
	public ReadAllTask(Activity activity, String stickerSetID, boolean showProgreess)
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
		// The signature covers base + "/stickersetid/" + set ID + "/", so the readall segment
		// appended next is outside the signed string.
		stBuffer.append("/signature/" + GetSignature(stBuffer.toString() + "/"));
		stBuffer.append("/" + ReadAllDir);
		
		return stBuffer.toString();
	}
	
	@Override
	protected int ParseJSONArray(JSONArray response) throws JSONException
	{
		return 0;
	}
	
	@Override
	protected int ParseJSONArray(JSONObject jPayload) throws JSONException
	{
		// owned is the only optional field; it stays false when the reply has no "owned" key.
		boolean owned = false;
		
		// Each getString, getInt and getDouble throws JSONException when its key is missing or
		// cannot be converted, so the set is written only if all eleven required fields parse;
		// this local stickerSetID, taken from the reply, shadows the field used to build the URL.
		String stickerSetID = jPayload.getString(JSON_SET_ID);
		String name = jPayload.getString(JSON_SET_NAME);
		String description = jPayload.getString(JSON_DESCRIPTION);
		String titleGraphicID = jPayload.getString(JSON_TITLE_GRAHPIC_ID);
		int rank = jPayload.getInt(JSON_RANK);
		String dateCreated = jPayload.getString(JSON_DATE_CREATED);
		String dateUpdated = jPayload.getString(JSON_DATE_UPDATED);
		String termsAndConditions = jPayload.getString(JSON_TERMS_AND_CONDITIONS);
		double previousPrice = jPayload.getDouble(JSON_PREVIOUS_PRICE);
		String category = jPayload.getString(JSON_CATEGORY);
		double price = jPayload.getDouble(JSON_PRICE);
		
		if(jPayload.has(JSON_OWNED))owned = jPayload.getBoolean(JSON_OWNED);
		
		StickerSet stickerSet = new StickerSet(stickerSetID,
											name,
											description,
											titleGraphicID,
											rank,
											dateCreated,
											dateUpdated,
											termsAndConditions,
											previousPrice,
											category,
											price,
											owned);
		
		//Write sticker set to sticker set table
		Session.AddOrUpdateStickerSet(stickerSet.GetID(), stickerSet.GetJSON());
		// The set is flagged as downloaded before its stickers are processed, so an exception in
		// the loop below leaves the flag set with only the earlier images saved.
		Session.SetStickerSetDownloaded(stickerSet.GetID(), true);

		
		JSONArray jStickers = jPayload.getJSONArray(JSON_Stickers);
		for (int i = 0; i < jStickers.length(); i++)
		{	
			JSONObject jSticker = jStickers.getJSONObject(i);		
			// Building the Sticker parses this string and throws if "id" or "imagetype" is
			// missing; GetStickerIDinSet then takes characters 6 to 8 of the full ID, e.g.
			// "abc123fff" gives "fff", so each ID must be at least nine characters long.
			String json = jSticker.toString();
			
			//Create the sticker
			Sticker sticker = new Sticker(stickerSetID, json);
			
			//Create the stickerID
			String stickerID = Sticker.GetStickerIDinSet(sticker.GetID());
			
			//Write the sticker to the sticker set filesystem
			StoragePaths.saveStickerImage(activity, new com.peltadex.android.horizoncalllibrary.sticker.Sticker(stickerSetID, jSticker), stickerSetID, stickerID);
		}
		return 0;
	
	}

}
