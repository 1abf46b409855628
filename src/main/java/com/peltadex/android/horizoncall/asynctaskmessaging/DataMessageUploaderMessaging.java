/*
 * Adds row-level feedback to a data-message upload shown in a ListView. Before the upload it shows
 * the row's sending progress bar and hides linearLayoutSendMessage. Afterwards it hides the bar
 * and shows that layout again unless the status is 200 or 201. A 200 also writes status 0 for the
 * row through Session. With no list attached, both stages refresh the whole MessagesActivity
 * screen instead. The visible range is captured at construction and passed to ListViewHelper.
 */
package com.peltadex.android.horizoncall.asynctaskmessaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;

import java.util.ArrayList;

public class DataMessageUploaderMessaging extends DataMessageUploader implements ListViewUpdater {
    protected ListView listViewMessages;
    protected MessagesActivity messagesFragment;
    
    /**
     * These hold the visible positions captured when the task is built. They stay 0 with the
     * three-argument constructor.
     */
    protected int first;
    protected int last;
    
    /**
     * This leaves listViewMessages null, so both the pre and post steps refresh the whole messages
     * screen.
     */
    public DataMessageUploaderMessaging(Activity activity, long rowId, DbMessage smsMessage) {
        super(activity, rowId, smsMessage);
    }
    
    public DataMessageUploaderMessaging(
            Activity activity,
            ListView listViewMessages,
            long rowId,
            String terminalId,
            String conversationId,
            byte flags,
            String filePath,
            String to) {
        super(activity, rowId, terminalId, conversationId, flags, filePath, to);
        
        this.listViewMessages = listViewMessages;
        
        // The list is dereferenced without a check, so this constructor needs a non-null ListView.
        first = listViewMessages.getFirstVisiblePosition();
        last = listViewMessages.getLastVisiblePosition();
    }
    
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listViewMessages != null) {
            UpdateRowView(first, last);
        } else {
            MessagesActivity.UpdateScreen();
        }
    }
    
    @Override
    public void UpdateMessage() {
        
    }
    
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        
        if (status == 200) {
            // Only 200 resets the stored status. 201 hides the send layout but leaves the stored
            // status alone.
            Session.UpdateMessageStatus(rowId, 0);
        }
        
        if (this.listViewMessages != null) {
            ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
            viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.GONE));
            // For example, status 500 makes the layout VISIBLE, while 200 or 201 makes it GONE.
            viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, (status == 200 || status == 201) ? View.GONE : View.VISIBLE));
            ListViewHelper.DrawRow(rowId, listViewMessages, first, last, viewProfiles);
        } else {
            MessagesActivity.UpdateScreen();
        }
        
        
    }
    
    public void ResetRowView() {
       
    }

 

    public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex) {
       ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
       

       viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.VISIBLE));
       viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
       
       ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibleIndex, viewProfiles);
    }
}
