/*
 * Translates on the device through translate.Translator, but only when OfflinePackManager reports
 * the normalized language pair as installed. The steps run in order: check the pair, create the
 * translator, set status 2 and call onTranslateStart, then translate asynchronously. Each outcome
 * writes status, resultType and text to the shared state before calling the listener, so the
 * listener can read state from inside its callback.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dalvifen.dictbox.OfflinePackManager;
import com.dalvifen.dictbox.R;
import translate.Translator;
import translate.TranslatorFactory;
import translate.TranslatorOptions;

public class OfflineTranslator extends GoogleTranslator {

    public OfflineTranslator(Context context) {
        super(context);
        // Mode 9 identifies this engine in every listener callback and matches the id given to
        // TranslationState in initState.
        mode = 9;
    }

    @Override
    void initState() {
        state = new TranslationState("Offline Translator", 9, R.drawable.translate_engine);
    }

    @Override
    public void translate(String txt, final String fromLang, final String toLang) {
        // Both codes are normalized before the installed check and before creating the translator,
        // so the two use the same codes.
        final String from = OfflinePackManager.getInstance().normalizeLanguage(fromLang);
        final String to = OfflinePackManager.getInstance().normalizeLanguage(toLang);

        // When the pair is missing, the error is reported without onTranslateStart and status is
        // left unchanged.
        if (!OfflinePackManager.getInstance().isPairInstalled(from, to)) {
            // Language pair not installed
            state.resultType = 2;
            state.text = context.getString(R.string.err_source_lang_not_available);
            if (listener != null) {
                listener.onTranslateError(mode);
            }
            return;
        }

        Translator mTranslator = TranslatorFactory.create(new TranslatorOptions.Builder()
                .setSourceLanguage(from)
                .setTargetLanguage(to)
                .build());

        // Status 2 is set before the start callback; every path after this point sets it back to
        // 1.
        state.status = 2;
        if (listener != null) {
            listener.onTranslateStart(mode);
        }

        if (mTranslator == null) {
            state.status = 1;
            state.resultType = 2;
            state.text = context.getString(R.string.err_source_lang_not_available);
            if (listener != null) {
                listener.onTranslateError(mode);
            }
            return;
        }

        // translate returns at once, and the result arrives later through one of the two Task
        // listeners.
        Task<String> result = mTranslator.translate(txt);
        result.addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String translatedText) {
                                state.status = 1;
                                state.resultType = 1;
                                state.text = translatedText;
                                // Like the other paths, this call checks listener for
                                // null.
                                if (listener != null) {
                                    listener.onTranslated(mode, translatedText, true);
                                }
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                state.status = 1;
                                state.resultType = 2;
                                // Any failure, whatever the exception, shows the same "language
                                // not available" text as a missing pair.
                                state.text = context.getString(R.string.err_source_lang_not_available);
                                if (listener != null) {
                                    listener.onTranslateError(mode);
                                }
                            }
                        });
    }

    /**
     * Uses the same normalization and installed check as translate, so true means translate will
     * pass its first check.
     */
    public boolean isSupported(String fromLang, String toLang) {
        String from = OfflinePackManager.getInstance().normalizeLanguage(fromLang);
        String to = OfflinePackManager.getInstance().normalizeLanguage(toLang);
        if (OfflinePackManager.getInstance().isPairInstalled(from, to)) {
            return true;
        }

        return false;
    }

}
