/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The translate service: translations and the downloaded-model queries go to the client.
 */
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.tasks.Task;

import java.util.Set;

import translate.TranslateModel;
import translate.TranslatorOptions;

public class y_2 {
    private final n_2 client;

    public y_2(x_2 config, n_2 client) {
        this.client = client;
    }

    Task<String> translate(TranslatorOptions options, String text) {
        return client.translate(options.buildRequest(), text);
    }

    public Task<Void> download(TranslateModel model) {
        return client.downloads.download(model);
    }

    public Task<Void> delete(TranslateModel model) {
        return client.downloads.delete(model);
    }

    public Set<String> downloadedCodes() {
        return client.store.codes();
    }
}
