/*
 * Shows the balance and up to six top-up buttons built from the EcoCashProducts setting, and
 * starts an EcocashTopUpRequest for the product a user taps. Each comma-separated product item is
 * split on colons: field 1 becomes the button label and field 2 becomes the product code. onCreate
 * also sets the endpoint and port used by the top-up request code, stored as static fields of
 * VoucherTopUpActivity. The main-thread handler shows text sent to it in a dialog, and only while
 * a live instance exists, since onDestroy clears the static instance.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.tasks.EcocashTopUpRequest;

public class EcocashTopupActivity extends StatisticsActivity {
	protected static EcocashTopupActivity instance = null;
	private static final String TAG = EcocashTopupActivity.class.getName();
	protected static TextView balanceView;
	protected static TextView noItemsView;
	protected static Button backButton;
	protected static Button denom1Button;
	protected static Button denom2Button;
	protected static Button denom3Button;
	protected static Button denom4Button;
	protected static Button denom5Button;
	protected static Button denom6Button;
	protected static String activationHost;
	
	protected static String pleaseWaitText;

	
	
	private LinearLayout dummyFocusLayout;

	/**
	 * Lets background code post a message string so the dialog opens on the UI thread. msg.obj
	 * must hold a String.
	 */
	protected static final  Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			showMessage((String)msg.obj);

		}


	};

	/**
	 * Does nothing when no instance exists or the activity is finishing.
	 */
	public static void showMessage(String message){
		if(instance != null && !instance.isFinishing()){
			BaseDialog bd = new BaseDialog(instance,"",message);
			bd.show3();
		}
	}
	
	/**
	 * Each item needs at least two colon fields because fields[1] is read at once, and three for
	 * fields[2], which is read on click. Example: "a:Five:P5,b:Ten:P10" shows buttons "Five" and
	 * "Ten", which start P5 and P10. Items after the sixth are ignored.
	 */
	protected void loadTopupButtons(){
		String products = Settings2.getString(SettingKey.EcoCashProducts);
		if(!StringUtils.isNullOrEmpty(products)){
			String[] items = products.split(",");
			// Splitting a string such as "," gives an empty array, so the "no items" text stays
			// visible.
			if(items.length != 0){
				noItemsView.setVisibility(TextView.GONE);
				if(items[0] != null){
					final String[] fields = items[0].split(":");
					denom1Button.setOnClickListener(new OnClickListener() { 
			
						@Override 
						public void onClick(View v) {
							startTopup(fields[2]);
			
						}
					} );
					
					denom1Button.setText(fields[1]);
					denom1Button.setVisibility(Button.VISIBLE);
				}

				// Each guard like this stops once the items run out, so buttons without an item
				// stay hidden.
				if(items.length <= 1) return;
				if(items[1] != null){
					final String[] fields = items[1].split(":");
					denom2Button.setOnClickListener(new OnClickListener() { 
			
						@Override 
						public void onClick(View v) {
							startTopup(fields[2]);
			
						}
					} );
					
					denom2Button.setText(fields[1]);
					denom2Button.setVisibility(Button.VISIBLE);
				}

				if(items.length <= 2) return;
				if(items[2] != null){
					final String[] fields = items[2].split(":");
					denom3Button.setOnClickListener(new OnClickListener() { 
			
						@Override 
						public void onClick(View v) {
							startTopup(fields[2]);
			
						}
					} );
					
					denom3Button.setText(fields[1]);
					denom3Button.setVisibility(Button.VISIBLE);
				}

				if(items.length <= 3) return;
				if(items[3] != null){
					final String[] fields = items[3].split(":");
					denom4Button.setOnClickListener(new OnClickListener() { 
			
						@Override 
						public void onClick(View v) {
							startTopup(fields[2]);
			
						}
					} );
					
					denom4Button.setText(fields[1]);
					denom4Button.setVisibility(Button.VISIBLE);
				}

				if(items.length <= 4) return;
				if(items[4] != null){
					final String[] fields = items[4].split(":");
					denom5Button.setOnClickListener(new OnClickListener() { 
			
						@Override 
						public void onClick(View v) {
							startTopup(fields[2]);
			
						}
					} );
					
					denom5Button.setText(fields[1]);
					denom5Button.setVisibility(Button.VISIBLE);
				}

				if(items.length <= 5) return;
				if(items[5] != null){
					final String[] fields = items[5].split(":");
					denom6Button.setOnClickListener(new OnClickListener() { 
			
						@Override 
						public void onClick(View v) {
							startTopup(fields[2]);
			
						}
					} );
					
					denom6Button.setText(fields[1]);
					denom6Button.setVisibility(Button.VISIBLE);
				}

			}
		}
	}
	
	protected void startTopup(String productCode){
		// Uses the static instance as the task's activity, so it relies on onCreate having run.
		final EcocashTopUpRequest task = new EcocashTopUpRequest(EcocashTopupActivity.instance,productCode);
		task.Execute(new String [0]);
	}
	
	
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) { 
		 // Set before super.onCreate so the base activity already sees the value.
		 activityType = "S";
		 super.onCreate(savedInstanceState); 
		 setContentView(ResourceIds.LayoutRes.ecocash_topup); 
		 instance = this;
		balanceView = (TextView) findViewById(ResourceIds.IdRes.textViewCurrentBalanceAmount);
		noItemsView = (TextView) findViewById(ResourceIds.IdRes.textViewNoItems);
		pleaseWaitText = getString(ResourceIds.StringRes.Text_Please_Wait);
		dummyFocusLayout = (LinearLayout)findViewById(ResourceIds.IdRes.linearLayoutDummyFocusTopUp);
		 backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
		 denom1Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom1);
		 denom2Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom2);
		 denom3Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom3);
		 denom4Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom4);
		 denom5Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom5);
		 denom6Button = (Button) findViewById(ResourceIds.IdRes.buttonDenom6);
		 activationHost = getResources().getString(ResourceIds.StringRes.activation_host);
		 VoucherTopUpActivity.topUpEndpoint = getResources().getString(ResourceIds.StringRes.topup_endpoint);
		 // A port string that is not a number is logged, and 443 is used instead.
		 try{
			 VoucherTopUpActivity.activationPort = Integer.parseInt(getResources().getString(ResourceIds.StringRes.activation_port));
		 }
		 catch(Exception e){
			 Session.logError(TAG, "Invalid actiavtion port number. Using default 443.", e);
			 VoucherTopUpActivity.activationPort = 443;
		 }
		 
		 // All six buttons start hidden with the "no items" text shown. loadTopupButtons then
		 // reveals only the configured ones.
		 noItemsView.setVisibility(TextView.VISIBLE);
		 denom1Button.setVisibility(Button.GONE);
		 denom2Button.setVisibility(Button.GONE);
		 denom3Button.setVisibility(Button.GONE);
		 denom4Button.setVisibility(Button.GONE);
		 denom5Button.setVisibility(Button.GONE);
		 denom6Button.setVisibility(Button.GONE);

		 backButton.setOnClickListener(new OnClickListener() { 
			 
			 @Override 
			 public void onClick(View v) {
				finish();
			 }
		 } );
		 loadTopupButtons();
	 }

	 @Override
	 protected void onResume(){
		 super.onResume();
		 // Reloaded on each resume, so the balance stays current after returning from a top-up.
		 balanceView.setText(AppState.AppSettings.getBalanceText());
		 dummyFocusLayout.requestFocus();
	 }

	 @Override
	 protected void onDestroy(){
		 // Cleared only if it still points to this activity, so a newer instance that has already
		 // replaced it keeps its reference.
		 if(instance == this){
			 instance = null;
		 }
		 super.onDestroy();
	 }
	 
}
