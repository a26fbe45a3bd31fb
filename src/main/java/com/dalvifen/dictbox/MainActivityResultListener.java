package com.dalvifen.dictbox;

import activityresult.ActivityResult;

/**
 * Adapter that forwards consent results to MainActivity's static handler for the given activity.
 */
public final class MainActivityResultListener implements ConsentManager.ConsentCallback {

    public final MainActivity activity;

    public MainActivityResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(ActivityResult result) {
        // Passes the stored activity explicitly because the handler is static.
        MainActivity.onConsentResult(this.activity, result);
    }
}
