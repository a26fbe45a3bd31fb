/*
 * Gives the UI LiveData of the WorkManager entries tagged for online sound output, built from the
 * app-wide context. Finished work records are pruned first.
 */
package com.dalvifen.dictbox;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import androidx.work.WorkManager;

public class OnlineSoundViewModel extends AndroidViewModel {
     private LiveData outputData;
    private WorkManager workManager;

    public OnlineSoundViewModel (Application application) {
        super(application);
        workManager = WorkManager.getInstance(DictBoxApp.getInstance().getApplicationContext());

        try
        {
            // A pruning failure is printed and ignored, so the LiveData is still created.
            workManager.pruneWork();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        outputData = workManager.getWorkInfosByTagLiveData("DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT");
    }

    LiveData getOutputData() {
        return outputData;
    }
}
