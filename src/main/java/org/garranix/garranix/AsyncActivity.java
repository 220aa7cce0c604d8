package org.garranix.garranix;

import android.os.AsyncTask;

/**
 * Holds only a static helper; nothing here needs an instance.
 */
public class AsyncActivity
{
    /** Runs the task on the shared thread pool, so it does not wait behind other tasks. */
    @SafeVarargs
    public static <P> void executeConcurrently(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
