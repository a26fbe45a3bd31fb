package com.dalvifen.dictbox;

/**
 * Callback of DictBoxApp.showFullAdInternal / showInterstitialAd: onDownloadRequested runs the
 * action the user asked for once the ad step is over; onDictsChanged tells that the installed
 * dictionaries changed meanwhile.
 */
public interface DictActionListener {
    void onDownloadRequested();

    void onDictsChanged();
}
