package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;

import com.peltadex.android.horizoncall.R;

import java.lang.ref.WeakReference;

public abstract class AbstractWeakReferenceAsyncTask<Params, Progress, Results> extends AbstractAsyncTask<Params, Progress, Results> {
	
	//Used to store reference to activity object. Must avoid keeping a direct reference to an Activity within an AsyncTask.
	//Direct references to an Activity has been known to cause memory leaks within an android application. 
	protected WeakReference<Activity> weakActivity;
	protected ProgressDialog progressDialog;

	
	/**
	 * When createProgress is true, activity must be non-null, because the dialog is built from it
	 * here.
	 */
	public AbstractWeakReferenceAsyncTask(Activity activity, boolean createProgress) {
		this.weakActivity = new WeakReference<Activity>(activity);
		if(createProgress) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(progressDialog != null)
			progressDialog.show();	
	}
	
	@Override
	protected void onPostExecute(Results result) {
		super.onPostExecute(result);
		// Subclasses that override this must call super, or the dialog stays on screen.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
	}
	
	public boolean ActivityIsNull() {
		return weakActivity.get() == null;
	}

	/**
	 * GetActivity may return null, so callers check this first.
	 */
	public boolean ActivityNotNull() {
		if(weakActivity.get() != null) {
			return true;
		}
		else
			return false;
	}
	
	protected Activity GetActivity() {
		return weakActivity.get();
	}

}
