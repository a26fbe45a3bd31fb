/*
 * Forwards each completed Play services Task, together with the MainActivity captured at
 * construction, to the static MainActivity.dispatchTaskComplete.
 */
package com.dalvifen.dictbox;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class MainTaskListener implements OnCompleteListener {

    public final MainActivity activity;

    public MainTaskListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task task) {
        MainActivity.dispatchTaskComplete(this.activity, task);
    }
}
