/*
 * Runs an AsyncTask that holds its activity only through a weak reference, and can show an
 * indeterminate progress dialog around the background work. A touch outside the dialog does not
 * cancel it. onPreExecute shows the dialog if the activity still exists and is not finishing, and
 * onPostExecute cancels it.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import com.peltadex.android.horizoncalllibrary.ResourceIds;

import java.lang.ref.WeakReference;

public abstract class BaseActivityTask<Params, Progress, Results> extends ExecutorCompatTask<Params, Progress, Results> {
    /**
     * Weak so that a running task does not keep a closed activity in memory; GetActivity can
     * return null at any time.
     */
    protected WeakReference<Activity> weakActivity;
    protected ProgressDialog progressDialog;

    public BaseActivityTask(Activity activity, boolean showProgress) {
        weakActivity = new WeakReference<Activity>(activity);
        // activity must be non-null when showProgress is true, because it is dereferenced to build
        // the dialog.
        if (showProgress) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(activity.getResources().getString(ResourceIds.StringRes.Text_Please_Wait));
        }
    }

    public boolean ActivityIsNull() {
        return weakActivity.get() == null;
    }

    public boolean ActivityNotNull() {
        return weakActivity.get() != null;
    }

    protected Activity GetActivity() {
        return weakActivity.get();
    }

    @Override
    protected void onPostExecute(Results result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!ActivityIsNull() && !GetActivity().isFinishing() && progressDialog != null)
            progressDialog.show();
    }

}
