/*
 * Asks the user for permission to upload contacts. OK stores the permission, starts a
 * BulkContactCheckerTask with the application context and closes the screen; the dismiss text only
 * closes it. The AllowedUploadContactsPostAcivationSet flag is read to choose the confirmation and
 * Skip texts, then set on every creation.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;

public class RequestContactUploadPermissionActivity extends StatisticsActivity{
	protected TextView requestTextView;
	protected Button okButton;
	protected TextView dismissTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate runs, so the value is already in place during the base
		// class's creation.
		activityType = "L";
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.request_contact_upload_permission);
		
		requestTextView = (TextView) findViewById(R.id.request_permission_textview);
		okButton = (Button) findViewById(R.id.request_ok_button);
		dismissTextView = (TextView) findViewById(R.id.dismiss_request_textview);
		
		// The flag is read before it is set at the end of onCreate, so the first visit keeps the
		// layout's texts and later visits show the confirmation and Skip texts.
		if(Settings2.getBoolean(SettingKey.AllowedUploadContactsPostAcivationSet)){
			requestTextView.setText(getResources().getString(R.string.bulk_upload_request_confirmation));
			dismissTextView.setText(getResources().getString(R.string.Text_Skip));
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The permission is stored before the upload check starts.
				Settings2.setBoolean(SettingKey.AllowedUploadContacts, true);
				
				//Start the contact uploader if permission granted
				BulkContactCheckerTask bulkContactCheckerTask = new BulkContactCheckerTask(AppContext.getAppContext(), false, false, null);
				bulkContactCheckerTask.execute(new String[0]);
				
				finish();
			}
		});
		
		dismissTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		Settings2.setBoolean(SettingKey.AllowedUploadContactsPostAcivationSet, true);
	}
}
