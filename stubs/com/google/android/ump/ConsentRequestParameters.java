// Stand-in for com.google.android.ump.ConsentRequestParameters (User Messaging Platform, not
// served here): the parameters of a consent info update; this build needs none.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
