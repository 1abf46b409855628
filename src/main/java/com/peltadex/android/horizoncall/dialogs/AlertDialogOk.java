package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;

import java.lang.ref.WeakReference;

/**
 * A message with an Ok button. Subclasses change the layout through GetLayout and add views in
 * BuildDialog, which runs from this constructor, before subclass fields and constructor bodies.
 */
public class AlertDialogOk {
	protected AlertDialog alertDialog;
	protected TextView textViewTitle;
	protected TextView textViewMessage;
	protected Button buttonOk;

	protected final WeakReference<Activity> weakActivity;

	protected String title;
	protected String message;
	protected View view;

	public AlertDialogOk(Activity parentActivity, String title, String message){
		weakActivity = new WeakReference<Activity>(parentActivity);

		this.title = title;
		this.message = message;
		this.view = BuildDialog();
	}

	/**
	 * The layout must provide buttonConfirm, textViewTitle and textViewMessage. The title view is
	 * shown only for a non-empty title.
	 */
	protected View BuildDialog(){
		View view = null;

		if(weakActivity.get() != null){
			view = LayoutInflater.from(weakActivity.get()).inflate(GetLayout(), null);

			buttonOk = (Button)view.findViewById(R.id.buttonConfirm);
			textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
			textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);

			buttonOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Confirm();
				}
			});

			if((title != null) && (!title.equalsIgnoreCase(""))){
				textViewTitle.setText(title);
				textViewTitle.setVisibility(View.VISIBLE);
			}
			textViewMessage.setText(message);

			alertDialog = new AlertDialog.Builder(weakActivity.get()).setView(view).create();
		}

		return view;
	}

	public void SetCanCancel(boolean canCancel){
		if(alertDialog != null){
			alertDialog.setCancelable(canCancel);
		}
	}

	public void Show(){
		if((weakActivity.get() != null) && (!weakActivity.get().isFinishing())){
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

	protected int GetLayout(){
		return R.layout.abbey_dialog_ok;
	}
}
