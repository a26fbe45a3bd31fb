/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * A translator for one language pair: it needs both models downloaded and then asks the translate
 * service.
 */
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.inject.Provider;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.sdkinternal.CloseGuard;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;

import repository.RemoteRepository;
import translate.TranslateModel;
import translate.Translator;
import translate.TranslatorOptions;

public class TranslatorImpl implements Translator {

    public static class a_2 {
        private final Provider<y_2> service;
        private final RemoteRepository remoteRepository;
        private final r_2 store;

        public a_2(Provider<y_2> service, RemoteRepository remoteRepository, r_2 store, d_2 downloads,
                   ExecutorSelector executors, q_2 loader, CloseGuard.Factory closeGuards) {
            this.service = service;
            this.remoteRepository = remoteRepository;
            this.store = store;
        }

        public Translator a(TranslatorOptions options) {
            return new TranslatorImpl(options, service, remoteRepository, store);
        }
    }

    private final TranslatorOptions options;
    private final Provider<y_2> service;
    private final RemoteRepository remoteRepository;
    private final r_2 store;

    TranslatorImpl(TranslatorOptions options, Provider<y_2> service, RemoteRepository remoteRepository, r_2 store) {
        this.options = options;
        this.service = service;
        this.remoteRepository = remoteRepository;
        this.store = store;
    }

    @Override
    public Task translate(String text) {
        if (!store.contains(options.getSourceLanguageCode()) || !store.contains(options.getTargetLanguageCode())) {
            return Tasks.forException(new MlKitException("The translation models are not downloaded",
                    MlKitException.NOT_FOUND));
        }
        return service.get().translate(options, text);
    }

    /**
     * Ignores the conditions, so both downloads start at once; ML Kit's translator waits until
     * conditions such as requiring Wi-Fi are met.
     */
    @Override
    public Task downloadModel(DownloadConditions conditions) {
        return Tasks.whenAll(
                remoteRepository.download(new TranslateModel.Builder(options.getSourceLanguage()).build()),
                remoteRepository.download(new TranslateModel.Builder(options.getTargetLanguage()).build()));
    }

    /**
     * Empty in this stub; ML Kit's close releases the translator's resources.
     */
    @Override
    public void close() {
    }
}
