/*
 * Shows a chooser of top-up methods and starts the matching screen when a button is tapped. Each
 * button is visible only when its setting allows it. When exactly one method is allowed, onCreate
 * opens that method at once and closes the chooser. onCreate fills the static view and resource
 * fields that the open methods and the three main-thread handlers later read, so those paths
 * assume a screen has been created. The static instance lets showMessage attach dialogs to the
 * live screen, and the balance text is refreshed on each resume or pushed from other threads
 * through the handlers.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SelectTopUpActivity extends StatisticsActivity
{
	// This class is basically a smarter launcher activity for the various top-up pages

	protected static SelectTopUpActivity instance;
	
	/**
	 * Static so the static handlers can reach it; it always holds the view of the most recently
	 * created screen.
	 */
	protected static TextView balanceView;
	protected static Button backButton, inAppPurchasesButton, voucherButton, ecocashButton, cashuButton, instantTopUpButton, customerTopUpButton;

	// Instant top-up
	protected static String hostName, pagePath, queryParameters;
	
	{
		// Inherited field, set in an instance initializer so its value is in place before onCreate
		// runs.
		activityType = "M";
	}
	
	/**
	 * All three handlers are bound to the main looper, so a message sent from any thread is
	 * handled on the UI thread, where views may be touched. This one ignores the message contents
	 * and rereads the balance text from AppSettings.current.
	 */
	public static final Handler balanceHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			balanceView.setText(AppSettings.current.getBalanceText());
		}
	};

	protected static final Handler alertHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			// msg.obj must be a String, or the cast throws; the text goes through showMessage, so
			// nothing appears while no screen is alive.
			String message = (String) msg.obj;
			showMessage(message);
		}
	};
	
	static final Handler balanceTextHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			String text = (String) msg.obj;
			// Shows the String in msg.obj as given, unlike balanceHandler, which rebuilds the text
			// from AppSettings.
			balanceView.setText(text);
		}
	};
	
	public static void showMessage(String message)
	{
		// instance is null after the screen is destroyed, and the message is then dropped
		// silently.
		if(instance != null)
		{
			BaseDialog dialog = new BaseDialog(instance, "", message);
			dialog.show3();
		}
	}	
	
	public void BackButtonClick(View view)
	{
		// Same effect as the back button listener set in onCreate.
		finish();
	}
	
	protected void openOnlineTopUp()
	{
		long userExt = Settings2.getLong(SettingKey.UserExt);
		
		// hostName, pagePath and queryParameters are read from resources in onCreate, so this must
		// run after onCreate.
		String url = "https://" + hostName + pagePath + "?" + queryParameters;
		
		// The joined URL is a format pattern whose specifiers receive the user extension, e.g. a
		// query of ext=%s with extension 1234 gives ...?ext=1234.
		url = String.format(url, String.valueOf(userExt));
		
		AppContext.openWebPage(this, getResources().getString(ResourceIds.StringRes.Text_Top_Up), url);
	}
	
	protected void openCustomerTopUp()
	{
		long phoneNumber = Settings2.getLong(SettingKey.PhoneNumber);
		String url = getResources().getString(ResourceIds.StringRes.customer_topup_endpoint);
		
		MessageDigest digest = null;
		try 
		{
			digest = MessageDigest.getInstance("SHA-256");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		
		// If SHA-256 was unavailable, digest is null, and user_hash is sent with this initial
		// value.
		String hashedString = "";
		
		if(digest != null)
		{
			long pin1 = Settings2.getLong(SettingKey.TerminalPin1);
			long pin2 = Settings2.getLong(SettingKey.TerminalPin2);
			long pin3 = Settings2.getLong(SettingKey.TerminalPin3);
			
			// 24 bytes hold exactly three 8-byte longs, written big-endian by ByteBuffer's default
			// order; changing the pin order or the byte order changes the hash.
			ByteBuffer buffer = ByteBuffer.allocate(24);
			
			buffer.putLong(pin1);
			buffer.putLong(pin2);
			buffer.putLong(pin3);
			
			digest.update(buffer.array());
			// The digest is 32 bytes, which DateFormatter.encode turns into characters for the
			// form value.
			byte[] bytes = digest.digest();
			hashedString = new String(DateFormatter.encode(bytes));
		}
		
		String[] postParams = new String[2];
		
		postParams[0] = "mobile_number=" + phoneNumber;
		postParams[1] = "user_hash=" + hashedString;
		
		Intent intent = new Intent(this, WebViewActivity.class);
				
		// WebViewActivity is configured through static setters rather than intent extras, so these
		// calls come before startActivity.
		WebViewActivity.setUrl(url);
		WebViewActivity.setPostParams(postParams);
		WebViewActivity.setSaveFormData2(false);
		
		startActivity(intent);
	}
	
	protected void openInAppPurchases()
	{
		Intent intent = new Intent(this, GoogleInAppPurchasesActivity.class);
		intent.putExtra("EXTRA_COMPLETE_PURCHASE", false);
		startActivity(intent);
	}
	
	protected void openVoucherTopUp()
	{
		Intent intent = new Intent(this, VoucherTopUpActivity.class);
		startActivity(intent);
	}
	
	protected void openEcocashTopUp()
	{
		Intent intent = new Intent(this, EcocashTopupActivity.class);
		startActivity(intent);
	}
	
	protected void openCashuTopUp()
	{
		Intent intent = new Intent(this, CashuTopupActivity.class);
		startActivity(intent);
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(ResourceIds.LayoutRes.select_topup);
	    // Set right after the layout so showMessage can use this screen during the rest of setup.
	    instance = this;
	    	    
	    balanceView = (TextView)findViewById(ResourceIds.IdRes.textViewCurrentBalanceAmount);
        // Cached in static fields for openOnlineTopUp, which combines them into the page URL.
        hostName = getString(ResourceIds.StringRes.gpc_host);
        pagePath = getString(ResourceIds.StringRes.gpc_page);
        queryParameters = getString(ResourceIds.StringRes.gpc_parameters);
	    
	    backButton = (Button)findViewById(ResourceIds.IdRes.buttonBack);
	    inAppPurchasesButton = (Button)findViewById(ResourceIds.IdRes.buttonGoogleInAppPurchases);
	    voucherButton = (Button)findViewById(ResourceIds.IdRes.buttonSendVoucher);
	    ecocashButton = (Button)findViewById(ResourceIds.IdRes.buttonEcocash);
	    cashuButton = (Button)findViewById(ResourceIds.IdRes.buttonCashu);
	    instantTopUpButton = (Button)findViewById(ResourceIds.IdRes.buttonInstantTopUp);
	    customerTopUpButton = (Button)findViewById(ResourceIds.IdRes.buttonCustomerTopup);
	    
	    // GONE removes a disabled option from the layout entirely, so the remaining buttons close
	    // up.
	    if(Settings2.getBoolean(SettingKey.AllowInAppPurchases))
	    	inAppPurchasesButton.setVisibility(View.VISIBLE);
	    else
	    	inAppPurchasesButton.setVisibility(View.GONE);
	    
	    if(Settings2.getBoolean(SettingKey.AllowVoucherTopUp))
	    	voucherButton.setVisibility(View.VISIBLE);
	    else
	    	voucherButton.setVisibility(View.GONE);
	    
	    if(Settings2.getBoolean(SettingKey.AllowEcoCashTopUp))
	    	ecocashButton.setVisibility(View.VISIBLE);
	    else
	    	ecocashButton.setVisibility(View.GONE);
	    
	    if(Settings2.getBoolean(SettingKey.AllowCashUTopUp))
	    	cashuButton.setVisibility(View.VISIBLE);
	    else
	    	cashuButton.setVisibility(View.GONE);
	    
	    if(Settings2.getBoolean(SettingKey.UsesGlobalPhoneCredit))
	    	instantTopUpButton.setVisibility(View.VISIBLE);
	    else
	    	instantTopUpButton.setVisibility(View.GONE);
	    
	    if(Settings2.getBoolean(SettingKey.AllowCustomerTopUp))
	    	customerTopUpButton.setVisibility(View.VISIBLE);
	    else
	    	customerTopUpButton.setVisibility(View.GONE);
	    
	    backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}});
	    
	    inAppPurchasesButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				openInAppPurchases();
			}});
	    
	    voucherButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				openVoucherTopUp();
			}});
	    
	    ecocashButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				openEcocashTopUp();
			}});
	    
	    cashuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				openCashuTopUp();
			}});
	    
	    instantTopUpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				openOnlineTopUp();
			}});
	    
	    customerTopUpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				openCustomerTopUp();
			}});
	    
	    // The same six settings are read again to count the enabled methods; with zero enabled,
	    // the chooser stays open with every option hidden.
	    boolean allowInAppPurchases = Settings2.getBoolean(SettingKey.AllowInAppPurchases);
		boolean allowVoucherTopUp = Settings2.getBoolean(SettingKey.AllowVoucherTopUp);
		boolean allowEcoCashTopUp = Settings2.getBoolean(SettingKey.AllowEcoCashTopUp);
		boolean allowCashUTopUp = Settings2.getBoolean(SettingKey.AllowCashUTopUp);
		boolean usesGlobalPhoneCredit = Settings2.getBoolean(SettingKey.UsesGlobalPhoneCredit);
		boolean allowCustomerTopUp = Settings2.getBoolean(SettingKey.AllowCustomerTopUp);
		
		int numTopUpsAllowed = 0;
		
		if(allowInAppPurchases)
			numTopUpsAllowed++;
		
		if(allowVoucherTopUp)
			numTopUpsAllowed++;
		
		if(allowEcoCashTopUp)
			numTopUpsAllowed++;
		
		if(allowCashUTopUp)
			numTopUpsAllowed++;
		
		if(usesGlobalPhoneCredit)
			numTopUpsAllowed++;
		
		if(allowCustomerTopUp)
			numTopUpsAllowed++;
		
		// With only one top-up option, open it directly instead of showing the chooser
		if(numTopUpsAllowed == 1)
		{
			// With a count of one, exactly one flag is true, so exactly one branch fires; e.g. if
			// only AllowCashUTopUp is set, the count is 1 and openCashuTopUp runs.
			if(allowInAppPurchases)
				openInAppPurchases();
			else if(allowVoucherTopUp)
				openVoucherTopUp();
			else if(allowEcoCashTopUp)
				openEcocashTopUp();
			else if(allowCashUTopUp)
				openCashuTopUp();
			else if(usesGlobalPhoneCredit)
				openOnlineTopUp();
			else if(allowCustomerTopUp)
				openCustomerTopUp();
			
			// Closing the chooser after starting the sole method means back navigation from that
			// screen skips this chooser.
			finish();
		}
	}
	
	protected void  onResume()
	{
		super.onResume();
		// Refreshed on every resume so a balance changed on a top-up screen shows on return.
		balanceView.setText(AppSettings.current.getBalanceText());
	}
	
	protected void onDestroy()
	{
		// Guarded so that a newer screen already stored in instance is not cleared by an older one
		// being destroyed.
		if(instance == this)
			instance = null;
		super.onDestroy();
	}
}
