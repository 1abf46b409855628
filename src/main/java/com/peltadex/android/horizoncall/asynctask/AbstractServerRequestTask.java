/*
 * Base for server requests that take and return Integer values. A subclass does its request in
 * doInBackground and returns a code. onPostExecute here maps that code to a dialog on the
 * activity, which is held only weakly so it can be collected while the task runs.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.layout.MainActivity;

import java.lang.ref.WeakReference;

// Weak references are used to prevent memory leaks within the Android system caused by asynctask.
public class AbstractServerRequestTask extends AbstractAsyncTask<Integer, Integer, Integer>{
	
	/**
	 * Package-private, so AbstractLoginTask reads it directly. Each use calls get(), which may
	 * return null.
	 */
	WeakReference<Activity> weakRefActivity;
	
	public AbstractServerRequestTask(Activity activity) {
		this.weakRefActivity = new WeakReference<Activity>(activity);	
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		//This is a base class. Dont do anything. Let inheriting classes do their work.
		return null;
	}
	
	@Override
	protected void onPostExecute(Integer errorCode) {
		super.onPostExecute(errorCode);
		
		// The code 200 shows nothing, each listed code shows its fixed message, and -2 and 19
		// share the no-connection text.
		switch(errorCode.intValue()) {
		case 6:
			MainActivity.ShowMessageWithOk(weakRefActivity.get(), AppStrings.Error_Error);
			break;
		case -2:
			MainActivity.ShowMessageWithOk(weakRefActivity.get(), AppStrings.Error_No_Connection);
			break;
		case 19:
			MainActivity.ShowMessageWithOk(weakRefActivity.get(), AppStrings.Error_No_Connection);
			break;
		case 7:
			MainActivity.ShowMessageWithOk(weakRefActivity.get(), AppStrings.Error_Not_Allowed);
			break;
		case 9:
			MainActivity.HandleSessionExpired(weakRefActivity.get());
			break;
		case 203:
			MainActivity.ShowWrongVersion(weakRefActivity.get());
			break;
		case 23:
			MainActivity.ShowMessageWithOk(weakRefActivity.get(), AppStrings.Error_Out_Of_Credit);
			break;
		case 200:
			break;
		default:
			// Any unlisted code shows its number, so a result of 42 shows "Error Code 42".
			MainActivity.ShowMessageWithOk(weakRefActivity.get(), "Error Code " + errorCode);
			break;
		
		}
	}
	

}
