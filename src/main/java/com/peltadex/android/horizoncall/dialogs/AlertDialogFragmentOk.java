/*
 * DialogFragment that shows a message with one OK button that dismisses it. The title and message
 * set through the setters before showing are saved in onSaveInstanceState and restored in
 * onCreateDialog, so they survive re-creation. The content comes from CreateView, which subclasses
 * override to supply other layouts and buttons.
 */
package com.peltadex.android.horizoncall.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;

public class AlertDialogFragmentOk extends DialogFragment {
	protected String title = "";
	protected String message = "";
    	
	public static AlertDialogFragmentOk newInstance(int type) {
		AlertDialogFragmentOk frag = new AlertDialogFragmentOk();
        Bundle args = new Bundle();
        // Stores type in the fragment arguments under the key "number".
        args.putInt("number", type);
        frag.setArguments(args);
        return frag;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restores values written by onSaveInstanceState; on a first creation, the setter values
		// or the empty defaults are used.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
		}
		return new AlertDialog.Builder(getActivity())
               .setView(CreateView())
               .setIcon(R.drawable.icon_app)
               .setTitle(title)
               .create();
	}
		
	protected View CreateView(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.abbey_dialog_ok, null);
		Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
		
		// Reads message while the dialog is being created, so SetMessage must be called before
		// that to take effect.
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
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("message", message);
	}

	public void SetTitle(String title){
		this.title = title;
	}

	public void SetMessage(String message){
		this.message = message;
	}
	
	public void Confirm(){
		dismiss();
	}
	
}
