/*
 * Confirm/cancel dialog with one text entry field. Cancel hides the soft keyboard before
 * cancelling, and subclasses read or hint the field through editTextValue.
 */
package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.peltadex.android.horizoncall.R;

public class AlertDialogEntry extends AlertDialogConfirmCancel{
	protected EditText editTextValue;
	
	public AlertDialogEntry(Activity parentActivity, String title, String message) {
		super(parentActivity, title, message);
	}

	@Override
	protected View BuildDialog(){
		View view = super.BuildDialog();
		
		if(view != null){
			editTextValue = (EditText)view.findViewById(R.id.editTextValue);
		}
		
		return view;
	};

	@Override
	protected int GetLayout(){
		return R.layout.abbey_dialog_entry;
	}
	
	/**
	 * Only delegates to the base Show.
	 */
	@Override
	public void Show(){
		super.Show();
	}
	
	@Override
	public void Cancel(){
		HideKeyboard();
		super.Cancel();
	}
	
	public EditText GetEditText(){
		return editTextValue;
	}
	
	/**
	 * Does nothing if the field was not found or the activity has been collected; the keyboard is
	 * hidden using the field's window token.
	 */
	protected void HideKeyboard(){
	    if((editTextValue != null) && (weakActivity != null) && (weakActivity.get() != null)){
	    	InputMethodManager imm = (InputMethodManager)weakActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(editTextValue.getWindowToken(), 0);
	    }
	}
}
