/*
 * Starts an AsyncTask through one entry point: the thread-pool executor on Honeycomb and later,
 * plain execute on older systems.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Session;

import java.util.concurrent.RejectedExecutionException;

public abstract class ExecutorCompatTask<Params, Progress, Results> extends AsyncTask<Params, Progress, Results> {
    private static final String logTag = ExecutorCompatTask.class.getName();
    @SuppressLint("NewApi")
    public void Execute(Params... params)
    {
        try {
            // From Honeycomb on, plain execute runs tasks one at a time; the pool lets several run
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                super.execute(params);
        } catch (RejectedExecutionException rex) {
            // A saturated pool rejects the task; the error is only logged, so the caller receives
            // no exception.
            Session.logError(logTag, "Too Many Threads At Once.", rex);
        }
    }
}
