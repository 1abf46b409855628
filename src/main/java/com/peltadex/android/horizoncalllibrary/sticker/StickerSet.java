/*
 * Holds one sticker set's store data. A set is built either from separate fields, which toJson
 * serializes into json, or from a server JSON object, whose text is kept as json as received.
 * Session stores that json with the set id and owned flag. Sets sort newest first by creation date
 * through compareTo.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

import com.peltadex.android.horizoncalllibrary.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSet implements Comparable {

	protected boolean owned = false;
	protected String setId;
	protected String name;
	protected String description;
	protected String titleGraphicId;
	protected String tabGraphicId;
	protected int rank;
	protected String dateCreated;
	protected String dateUpdated;
	protected String termsAndConditions;
	protected double previousPrice;
	protected String category;
	protected String price;
	protected String currencySymbol;
	protected String currencyCode;
	protected int stickerCount;
	/**
	 * The text form handed to Session; it is null if toJson failed in the field constructor.
	 */
	protected String json;

	public StickerSet(String setId, String name, String description,
			String titleGraphicId, String tabGraphicId, int rank, String dateCreated,
			String dateUpdated, String tandc, double previousPrice, String category,
			String price, String currencySymbol, String currencyCode, boolean owned) {
		this.setId = setId;
		this.name = name;
		this.description = description;
		this.titleGraphicId = titleGraphicId;
		this.tabGraphicId = tabGraphicId;
		this.rank = rank;
		this.dateCreated = dateCreated;
		this.dateUpdated = dateUpdated;
		this.termsAndConditions = tandc;
		this.previousPrice = previousPrice;
		this.category = category;
		this.price = price;
		this.currencySymbol = currencySymbol;
		this.currencyCode = currencyCode;
		this.owned = owned;

		try {
			json = toJson();
		} catch (JSONException e) {
			// On failure the error is logged and json stays null instead of the constructor
			// throwing.
			Session.logError("StickerSet", "Error generating JSON", e);
		}
	}

	public StickerSet(JSONObject jo) throws JSONException {

		// The raw text is kept before any field is normalized, so it still holds the original
		// graphic ids and any stickers array.
		this.json = jo.toString();

		setId = jo.getString("setid");
		name = jo.getString("setname");
		description = jo.getString("description");
		titleGraphicId = jo.getString("titlegraphicid");
		// The set id is removed case-sensitively and the rest is then lowercased: setid "AB12CD"
		// with "AB12CD0A1" gives "0a1". The field constructor stores graphic ids unchanged.
		if (titleGraphicId.contains(setId)) {
			titleGraphicId = titleGraphicId.replace(setId, "");
		}
		titleGraphicId = titleGraphicId.toLowerCase();
		if (jo.has("tabgraphicid")) {
			tabGraphicId = jo.getString("tabgraphicid");
			if (tabGraphicId != null) {
				if (tabGraphicId.contains(setId)) {
					tabGraphicId = tabGraphicId.replace(setId, "");
				}
				tabGraphicId = tabGraphicId.toLowerCase();
			}
		} else {
			// Without a tab graphic id the set falls back to "fff".
			tabGraphicId = "fff";
		}
		rank = jo.getInt("rank");
		dateCreated = jo.getString("datecreated");
		dateUpdated = jo.getString("dateupdated");
		termsAndConditions = jo.getString("tandc");
		previousPrice = jo.getDouble("previousprice");
		category = jo.getString("category");
		price = jo.getString("price");
		currencySymbol = jo.getString("currencysymbol");
		currencyCode = jo.getString("currencycode");
		// Only an owned value whose string form is "1" counts as owned; "0" or "true" give false.
		owned = "1".equals(jo.getString("owned"));

		if (jo.has("stickers")) {
			JSONArray ja = jo.getJSONArray("stickers");
			// stickerCount stays 0 when there is no stickers array, and also in the field
			// constructor.
			stickerCount = ja.length();
		}
	}
	
	public int compareDates(StickerSet stickerSet) {
		int result = 0;

		// Two parseable dates compare normally. A null date, or a string that doesn't match
		// day/month/year with milliseconds, leaves 0, so such sets count as equal.
		if ((dateCreated != null) && (stickerSet.getDateCreated() != null)) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

			try {

				Date date1 = formatter.parse(dateCreated);
				Date date2 = formatter.parse(stickerSet.getDateCreated());

				// If this set was created later than the other, compareTo gives 1, which the
				// negation turns into -1, so this set sorts first.
				result = date1.compareTo(date2);
				
			} catch (ParseException e) {
			}
		}

		/*
		 * Reverse the order for most current first.
		 */
		result *= -1;
		
		return result;
	}

	/**
	 * Writes the same keys the JSON constructor reads except stickers, with owned as a boolean and
	 * the graphic ids as stored.
	 */
	protected String toJson() throws JSONException {

		JSONObject jo = new JSONObject();

		jo.put("setid", setId);
		jo.put("setname", name);
		jo.put("description", description);
		jo.put("titlegraphicid", titleGraphicId);
		jo.put("tabgraphicid", tabGraphicId);
		jo.put("rank", rank);
		jo.put("datecreated", dateCreated);
		jo.put("dateupdated", dateUpdated);
		jo.put("tandc", termsAndConditions);
		jo.put("previousprice", previousPrice);
		jo.put("category", category);
		jo.put("price", price);
		jo.put("currencysymbol", currencySymbol);
		jo.put("currencycode", currencyCode);
		jo.put("owned", owned);

		return jo.toString();

	}

	public String getSetId() {
		return setId;
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException when compared with anything other than a StickerSet.
		StickerSet stickerSet = (StickerSet)another;

		return compareDates(stickerSet);
	}

	public String getTitleGraphicId() {
		return titleGraphicId;
	}



	public String getTabGraphicId() {
		return tabGraphicId;
	}
	public String getDateCreated() {
		return dateCreated;
	}

	public String getDateUpdated() {
		return dateUpdated;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public int getStickerCount() {
		return stickerCount;
	}

	public boolean isOwned() {
		return owned;
	}

	public String getJson() {
		return json;
	}

	/**
	 * getId, getCurrency and getDate return the same values as getSetId, getCurrencySymbol and
	 * getDateCreated.
	 */
	public String getId() {
		return setId;
	}

	public String getCurrency() {
		return currencySymbol;
	}

	public String getDate() {
		return dateCreated;
	}

	/** The set's title graphic, shown in its store row. */
	public String getPreviewName() {
		return titleGraphicId;
	}

	/** The set's tab graphic. */
	public String getThumbnailName() {
		return tabGraphicId;
	}

	/** The set's tab icon in the sticker panel, its tab graphic. */
	public String getIconName() {
		return tabGraphicId;
	}

	/** The sticker that is the set's tab icon, left out of the set's sticker grid. */
	public String getIconStickerId() {
		return tabGraphicId;
	}
}
