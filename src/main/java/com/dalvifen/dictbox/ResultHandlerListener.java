/*
 * Adapts the Activity Result API callback: each ActivityResult is handed, along with the handler
 * stored at construction, to the static MainActivity.ResultHandler.handleResult.
 */
package com.dalvifen.dictbox;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class ResultHandlerListener implements ActivityResultCallback<ActivityResult> {

    public final MainActivity.ResultHandler handler;

    public ResultHandlerListener(MainActivity.ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    final public void onActivityResult(ActivityResult result) {
        MainActivity.ResultHandler.handleResult(this.handler, result);
    }
}
