/*
 * Lazily created singleton that pronounces a word, either by playing a stored audio file through
 * SoundPool or by speaking it with the Google TTS engine, and that schedules a background download
 * when the sound must be fetched. downloadSound decides the language, records the item in
 * currentSound and enqueues one unique WorkManager job. It also arms a 5-second timeout on the
 * handler. playSound clears that timeout; if the timeout fires first, cancelDownload cancels the
 * job and posts currentSound on EventBus. The handler is bound to the looper of the thread that
 * first calls getInstance.
 */
package com.dalvifen.dictbox;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.dalvifen.dictbox.model.ItemInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public class SoundPlayer implements TextToSpeech.OnInitListener

{

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    protected static SoundPlayer instance;
    /**
     * Id from the last SoundPool.load; 0 means nothing has been loaded yet.
     */
    int soundId;
    SoundPool soundPool;
    TextToSpeech tts;
    /**
     * Posted 5000 ms after a download is enqueued; removed by playSound and by the next
     * downloadSound.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onDownloadTimeout();
        }

    };
    /**
     * Item whose download is pending; it is replaced by every downloadSound and posted to EventBus
     * when cancelled with notify.
     */
    ItemInfo currentSound;
    Handler handler;

    private WorkManager workScheduler = WorkManager.getInstance(
            DictBoxApp.getInstance().getApplicationContext()
    );

    /**
     * Packs the request into WorkManager Data under string keys. From downloadSound, playAfter
     * receives fileName, showLangToast receives useOffline and retryOffline receives tryLocal.
     * ItemInfo's date, sortOrder and starred travel as the dict id, sound id and external-sound
     * flag.
     */
    private Data buildInputData(final String word,
                                final String lang,
                                final String playAfter,
                                final boolean showLangToast,
                                final ItemInfo itemInfo,
                                final boolean retryOffline) {
        final Data.Builder builder = new Data.Builder();
        builder.putString("SOUND_WORD_KEY", word);
        builder.putString("SOUND_LANG_KEY", lang);
        builder.putString("SOUND_PLAY_AFTER_KEY", playAfter);
        builder.putBoolean("SOUND_SHOW_LANG_TOAST_KEY", showLangToast);
        builder.putString("SOUND_DICTID_KEY", itemInfo.date);
        builder.putLong("SOUND_SOUNDID_KEY", itemInfo.sortOrder);
        builder.putBoolean("SOUND_EXTSOUND_KEY", itemInfo.starred);
        builder.putBoolean("SOUND_RETRY_OFFLINE_KEY", retryOffline);
        return builder.build();
    }


    /**
     * Both timeouts are in milliseconds, and the browser-like headers go on the request. The whole
     * response body is copied to outputFile, and any IOException reaches the caller.
     */
    public static void downloadFile(URL url, File outputFile, int connectTimeOut, int readTimeout) throws IOException {
        URLConnection uc = url.openConnection();
        uc.setConnectTimeout(connectTimeOut);
        uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
        uc.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        uc.setReadTimeout(readTimeout);
        org.apache.commons.io.FileUtils.copyInputStreamToFile(uc.getInputStream(), outputFile);

    }

    @SuppressWarnings("deprecation")
    private SoundPlayer() {
        handler = new Handler();

        // One stream at most, so only one pronunciation sounds at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // tts stays null unless the Google engine is installed, and speak then returns false.
        initTts();


    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();


        }

        return instance;
    }

    /**
     * For example, an id "w1.mp3" yields the app files directory plus "/sounds/w1.mp3".
     */
    public static String getSoundPath(String soundId) {
        return DictBoxApp.getInstance().getFilesDirPath() + "/sounds/" + soundId;
    }

    private void initTts() {

        try {
            // The engine is only usable after onInit reports success.
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext()))
                tts = new TextToSpeech(DictBoxApp.getInstance().getApplicationContext(), this, "com.google.android.tts");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDownload(boolean notify) {
        // Same unique name as used in downloadSound, so this cancels that pending job.
        workScheduler.cancelUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK");
        // EventBus subscribers for ItemInfo receive the item when the caller asks for
        // notification.
        if (currentSound != null && notify)
            org.greenrobot.eventbus.EventBus.getDefault().post(currentSound);
    }

    public void playSound(String srcWord, String lang, String fileName, boolean useOffline, boolean showLangToast, boolean allowSpeak) {
        File soundFile = new File(fileName);
        if (soundFile.exists()) {
            if (useOffline) {

                // The listener is replaced on every call and plays the soundId field, which by
                // callback time holds the id returned by the load below.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        soundPool.play(soundId, 1, 1, 1, 0, AppSettings.getSpeechRate());
                    }
                });

                // Unloading the previous sample keeps at most one sample in the pool.
                if (soundId != 0)
                    soundPool.unload(soundId);
                soundId = soundPool.load(soundFile.getAbsolutePath(), 1);
            }


        } else if (allowSpeak && useOffline && lang != null && srcWord != null && srcWord.length() > 0 && lang.length() > 0) {
            speak(srcWord, lang, true);
        }

        // Shown whichever branch ran; lang "fr" gives "Pronounced in " plus French's display name
        // in the device locale.
        if (useOffline && showLangToast) {
            Locale locale = new Locale(lang);
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Pronounced in " + locale.getDisplayName(), Toast.LENGTH_SHORT).show();
        }

        // The sound has been handled, so the download timeout must not fire.
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * "en-GB" (longer than 2) splits into Locale("en","GB"), while "en" stays Locale("en").
     * Returns true only when the engine returns SUCCESS.
     */
    boolean speak(String srcWord, String lang, boolean showWarning) {
        boolean success = false;
        if (tts != null) {
            Locale locale = new Locale(lang);
            if (lang.length() > 2) {
                String[] components = lang.split("-");
                if (components.length >= 2) {
                    locale = new Locale(components[0], components[1]);
                }
            }
            int result = tts.setLanguage(locale);
            try {
                // If the engine says the chosen voice's data is not installed, this toast appears
                // whatever showWarning says, and nothing is spoken.
                Voice voice = tts.getVoice();
                if (voice != null) {
                    Set<String> features = voice.getFeatures();
                    if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // LANG_AVAILABLE is 0, so country and variant matches (1, 2) also speak, while missing
            // data (-1) and unsupported (-2) fall to the warning.
            if (result >= TextToSpeech.LANG_AVAILABLE) {
                try {
                    tts.setSpeechRate(AppSettings.getSpeechRate());
                    // QUEUE_FLUSH drops anything still queued.
                    int code = tts.speak(srcWord, TextToSpeech.QUEUE_FLUSH, null, null);
                    success = code == TextToSpeech.SUCCESS;

                    Log.v("", "code: " + code);
                } catch (Exception e) {
                    Log.v("", "err");
                }
            } else {
                // Which hint is shown depends on whether the Google engine package is installed.
                if (showWarning) {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext()))
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();

                }
            }
        }
        return success;
    }


    public void onDownloadTimeout() {
        cancelDownload(true);
    }


    /**
     * A different item (by sortOrder) loses its bookmarked flag and is announced as cancelled. The
     * same item is cancelled silently before being requeued.
     */
    public void downloadSound(String srcWord, String lang, String fileName, boolean useOffline, ItemInfo sound, boolean tryLocal) {
        if (this.currentSound != null) {
            if (this.currentSound.sortOrder != sound.sortOrder) {
                this.currentSound.bookmarked = false;
                cancelDownload(true);
            } else
                cancelDownload(false);
        }

        this.currentSound = sound;
        String detectedLang = lang;
        boolean detectedReliable = true;
        String sourceLang;
        // An explicit lang is trusted. Otherwise the word is looked up, then matched against
        // English and the app language. The last fallback is "en", and a guessed result is marked
        // unreliable.
        if (detectedLang == null) {
            sourceLang = DictionaryLookup.getInstance().lookupLanguage(srcWord);
        } else {
            sourceLang = detectedLang;
        }
        if (sourceLang == null) {
            try {
                String[] target = {"en", DictBoxApp.getInstance().getAppLanguage()};
                sourceLang = DictionaryLookup.getInstance().findBestMatch(srcWord, Arrays.asList(target));
                if (sourceLang == null)
                    sourceLang = "en";

            } catch (Exception e) {
                e.printStackTrace();
                sourceLang = "en";
            }
            // the language was only guessed from the word
            detectedReliable = false;
        }

        // Only a guessed "en" becomes the user's default English variant; an explicit "en" is
        // kept.
        if (sourceLang.equals("en") && !detectedReliable) {
            sourceLang = AppSettings.getDefaultEnglishLang();
        }



        OneTimeWorkRequest.Builder downloadSoundWorkerBuilder =
                new OneTimeWorkRequest.Builder(DownloadSoundWorker.class).setInputData(
                        buildInputData(srcWord, sourceLang, fileName, useOffline, sound,tryLocal));

        // REPLACE discards any pending job of the same name; the tag marks the job whose output is
        // observed.
        WorkContinuation workInfo = workScheduler.beginUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK",
                ExistingWorkPolicy.REPLACE, downloadSoundWorkerBuilder.addTag("DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT").build());


        Log.d("text", "worker_task:start");
        workInfo.enqueue();
        // Restarts the 5000 ms window; if playSound is not reached in time, onDownloadTimeout
        // cancels the job and notifies.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 5000);

    }

    /**
     * Success selects US English as the starting language, while an error clears tts so speak does
     * nothing and returns false.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    tts.setLanguage(Locale.US);
                }


            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception e) {
            tts = null;
        }
    }


}
