package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.tasks.JsonRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sticker GETs of the JSON API under their older names: CreateURL gives the path after the
 * media server (CreateBaseURL, the job path, "/signature/" and GetSignature over the path so
 * far, then the verb); the reply goes to ParseJSONArray.
 */
public abstract class AbstractRESTfulGetTask extends JsonRequestTask
{
	public AbstractRESTfulGetTask(Activity activity, boolean showProgress)
	{
		super(activity, showProgress);
	}

	protected abstract String CreateURL();

	protected abstract int ParseJSONArray(JSONArray response) throws JSONException;

	protected abstract int ParseJSONArray(JSONObject response) throws JSONException;

	protected String CreateBaseURL()
	{
		return buildRequestPath();
	}

	protected String GetSignature(String path)
	{
		return signRequest(path);
	}

	@Override
	protected String getEndpoint()
	{
		return CreateURL();
	}

	@Override
	protected int parseJsonArray(JSONArray response) throws JSONException
	{
		return ParseJSONArray(response);
	}

	@Override
	protected int parseJsonObject(JSONObject response) throws JSONException
	{
		return ParseJSONArray(response);
	}
}
