package com.peltadex.android.horizoncalllibrary.messaging;

import android.app.Activity;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.upload.SmsUploader;

/**
 * An SMS from the conversation screen, sent as SmsUploader sends it (parts SMS long); once the
 * result is handled the rows in view are redrawn with the message's new status.
 */
public class SmsMessageTask extends SmsUploader
{
	private static final String TAG = SmsMessageTask.class.getName();

	protected final ListView listView;
	protected final int parts;

	public SmsMessageTask(Activity activity, ListView listView, long rowId, String number, String text,
			String conversationId, int parts)
	{
		super(activity, rowId, number, text, conversationId);
		this.listView = listView;
		this.parts = parts;
	}

	@Override
	protected void handleResult(Integer result)
	{
		Session.logDebug(TAG, "SMS to " + phoneNumber + " in " + parts + " parts: " + result);
		super.handleResult(result);
		if (listView != null)
			listView.invalidateViews();
	}
}
