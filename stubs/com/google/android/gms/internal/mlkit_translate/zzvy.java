/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served):
 * the per-app context holder the download components are built with.
 */
package com.google.android.gms.internal.mlkit_translate;

import android.content.Context;

public class zzvy {
    private static zzvy instance;
    final Context context;

    private zzvy(Context context) {
        this.context = context;
    }

    public static synchronized zzvy e(Context context) {
        if (instance == null) {
            instance = new zzvy(context.getApplicationContext());
        }
        return instance;
    }
}
