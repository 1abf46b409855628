/*
 * Extends the OK dialog with a Cancel button that cancels the dialog and runs no confirm action.
 */
package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncall.R;

public class AlertDialogConfirmCancel extends AlertDialogOk{
	protected Button buttonCancel;
	
	public AlertDialogConfirmCancel(Activity parentActivity, String title, String message) {
		super(parentActivity, title, message);
	}

	@Override
	protected View BuildDialog(){
		View view = super.BuildDialog();
		
		// If the base build returns no view, no Cancel listener is attached, and buttonCancel
		// stays null.
		if(view != null){
			buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
			
			buttonCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Called when the user cancels
					Cancel();
				}
			});
		}
		
		return view;
	}
	
	@Override
	protected int GetLayout(){
		return R.layout.abbey_dialog_confirm_cancel;
	}
	
	/**
	 * Subclasses override this to do cleanup first, such as hiding the keyboard.
	 */
	public void Cancel(){
		alertDialog.cancel();
	}
}
