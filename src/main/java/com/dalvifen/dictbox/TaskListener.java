package com.dalvifen.dictbox;

/**
 * Told when a queued task has finished.
 */
public interface TaskListener {
    void onTaskFinished(AsyncTaskBase task, Object result);
}
