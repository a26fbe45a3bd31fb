package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * An AsyncTask that a TaskQueue can run: it keeps the arguments it is to be run with and tells its
 * queue when it has finished.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    Object[] args;
    TaskListener queue;

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public void setQueue(TaskQueue queue) {
        this.queue = queue;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (queue != null) {
            queue.onTaskFinished(this, result);
        }
    }
}
