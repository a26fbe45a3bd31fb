/*
 * Forwards each consent form result, together with the MainActivity captured at construction, to
 * the static MainActivity.dispatchResult.
 */
package com.dalvifen.dictbox;

import com.google.android.ump.FormError;

public final class MainActivityResultListener implements ConsentManager.ConsentCallback {

    public final MainActivity activity;

    public MainActivityResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(FormError result) {
        MainActivity.dispatchResult(this.activity, result);
    }
}
