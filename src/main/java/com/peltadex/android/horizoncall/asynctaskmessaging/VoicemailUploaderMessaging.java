/*
 * Shows upload progress on a voicemail row in a ListView. After the upload, onPostExecute gives
 * the row the recording icon, a visible send layout and a visible sending progress bar.
 * ResetRowView puts back the voicemail icon and hides the play time, the send layout and the
 * playback bar. The visible range recorded at construction is handed to UpdateRowView, but both
 * drawing calls pass 0, 0, and ListViewHelper uses the list's current range anyway.
 */
package com.peltadex.android.horizoncall.asynctaskmessaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.uploader.VoicemailUploader;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncall.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncall.voicemail.VoicemailEntry;

import java.util.ArrayList;

public class VoicemailUploaderMessaging extends VoicemailUploader implements ListViewUpdater {

    protected ListView listViewMessages;
    
    protected int firstVisibleIndex;
    protected int lastVisibileIndex;
    
    public VoicemailUploaderMessaging (Activity activity, ListView listViewMessages, long rowId, VoicemailEntry voicemailEntry, String to) {
        super(activity, rowId, voicemailEntry, to);
        
        this.listViewMessages = listViewMessages;
        
        // The list is dereferenced without a check, so the constructor needs a non-null ListView.
        firstVisibleIndex = listViewMessages.getFirstVisiblePosition();
        lastVisibileIndex = listViewMessages.getLastVisiblePosition();
    }
    
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        
        UpdateRowView(firstVisibleIndex, lastVisibileIndex);
    }

    @Override
    public void UpdateMessage() {
        
    }

    /**
     * These parameters shadow the fields of the same names and are not used below.
     */
    public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex) {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();

    	// The literal 0 equals View.VISIBLE, so the play layout stays shown with the recording
    	// drawable.
    	viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.recording));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE));
        viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.VISIBLE));
        
        // Passing 0, 0 does not change the lookup, because GetRowView reads the visible range from
        // the list itself.
        ListViewHelper.DrawRow(rowId, listViewMessages, 0, 0, viewProfiles);
    }
    
    public void ResetRowView() {
        ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
        
        viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, View.GONE));
        // This puts back the voicemail_white drawable and keeps the layout visible, since 0 equals
        // View.VISIBLE.
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.voicemail_white));
        viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));

        viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.GONE));

        ListViewHelper.DrawRow(rowId, listViewMessages, 0, 0, viewProfiles);
    }
}
