package com.dalvifen.dictbox;

/**
 * Small word and language helpers for the clipboard lookup and the search hint.
 */
public final class DictUtils {

    private DictUtils() {
    }

    /** True for a single word of letters, apostrophes or hyphens, such as "don't" or "e-mail". */
    public static boolean isWord(String text) {
        return text != null && text.matches("[\\p{L}][\\p{L}'\\-]*");
    }

    /** Saves the history list, where loading the word has already recorded it (once). */
    public static void recordLookup(String word) {
        WordListManager.getInstance().historyList.saveToFile(false);
    }

    /** The English name of a language code: "fr" gives "French"; an unknown code is returned as is. */
    public static String languageName(String code) {
        return AppUtils.getLanguageName(code);
    }
}
