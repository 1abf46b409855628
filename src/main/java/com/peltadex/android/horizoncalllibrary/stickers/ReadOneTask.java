/*
 * Downloads one sticker by its full ID and stores it: the signed readone URL is built from that
 * ID, and the object reply is written as a sticker row in the session store, its image is saved
 * under the set's storage path, and the messages screen is refreshed on the UI thread.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadOneTask extends AbstractRESTfulGetTask
{
	protected String stickerID;
	
	protected static final String URL_Sticker_ID = "/stickerid/";
	protected static final String ReadOneDir = "readone";
	
	protected static final String JSON_ID = "id";
	protected static final String JSON_Alt_Text = "alttext";
	protected static final String JSON_Image_Type = "imagetype";
	protected static final String JSON_Date_Created = "datecreated";
	protected static final String JSON_Image = "image";
	protected static final String JSON_Audio_Type = "audiotype";
	protected static final String JSON_Audio = "audio";
	
	public ReadOneTask(Activity activity, String stickerID, boolean showProgreess)
	{
		super(activity, showProgreess);
		this.stickerID = stickerID; 
	}

	@Override
	protected String CreateURL()
	{
		StringBuilder stBuffer;
		stBuffer = new StringBuilder(super.CreateBaseURL());
		stBuffer.append(URL_Sticker_ID + stickerID);
		stBuffer.append("/signature/" + GetSignature(stBuffer.toString() + "/"));
		stBuffer.append("/" + ReadOneDir);
		
		return stBuffer.toString();
	}
	
	@Override
	protected int ParseJSONArray(JSONArray response) throws JSONException
	{
		return -1;
	
	}
	
	/**
	 * The full ID held in the field is split by position rather than read from the reply, e.g.
	 * "abc123fff" gives in-set ID "fff" and set ID "abc123", so it must be at least nine
	 * characters or substring throws StringIndexOutOfBoundsException.
	 */
	@Override
	protected int ParseJSONArray(JSONObject jPayload) throws JSONException
	{
	
		
		//Create the stickerID
		String stickerID = Sticker.GetStickerIDinSet(this.stickerID);
		
		//Create the sticker
		Sticker sticker = new Sticker(stickerID, jPayload);	
		
		stickerID = Sticker.GetStickerIDinSet(this.stickerID);
		// The set ID is the first six characters, lower-cased, and together with the in-set ID it
		// keys both the DB row and the image file.
		String stickerSetID = Sticker.GetStickerSetID(this.stickerID);
		
		//Write the sticker to the sticker db table
		Session.AddOrUpdateSticker(stickerSetID, stickerID, jPayload.toString());
		
		//Write the image file to sticker set filesystem here
		StoragePaths.saveStickerImage(activity, new com.peltadex.android.horizoncalllibrary.sticker.Sticker(stickerSetID, jPayload), stickerSetID, stickerID);
		
		// The refresh is posted only after the row and the image file are written; runOnUiThread
		// runs it on the activity's main thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MessagesActivity.refreshScreen();				
			}
		});
		return 0;
	}
}
