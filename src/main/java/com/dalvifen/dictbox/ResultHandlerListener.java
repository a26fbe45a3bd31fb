package com.dalvifen.dictbox;

import activityresult.ActivityResult;
import activityresult.ResultDispatcher;

/**
 * Adapter that passes activity results to the static handleResult together with the stored
 * handler.
 */
public final class ResultHandlerListener implements ResultDispatcher.ResultCallback2 {

    public final MainActivity.ResultHandler handler;

    public ResultHandlerListener(MainActivity.ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    final public void onActivityResult(ActivityResult result) {
        MainActivity.ResultHandler.handleResult(this.handler, result);
    }
}
