// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics. The served library needs a
// configured FirebaseApp and reports to Google's servers, which this build has neither of; this
// one writes each recorded exception to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("Crashlytics", "recorded exception", throwable);
    }
}
