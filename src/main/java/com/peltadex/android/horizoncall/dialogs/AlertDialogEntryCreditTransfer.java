/*
 * Dialog for sending credit to another user. The typed decimal amount is converted to whole cents,
 * and a text watcher turns OK off whenever that amount exceeds the current balance, also in cents.
 * Confirm with a nonzero amount uploads a CREDIT_TRANSFER message to the credit management number,
 * carrying the recipient extension and the amount in cents, then hides the keyboard and closes.
 */
package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;

import java.math.BigDecimal;

public class AlertDialogEntryCreditTransfer extends AlertDialogEntry{

	/**
	 * userext is the recipient of the transfer; Text_Balance is the label shown before the
	 * balance.
	 */
	protected String userext,Text_Balance;
	
	public AlertDialogEntryCreditTransfer(Activity parentActivity, String title, String message,String userext) {
		super(parentActivity, title, message);

		this.userext=userext;

		Text_Balance = parentActivity.getResources().getString(R.string.Text_Balance);
		
		float balance = ServerHub.userInfo.GetCreditBalance();
		// Shows the label, a space and the balance as a float, such as the label followed by 12.5.
		textViewTitle.setText(Text_Balance + " " +  balance);
	}

	@Override
	protected View BuildDialog(){
		
		View view = super.BuildDialog();
		if(view != null){
			editTextValue = (EditText)view.findViewById(R.id.editTextValue);
			textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
			
			textViewTitle.setVisibility(View.VISIBLE);
			
			editTextValue.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable text) {
					int transferAmount;
					
					try {
						transferAmount = GetTransferAmount();
					} catch (NumberFormatException e) {
						// Text that BigDecimal cannot parse, including empty text, leaves the OK
						// button as it was.
						return;
					}
					
					/*****
					 * Enable or disable 'Ok' button.
					 */
					if(!HasEnoughCredit(transferAmount))
					{
						buttonOk.setEnabled(false);
					}
					else
					{
						buttonOk.setEnabled(true);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			
			editTextValue.setHint(AppStrings.Text_Amount);
			// Asks for a numeric keyboard with a decimal point; the watcher still copes with text
			// that cannot be parsed.
			editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			editTextValue.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		}
		
		return view;
	}
	
	protected boolean HasEnoughCredit(int transferAmount) {
		int currentBalance;
		float balanceFloat = ServerHub.userInfo.GetCreditBalance();
		// Going through Float.toString keeps the short decimal form: 12.5f becomes "12.5", moved
		// two places to 1250 cents, and intValue drops any remaining fraction.
		currentBalance = new BigDecimal(Float.toString(balanceFloat)).movePointRight(2).intValue();	//this returns the balance in cents
		
		if(transferAmount <= currentBalance)
			return true;
		else
			return false;
	}
	
	protected int GetTransferAmount() throws NumberFormatException{
			String transferString = editTextValue.getText().toString();
			// Example: "3.456" becomes 345.6, and intValue truncates it to 345 cents.
			int transferAmountInt = new BigDecimal(transferString).movePointRight(2).intValue();
			return transferAmountInt;
	}
	
	@Override
	public void Confirm(){
		int transferAmount;
		
		try {
			transferAmount = GetTransferAmount();
		} catch (NumberFormatException e) {
			//invalid input.
			return;
		}
		
		// An amount that truncates to zero, such as "0.004", sends nothing and keeps the dialog
		// open.
		if(transferAmount != 0){
			TransferCredit(transferAmount);
			HideKeyboard();
			super.Confirm();
		}
	}

	protected void TransferCredit(int transferAmount){
		
		try{
			// The recipient extension is passed in the argument after the false flag.
			DbMessage requestToTransferCredit = new DbMessage(DataMessageUploader.CreditManagementNumber, 1, "",MessageType.CREDIT_TRANSFER, null, 255, false, userext,null,0);
			DataMessageUploader dm = new DataMessageUploader(weakActivity.get(), requestToTransferCredit); 
			dm.AddDuration(transferAmount); //encoding amount of transmission in cents
			dm.Execute();
		}catch(Exception ex){
			// Errors are logged and swallowed, so Confirm still hides the keyboard and closes the
			// dialog.
			Session.logMessage("AlertDialogEntryInviteToGroup", "Error during credit transfer", ex);
		}
		
		
	}
	
	@Override
	protected int GetLayout(){
		return R.layout.abbey_dialog_entry;
	}
}
