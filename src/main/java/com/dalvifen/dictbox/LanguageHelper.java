package com.dalvifen.dictbox;

import translate.LanguageCatalog;

/**
 * Maps language tags to the codes the on-device translator uses and tells which pairs it can
 * translate.
 */
public class LanguageHelper {
    private static LanguageHelper instance;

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
                && LanguageCatalog.getLanguageCodes().contains(source) && LanguageCatalog.getLanguageCodes().contains(target);
    }
}
