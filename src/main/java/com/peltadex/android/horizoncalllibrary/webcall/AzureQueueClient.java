package com.peltadex.android.horizoncalllibrary.webcall;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts messages for the web companion on a storage queue over HTTP. The companion's QR code names
 * two queues: the app sends on the first and the web page on the second. Each message is POSTed to
 * <webcall_queue_endpoint>/<queue>/messages as {"label": ..., "body": ...}; any answer but 2xx is
 * a QueueException.
 */
public class AzureQueueClient {

	protected final String endpoint;
	protected final String sendQueue;
	protected final String receiveQueue;
	protected HttpURLConnection connection;

	public AzureQueueClient(String sendQueue, String receiveQueue) {
		this.endpoint = Session.getContext().getString(R.string.webcall_queue_endpoint);
		this.sendQueue = sendQueue.trim();
		this.receiveQueue = receiveQueue.trim();
	}

	public String getSendQueue() {
		return sendQueue;
	}

	public void sendMessage(String label, String json) throws QueueException {
		int responseCode;
		try {
			byte[] body = new JSONObject().put("label", label).put("body", json).toString().getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(endpoint + "/" + sendQueue + "/messages").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			responseCode = connection.getResponseCode();
			drainResponse(connection, responseCode);
		} catch (IOException e) {
			throw new QueueException("Unable to reach queue " + sendQueue, e);
		} catch (JSONException e) {
			throw new QueueException("Unable to build message " + label, e);
		}
		if (responseCode / 100 != 2) {
			throw new QueueException("Queue " + sendQueue + " answered " + responseCode);
		}
	}

	private static void drainResponse(HttpURLConnection conn, int code) {
		InputStream in = null;
		try {
			in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1) {
				}
			}
		} catch (IOException e) {
			// nothing more to read
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}

	/**
	 * Done with the endpoint for now: closes the connection of the last message sent.
	 */
	public void complete() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
