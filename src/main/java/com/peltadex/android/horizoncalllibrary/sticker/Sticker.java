/*
 * Models one sticker whose full id is a six-character set prefix followed by a three-character
 * suffix. A sticker is built from an id alone, from parts (which builds its JSON), or from a
 * server JSON object (which parses it and decodes any Base64 image). save then hands that JSON to
 * Session under the set id and suffix.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker {

	protected JSONObject json;
	protected String url;
	protected String setId;
	protected String id;
	protected String suffix;
	protected String altText;
	protected String imageType;
	protected String imageKey;
	protected byte[] imageData;

	public Sticker(String stickerId) {

		this.id = stickerId;

		// Both helpers use substring, so an id shorter than nine characters throws
		// StringIndexOutOfBoundsException.
		this.suffix = getSuffix(id);
		this.setId = getSetIdPrefix(id);

	}
	
	public Sticker(String setId, String suffix, String imageType, String imageData) throws JSONException {

		this.setId = setId.toLowerCase();
		this.suffix = suffix;
		this.id = this.setId + this.suffix;
		this.imageType = imageType;
		// With setId "AB12CD" and suffix "00a", id is "ab12cd00a" and imageKey is the set path for
		// "AB12CD" followed by "00a".
		this.imageKey = StoragePaths.getSetPath(setId) + getSuffix(id);
		// The fourth argument is stored as the alt text and no image bytes are set, so
		// getImageSize returns 0.
		this.altText = imageData;
		
		buildJson(this.id, imageType, altText);

	}


	public Sticker(String setId, JSONObject jo) throws JSONException {

		this.setId = setId.toLowerCase();
		this.json = jo;

		parseJson(jo);

	}
	
	public Sticker(String setId, String json) throws JSONException {

		this.setId = setId.toLowerCase();
		this.json = new JSONObject(json);

		parseJson(this.json);

	}

	/*
	 * Characters 6 to 8 of the id are the suffix
	 */
	public static String getSuffix(String stickerId) {

		return stickerId.substring(6, 9).toLowerCase();
	}

	public static String getSetIdPrefix(String stickerId) {

		return stickerId.substring(0, 6).toLowerCase();
	}

	public static String lastTwoSegments(String url) {

		String result = "";

		if (StringUtils.isEmpty(url) == false) {
			// split drops trailing empty strings, so "a/ab12cd/00a" gives "ab12cd00a"; a string
			// with no slash gives one part, and parts[index - 1] then throws
			// ArrayIndexOutOfBoundsException.
			String[] parts = url.split("/");
			int index = parts.length - 1;
			result = parts[index - 1] + parts[index];
		}
		return result;
	}
	
	/*
	 * {
	"id":"",
	"alttext":"test 1234",
	"imagetype":"transparent",
	}
	 */

	protected void buildJson(String id, String imageType, String alttext) throws JSONException {

		json = new JSONObject();	
		json.put("id", id.toLowerCase());
		json.put("alttext", alttext);
		json.put("imagetype", imageType);
	}
	protected void parseJson(JSONObject jo) throws JSONException {

		// id and imagetype are required, and getString throws JSONException when either is
		// missing; only alttext falls back to a default.
		id = jo.getString("id");

		if (jo.has("alttext")) {
			altText = jo.getString("alttext");
		} else {
			altText = Strings.defaultStickerAltText;
		}
		imageType = jo.getString("imagetype");

		// Ids longer than three characters are taken as full ids and keyed by their own prefix;
		// shorter ids are bare suffixes under the constructor's set id.
		if (id.length() > 3) {
			imageKey = StoragePaths.getSetPath(getSetIdPrefix(id)) + getSuffix(id);
		} else {
			imageKey = StoragePaths.getSetPath(setId) + id;
		}
		
		if (jo.has("image")) {
			String base64Image = jo.getString("image");
			
			try {
				imageData = Base64.decode(base64Image, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				imageData = null;
			}
		}
		
		if (jo.has("url")) {
			url = jo.getString("url");
		}

	}

	public byte[] getIdBytes() {
		// getBytes encodes with the platform default charset.
		return id.toString().getBytes();
	}

	public String getId() {
		return id.toLowerCase();
	}

	public String getAltText() {
		return altText;
	}

	public String getImageKey() {
		return imageKey;
	}

	/** The image's path; its last two segments give the sticker id (see lastTwoSegments). */
	public String getMediaUrl() {
		return imageKey;
	}

	public String getFileName() {
		return new File(imageKey).getName();
	}
	
	public byte[] getImageBytes() {
		return imageData;
	}
	
	public int getImageSize() {
		if (imageData == null) {
			return 0;
		} else {
			return imageData.length;
		}
	}
	

	public boolean save() {
		boolean result = false;

		// Nothing is saved and false is returned when no JSON was built or parsed, as with the
		// id-only constructor.
		if (json == null || StringUtils.isEmpty(json.toString())) {
			result = false;
		} else {

			String stickerId;
			
			if (id.length() > 3) {
				stickerId = getSuffix(id);
			} else {
				stickerId = id;
			}

			result = Session.saveSticker(setId, stickerId, json.toString());
			
		}

		return result;
	}

}
