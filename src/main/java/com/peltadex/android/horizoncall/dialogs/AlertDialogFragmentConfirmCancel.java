package com.peltadex.android.horizoncall.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;

public class AlertDialogFragmentConfirmCancel extends AlertDialogFragmentOk{
	
	/**
	 * Hides the base factory, so calls through this class get a confirm/cancel fragment, typed as
	 * the base class.
	 */
	public static AlertDialogFragmentOk newInstance(int type) {
		return newInstance_2(type);
	}
	
	public static AlertDialogFragmentConfirmCancel newInstance_2(int type) {
		AlertDialogFragmentConfirmCancel frag = new AlertDialogFragmentConfirmCancel();
        Bundle args = new Bundle();
        // The type is stored under "number"; nothing in this class reads it back.
        args.putInt("number", type);
        frag.setArguments(args);
        
        return frag;
	}

	@Override
	protected View CreateView(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// message is copied into the view here, so SetMessage must come before the dialog is
		// created.
		View view = inflater.inflate(R.layout.abbey_dialog_confirm_cancel, null);
		
		Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
		Button buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
		
		textViewMessage.setText(message);
		
		//Create a listener to handle the button being clicked
		buttonConfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Called when the user dismisses the message box
				// with the OK button
				Confirm();
			}
		});
		
		//cancel button listener
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Called when the user dismisses the message box
				// with the Cancel button
				Cancel();
			}
		});

		return view;
	}
	
	public void Cancel(){
		// Cancel only dismisses and triggers no confirm action.
		dismiss();
	}
}
