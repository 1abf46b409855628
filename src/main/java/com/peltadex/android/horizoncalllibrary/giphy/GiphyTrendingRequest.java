/*
 * Fetches the trending GIF list and starts preview downloads for each entry not yet stored.
 * getEndpoint builds the URL with the shared limit and an optional rating; sendRequest logs it
 * with the key masked, reads the body with fetchUrl and passes it to the inherited parseResponse.
 * parseJsonObject resets Session.gifDownloaded to one flag per entry, publishes the ids with
 * setTrendingGifIds, and marks stored entries or starts a GifDownloadTask with the entry index,
 * whose completion sets that flag and refreshes the grid when allGifsDownloaded reports true.
 * Failed fetches are logged and show the empty state.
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

public class GiphyTrendingRequest extends JsonRequestTask {

	private final String logTag = GiphyTrendingRequest.class.getName();
	
	/**
	 * Shared by all instances and sent as the page size; unlike search, no offset parameter is
	 * sent.
	 */
	public static int limit = 15;
	
	public GiphyTrendingRequest(Activity activity) {
		super(activity, false);
	}
	
	@Override
	protected int parseJsonArray(JSONArray ja) {
		return 0;
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {
		
		JSONArray data = jo.getJSONArray("data");
		// Replacing the array drops the flags of any earlier list; GifDownloadTask reads
		// Session.gifDownloaded when it finishes, so it writes into whichever array is current
		// then.
		Session.gifDownloaded = new boolean[data.length()];
		String[] ids = new String[data.length()];
		boolean refresh = false;
		
		for (int x=0; x < data.length(); x++) {
			
			JSONObject o = data.getJSONObject(x);
			
			String giphyId = o.getString("id");
			o = o.getJSONObject("images");
			// A missing images or fixed_width_downsampled object throws JSONException, leaving
			// setTrendingGifIds uncalled for this response.
			o = o.getJSONObject("fixed_width_downsampled");
			
			String fixed_width_downsampled_url = o.getString("url");
			ids[x] = giphyId;
			
			if (!StoragePaths.gifExists(giphyId))
				new GifDownloadTask(activity, giphyId, fixed_width_downsampled_url, x).execute();
			else {
				// Worked case: five entries with only entry 4 stored set just that flag;
				// allGifsDownloaded is false, so the four downloads trigger the grid refresh
				// through GifDownloadTask.
				Session.gifDownloaded[x] = true;
				// Last element is already stored: refresh if every preview is ready
				if (x == data.length() - 1) {
					if (Session.allGifsDownloaded())
						refresh = true;
				}
			}
			
		}
		
		MessagesActivity.setTrendingGifIds(ids);
		
		if (refresh) {
			MessagesActivity.refreshGifGrid();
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
			// Any failure while opening or reading ends here; null is returned after the finally
			// block closes what was opened.
			Session.logDebug(logTag, "Exception in Giphy trending data request: " + e);
			MessagesActivity.showEmptyState();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
			conn.disconnect();
		}
		
		return null;

	}

	@Override
	protected String getEndpoint() {

		String endpoint = activity.getResources().getString(StringRes.Giphy_Trending_Endpoint);
		String apiKey = activity.getResources().getString(StringRes.Giphy_API_Key);
		String rating = activity.getResources().getString(StringRes.Giphy_Rating);
		
		// The limit is read at call time, e.g. "&fmt=json&limit=15" with the default, and the
		// rating, if added, comes after it.
		String urlParams = endpoint + "?api_key=" + apiKey + "&fmt=json&limit=" + limit ;
		
		// Add rating unless it is empty or adult mode is on
		if (!rating.equals("") && Settings2.isEnabled(SettingKey.GiphyAdultMode) == false)
			urlParams = urlParams + "&rating=" + rating;
		
		return urlParams;
	}
	
	@Override
	protected int sendRequest() throws IOException, URISyntaxException, JSONException {

		// With no activity nothing is sent and 0 is returned, before getEndpoint reads the
		// resources it needs.
		if (activity == null) {
			return 0;
		}

		String endpoint = getEndpoint();
		URI uri = new URI (endpoint);
		
		// The API key is masked in the log
		Session.logDebug(logTag, "Sending Giphy Trending request: " + endpoint.replaceAll("api_key=[^&]*", "api_key=***"));
		
		String jsonArrayOrObject = fetchUrl(uri.toASCIIString());
		return parseResponse(jsonArrayOrObject);
				
	}
	

}
