package com.caltabex.networdmobileapp.utility;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the thread pool, so that several tasks (such as the phone lookups of a
 * list) run side by side instead of one after another.
 */
public class AsyncUtil {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
