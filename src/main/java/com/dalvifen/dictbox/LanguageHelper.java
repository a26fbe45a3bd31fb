package com.dalvifen.dictbox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps language tags to the codes the on-device translator uses and tells which pairs it can
 * translate.
 */
public class LanguageHelper {
    private static LanguageHelper instance;

    /** Languages the on-device translation models exist for. */
    private static final Set<String> TRANSLATABLE = new HashSet<>(Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
            "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"));

    public static synchronized LanguageHelper getInstance() {
        if (instance == null) {
            instance = new LanguageHelper();
        }
        return instance;
    }

    /** "en-US" or "en_GB" give "en", the legacy "iw" gives "he"; null stays null. */
    public String getLanguageCode(String language) {
        if (language == null) {
            return null;
        }
        String code = language.trim().toLowerCase().split("[-_]")[0];
        return code.equals("iw") ? "he" : code;
    }

    public boolean isTranslationSupported(String source, String target) {
        return source != null && target != null && !source.equals(target)
                && TRANSLATABLE.contains(source) && TRANSLATABLE.contains(target);
    }
}
