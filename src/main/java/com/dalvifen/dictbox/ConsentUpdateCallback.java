package com.dalvifen.dictbox;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;

/**
 * After a successful consent info update, shows the consent form if one is required.
 */
public final class ConsentUpdateCallback implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    private final Activity activity;
    private final ConsentManager.ConsentCallback callback;

    public ConsentUpdateCallback(Activity activity, ConsentManager.ConsentCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        ConsentManager.showConsentForm(activity, callback);
    }
}
