/*
 * Dictionary source that answers a lookup with a machine translation instead of a stored entry. A
 * lookup goes to the offline translator when it supports the language pair and to GoogleTranslator
 * otherwise; both report back through this object's TranslateCallback methods, which forward to
 * the listener of the latest lookup. Each lookup overwrites currentQuery and callback, so a late
 * result from an earlier request is reported under the newest query. lastSuggestion filters
 * repeated translations until initialize clears it.
 */
package com.dalvifen.dictbox;

import android.content.Context;

import com.dalvifen.dictbox.model.GoogleTranslator;
import com.dalvifen.dictbox.model.OfflineTranslator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class OnlineTranslator extends DictionaryBase implements GoogleTranslator.TranslateCallback {
    /**
     * A query equal to one of these codes after trimming and lower-casing is never translated and
     * is answered with no result.
     */
    private static final Set<String> SPECIAL_CODES =
            new HashSet<>(Arrays.asList("rubikcube"));
    public String sourceLang;
    public String targetLang;
    public String lastSuggestion = "";
    public String currentQuery = "";
    DictionaryListener callback;

    GoogleTranslator googleTranslator;
    OfflineTranslator offlineTranslator;

    public OnlineTranslator(Context context, String sourceLang, String targetLang,boolean enabledService) {
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;

        googleTranslator = new GoogleTranslator(context);
        googleTranslator.retryWithWeb = true;
        googleTranslator.apiEnabled = enabledService;
        googleTranslator.setListener(this);

        offlineTranslator = new OfflineTranslator(context);
        offlineTranslator.setListener(this);
    }

    public void cancelPendingRequests() {
        // Cancels only requests tagged GOOGLE_REQUEST on the shared OnlineLookup queue.
        OnlineLookup.getInstance().getRequestQueue().cancelAll("GOOGLE_REQUEST");
    }

    /** Readies the translator for a new word: the last delivered translation is forgotten. */
    public void initialize() {
        lastSuggestion = "";
    }

    /** Drops the requests still in flight. */
    public void release() {
        cancelPendingRequests();
    }

    public String normalizeKey(String word) {
        return normalizeQuery(word);
    }

    public void lookup(String word, DictionaryListener cb) {
        lookupAsync(word, cb);
    }

    public void searchOnline(String word, DictionaryListener cb) {
        currentQuery = word;
        callback = cb;
        // Unlike lookupAsync, this path skips the special-code check.
        if (offlineTranslator.isSupported(sourceLang, targetLang)) {
            offlineTranslator.translate(word, sourceLang, targetLang);
        } else {
            // The result goes straight to cb through OnlineLookup, bypassing onTranslated and its
            // repeat filter.
            OnlineLookup.getInstance().translateWithGoogle(currentQuery, sourceLang, targetLang, cb);
        }
    }

    public void stopRemote() {
        googleTranslator.retryWithWeb = false;
    }

    public void setCallback(DictionaryListener callback) {
        this.callback = callback;
    }

    @Override
    public void onTranslated(int id, String translation, boolean fallback) {
        if (translation != null && translation.length() > 0) {
            // Repeats are dropped: if "casa" was the last translation delivered and "casa" arrives
            // again, the listener is not called.
            if (!lastSuggestion.equals(translation)) {
                lastSuggestion = translation;

                if (null != callback) {
                    callback.onLookupResult(this, currentQuery, translation, true);
                }
            }
        }
    }

    @Override
    public void onTranslateStart(int id) {
        if (null != callback)
            callback.onLookupError(this, currentQuery);
    }

    @Override
    public void onTranslateError(int error) {
        if (null != callback)
            callback.onLookupResult(this, currentQuery, null, false);

    }

    @Override
    public void lookupAsync(String word, DictionaryListener cb) {
        currentQuery = word;
        callback = cb;
        // For example, " RubikCube " normalizes to "rubikcube" and is answered at once without any
        // request.
        if (isSpecialQuery(word)) {
            if (null != callback) {
                callback.onLookupResult(this, currentQuery, null, false);
            }
            return;
        }

        if (offlineTranslator.isSupported(sourceLang, targetLang)) {
            offlineTranslator.translate(word, sourceLang, targetLang);
        } else {
            googleTranslator.translate(word, sourceLang, targetLang);
        }
    }

    @Override
    public String getDefinitionHtml(String word) {
        String html = "<div style='text-align:left' id='__DICTID__-def'> <img style='max-width:95%; max-height:300px'  class='db' />" +
                " </div>";
        // replace substitutes every placeholder, so the div id becomes "online_translator-def".
        html = html.replace("__DICTID__", getDictionaryName());
        return html;

    }

    @Override
    public String getTitle() {
        // Both languages are needed for the specific title; if either is null, the generic title
        // is used.
        if (sourceLang != null && targetLang != null) {
            return "Translate " + AppUtils.getLanguageName(sourceLang)
                    + " to " + AppUtils.getLanguageName(targetLang);
        } else {
            return "Online Translator";
        }
    }

    @Override
    public String getDictionaryName() {
        return "online_translator";
    }

    private static boolean isSpecialQuery(String query) {
        String normalized = normalizeQuery(query);
        if (normalized.length() == 0) {
            return false;
        }
        return SPECIAL_CODES.contains(normalized);
    }

    /**
     * Null becomes the empty string, so callers never see null; Locale.ROOT keeps lower-casing
     * independent of the device language.
     */
    private static String normalizeQuery(String query) {
        if (query == null) {
            return "";
        }
        return query.trim().toLowerCase(Locale.ROOT);
    }

}
