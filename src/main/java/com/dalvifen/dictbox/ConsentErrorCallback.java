/*
 * Connects the consent library's update-failure listener to the app's ConsentCallback: the
 * callback fixed at construction is passed, together with each FormError, to
 * ConsentManager.notifyFailure.
 */
package com.dalvifen.dictbox;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * Hands a failed consent info update to the callback.
 */
public final class ConsentErrorCallback implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    private final ConsentManager.ConsentCallback callback;

    public ConsentErrorCallback(ConsentManager.ConsentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError error) {
        ConsentManager.notifyFailure(callback, error);
    }
}
