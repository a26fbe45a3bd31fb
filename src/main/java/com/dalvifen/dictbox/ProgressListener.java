/*
 * Receives start, whole-number progress and finish events of a load.
 */
package com.dalvifen.dictbox;

public interface ProgressListener {
	public void onProgress(int progress) ;
    void onFinished();
    void onStarted();

}
