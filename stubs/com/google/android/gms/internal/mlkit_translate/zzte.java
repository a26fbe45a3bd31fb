/*
 * Stand-in for an internal class of ML Kit translate (not served): a translation request
 * description.
 */
package com.google.android.gms.internal.mlkit_translate;

public class zzte {
    public final String source;
    public final String target;

    zzte(String source, String target) {
        this.source = source;
        this.target = target;
    }
}
