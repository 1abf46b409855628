package com.peltadex.android.horizoncall.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;

public class AlertDialogFragmentEntry extends AlertDialogFragmentConfirmCancel{
	/**
	 * Null until CreateView runs.
	 */
	EditText editTextValue;
	
	public static AlertDialogFragmentConfirmCancel newInstance_2(int type) {
		// The factory names are swapped relative to AlertDialogFragmentConfirmCancel; both build
		// an AlertDialogFragmentEntry.
		return newInstance(type);
	}
	
	public static AlertDialogFragmentEntry newInstance(int type) {
		AlertDialogFragmentEntry frag = new AlertDialogFragmentEntry();
        Bundle args = new Bundle();
        args.putInt("number", type);
        frag.setArguments(args);
        return frag;
	}
	
	@Override
	protected View CreateView(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Besides the confirm and cancel buttons, this layout must also hold editTextValue.
		View view = inflater.inflate(R.layout.abbey_dialog_entry, null);
		
		Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
		Button buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);

		editTextValue = (EditText)view.findViewById(R.id.editTextValue);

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

	@Override
	public void Confirm(){
		// Only dismisses; the entered text is not read here.
		super.Confirm();
	}
	
	@Override
	public void Cancel(){
		dismiss();
	}
}
