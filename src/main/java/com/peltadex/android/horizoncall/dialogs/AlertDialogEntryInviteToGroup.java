/*
 * Dialog that asks for a number and sends it as an "*#ADD <number>" text message to the contact
 * from MessagesActivity.GetContactUserext. Empty input keeps it open; send failures are logged and
 * the dialog still closes.
 */
package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;

public class AlertDialogEntryInviteToGroup extends AlertDialogEntry{

	public AlertDialogEntryInviteToGroup(Activity parentActivity, String title, String message) {
		super(parentActivity, title, message);
		editTextValue.setHint(parentActivity.getResources().getString(R.string.Text_Enter_Number));
		
	}

	@Override
	public void Confirm(){
		String userExt = editTextValue.getText().toString();
		// Empty text skips both sending and closing.
		if((userExt != null) && (!userExt.equalsIgnoreCase(""))){
			Invite(userExt);
			super.Confirm();
		}
	}
	
	protected void Invite(String userext){
		try{

			// Message type byte 0 with the command as the body; entering 555 sends "*#ADD 555".
			DbMessage message = new DbMessage(MessagesActivity.GetContactUserext(), 1, "*#ADD " + userext ,(byte)0, null, 255, false, null,null,0);
			DataMessageUploader dm = new DataMessageUploader(weakActivity.get(), message); 
			dm.Execute();

		}catch(Exception ex){
			Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", ex);
		}
	}
}
