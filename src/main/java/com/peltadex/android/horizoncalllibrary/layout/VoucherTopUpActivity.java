/*
 * Lets the user redeem a voucher code to top up the account balance. onCreate publishes the
 * activity and its key views into static fields, reads the host, endpoint, port and message
 * strings from resources, and wires the back button, send button and code field. Sending checks
 * the code through StringUtils and either shows an invalid-PIN dialog or starts a
 * VoucherTopUpRequest with the current instance. The static handlers let other code post balance,
 * status, dialog or clear-code updates. They act through the static fields, so they depend on
 * onCreate having run first. onResume refreshes the balance and parks focus on a dummy layout.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.tasks.VoucherTopUpRequest;

public class VoucherTopUpActivity extends StatisticsActivity
{
	{
		activityType = "T";
	}
	
	/**
	 * Set in onCreate; showDialog and the top-up request use whichever instance was created last.
	 */
	protected static VoucherTopUpActivity instance = null;
	
	protected  static TextView balanceTextView;
	
	protected static EditText voucherCodeEditText;
	
	protected static Button backButton;
    protected static Button sendVoucherButton;
	
	protected static String restfulHost;
	protected static String topUpEndpoint;
    protected static int activationPort;
	protected static String pleaseWaitText;
	protected static String invalidPinMessage;
	
	private static final String TAG = VoucherTopUpActivity.class.getName();
	
	/**
	 * Does nothing while no instance exists, so a message posted before onCreate is dropped.
	 */
	public static void showDialog(String msg)
	{
		if (instance != null)
		{
			BaseDialog dialog = new BaseDialog(instance,"", msg);
			dialog.show3();
		}
	}
	
	/**
	 * Ignores the message contents and rereads the balance text from AppSettings, so any empty
	 * message is enough to refresh the balance on the main thread.
	 */
	public static final Handler balanceHandler = new Handler(Looper.getMainLooper()) 
	{  
        public void handleMessage(Message msg) 
        {
            String balance = AppSettings.current.getBalanceText();
                	
            balanceTextView.setText(balance);
        }  
    };
    
    /**
     * Expects msg.obj to hold the dialog text as a String; any other type fails the cast.
     */
    protected static final Handler dialogHandler = new Handler(Looper.getMainLooper()) 
	{  
        public void handleMessage(Message msg) 
        {  
        	String message = (String) msg.obj;
			
        	showDialog(message);
        }  
    };
    
	/**
	 * Posts through dialogHandler instead of showing the dialog directly, so the dialog is built
	 * on the main looper even when this is called from another thread.
	 */
	protected void showDialogAsync(String message)
	{
		Message msg = new Message();
		msg.obj = message;
		dialogHandler.sendMessage(msg);
	}
	
	public void BackButtonClick(View v)
	{
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Hides the keyboard opened for the voucher field, using that field's window token.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(voucherCodeEditText.getWindowToken(),0);
	}
	
	/**
	 * Shows msg.obj in the balance line itself, so a status string replaces the balance until
	 * balanceHandler or onResume writes it again.
	 */
	public static final Handler statusHandler = new Handler(Looper.getMainLooper()) 
	{  
        public void handleMessage(Message msg) 
        {
            String message = (String) msg.obj;
            balanceTextView.setText(message);
        }  
    };
    
    /**
     * Built without an explicit looper, so it is bound to the looper of the thread that loads this
     * class.
     */
    public static final Handler clearCodeHandler = new Handler() 
	{  
        public void handleMessage(Message msg) 
        {
            voucherCodeEditText.setText("");
        }  
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutRes.voucher_topup);
		
		// Published before the views are bound; from here on, the static handlers and showDialog
		// reach this instance.
		instance = this;
		
		balanceTextView = (TextView) findViewById(IdRes.textViewCurrentBalanceAmount);
		
		restfulHost = getResources().getString(StringRes.restful_host);
		topUpEndpoint = getResources().getString(StringRes.topup_endpoint);
		pleaseWaitText = getString(StringRes.Text_Please_Wait);
		invalidPinMessage = getResources().getString(StringRes.Text_Top_Up_PIN_Invalid);
		
		
		voucherCodeEditText = (EditText) findViewById(IdRes.editTextVoucherCode);



		dummyFocusLayout = (LinearLayout)findViewById(IdRes.linearLayoutDummyFocusTopUp);
		
        backButton = (Button) findViewById(IdRes.buttonBack);
		sendVoucherButton = (Button) findViewById(IdRes.buttonSendVoucher);
		
		// The port resource must parse as an integer; any failure is logged and the port falls
		// back to 443.
		try
		{
			activationPort = Integer.parseInt(getResources().getString(StringRes.activation_port));
		}
		catch (Exception e)
		{
			Session.logError(TAG, "Invalid actiavtion port number. Using default 443.", e);
			activationPort = 443;
		}
		
		backButton.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		sendVoucherButton.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				try
				{
					// Checks the raw field text; for an invalid code the message goes through the
					// handler and no request is sent.
					if (StringUtils.isInvalid(voucherCodeEditText.getText().toString()) == true)
					{
						showDialogAsync(invalidPinMessage);
						return;
					}
				}
				catch (NumberFormatException nfe)
				{
					showDialog(invalidPinMessage);
					return;
				}
				
				// Reached only when the check passed; the request gets the static instance and
				// reads the field text again.
				new VoucherTopUpRequest(instance, voucherCodeEditText.getText().toString()).Execute(new String[0]);
			}
		});
	
		voucherCodeEditText.setOnFocusChangeListener(new OnFocusChangeListener()
		{		
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Clears any earlier code whenever the field gains focus, so typing always starts
				// in an empty field.
				if (hasFocus)
				{
					voucherCodeEditText.setText("");
				}
			}
		});
	}
	
	private LinearLayout dummyFocusLayout;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		balanceTextView.setText(AppSettings.current.getBalanceText());
		
		// Moving focus to the dummy layout keeps the code field unfocused on return, so its focus
		// listener clears the field only when the user taps it.
		voucherCodeEditText.clearFocus();
		dummyFocusLayout.requestFocus();
	}
}
