/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The model download manager. No model server is available here, so a model that is not in the
 * store cannot be downloaded.
 */
package com.google.mlkit.nl.translate.internal;

import com.google.android.gms.internal.mlkit_translate.zzvy;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

import translate.TranslateModel;

public class d_2 {
    private final r_2 store;

    public d_2(zzvy context, c_2 source, r_2 store, ModelFileHelper fileHelper) {
        this.store = store;
    }

    public Task<Void> download(TranslateModel model) {
        if (store.contains(model.getLanguageCode())) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new MlKitException("No translation model server is available",
                MlKitException.UNAVAILABLE));
    }

    public Task<Void> delete(TranslateModel model) {
        store.remove(model.getLanguageCode());
        return Tasks.forResult(null);
    }
}
