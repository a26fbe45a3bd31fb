// Stand-in for com.google.android.ump.ConsentDebugSettings (User Messaging Platform, not served
// here): debug geography and test device ids.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public final int debugGeography;
    public final List<String> testDeviceHashedIds;

    private ConsentDebugSettings(int debugGeography, List<String> ids) {
        this.debugGeography = debugGeography;
        this.testDeviceHashedIds = ids;
    }

    public static class Builder {
        private int debugGeography;
        private final List<String> ids = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            debugGeography = geography;
            return this;
        }

        public Builder addTestDeviceHashedId(String id) {
            ids.add(id);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography, ids);
        }
    }
}
