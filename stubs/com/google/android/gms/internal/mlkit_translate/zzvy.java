/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served):
 * the per-app handle the download components are built with. They read nothing from it here.
 */
package com.google.android.gms.internal.mlkit_translate;

import android.content.Context;

public class zzvy {
    public static zzvy e(Context context) {
        return new zzvy();
    }
}
