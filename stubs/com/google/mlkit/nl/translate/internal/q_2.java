/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The loader of the on-device translation models; there are none on this machine to load.
 */
package com.google.mlkit.nl.translate.internal;

import android.content.Context;

import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

public class q_2 {
    public q_2(Context context, ModelFileHelper fileHelper) {
    }

    public void initialize() {
    }
}
