/*
 * Passes each completed Play services Task to DictBoxApp.onRemoteConfigFetch, keeping no state of
 * its own.
 */
package com.dalvifen.dictbox;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class DictBoxTaskListener implements OnCompleteListener {

    public DictBoxTaskListener() {
    }

    @Override
    public final void onComplete(Task task) {
        DictBoxApp.onRemoteConfigFetch(task);
    }
}
