/*
 * Receives how much of the download at a URL has arrived so far.
 */
package com.dalvifen.dictbox;

interface ProgressCallback {

    public void onProgress(String url, double downloadedSize);
}
