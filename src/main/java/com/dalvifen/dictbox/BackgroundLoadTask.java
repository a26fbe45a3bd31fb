/*
 * Installs dictionaries off the main thread and relays progress to an optional ProgressListener. A
 * full import installs from bundled assets; otherwise the normal install runs without a rebuild.
 * Either way the task passes itself as the ProgressCallback, so each onProgress call is published
 * and reaches the listener on the main thread through onProgressUpdate and notifyProgress. When
 * loading ends, the install-pending preference is cleared and saved before onFinished fires.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

public class BackgroundLoadTask  extends AsyncTask<String, Integer, Boolean> implements
        ProgressCallback {

	public ProgressListener listener ;
    boolean fullImport = false;
    public BackgroundLoadTask(boolean fullImport)
    {
        super();
        this.fullImport = fullImport;
    }

    protected Boolean doLoad(String... hos) {
        boolean rebuild = false;

        if (this.fullImport)
            DictionaryLookup.installDictsFromAssets(DictBoxApp.getInstance(), this, true);
        else
            DictionaryLookup.installDicts(DictBoxApp.getInstance(), this, rebuild);

        return true;
    }

    protected void onLoadDone(Boolean result) {
        super.onPostExecute(result);
        DictBoxApp.putPreference(AppConstants.DICT_INSTALL_PENDING, "");
        DictBoxApp.savePreferences();

        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onProgress(String name, double progress) {
        // The double is truncated, so 42.9 is reported as 42.
        this.publishProgress((int) progress);
    }

    protected void notifyProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        if (listener != null) {
            listener.onProgress(progress[0]);
        }

    }

    @Override
    protected Boolean doInBackground(String... hos) {
        return doLoad(hos);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onLoadDone(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStarted();
        } 

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        notifyProgress(progress);

    }
}
