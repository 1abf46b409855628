/*
 * Looks up one GIF by id through the configured endpoint and, if it is not already stored, starts
 * a GifDownloadTask for its fixed-width image. sendRequest builds the URL from string resources
 * and the id, logs it with the key masked, fetches the JSON text with fetchUrl and hands it to the
 * inherited parseResponse. parseJsonObject reads data.images.fixed_width.url, and a missing key
 * throws JSONException. Both outcomes end in refreshOnUiThread, either directly or after the
 * download.
 */
package com.peltadex.android.horizoncalllibrary.giphy;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.Session;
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

public class GiphyByIdRequest extends JsonRequestTask {

	private final String logTag = GiphyByIdRequest.class.getName();

	/**
	 * Per instance, so each request keeps the id it was constructed with.
	 */
	private String giphyId;
	
	public GiphyByIdRequest(Activity activity, String numid) {
		super(activity, false);
		giphyId = numid;
	}
	
	@Override
	protected int parseJsonArray(JSONArray ja) {
		return 0;
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		
		JSONObject data = jo.getJSONObject("data");
		JSONObject images = data.getJSONObject("images");
		JSONObject fixed_width = images.getJSONObject("fixed_width");
		String fixed_width_url = fixed_width.getString("url");
		
		// Position -2 falls into GifDownloadTask's default branch, so a fresh download ends with
		// the same refresh as the stored case.
		if (!StoragePaths.gifExists(giphyId))
			new GifDownloadTask(activity, giphyId, fixed_width_url, -2).execute();
		else
			MessagesActivity.refreshOnUiThread();
		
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
		
		// Lines are joined without separators; line breaks between JSON tokens are only
		// whitespace, so the parsed result is unchanged.
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	     StringBuffer buffer = new StringBuffer();
	     String line = "";

	     try {
	         while ((line = reader.readLine()) != null) {
	             buffer.append(line);
	         }
	     } finally {
	         // Closing and disconnecting run even when reading fails; the IOException still
	         // propagates to sendRequest.
	         reader.close();
	         conn.disconnect();
	     }
	     
	    return buffer.toString();

	}

	@Override
	protected String getEndpoint() {

		String endpoint = activity.getResources().getString(StringRes.Giphy_Endpoint);
		String apiKey = activity.getResources().getString(StringRes.Giphy_API_Key);
		
		// The id is appended directly after the endpoint with no separator added, e.g. id "abc"
		// gives endpoint + "abc?api_key=" + key.
		String urlParams = endpoint + giphyId + "?api_key=" + apiKey;
		
		return urlParams;
	}
	
	@Override
	protected int sendRequest() throws IOException, URISyntaxException, JSONException {

		if (activity == null) {
			return 0;
		}

		String endpoint = getEndpoint();
		URI uri = new URI (endpoint);
		
		// The API key is masked in the log
		Session.logDebug(logTag, "Sending GiphyById request: " + endpoint.replaceAll("api_key=[^&]*", "api_key=***"));
		
		// The logged form masks everything after api_key= up to the next &, so "api_key=k1&x=y"
		// logs as "api_key=***&x=y"; fetch errors propagate with no fallback here.
		String jsonArrayOrObject = fetchUrl(uri.toASCIIString());
		return parseResponse(jsonArrayOrObject);
				
	}
	

}
