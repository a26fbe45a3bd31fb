/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served).
 * The translation client that runs the on-device models. The translation engine is not on this
 * machine, so translating fails.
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

import translate.TranslateModel;

public class n_2 {
    final r_2 store;
    final d_2 downloads;

    public n_2(MlKitContext mlKitContext, Context context, r_2 store, d_2 downloads,
               ModelFileHelper fileHelper, SharedPrefManager prefs) {
        this.store = store;
        this.downloads = downloads;
    }

    Task<String> translate(zzte request, String text) {
        return Tasks.forException(new MlKitException("No translation engine is available",
                MlKitException.UNAVAILABLE));
    }
}
