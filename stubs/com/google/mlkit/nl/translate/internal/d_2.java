/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The model download manager: a language's model (its word table) is fetched from the model server,
 * SERVER_URL/translate/models/CODE.txt (the app's server setting), into the store.
 */
package com.google.mlkit.nl.translate.internal;

import com.dalvifen.dictbox.AppSettings;
import com.google.android.gms.internal.mlkit_translate.zzvy;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.apache.commons.io.IOUtils;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import translate.TranslateModel;

public class d_2 {
    private static final Executor DOWNLOADS = Executors.newSingleThreadExecutor();
    private final r_2 store;

    public d_2(zzvy context, c_2 source, r_2 store, ModelFileHelper fileHelper) {
        this.store = store;
    }

    public Task<Void> download(TranslateModel model) {
        String code = model.getLanguageCode();
        if (store.contains(code)) {
            return Tasks.forResult(null);
        }
        // In this stub a model is a plain word table fetched over HTTP from the app's own server
        // setting, unlike ML Kit, which downloads its translation models from Google's servers.
        return Tasks.call(DOWNLOADS, () -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    AppSettings.getServerUrl() + "/translate/models/" + code + ".txt").openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    throw new MlKitException("No model for " + code, MlKitException.NOT_FOUND);
                }
                try (InputStream in = connection.getInputStream()) {
                    store.put(code, IOUtils.toByteArray(in));
                }
                return null;
            } finally {
                connection.disconnect();
            }
        });
    }

    public Task<Void> delete(TranslateModel model) {
        store.remove(model.getLanguageCode());
        return Tasks.forResult(null);
    }
}
