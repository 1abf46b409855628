/*
 * Adds a file path and a message type byte to the uploader base. The DbMessage constructor fills
 * them from the stored message's reference and type, and takes the sender from its second
 * reference. The other constructor leaves both for a subclass to set.
 */
package com.peltadex.android.horizoncall.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncall.messaging.DbMessage;

public abstract class AbstractFileUploader<Params, Progress, Result> extends AbstractUploader<Params, Progress, Integer>
{
	protected String filePath;
	protected byte type;

    
	public AbstractFileUploader(Activity activity, long rowId, String number, String message, String from)
	{
		super(activity, rowId, number, message, from);
	}
		
	public AbstractFileUploader(Activity activity, long rowId, DbMessage message)
	{
		super(activity, rowId, message.GetNumber(), message.GetMessage(), message.GetReference2());
		
		type = message.GetType();
		filePath = message.GetReference();
		
	}

}
