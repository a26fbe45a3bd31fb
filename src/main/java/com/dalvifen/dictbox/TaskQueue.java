/*
 * Runs AsyncTaskBase tasks with at most maxConcurrent running at once and keeps the rest in a
 * first-in, first-out pending list. Each submit and each onTaskFinished calls startNext, which
 * starts at most one task, so a finished task frees its slot for the next pending one.
 */
package com.dalvifen.dictbox;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue implements TaskListener
{
    static TaskQueue instance = null ;
    List running ;
    List pending ;
    static int maxConcurrent = 4 ;
    public static TaskQueue getInstance()
    {
        synchronized (TaskQueue.class) {
            
            if (instance == null) {
            instance = new TaskQueue();
            
        }
        
        }
        return instance ;
    }
    private TaskQueue()
    {
        running = new ArrayList();
        pending = new ArrayList();
        
    }
    @Override
    public void onTaskFinished(AsyncTaskBase task, Object result) {
        running.remove(task);
        startNext();
    }
    public void submit(AsyncTaskBase task, Object...args)
    {
        task.setArgs(args);
        // A task already pending is not added twice; only its arguments are replaced, and it keeps
        // its place.
        int index = pending.indexOf(task);
        if (index < 0) {
            pending.add(task);
        }
        startNext();
    }
    public void startNext()
    {
        if (running.size() < maxConcurrent) {
            if (pending.size() > 0) {
                AsyncTaskBase task = (AsyncTaskBase) pending.remove(0);
                task.setQueue(this);
                this.running.add(task);
                AppUtils.executeTask(task, task.getArgs());
            }
        }
        
    }
    

    public void clearPending()
    {
        pending.clear();
    }
}
