/*
 * Runs one translation through OnlineLookup and mirrors its progress into a TranslationState and
 * the TranslateCallback. translate sets status 2 and reports the start; the lookup callback then
 * sets status 1 and either stores the result text with resultType 1 or, on failure or a null
 * result, stores an error message with resultType 2. When no listener is set, each report is
 * skipped but the state still changes.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;

import com.dalvifen.dictbox.DictionaryBase;
import com.dalvifen.dictbox.OnlineLookup;
import com.dalvifen.dictbox.R;

/**
 * Translates text with the Google web translation that OnlineLookup requests, keeping the last
 * result in state and reporting start, result and error to the listener with this translator's
 * mode.
 */
public class GoogleTranslator {

    public interface TranslateCallback {
        void onTranslated(int mode, String text, boolean fromTranslator);

        void onTranslateStart(int mode);

        void onTranslateError(int mode);
    }

    Context context;
    TranslateCallback listener;
    /**
     * The mode is 1 and is passed with every callback, so a listener shared by several translators
     * can tell which one reported; initState gives the state the same mode.
     */
    int mode = 1;
    TranslationState state;
    public boolean apiEnabled;
    public boolean retryWithWeb;

    public GoogleTranslator(Context context) {
        this.context = context;
        initState();
    }

    void initState() {
        state = new TranslationState("Google Translator", 1, R.drawable.translate_engine);
    }

    public void setListener(TranslateCallback listener) {
        this.listener = listener;
    }

    public void translate(String txt, String fromLang, String toLang) {
        state.status = 2;
        if (listener != null) {
            listener.onTranslateStart(mode);
        }
        OnlineLookup.getInstance().translateWithGoogle(txt, fromLang, toLang, new DictionaryBase.DictionaryListener() {
            @Override
            public void onLookupResult(DictionaryBase dict, String word, Object result, boolean success) {
                state.status = 1;
                // A lookup that reports success but returns null takes the error path, so the
                // listener gets onTranslateError instead of onTranslated with no text.
                if (success && result != null) {
                    state.resultType = 1;
                    state.text = result.toString();
                    if (listener != null) {
                        listener.onTranslated(mode, state.text, true);
                    }
                } else {
                    onLookupError(dict, word);
                }
            }

            @Override
            public void onLookupError(DictionaryBase dict, String word) {
                state.status = 1;
                state.resultType = 2;
                // The stored error text is the same string whatever the cause of the failure.
                state.text = context.getString(R.string.err_source_lang_not_available);
                if (listener != null) {
                    listener.onTranslateError(mode);
                }
            }
        });
    }
}
