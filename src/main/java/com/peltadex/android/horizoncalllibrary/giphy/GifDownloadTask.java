/*
 * Downloads one GIF's bytes over HTTP GET, saves them through StoragePaths, then notifies
 * MessagesActivity according to the position the task was built with. sendRequest rejects a blank
 * URL, otherwise passes the ASCII form of the URI to fetchUrl, which reads the whole body into
 * memory before saving. A non-negative position marks that slot of the shared
 * Session.gifDownloaded array and refreshes the grid once all slots are set; -1 loads a single
 * preview; any other negative value refreshes the activity. The JSON parse hooks do nothing, since
 * the response is raw image data.
 */
package com.peltadex.android.horizoncalllibrary.giphy;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class GifDownloadTask extends JsonRequestTask {

	private final String logTag = GifDownloadTask.class.getName();

	protected String gifId;
	protected String gifUrl;
	/**
	 * Index into Session.gifDownloaded for grid downloads, or a negative marker: -1 for a preview,
	 * any other negative value for a plain refresh.
	 */
	protected int position;

	public GifDownloadTask(Activity activity, String id, String url, int pos) {
		super(activity, false);
		this.gifId = id;
		this.gifUrl = url;
		this.position = pos;
	}

	@Override
	protected int parseJsonArray(JSONArray ja) {return 0;}

	@Override
	protected int parseJsonObject(JSONObject jo) {return 0;}

	@Override
	public String fetchUrl(String gifUrl) throws Exception {

		URL url = new URL(gifUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setAllowUserInteraction(false);
		conn.setInstanceFollowRedirects(true);
		conn.setRequestMethod("GET");

		conn.setRequestProperty("Accept-Language", Locale.getDefault().toString());

		// The header is -1 when absent or not numeric. It only sizes the initial buffer and is
		// passed on to saveGif, with the received byte count used when it is absent.
		int len = conn.getContentLength();

		InputStream in = null;
		try {
			in = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(in);
			// Math.max keeps the initial capacity at zero when len is -1; the buffer grows as
			// bytes are appended one at a time.
			ByteArrayBuffer baf = new ByteArrayBuffer(Math.max(len, 0));
			int current = 0;
			while((current = bis.read()) != -1){
				baf.append((byte)current);

			}

			// Store the image on the phone
			byte[] imageBytes = baf.toByteArray();
			// An empty body throws, which skips saving, the notifications and onDownloadFinished;
			// the stream is still closed and the exception leaves sendRequest.
			if (imageBytes.length <=0)
				throw new Exception("No bytes in response");

			StoragePaths.saveGif(activity, imageBytes, gifId, len >= 0 ? len : imageBytes.length);

			// Alert MessagesActivity that GIF preview has successfully been downloaded.
			if (position >= 0) {
				Session.gifDownloaded[position] = true;
				if (Session.allGifsDownloaded()) {
					MessagesActivity.refreshGifGrid();
				}
			} else if (position == -1) {
				// Download for GIF preview
				MessagesActivity.loadGifPreview(gifId);
			} else {
				// Default action is to refresh the MessagesActivity
				MessagesActivity.refreshOnUiThread();
			}



		} catch (OutOfMemoryError oome) {
			// Only memory exhaustion is caught here, so the download ends quietly,
			// onDownloadFinished still runs and "OK" is returned.
			Session.logError(logTag, "Failed to download Gif, not enough memory.", oome);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			conn.disconnect();
		}

        // Reached after a save or after an out-of-memory error, but not when any other exception
        // leaves the try block.
        StoragePaths.onDownloadFinished();

		return "OK";
	}

	@Override
	protected String getEndpoint() {
		return gifUrl;
	}

	@Override
	protected int sendRequest() throws Exception {

		if (activity == null)
			return 0;

		String endpoint = getEndpoint();
		// Spaces are stripped before the empty test, so "   " counts as blank: the preview is
		// loaded with null and 500 is returned without any network call.
		if (endpoint == null || endpoint.replaceAll(" ", "").equals("")){
			MessagesActivity.loadGifPreview(null);
			return 500;
		}

		URI uri    = new URI(endpoint);

		Session.logDebug(logTag, "Sending GIF request: " + endpoint);
		fetchUrl(uri.toASCIIString());
		// 200 only means fetchUrl returned; failures reach the caller as exceptions.
		return 200;
	}

}
