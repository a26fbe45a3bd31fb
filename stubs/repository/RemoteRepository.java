/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served):
 * downloads translation models through the download manager.
 */
package repository;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;
import com.google.mlkit.nl.translate.internal.d_2;
import com.google.mlkit.nl.translate.internal.r_2;

import translate.TranslateModel;

public class RemoteRepository {
    private final d_2 downloads;

    public RemoteRepository(d_2 downloads, ModelFileHelper fileHelper, r_2 store) {
        this.downloads = downloads;
    }

    public Task<Void> download(TranslateModel model) {
        return downloads.download(model);
    }
}
