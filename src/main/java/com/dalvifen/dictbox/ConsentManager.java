/*
 * Wraps the Google User Messaging Platform consent information in a lazily created singleton.
 * gatherConsent asks for a fresh consent status asynchronously and hands the outcome to the update
 * and error callback objects. showConsentForm loads and shows the consent form only when the
 * platform needs it, forwarding the outcome through ForwardingCallback. notifySuccess and
 * notifyFailure both pass their FormError through unchanged to ConsentCallback.onResult.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    private static ConsentManager instance ;
    private final ConsentInformation consentInfo;
    private ConsentManager(Context context) {
        consentInfo = UserMessagingPlatform.getConsentInformation(context);
    }
    /**
     * Not synchronized; the first context passed fixes the ConsentInformation, and later contexts
     * are ignored.
     */
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public boolean canRequestAds() {
        return consentInfo.canRequestAds();
    }
    public void gatherConsent(Activity activity, ConsentCallback callback) {
        // Debug settings are built but not passed to the request parameters
        new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(1)
                .addTestDeviceHashedId("C991669BE36C0E0FFEDBA85E724A9C9B")
                .addTestDeviceHashedId("163C8FF524EA4D672CB1328674DA35A7")
                .build();
        // Builds request parameters with all defaults.
        ConsentRequestParameters params = new
                ConsentRequestParameters.Builder()
                .build();

        consentInfo.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentUpdateCallback(activity,callback),
                new ConsentErrorCallback(callback)
        );
    }

    public boolean isConsentRequired() {
        // True only for REQUIRED; while the status is still unknown, before an update completes,
        // this returns false.
        return consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    private static void loadConsentForm(Activity activity,ConsentCallback callback) {
        {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ForwardingCallback(callback));
        }
    }
    /**
     * Shows the platform's privacy options form and reports its dismissal straight to the given
     * listener.
     */
    public void showPrivacyOptions(Activity activity, ConsentForm.OnConsentFormDismissedListener callback){
        UserMessagingPlatform.showPrivacyOptionsForm(activity, callback);

    }
    public static void showConsentForm(Activity activity, ConsentCallback callback) {
        loadConsentForm(activity,callback);

    }


    /**
     * Single result hook shared by gathering consent and showing the form.
     */
    public interface ConsentCallback {
        void onResult(FormError consentError);
    }

    private static void dispatchSuccess(ConsentCallback callback, FormError loadAdError) {
        callback.onResult(loadAdError);
    }
    /**
     * Has the same effect as notifySuccess; only the error value passed tells the callback what
     * happened.
     */
    public static void notifyFailure(ConsentCallback callback, FormError loadAdError) {
        dispatchFailure(callback, loadAdError);
    }
    public static void notifySuccess(ConsentCallback callback, FormError loadAdError) {
        dispatchSuccess(callback, loadAdError);
    }

    private static void dispatchFailure(ConsentCallback callback, FormError loadAdError) {
        callback.onResult(loadAdError);
    }


}
