/*
 * Requests one random GIF from the configured endpoint and shows it as the preview. sendRequest
 * assembles the URL in getEndpoint, logs it with the key masked, reads the body with fetchUrl and
 * passes it to the inherited parseResponse. parseJsonObject takes the id and the flat
 * fixed_width_downsampled_url field of data; an id not yet stored starts a GifDownloadTask with
 * position -1, whose completion calls loadGifPreview, so both branches end by loading the preview
 * for that id. Network errors are absorbed in fetchUrl, which shows the empty state.
 */
package com.peltadex.android.horizoncalllibrary.giphy;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphyRandomRequest extends JsonRequestTask {

	private final String logTag = GiphyRandomRequest.class.getName();
	
	public GiphyRandomRequest(Activity activity) {
		super(activity, false);
	}
	
	@Override
	protected int parseJsonArray(JSONArray ja) {
		return 0;
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		
		JSONObject data = jo.getJSONObject("data");
		String giphyId = data.getString("id");
		// Unlike the other requests, this URL is read directly from data rather than from a nested
		// images object.
		String fixed_width_downsampled_url = data.getString("fixed_width_downsampled_url");
		
		if (!StoragePaths.gifExists(giphyId))
			new GifDownloadTask(activity, giphyId, fixed_width_downsampled_url, -1).execute();
		else {
			// Load in preview from file
			MessagesActivity.loadGifPreview(giphyId);
		}
		
		return 0;
	}

	@Override
	public String fetchUrl(String url) throws IOException {
		
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setAllowUserInteraction(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestMethod("GET");
		
		conn.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		conn.setRequestProperty("Accept", "application/json");
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		     StringBuffer buffer = new StringBuffer();
		     String line = "";
	
		     while ((line = reader.readLine()) != null) {
		         buffer.append(line);
		     }
		     
		    return buffer.toString();
		    
		} catch (Exception e) {
			// Any failure while opening or reading is logged and the empty state shown; the method
			// then falls through to return null, which sendRequest still passes to parseResponse.
			Session.logDebug(logTag, "Exception in Giphy random data request: " + e);
			MessagesActivity.showEmptyState();
		} finally {
			// reader stays null if getInputStream failed, so only an opened reader is closed; a
			// close error is logged and does not replace the returned body.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Session.logDebug(logTag, "Exception closing Giphy random data reader: " + e);
				}
			}
			conn.disconnect();
		}
		
		return null;
		
	}

	@Override
	protected String getEndpoint() {
		String endpoint = activity.getResources().getString(StringRes.Giphy_Random_Endpoint);
		String apiKey = activity.getResources().getString(StringRes.Giphy_API_Key);
		String rating = activity.getResources().getString(StringRes.Giphy_Rating);
		
		// fmt=json is always sent and the rating, if any, is appended last, e.g. rating "g" gives
		// "...&fmt=json&rating=g".
		String urlParams = endpoint + "?api_key=" + apiKey + "&fmt=json";
		
		// Add rating unless it is empty or adult mode is on
		if (!rating.equals("") && Settings2.isEnabled(SettingKey.GiphyAdultMode) == false)
			urlParams = urlParams + "&rating=" + rating;
		
		return urlParams;
	}
	
	@Override
	protected int sendRequest() throws IOException, URISyntaxException, JSONException {

		// With no activity nothing is sent and 0 is returned, before getEndpoint reads any
		// resources.
		if (activity == null) {
			return 0;
		}
		
		String endpoint = getEndpoint();
		URI uri = new URI (endpoint);
		
		// The API key is masked in the log
		Session.logDebug(logTag, "Sending Giphy Random request: " + endpoint.replaceAll("api_key=[^&]*", "api_key=***"));
		
		String jsonArrayOrObject = fetchUrl(uri.toASCIIString());
		return parseResponse(jsonArrayOrObject);
				
	}
	

}
