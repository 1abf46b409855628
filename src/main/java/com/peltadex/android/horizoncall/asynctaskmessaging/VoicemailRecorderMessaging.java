/*
 * Drives the ListView row of a voicemail being recorded. onPreExecute saves the row's message text
 * if the row is visible, then shows the recording icon and hides the send layout. ResetRowView
 * brings back the voicemail icon, the send layout and the saved text, and hides the play time and
 * playback bar. onPostExecute refreshes the whole messages screen. The visible range is captured
 * at construction and can be replaced through SetView.
 */
package com.peltadex.android.horizoncall.asynctaskmessaging;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.voicemail.VoicemailRecorder;

import java.util.ArrayList;

public class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater {
    
    protected ListView listViewMessages;
    /**
     * This holds the text saved in onPreExecute for ResetRowView to restore. It stays null if the
     * row was off screen then.
     */
    protected String textValue;
    
    protected int first;
    protected int last;
    
    public VoicemailRecorderMessaging(ListView listViewMessages, long rowId, String filename) {
        super(rowId, filename);
        
        // The defaults are replaced just below. The list is dereferenced without a check, so it
        // must not be null.
        last = -1;
        first = 0;
        
        this.listViewMessages = listViewMessages;
        
        first = listViewMessages.getFirstVisiblePosition();
        last = listViewMessages.getLastVisiblePosition();
    }
    
    protected void onPreExecute() {
        super.onPreExecute();
        
        View rowView = ListViewHelper.GetRowView(rowId, listViewMessages, first, last);
        
        // the row may be scrolled out of view
        if (rowView != null) {
            TextView textViewMessage = (TextView)rowView.findViewById(R.id.textViewMessage);
            textValue = textViewMessage.getText().toString();
        }
        
        // This runs even when the row was not found. DrawRow then finds no view and changes
        // nothing.
        UpdateRowView(first, last);
        
    }
    
    protected void onPostExecute(Boolean status) {
        super.onPostExecute(status);
        
        MessagesActivity.UpdateScreen();
        
    }
    
    public void UpdateMessage() {
        
    }
    
    /**
     * Only the stored fields change here. ListViewHelper still reads the list's own visible range
     * when drawing.
     */
    public void SetView(int first, int last) {
        this.first = first;
        this.last = last;
    }
    
    public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex) {
    	ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

    	// The literal 0 equals View.VISIBLE.
    	viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.recording));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));

        // This passes the stored fields, not the parameters, though neither affects the lookup.
        ListViewHelper.DrawRow(rowId, listViewMessages, first, last, viewProfiles);
    }
    
    public void ResetRowView() {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
        
        viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.GONE));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.voicemail_white));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, 0));
        viewProfiles.add(new TextViewProfile(R.id.textViewMessage, 0, textValue));
        viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.GONE));
        
        ListViewHelper.DrawRow(rowId, listViewMessages, first, last, viewProfiles);
    }



}
