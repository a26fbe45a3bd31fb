/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The translation client that runs the on-device models: here the downloaded word tables.
 */
package com.google.mlkit.nl.translate.internal;

import android.content.Context;

import com.google.android.gms.internal.mlkit_translate.zzte;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

public class n_2 {
    final r_2 store;
    final d_2 downloads;

    public n_2(MlKitContext mlKitContext, Context context, r_2 store, d_2 downloads,
               ModelFileHelper fileHelper, SharedPrefManager prefs) {
        this.store = store;
        this.downloads = downloads;
    }

    Task<String> translate(zzte request, String text) {
        String source = b_2.b(request.source);
        String target = b_2.b(request.target);
        try {
            return Tasks.forResult(WordTable.translate(text, store.table(source), store.table(target)));
        } catch (Exception e) {
            return Tasks.forException(new MlKitException("The translation model can't be read",
                    MlKitException.INTERNAL));
        }
    }
}
