/*
 * Shows a progress dialog with its own layout and progress bar, and before showing cancels any
 * video compression in MessagesActivity and any compression run for the stored activity by
 * QuickContactChooserActivity.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.QuickContactChooserActivity;
import com.peltadex.android.horizoncalllibrary.Resources2;

public class ProgressDialog2 extends ConfirmDialog{
	public Activity statusActivity;
	public ProgressBar alertProgressBar;

	public ProgressDialog2(Activity activity, String title, String message) {
		super(activity, title, message);
		this.statusActivity = activity;
	}

	@Override
	protected View createView() {
		View view = super.createView();
		if (view != null) {
			alertProgressBar = (ProgressBar)view.findViewById(Resources2.IdRes.alertProgressBar);
		}
		return view;
	}
	@Override
	public void show2(){
		// Each cancellation sits in its own try, and any Exception or Error is swallowed, so the
		// second cancellation and the show still happen.
		try { 
			MessagesActivity.cancelVideoCompression(); 
		} catch (Exception | Error e) {
		} 
		try { 
			QuickContactChooserActivity.cancelCompression(statusActivity); 
		} catch (Exception | Error e) {
		} 
        super.show2();
	}
	public void dismiss(){
		dialog.dismiss();
	}
	@Override
	protected int getLayoutId() {
        return Resources2.LayoutRes.abbey_dialog_progress;
	}
}
