package com.dalvifen.dictbox;

/**
 * Told of the progress and end of a dictionary download registered with DictBoxApp.addListener.
 */
public interface DownloadListener extends DictDownloadTask.DownloadListener {
}
