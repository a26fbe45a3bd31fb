/*
 * Forwards each completed Play services Task to the static MainActivity.dispatchBackgroundTask,
 * keeping no activity reference.
 */
package com.dalvifen.dictbox;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class StaticTaskListener implements OnCompleteListener {

    public StaticTaskListener() {
    }

    @Override
    public final void onComplete(Task task) {
        MainActivity.dispatchBackgroundTask(task);
    }
}
