// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics v4): builds the
// parameter map of a hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public AppViewBuilder() {
            params.put("&t", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
