package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows the given TextViews as the options of a menu, under an optional title, with a cancel
 * button. The options' own click listeners do the work and call Dismiss.
 */
public class AlertDialogMenu {
	protected AlertDialog alertDialog;
	protected TextView textViewTitle;
	protected LinearLayout linearLayoutOptions;
	protected Button buttonCancel;

	protected final WeakReference<Activity> weakActivity;

	protected String title;
	protected ArrayList<TextView> options;
	protected View view;

	public AlertDialogMenu(Activity parentActivity, String title, ArrayList<TextView> options){
		weakActivity = new WeakReference<Activity>(parentActivity);

		this.title = title;
		this.options = options;
		this.view = BuildDialog();
	}

	protected View BuildDialog(){
		View view = null;

		if(weakActivity.get() != null){
			view = LayoutInflater.from(weakActivity.get()).inflate(GetLayout(), null);

			buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
			textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
			linearLayoutOptions = (LinearLayout)view.findViewById(R.id.linearLayoutOptions);

			buttonCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Dismiss();
				}
			});

			if((title != null) && (!title.equalsIgnoreCase(""))){
				textViewTitle.setText(title);
				textViewTitle.setVisibility(View.VISIBLE);
			}

			for(TextView option : options){
				linearLayoutOptions.addView(option, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			alertDialog = new AlertDialog.Builder(weakActivity.get()).setView(view).create();
		}

		return view;
	}

	public void Show(){
		if((weakActivity.get() != null) && (!weakActivity.get().isFinishing())){
			if((alertDialog != null) && (!alertDialog.isShowing())){
				alertDialog.show();
			}
		}
	}

	public void Dismiss(){
		if(alertDialog != null){
			alertDialog.dismiss();
		}
	}

	protected int GetLayout(){
		return R.layout.abbey_dialog_menu;
	}
}
