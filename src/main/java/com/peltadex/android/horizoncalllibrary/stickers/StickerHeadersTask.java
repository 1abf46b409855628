/*
 * Fetches sticker set headers for a filter through a signed headers URL, saving each returned
 * sticker set to the session store and collecting it in stickerSetArray. The array overload feeds
 * each element to the object overload, so the list grows across all elements while banners and
 * stickerSets keep only the last element's arrays.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerHeadersTask extends AbstractRESTfulGetTask
{
	protected JSONArray banners;
	protected JSONArray stickerSets;
	
	protected String headerFilter;
	
	/**
	 * Entries are only ever added, so parsing a second reply appends to the sets already held.
	 */
	protected ArrayList<StickerSet> stickerSetArray = new ArrayList<StickerSet>();
	
	protected static final String URL_Sticker_Set_ID = "/stickerSetid/";
	protected static final String HeadersDir = "headers";
	protected static final String FilterDir = "filter";
	
	
	protected static final String JSON_Banners = "banners";
	protected static final String JSON_Set_ID = "setid";			
	protected static final String JSON_Graphic_ID = "graphicid";					//GraphicID of the banner
	protected static final String JSON_Banner = "banner";
	protected static final String JSON_Date_Created = "datecreated";			
	protected static final String JSON_Alt_Text = "alttext";						//Alternate description of banner	
	protected static final String JSON_Audio = "audio";								//Auditory representation of the banner msg		
	protected static final String JSON_Sticker_Sets = "stickersets";
	
	public StickerHeadersTask(Activity activity, String headerFilter, boolean showProgreess)
	{
		super(activity, showProgreess);
		this.responseUsesArray = false;
		this.headerFilter = headerFilter;
	}

	@Override
	protected String CreateURL()
	{
		StringBuilder stBuffer;
		stBuffer = new StringBuilder(super.CreateBaseURL());
		stBuffer.append("/" + FilterDir + "/");
		stBuffer.append(headerFilter);
		// With headerFilter "new" the signed string is base + "/filter/new/", and the final URL
		// continues with the signature and then "/headers".
		stBuffer.append("/signature/" + GetSignature(stBuffer.toString() + "/"));
		stBuffer.append("/" + HeadersDir);
		
		return stBuffer.toString();
	}
	
	@Override
	protected int ParseJSONArray(JSONArray jPayload) throws JSONException
	{
		for (int i = 0; i < jPayload.length(); i++)
		{
			ParseJSONArray(jPayload.getJSONObject(i));
		}
		return 0;
	
	}
	
	@Override
	protected int ParseJSONArray(JSONObject jStickerHeaders) throws JSONException
	{
		// getJSONArray throws JSONException if either key is missing, so a reply lacking banners
		// is rejected even when it carries sticker sets.
		banners = jStickerHeaders.getJSONArray(JSON_Banners);
		stickerSets = jStickerHeaders.getJSONArray(JSON_Sticker_Sets);
		
		StickerSet stickerSet;
		for (int i = 0; i < stickerSets.length(); i++)
		{
			stickerSet = new StickerSet(stickerSets.getJSONObject(i));
			
			Session.AddOrUpdateStickerSet(stickerSet.GetID(), stickerSet.GetJSON());
			stickerSetArray.add(stickerSet);
		}
		
		return 0;
	}

}
