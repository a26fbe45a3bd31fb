/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The source models are downloaded from: the model server that d_2 asks.
 */
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.internal.mlkit_translate.zzvy;

public class c_2 {
    public c_2(zzvy context) {
    }
}
