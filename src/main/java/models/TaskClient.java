/*
 * A singleton whose methods hand a translation model to ML Kit and return its Task at once.
 * Callers attach listeners to that Task to learn when the download or deletion finishes or fails.
 */
package models;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import translate.TranslateModel;

/** Downloads and deletes offline translation models through ML Kit's RemoteModelManager. */
public class TaskClient {
    private static TaskClient instance;

    public static synchronized TaskClient getInstance() {
        if (instance == null) {
            instance = new TaskClient();
        }
        return instance;
    }

    public Task<Void> enqueue(TranslateModel model) {
        // The DownloadConditions are built with no options set, so the download has no Wi-Fi,
        // charging or idle requirement.
        return RemoteModelManager.getInstance().download(model, new DownloadConditions.Builder().build());
    }

    public Task<Void> deleteModel(TranslateModel model) {
        return RemoteModelManager.getInstance().deleteDownloadedModel(model);
    }
}
