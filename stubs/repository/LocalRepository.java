/*
 * Stand-in for an internal class of ML Kit translate (com.google.mlkit:translate is not served):
 * what RemoteModelManager uses for translation models (download, delete, list).
 */
package repository;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.sdkinternal.model.RemoteModelManagerInterface;
import com.google.mlkit.nl.translate.internal.q_2;
import com.google.mlkit.nl.translate.internal.y_2;

import java.util.HashSet;
import java.util.Set;

import translate.TranslateModel;

public class LocalRepository implements RemoteModelManagerInterface<TranslateModel> {
    private final y_2 service;

    public LocalRepository(y_2 service, q_2 loader) {
        this.service = service;
    }

    @Override
    public Task<Void> deleteDownloadedModel(TranslateModel model) {
        return service.delete(model);
    }

    @Override
    public Task<Void> download(TranslateModel model, DownloadConditions conditions) {
        // DownloadConditions are ignored here, so the download starts at once, unlike ML Kit,
        // which waits until the given conditions, such as Wi-Fi, are met.
        return service.download(model);
    }

    @Override
    public Task<Set<TranslateModel>> getDownloadedModels() {
        Set<TranslateModel> models = new HashSet<>();
        for (String code : service.downloadedCodes()) {
            models.add(new TranslateModel.Builder(code).build());
        }
        return Tasks.forResult(models);
    }

    @Override
    public Task<Boolean> isModelDownloaded(TranslateModel model) {
        return Tasks.forResult(service.downloadedCodes().contains(model.getLanguageCode()));
    }
}
