/*
 * Runs a paged GIF search and starts preview downloads for each result not yet stored. getEndpoint
 * URL-encodes the query and adds the shared limit and this request's offset; sendRequest logs the
 * URL with the key masked, fetches the body and hands it to the inherited parseResponse.
 * parseJsonObject replaces Session.gifDownloaded with one flag per result, records the result ids
 * in order with setSearchGifIds, and either marks a stored result as done or starts a
 * GifDownloadTask with the result's index, so each download later sets its own flag. A network
 * error is absorbed in fetchUrl, which shows the empty state.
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphySearchRequest extends JsonRequestTask {

	private final String logTag = GiphySearchRequest.class.getName();
	private final String query;

	/**
	 * Static and public, so a change applies to every later search request; it is sent as the page
	 * size.
	 */
	public static int limit = 15;
	/**
	 * Per instance, so each request keeps the offset passed to its own constructor.
	 */
	private int offset = 0;

	public GiphySearchRequest(Activity activity, String query, int offset) {
		super(activity, false);
		this.query = query;
		this.offset = offset;
	}

	@Override
	protected int parseJsonArray(JSONArray ja) {
		return 0;
	}

	@Override
	protected int parseJsonObject(JSONObject jo) throws JSONException {

		JSONArray data = jo.getJSONArray("data");
		// Allocated before any download starts, so each GifDownloadTask's position indexes this
		// array; an empty data array gives zero flags, an empty id list and no refresh.
		Session.gifDownloaded = new boolean[data.length()];
		String[] ids = new String[data.length()];
		boolean refresh = false;

		for (int x=0; x < data.length(); x++) {

			JSONObject o = data.getJSONObject(x);

			String giphyId = o.getString("id");
			o = o.getJSONObject("images");
			// A result missing images or fixed_width_downsampled throws JSONException out of this
			// method, so setSearchGifIds is not called for that response.
			o = o.getJSONObject("fixed_width_downsampled");

			String fixedWidthDownsamplesUrl = o.getString("url");
			ids[x] = giphyId;

			if (!StoragePaths.gifExists(giphyId))
				new GifDownloadTask(activity, giphyId, fixedWidthDownsamplesUrl, x).execute();
			else {
				// Only a stored last result checks for completion here, e.g. three results all
				// stored set refresh at x = 2; while any result is still downloading,
				// GifDownloadTask refreshes the grid instead once allGifsDownloaded reports true.
				Session.gifDownloaded[x] = true;
				// Last element is already stored: refresh if every preview is ready
				if (x == data.length() - 1) {
					if (Session.allGifsDownloaded())
						refresh = true;
				}
			}

		}

		// Called whether or not a refresh happens below, and always before refreshGifGrid in this
		// method.
		MessagesActivity.setSearchGifIds(ids);

		if (refresh) {
			MessagesActivity.refreshGifGrid();
		}

		return 0;
	}

	@Override
	public String fetchUrl(String url) throws IOException {

		HttpURLConnection conn;
		URL u = new URL(url);
		conn = (HttpURLConnection) u.openConnection();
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
			Session.logDebug(logTag, "Exception in Giphy search data request: " + e);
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

		String endpoint = activity.getResources().getString(StringRes.Giphy_Search_Endpoint);
		String apiKey = activity.getResources().getString(StringRes.Giphy_API_Key);
		String rating = activity.getResources().getString(StringRes.Giphy_Rating);

		String query = this.query;
		try {
			// Encoding keeps spaces and symbols from breaking the query string, e.g. "cat dog"
			// becomes "cat+dog"; if encoding throws, the raw query is used.
			query = URLEncoder.encode(this.query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// With the default limit and offset 30 the tail reads "&q=cat+dog&limit=15&offset=30",
		// before any rating.
		String urlParams = endpoint + "?api_key=" + apiKey + "&fmt=json&q="+ query + "&limit=" + limit + "&offset=" + offset;

		// Add rating unless it is empty or adult mode is on
		if (!rating.equals("") && Settings2.isEnabled(SettingKey.GiphyAdultMode) == false)
			urlParams = urlParams + "&rating=" + rating;

		return urlParams;
	}

	@Override
	protected int sendRequest() throws IOException, URISyntaxException, JSONException {

			// No activity check comes first here, so getEndpoint reads the activity's resources
			// directly.
			String endpoint = getEndpoint();
			URI uri = new URI(endpoint);

			// The API key is masked in the log
			Session.logDebug(logTag, "Sending Giphy Search request: " + endpoint.replaceAll("api_key=[^&]*", "api_key=***"));

			String jsonArrayOrObject = fetchUrl(uri.toASCIIString());
			return parseResponse(jsonArrayOrObject);


	}

}
