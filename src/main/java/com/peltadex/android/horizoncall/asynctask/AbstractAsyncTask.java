/*
 * Starts tasks through Execute, which uses the shared thread-pool executor where the platform
 * offers it, so several tasks can run at once, and the plain serial execute otherwise.
 */
package com.peltadex.android.horizoncall.asynctask;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.peltadex.android.horizoncall.Session;

import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractAsyncTask<Params, Progress, Results> extends AsyncTask<Params, Progress, Results> {

	private static final String logTag = AbstractAsyncTask.class.getName();
	
	@SuppressLint("NewApi")
	public void Execute(Params ... params) {
		try {
			//Perform asynctask in multi threaded mode when possible.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else
				super.execute(params);
		} catch(RejectedExecutionException ex) {
			Session.logMessage(logTag, "Too Many Threads At Once.", ex);
		}
	}
		
}
