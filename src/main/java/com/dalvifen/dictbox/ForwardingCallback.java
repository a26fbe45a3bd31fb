/*
 * Adapts a UMP consent-form dismissal into ConsentManager's callback. On dismissal it hands the
 * stored listener and the FormError, which is null when no error occurred, to
 * ConsentManager.notifyFailure.
 */
package com.dalvifen.dictbox;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public final class ForwardingCallback implements ConsentForm.OnConsentFormDismissedListener {
        public final ConsentManager.ConsentCallback listener;

        public ForwardingCallback(ConsentManager.ConsentCallback listener) {
            this.listener = listener;
        }

        @Override
        public final void onConsentFormDismissed(FormError result) {
            ConsentManager.notifyFailure(this.listener, result);
        }
    }
