package com.dalvifen.dictbox;

import android.os.AsyncTask;
import android.util.Log;

import util.FileNameUtils;
import util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a zip from the given URL into the files directory, extracts it into the extra
 * dictionaries folder, deletes the zip, and loads the new dictionaries (with a toast unless silent).
 * A failed download or extraction leaves neither the zip nor any of its files behind.
 */
public class DictDownloadTask extends AsyncTask<String, Integer, Boolean> {
    public interface DownloadListener{
        void onDownloadProgress(DictDownloadTask task, int value);
        void onDownloadFinished(DictDownloadTask task, boolean succeeded);
    }
    public String url;
    String tempPath;
    /**
     * volatile because it is written on the background thread and may be read from the UI thread.
     */
    public volatile int status = 0; //0: downloading, 1: done
    public int progress;
    DownloadListener listener;

    public boolean silent;
    @Override
    protected Boolean doInBackground(String... aurl) {
        try {
            status = 0;
            url = aurl[0];
            // The temp file name comes from the URL, so two downloads with the same name share a
            // path.
            tempPath = DictBoxApp.getFilesDirPath()+"/"+ FileNameUtils.getNameFromUrl(url);
            URL u = new URL(aurl[0]);
            URLConnection conn = u.openConnection();
            conn.connect();
            // getContentLength returns -1 when the server sends no length; no percent is then
            // published.
            int contentLenght = conn.getContentLength();

            long readed = 0;
            try (InputStream in = new BufferedInputStream(u.openStream(), 8192);
                 OutputStream out = new FileOutputStream(tempPath)) {
                byte data[] = new byte[1024];
                int count = 0;
                readed = 0;
                // Publishes roughly every 1% of the file but never more often than every 8 KB; a 1 MB
                // file gives a step of 10485 bytes.
                long noti_step = Math.max(8192, contentLenght/100);
                long lastReadedToNotify = 0;
                while ((count = in.read(data)) != -1) {
                    readed += count;
                    if (contentLenght > 0 && readed - lastReadedToNotify > noti_step){
                        // Multiplies before dividing so the long value keeps precision: 300000 of
                        // 1000000 bytes gives 30.
                        publishProgress((int)((readed * 100) / contentLenght));
                        lastReadedToNotify = readed;
                    }
                    out.write(data, 0, count);

                }


                out.flush();
            } finally {
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }

            // Set before extraction, so 1 means downloaded, not yet installed.
            status = 1;
            publishProgress(contentLenght > 0 ? (int) (readed * 100 / contentLenght) : 100);
            // extract
            String upzipDir = DictionaryLookup.getExtraDictsPathFor(true);
            File file = new File(upzipDir);
            // Runs only when the folder is missing; it does not clear an existing one.
            if (!file.exists()){
                try {
                    FileUtils.deleteRecursively(new File(upzipDir));
                } catch (IOException e) {

                }
            }
            // Extracted beside the zip first and moved into the folder only when the whole zip was
            // read, so a bad zip installs nothing.
            ZipExtractor extractor = new ZipExtractor();
            boolean extracted = extractor.extractZipFile(new File(tempPath), new File(tempPath + "_files"), null);
            new File(tempPath).delete();
            if (!extracted) {
                throw new IOException("bad zip: " + url);
            }
            org.apache.commons.io.FileUtils.copyDirectory(new File(tempPath + "_files"), new File(upzipDir));
            FileUtils.deleteRecursively(new File(tempPath + "_files"));

            // reload dicts
            DictionaryLookup.getInstance().loadDicts(upzipDir, true, true);
            if (!silent) {
                DictBoxApp.getInstance().showToast("New dictionary installed");
            }
        } catch (Exception e) {
            // Any failure, including a null message, ends here and reports false to the listener,
            // after removing what was downloaded or extracted.
            Log.e("Error: ", String.valueOf(e.getMessage()));
            if (tempPath != null) {
                new File(tempPath).delete();
                org.apache.commons.io.FileUtils.deleteQuietly(new File(tempPath + "_files"));
            }
            return false;
        }
        return true;
    }
    @Override
    protected void onPostExecute(Boolean result) {
        notifyFinished(result);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
        notifyProgress(progress);
    }
    /**
     * Runs on the UI thread from onPostExecute; no listener means the result is dropped.
     */
    protected void notifyFinished(Boolean result)
    {
        if (listener != null){
            listener.onDownloadFinished(this, result);
        }
    }
    protected void notifyProgress(Integer... progress)
    {

        // Keeps the last value so callers can poll progress without a listener.
        this.progress = progress[0];
        if (listener != null){
            listener.onDownloadProgress(this, progress[0]);
        }
    }
}
