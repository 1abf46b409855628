package com.peltadex.android.horizoncalllibrary.ResponseReader;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON body to a URL and returns the reply body, read in the given encoding. A failed
 * request gives "", which the caller's JSON parsing rejects.
 */
public class HttpPostClient
{
	private static final String TAG = HttpPostClient.class.getName();

	public String post(String url, String body, String encoding)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=" + encoding);
			conn.setRequestProperty("Accept", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(encoding));
			out.close();

			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in != null)
			{
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
					reply.write(buffer, 0, n);
				in.close();
			}
			return reply.toString(encoding);
		}
		catch (Exception e)
		{
			Session.logError(TAG, "POST to " + url + " failed", e);
			return "";
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
