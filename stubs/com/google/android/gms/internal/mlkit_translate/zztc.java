/*
 * Stand-in for an internal class of ML Kit translate (not served): builds the description of a
 * translation request (source and target language).
 */
package com.google.android.gms.internal.mlkit_translate;

public class zztc {
    private String source;
    private String target;

    public zztc a(String sourceLanguage) {
        source = sourceLanguage;
        return this;
    }

    public zztc b(String targetLanguage) {
        target = targetLanguage;
        return this;
    }

    public zzte c() {
        return new zzte(source, target);
    }
}
