/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * Turns a language tag into the language code of its model ("zh-TW" gives "zh").
 */
package com.google.mlkit.nl.translate.internal;

import java.util.Locale;

public class b_2 {
    public static String b(String languageTag) {
        if (languageTag == null) {
            return null;
        }
        return languageTag.split("[-_]")[0].toLowerCase(Locale.ROOT);
    }
}
