/*
 * Reads a decimal amount and, when the dialog is confirmed, sends it as a credit-transfer message
 * to the account given at construction. dismissDialog checks the text, calls transferCredit and
 * then closes through the base dialog. transferCredit builds a text message and hands it to a
 * BitmapLoader for sending, with the amount in hundredths. Any failure while sending is logged,
 * and the dialog still closes.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.model.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.reply.ReplyParser;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CreditTransferDialog extends EntryDialog
{
	
	
	/**
	 * Passed twice into the CallInfoImpl and also used to decide whether SIP messaging is used.
	 */
	protected String accountId;
	
	public CreditTransferDialog( Activity activity, String title, String message, String id)
	{
		super( activity, title, message);
		accountId = id;
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();
		valueField = (EditText) view.findViewById( IdRes.editTextValue);
		valueField.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count){}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged( Editable s){}
		});
		valueField.setHint( Strings.creditTransferHint);
		// Allows only digits with an optional decimal point, so the text normally parses with
		// Float.parseFloat.
		valueField.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		valueField.setRawInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	
		return view;
	}
	
	protected void transferCredit( float amount)
	{
		try
		{
			ReplyParser parser = new ReplyParser();
			// The stored extension is turned into text and parsed as a long; a non-numeric setting
			// throws into the catch below, so nothing is sent.
			long userExt = Long.valueOf( String.valueOf( Settings2.getValue( SettingKey.UserExt))).longValue();
			String callerId = parser.pickCallerId( userExt);
			// Optional digits drop trailing zeros, so 3.0 gives "3" and 2.5 gives "2.5"; the
			// integer part is not limited to two digits.
			String amountText = new DecimalFormat("##.##").format( amount);
			String creditTransfer = String.format( Strings.creditTransferMessage, callerId, amountText);

			CallInfo info = new CallInfoImpl( accountId, 1, creditTransfer, MessageType.Text.getCode(), null, 255, false, accountId, null, Clock.now(), 0L, false, null, 0);
			boolean useSipMessaging = Session.useSipMessaging( accountId);
			BitmapLoader bmLoader = new BitmapLoader( activityRef.get(), 0L, info, info.getMessageId(), useSipMessaging, 0);
			// The amount is sent in whole hundredths, so 2.5f gives 250; further digits are dropped
			// rather than rounded.
			bmLoader.setAmount( new BigDecimal( Float.toString( amount)).movePointRight( 2).intValue());
			bmLoader.setMessageType( MessageType.CreditTransfer.getCode());
			bmLoader.send();
		}
		catch ( Exception e)
		{
			// The error is logged and swallowed, so dismissDialog carries on and closes the dialog
			// even when nothing was sent.
			Session.logError( "AlertDialogEntryCreditTransfer", "Error during credit transfer", e);
		}
	}
	

	@Override
	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_entry;
	}
	
	@Override
	public boolean dismissDialog()
	{
		boolean send = false;
		float amount = 0;
		
		try
		{
			String valueFieldText = valueField.getText().toString();
			// Empty text only triggers a toast; parsing the empty string then throws, so the catch
			// returns false and the dialog stays open.
			if ( StringUtils.isNullOrEmpty( valueFieldText))
			{
				Activity a = activityRef.get();
				if ( a != null && !a.isFinishing())
				{
					Toast.makeText( a, Strings.emptyValueMessage, Toast.LENGTH_SHORT).show();
				}
			}
			amount = Float.parseFloat( valueFieldText);
			// Zero keeps the dialog open without any message; only zero and unparseable text are
			// refused here.
			if ( amount == 0)
			{
				return false;
			}
			send = true;
		}
		catch ( NumberFormatException e)
		{
			return false;
		}

		if ( send)
		{
			transferCredit( amount);
		}

		return super.dismissDialog();
	}
	
}
