/*
 * Runs one server sync in doInBackground and turns the reply into an internal status code, which
 * onProgressUpdate maps to a screen action: switching tabs, a login retry, an error dialog or a
 * voicemail download. A static flag guarded by a static lock lets only one sync run at a time
 * across all instances. The first argument picks the mode. onPostExecute then refreshes the
 * settings, conversations and messages screens after every run, including one that stopped early.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncall.layout.MessageConversationsFragmentActivity;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.layout.SettingsActivity;
import com.peltadex.android.horizoncall.network.ServerHub;

public class SyncTask extends AbstractServerRequestTask {
    
    //Constants
    public static final int MANUAL_DOWNLOAD = 1;
    /**
     * Pass one of these as the first argument. doInBackground tests params[0] with ==, so a sum
     * such as 5 matches none of them and takes the default branches.
     */
    public static final int DO_IN_BACKGROUND = 2;
    public static final int FORCE_SYNC = 4;
    
    /**
     * Status codes sent through publishProgress and matched in onProgressUpdate. Each selects one
     * screen action there.
     */
    protected static final int StatusShowPending      = 10001;
	protected static final int StatusManualDownload   = 10002;
	protected static final int StatusShowMessageOrNotify  = 10003;
	protected static final int StatusDoInBackground   = 10004;
	protected static final int StatusFailed           = 10006;

	protected static final int StatusTryLogin   = 10005;

	private static final String logTag = SyncTask.class.getName();
    
    /**
     * True while any instance is syncing. It is set under Lock and cleared in the finally block.
     */
    protected static boolean isRunning = false;
    
    private static Object Lock = new Object();
    
    //Constructor
    public SyncTask (Activity activity) {
        super(activity);
    }

    //doInBackground
    protected Integer doInBackground(Integer... params) {
    	Session.logMessage(logTag, "Entering Sync...");
    	
        // Checking and setting the flag under one lock stops two tasks that start together from
        // both seeing false.
        synchronized(Lock) {
            if (isRunning) {
                Session.logMessage(logTag, "SyncTask already running.");
                // This return comes before the try, so the finally below does not clear the flag
                // that belongs to the sync already running. No status is published.
                return 200;
            }
    
            isRunning = true;
        }
        
        try {
            Session.logMessage(logTag, "Staring Sync");
            String terminalId = Preferences.getString(Preference.TerminalID);
            Long billingId = Preferences.getLong(Preference.BillingID);
            boolean autoDownload = Preferences.getBoolean(Preference.AutoDownloadVoicemails);
            // Unless the sync is forced, a call with a mode argument checks the SendSyncPacket
            // preference and skips the server when it is off. For example, {MANUAL_DOWNLOAD} with
            // the preference off returns 200 and publishes nothing. A call with no arguments
            // always goes to the server.
            if (params.length > 0 && params[0] != FORCE_SYNC) {
            	boolean sendSyncPacket = Preferences.getBoolean(Preference.SendSyncPacket);
            	
            	if(!sendSyncPacket){
            		isRunning = false;
            		return 200;
            	}
            }
            int reply = Session.Server.GetUserNewsMobileGeneric(terminalId, billingId, false);
            
            
            //If result is success
            if (reply == 200) {
            	// A forced sync publishes the no-op status, so a 200 reply causes no screen action
            	// even when ServerHub reports a message.
            	if(params.length > 0 && params[0] == FORCE_SYNC){
            		  publishProgress(StatusDoInBackground); 
            		
            	} else if (ServerHub.userInfo.HasMessage()) {
            		// Both branches below end in a screen action. StatusShowMessageOrNotify
            		// downloads only if onProgressUpdate finds the preference on.
            		if (autoDownload) {
            			//Show message and apply auto download
                		publishProgress(StatusShowMessageOrNotify);
                    } else {
                    	//Show pending message
                    	publishProgress(StatusShowPending);
                    }
                } else {
                    // With no message, a manual download refreshes the messages list and its tab
                    // and a background sync stays silent. Any other call, including one with no
                    // arguments, publishes StatusShowMessageOrNotify.
                    if(params.length > 0 && params[0] == MANUAL_DOWNLOAD){
                        publishProgress(StatusManualDownload);
                    }else if(params.length > 0 && params[0] == DO_IN_BACKGROUND){
                    	publishProgress(StatusDoInBackground);
                    }else{
                        publishProgress(StatusShowMessageOrNotify);
                    }
                }
            } else if(reply == 23){
        		
        		publishProgress(StatusDoInBackground); 
            	
            }else if(reply == 9){
            	
            	//try logging in again
            	publishProgress(StatusTryLogin);
            
            }else{
        		// For any reply other than 200, 23 or 9, only a background sync avoids the failure
        		// dialog.
        		if(params.length > 0 && params[0] == DO_IN_BACKGROUND){
        			//ignore failures during background sync
        			publishProgress(StatusDoInBackground);
        		}else{
        			//failed
        			publishProgress(StatusFailed);
        		}
            }
        } catch (Exception ex) {
        	// Exceptions are logged and reported like a failed reply; the caller still gets 200.
        	Session.logMessage(logTag, "SyncTask exception", ex);
        	if(params.length > 0 && params[0] == DO_IN_BACKGROUND){
        		publishProgress(StatusDoInBackground);
        	}else{
        		publishProgress(StatusFailed);
        	}
        }
        finally{
        	// This clears the flag on every path that entered the try, including the early return
        	// and caught exceptions. Every return path yields 200, so the outcome is carried only
        	// by the progress codes.
        	isRunning = false;
        	
        	Session.logMessage("SyncTask", "Finished Sync.");
        }
        
        //Return 
        return 200;
    }
    
    //onProgressUpdate
    protected void onProgressUpdate(Integer... values)
    {
    	super.onProgressUpdate(values);
    	
        if(values[0] == StatusShowPending){
            // Pending messages switch to tab index 1 and open the conversations list.
            MainActivity.SwitchTab(1);
            MessageConversationsFragmentActivity.ShowConversationsFragment();
            SettingsActivity.UpdateScreen();
        }else if(values[0] == StatusTryLogin){
            SettingsActivity.TryLogin();
        }else if(values[0] == StatusManualDownload){
            MessagesActivity.UpdateScreen();
            MainActivity.SwitchTab(1);
        }else if(values[0] == StatusShowMessageOrNotify){
        	// The preference is read again here, so a change made after doInBackground read it
        	// takes effect. With it off, this status does nothing.
        	if (Preferences.getBoolean(Preference.AutoDownloadVoicemails)) {
        		DownloadTask downloader = new DownloadTask();
        		downloader.Execute();
        	}
        }else if(values[0] == StatusFailed){
        	MainActivity.ShowMessageWithOk(AppStrings.Error_Sync_Failed);
        }else if(values[0] == StatusDoInBackground){
           //do nothing
        	
        	
        }
    }
    
    //onPostExecute
    protected void onPostExecute(Integer result) {
        Session.logMessage("SyncTask", "onPostExecute() called.");
        super.onPostExecute(result);
        
        try {
            // Waits 200 ms, then refreshes three screens. An interrupted sleep or a failing
            // refresh is only logged.
            Thread.sleep(200);
            SettingsActivity.UpdateScreen();
            MessageConversationsFragment.UpdateScreen();
            MessagesActivity.UpdateScreen();
            

            
        } catch (Exception ex) {
            Session.logMessage("AsycTask", "Exception", ex);
        }
    }
    
  
}
