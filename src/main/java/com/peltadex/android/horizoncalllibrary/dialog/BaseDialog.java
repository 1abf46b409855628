/*
 * Builds an AlertDialog from an inflated layout with title, message and confirm button, then shows
 * and dismisses it only while the activity is alive. Both constructors keep just a weak reference
 * to the activity and call the overridable createView and getLayoutId, so subclass versions run
 * before the subclass constructor body. A single static isShowing flag is shared by every
 * instance: show3 does nothing while it is set, and dismissing clears it.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Resources2;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BaseDialog {
	/**
	 * The dialog does not keep the activity alive; get() may return null, which show3 and
	 * dismissDialog check.
	 */
	protected final WeakReference<Activity> activityRef;
	protected AlertDialog dialog;
	protected View view;

	/**
	 * Static, so one dialog marked as showing blocks show3 on every other instance.
	 */
	static protected boolean isShowing = false;
	protected Button confirmButton;
    protected TextView titleView;
    protected TextView messageView;
    protected String title;
    protected String message;
    private boolean hasNoTitle = false;

    public void setCancelable(boolean cbl) {
    	dialog.setCancelable(cbl);
    }

	public BaseDialog(Activity activity, String title, String message) {
		activityRef = new WeakReference<>(activity);
		this.title = title;
		this.message = message;
		view = createView();
	}
	public BaseDialog(Activity activity, String title, String message, boolean noTitle) {
		hasNoTitle = noTitle;
		activityRef = new WeakReference<>(activity);
		this.title = title;
		this.message = message;
		view = createView();
	}

	// getLayoutId to be overridden in sub-classes
	protected int getLayoutId(){
        return Resources2.LayoutRes.abbey_dialog_ok;
	}
	protected View createView(){
		if (activityRef == null)
			return null;
		
		LayoutInflater inflater = LayoutInflater.from(activityRef.get());
        View view = inflater.inflate(getLayoutId(), null);
        confirmButton = view.findViewById(Resources2.IdRes.buttonConfirm);
        titleView = view.findViewById(Resources2.IdRes.textViewTitle);
        messageView = view.findViewById(Resources2.IdRes.textViewMessage);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        
        String locale = Locale.getDefault().getLanguage();
        if (locale == Locale.CHINESE.getLanguage()||locale == Locale.JAPANESE.getLanguage()) {
        	messageView.setGravity(Gravity.END);
        }
        // Confirm goes through dismissDialog, so subclasses change the button's effect by
        // overriding that method.
        confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
        
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), Resources2.StyleRes.AppThemeNoTitleBar));

        // A null or empty title leaves titleView with the visibility set in its layout.
        if (title != null && !title.equalsIgnoreCase("")) {
            titleView.setText(title);
            titleView.setVisibility( View.VISIBLE);
		}
        messageView.setText(message);
        builder.setView(view);
     
        dialog = builder.create();
        if (hasNoTitle)
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        // Not cancellable by default; subclasses may switch this back on after construction.
        dialog.setCancelable(false);
        // A subclass that sets its own dismiss listener replaces this one and must clear isShowing
        // itself.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				isShowing = false;				
			}
		});

        return view;
	}
	
	
	public void show3(){
		try {
			if (activityRef.get() == null || activityRef.get().isFinishing()) {
				return;
			}
			if (dialog != null && !isShowing){
				dialog.show();
				isShowing = true;
			}
		} catch (Exception e) {
			// Any exception thrown by show is logged and the flag stays unset.
			Session.logError("AlertDialogOK", "Catch for WindowManager$BadTokenException during show dialog.", e);
		}
	}
	/**
	 * The dialog is cancelled only while its activity is alive, but the flag is cleared in every
	 * case and the result is always true.
	 */
	public boolean dismissDialog(){
		if (activityRef.get() != null && !activityRef.get().isFinishing() && dialog != null)
			dialog.cancel();
		isShowing = false;
		return true;
	}
}
