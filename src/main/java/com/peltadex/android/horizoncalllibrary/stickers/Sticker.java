/*
 * Holds one sticker's ID, alt text, image type, file paths and decoded image or audio bytes, built
 * either from a JSON object as stored in the DB or from separate fields, in which case matching
 * JSON is created. A full sticker ID is a six-character set ID followed by a three-character ID
 * within the set, and the static helpers split it by position. WriteStickerToDb writes the JSON
 * back through the session store keyed by set and in-set ID.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker
{
	protected						JSONObject json;		//Used to read/write to DB
	protected						String text;			//Description of the sticker
	protected 						String id;				//Sticker set ID followed by the sticker's ID in the set
	protected String stickerSetID;
	protected String stickerIDinSet;
	public static final String BANNER_ID = "000";
	public static final String THUMBNAIL_PREVIEW_ID = "fff";		//StickerID to assign to the preview sticker when selected (from thumbnail)
	public static final String TAB_PREVIEW_ID = THUMBNAIL_PREVIEW_ID;		//StickerID to assign to the preview sticker when selected (from sticker tab)
	protected String				imageType;		//Image format of the sticker
	
	public static final String 		IMAGE_TYPE_PNG = "png";
	public static final String 		IMAGE_TYPE_JPG = "jpg";
	public static final String      IMAGE_TYPE_JPEG = "jpeg";
	
	protected byte[] 				imageBytes;				//Image bytes
	protected String		 		imageFilePath;			//Path to sticker image on the filesystem
	protected String				audioFilePath;			//Path to sticker audio on the filesystem
	
	protected byte[] 				audioBytes;				//Audio bytes
	protected String		 		audioType;				//Audio format of the sticker
	
	//JSONs for Sticker Singles
	public static final String JSON_ID = "id";				
	public static final String JSON_TEXT = "alttext";		
	public static final String JSON_IMAGE_TYPE = "imagetype";
	public static final String JSON_IMAGE = "image";
	public static final String JSON_AUDIO_TYPE = "audiotype";
	public static final String JSON_AUDIO = "audio";
	
	/**
	 * Splitting needs at least nine characters or substring throws
	 * StringIndexOutOfBoundsException; this constructor sets no JSON, image type or path.
	 */
	public Sticker(String stickerID)
	{
		this.id = stickerID;
		this.stickerIDinSet = GetStickerIDinSet(stickerID);
		this.stickerSetID = GetStickerSetID(stickerID);
	}
	
	public Sticker(String stickerSetID, String json) throws JSONException
	{
		this.stickerSetID = stickerSetID.toLowerCase();
		this.json = new JSONObject(json);
		ParseJSON(this.json);
	}
	
	public Sticker(String stickerSetID, JSONObject json) throws JSONException
	{
		this.stickerSetID = stickerSetID.toLowerCase();
		this.json = json;
		ParseJSON(this.json);
	}
	
	public Sticker(String stickerSetID, String stickerIDinSet, String imageType, String text) throws JSONException
	{
		this.stickerSetID = stickerSetID.toLowerCase();
		this.stickerIDinSet = stickerIDinSet;
		// With set ID "abc123" and in-set ID "fff", id becomes "abc123fff" and the image path ends
		// in "fff".
		id = this.stickerSetID + this.stickerIDinSet;
		this.imageType = imageType;
		this.imageFilePath = StoragePaths.getSetPath(stickerSetID) + GetStickerIDinSet(this.id);
		this.text = text;
		
		CreateJSON(id, imageType, text);
		
	}
	
	protected void CreateJSON(String id, String imageType, String text) throws JSONException
	{
		json = new JSONObject();
		json.put(JSON_ID, id.toLowerCase());
		json.put(JSON_TEXT, text);
		json.put(JSON_IMAGE_TYPE, imageType);
	}
	
	protected void ParseJSON(JSONObject json) throws JSONException
	{	
		id = json.getString(JSON_ID);	
		if(json.has(JSON_TEXT))
			text = json.getString(JSON_TEXT); 
		else
			text = AppStrings.Text_Default_Sticker;
		
		imageType = json.getString(JSON_IMAGE_TYPE);
		
		// IDs longer than three characters are taken as full IDs and split for the path; shorter
		// ones are in-set IDs joined to the set ID given to the constructor.
		if(id.length() > 3)
			imageFilePath = StoragePaths.getSetPath(GetStickerSetID(id)) + GetStickerIDinSet(id);
		else
			imageFilePath = StoragePaths.getSetPath(stickerSetID) + id;
		
		if(json.has(JSON_IMAGE))
		{
			String base64Image = json.getString(JSON_IMAGE);		
			imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
		}
		
		// An audio type requires an "audio" value as well, or getString throws JSONException;
		// image and audio are both optional, and their byte arrays stay null when absent.
		if(json.has(JSON_AUDIO_TYPE))
		{
			audioType = json.getString(JSON_AUDIO_TYPE);
			String base64Audio = json.getString(JSON_AUDIO);		
			audioBytes = Base64.decode(base64Audio, Base64.DEFAULT);
		}
	}
	
	public byte[] GetSendBytes()
	{
		// Encodes with the platform default charset, and unlike GetID does not lower-case the ID.
		return id.toString().getBytes();
	}
	
	public void SetImageFilePath(String imageFilePath)
	{
		this.imageFilePath = imageFilePath;
	}
	
	public String GetID()
	{
		return id.toLowerCase();
	}
	
	public String GetText()
	{
		return text;
	}
	
	public String GetImageType()
	{
		return imageType;
	}
	
	public String GetImageFilePath()
	{
		return imageFilePath;
	}
	
	public byte[] GetImageBytes()
	{
		return imageBytes;
	}
	
	public int GetImageByteCount()
	{
		return imageBytes == null ? 0 : imageBytes.length;
	}
	
	public boolean WriteStickerToDb()
	{
		boolean existing = false;
		
		if(Strings.isNullOrEmpty(json.toString()))return false;
		else
		{
			String stickerIDinSet = id;
			// Same three-character rule as ParseJSON: a full ID is reduced to its in-set part for
			// the row key, and the method returns whatever AddOrUpdateSticker reports.
			if(id.length() > 3) stickerIDinSet = GetStickerIDinSet(id);
			existing = Session.AddOrUpdateSticker(stickerSetID, stickerIDinSet, json.toString());
		}
		return existing;
	}
	
	public static String GetStickerIDinSet(String stickerID)
	{	
		String stickerIDinSet = stickerID.substring(6, 9);
		return stickerIDinSet.toLowerCase();
	}
	
	public static String GetStickerSetID(String stickerID)
	{
		String stickerSetID = stickerID.substring(0, 6);
		return stickerSetID.toLowerCase();
	}
	
	public static String GetIDFromFilePath(String filePath) throws Exception
	{
		String sticketID ="";
		
		if(!Strings.isNullOrEmpty(filePath))
		{
			String[]parts = filePath.split("/");
			int lastIndex = parts.length - 1;
			// Rebuilds a full ID from the last two path segments, e.g. "/x/abc123/fff" gives
			// "abc123fff"; a null or empty path returns "", and a path without any "/" throws
			// ArrayIndexOutOfBoundsException.
			sticketID = parts[lastIndex - 1] + parts[lastIndex];
		}
		
		return sticketID;
	}
}
