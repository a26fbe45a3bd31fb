package translate;

import com.google.mlkit.nl.translate.internal.b_2;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The languages offline translation has models for, by language code. */
public class LanguageCatalog {
    private static final List<String> CODES = Collections.unmodifiableList(Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
            "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"));

    public static List<String> getLanguageCodes() {
        return CODES;
    }

    /** The code of a language tag ("zh-TW" gives "zh"), or null when the language has no model. */
    public static String toLanguageCode(String languageTag) {
        String code = b_2.b(languageTag);
        return CODES.contains(code) ? code : null;
    }
}
