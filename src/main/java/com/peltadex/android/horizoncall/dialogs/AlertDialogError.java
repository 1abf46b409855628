/*
 * Builds a one-button alert from a layout during construction and shows or cancels it on request.
 * The activity is held only weakly; Show and Confirm act only while it exists and is not
 * finishing. Because alertDialog is static, each new instance's build replaces the dialog that
 * every instance of this class and its subclasses shows and cancels.
 */
package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;

import java.lang.ref.WeakReference;

public class AlertDialogError {
	protected static AlertDialog alertDialog;
	protected TextView textViewMessage;
	protected Button buttonOk;

	protected final WeakReference<Activity> weakActivity;
	
	protected String title;
	protected String message;
	protected View view;
	
	public AlertDialogError(Activity parentActivity, String title, String message){
		weakActivity = new WeakReference<Activity>(parentActivity);
		
		this.title = title;
		this.message = message;
		// BuildDialog can be overridden and runs here, before subclass field initializers and
		// constructor bodies, so an override may rely only on fields set above this line.
		this.view = BuildDialog();
	}
	
	protected View BuildDialog(){
		View view = null;
		
		if(weakActivity != null){
			LayoutInflater inflater = LayoutInflater.from(weakActivity.get());
			view = inflater.inflate(GetLayout(), null);
				
			buttonOk = (Button)view.findViewById(R.id.buttonConfirm);
			textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
			
			buttonOk.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Called when the user Confirms
					Confirm();
				}
			});
			
			AlertDialog.Builder adb = new AlertDialog.Builder(weakActivity.get());

			// The title is set only when it is non-empty; otherwise the dialog has no title.
			if((title != null) && (!title.equalsIgnoreCase(""))){
				adb.setTitle(title);
			}

			textViewMessage.setText(message);
			adb.setView(view);
			
			alertDialog = adb.create();
		}
		
		return view;
	}
	
	
	public void Show(){
		if((weakActivity.get() != null) && (!weakActivity.get().isFinishing())){
			// Does not show the dialog again if it is already showing.
			if((alertDialog != null) && (!alertDialog.isShowing())){
				alertDialog.show();
			}
		}
	}
	
	
	
	public void Confirm(){
		if((weakActivity.get() != null) && (!weakActivity.get().isFinishing())){
			if(alertDialog != null){
				alertDialog.cancel();
			}
		}
	}
	
	/**
	 * Subclasses return their own layouts, which must contain buttonConfirm and textViewMessage.
	 */
	protected int GetLayout(){
		return R.layout.abbey_dialog_ok;
	}
}
