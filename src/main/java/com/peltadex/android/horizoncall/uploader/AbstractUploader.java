/*
 * Base for asynchronous message uploads. The constructor records the target row and the
 * destination, and stamps that conversation's latest-message date with the current GMT time. A
 * subclass's background work returns an integer status code. onPostExecute maps that code to a
 * stored message status and a dialog, then refreshes the messages and settings screens. The
 * activity is held through a weak reference, so a pending upload does not keep it from being
 * collected.
 */
package com.peltadex.android.horizoncall.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.layout.SettingsActivity;
import com.peltadex.android.horizoncall.support.Convert;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public abstract class AbstractUploader<Params, Progress, Result> extends AbstractAsyncTask<Void, String, Integer>
{
	public static final int MEGABYTE = 1024*1024;
	
	public static final int MAX_UPLOAD_MESSAGE_BYTES = 512*1024;
	/**
	 * Kept as a byte and compared against the unboxed Integer result, so -120 matches;
	 * doInBackground casts it to int when returning it.
	 */
	protected byte ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE = -120;
	protected static int ERROR_OUT_OF_MEMORY = -121;
	
	//Attributes
	protected String destinationExt;
	protected long rowId;
	protected String message;
	protected String from;
	protected boolean isRunning;

	protected final WeakReference<Activity> weakActivity;

	public AbstractUploader(Activity activity, long rowId, String destinationExt, String message, String from)
	{
		this.weakActivity = new WeakReference<Activity>(activity);
		this.rowId = rowId;
		this.destinationExt = destinationExt;
		this.message = message;
		this.from = from;
		// Runs at construction, so the conversation date is stamped when the uploader is created,
		// before any upload is tried or succeeds.
		UpdateConversationLastActive(destinationExt);
	}

	protected void UpdateConversationLastActive(String ext)
	{
		long conversationId = Session.GetConversationId(ext);
		Calendar calendar = Calendar.getInstance();
		String text = Convert.GetGMTString(calendar);
		Session.UpdateChatLatestMessageDate(conversationId, text);
	}
    
	@Override
    protected void onPostExecute(Integer errorCode)
    {
    	// Server codes 200 and 201 both count as success; every other value, including the local
    	// negative codes, is an error.
    	if(errorCode != 200 && errorCode != 201)
    	{
    		// Not-an-app-user (-5), oversize (-120) and out-of-credit (-4 or 23) set row status 6.
    		// Every other error, such as no connection, expired session or out of memory, sets
    		// status 4.
    		if(errorCode == -5 || errorCode == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE || errorCode == -4 || errorCode == 23)
    			Session.UpdateMessageStatus(rowId, 6);
    		else
    			Session.UpdateMessageStatus(rowId, 4);
    		
    		if(errorCode == -4 || errorCode == 23)
			{
    			MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_Out_Of_Credit);
			}
    		else if(errorCode == 9)
    		{
				MainActivity.HandleSessionExpired(weakActivity.get());
    		}
    		else if(errorCode == -2)
    		{
    			MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_No_Connection);
    		}
    		else if(errorCode == -5)
			{
    			MainActivity.ShowMessageWithInvite(weakActivity.get(), destinationExt);
			}
    		else if(errorCode == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE)
    		{
    			// Integer division shows the limit in whole units. For example, 524288 bytes gives
    			// " (512kB)", while 1572864 bytes reaches a megabyte and gives " (1MB)".
    			int maxUploadSize = Preferences.getInt(Preference.MaxUploadMessageBytes);
    			String extra = "";
    			if(maxUploadSize < MEGABYTE)
    			{
    				extra = " ("+(maxUploadSize/1024)+"kB"+")";
    			}
    			else
    			{
    				extra = " ("+((maxUploadSize/MEGABYTE))+"MB"+")";
    			}
    			MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_Exceeded_Max_Upload_File_Size+extra);
    		}
			else if(errorCode == ERROR_OUT_OF_MEMORY)
    		{
				MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_Exceeded_Max_Upload_File_Size);
    		}
			else if(errorCode == 6)
    		{
    			MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_Upload_Failed);
    		}
			else
			{
    			MainActivity.ShowMessageWithOk(weakActivity.get(), "Unexpected Error");
			}
			
    	}
    	else
    	{
			// On success the row gets status 0 and loses its new flag, and the call manager's
			// last-active time is updated.
			Session.UpdateMessageStatus(rowId, 0);
			Session.UpdateMessageIsNew(rowId, false);
			CallManager.UpdateLastActive();
    	}
		
		// Both screens refresh after every result, success or failure.
		MessagesActivity.UpdateScreen();
    	SettingsActivity.UpdateScreen();
    }
    
	public boolean IsRunning()
	{
		return isRunning;
	}
	
	/**
	 * Only clears the flag that IsRunning reports; it does not cancel the background work.
	 */
	public void Stop()
	{	
		isRunning = false;
	}
}
