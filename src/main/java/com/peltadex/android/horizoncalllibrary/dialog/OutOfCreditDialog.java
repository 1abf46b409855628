/*
 * Shows an out-of-credit message with its own layout and an extra cancel button that dismisses the
 * dialog, while the confirm button keeps the base dismissDialog behaviour.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.Resources2;

public class OutOfCreditDialog extends BaseDialog{

	protected Button cancelButton;
	
	public OutOfCreditDialog(Activity activity, String title, String message) {
		super(activity, title, message);
	}
	@Override
	protected View createView(){
		View view = super.createView();
		if (view != null) {
			cancelButton = view.findViewById(Resources2.IdRes.buttonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeDialog();
				}
			});
		}
		return view;
	}
	public void closeDialog() {
		// Dismisses without the activity checks that the base dismissDialog makes.
		dialog.dismiss();
	}
	@Override
	protected int getLayoutId() {
        return Resources2.LayoutRes.abbey_dialog_out_of_credit;
	}
}
