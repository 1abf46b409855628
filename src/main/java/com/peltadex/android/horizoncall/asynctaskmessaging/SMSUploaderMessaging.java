/*
 * Ties an SMS upload to a row in a ListView. The second constructor also hands a duration to the
 * uploader through AddDuration. UpdateRowView hides the row's sending progress bar, while the
 * reset and message hooks do nothing.
 */
package com.peltadex.android.horizoncall.asynctaskmessaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.uploader.SMSUploader;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;

import java.util.ArrayList;

public class SMSUploaderMessaging extends SMSUploader implements ListViewUpdater {
    
    /**
     * If this is null, DrawRow throws IllegalArgumentException from GetRowView instead of skipping
     * the row.
     */
    protected ListView listViewMessages;

    public SMSUploaderMessaging(Activity activity, ListView listViewMessages, long rowId, String phoneNumber, String message, String regId) {
        super(activity, rowId, phoneNumber, message, regId);
        
        this.listViewMessages = listViewMessages;
    }
    
    public SMSUploaderMessaging(Activity activity, ListView listViewMessages, long rowId, String phoneNumber, String message, String regId, int duration) {
        super(activity, rowId, phoneNumber, message, regId);
        
        this.listViewMessages = listViewMessages;
        AddDuration(duration);
    }
    
    public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex)
    {
       ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
       
       viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.GONE));
       
       // The index arguments are passed on, but ListViewHelper reads the visible range from the
       // list itself. A row scrolled off screen is left unchanged.
       ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibleIndex, viewProfiles);
    }
    
    public void ResetRowView()
    {
        //do nothing
    }
    
    public void UpdateMessage()
    {   
        //do nothing
    }
}
