/*
 * Plays the pronunciation of a word, either through a TextToSpeech engine or by downloading an
 * audio file and playing it with a SoundPool. speakWordInLanguage resolves the language and then
 * picks the order. When online sound is preferred and the network is up, a SoundDownloadTask
 * fetches the file first and may fall back to TTS; otherwise TTS is tried first and the download
 * runs only if it fails. Downloaded files are cached as sounds/<lang>/<word> under the app files
 * directory and reused when present. Completion is signalled by posting an ItemInfo with the
 * caller's requestId on EventBus, either directly or from the task's post-execute step. The one
 * shared instance owns the pool, the engine, the last toast and the last loaded sound id.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.dalvifen.dictbox.model.ItemInfo;

import org.greenrobot.eventbus.EventBus;
import util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

public class SpeechPlayer implements TextToSpeech.OnInitListener {
    SoundPool soundPool;
    TextToSpeech tts;
    Toast toast;
    /**
     * Id of the clip currently loaded in the pool. It is unloaded before the next load, so only
     * one clip is kept.
     */
    int lastSoundId;



    private static SpeechPlayer instance;

    public static SpeechPlayer getInstance() {
        if (instance == null) {
            instance = new SpeechPlayer();
        }

        return instance;
    }


    /**
     * Timeouts are in milliseconds, so 3000 means three seconds. Any connection or read failure is
     * thrown to the caller, which is how fetchSound moves on to the next URL.
     */
    public void downloadFile(URL url, File targetFile, int connectTimeout, int readTimeout) throws IOException{
        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
        urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

        urlConnection.setReadTimeout(readTimeout);
        InputStream is = urlConnection.getInputStream();
        //copy file
        FileUtils.copyToFile(is, targetFile);
    }


    public void clearSoundCache() {
        // Deletes the whole sounds folder, covering every language; a failure is printed and
        // ignored.
        String outFolderPath =  DictBoxApp.getInstance().getFilesDirPath() + "/sounds/";
        File outDir = new File(outFolderPath);
        try {
            FileUtils.deleteRecursively(outDir);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Compares canonical paths, so a word such as "../x" that resolves outside the folder gives
     * false. Appending the separator stops "sounds/en2/..." from matching a base of "sounds/en".
     * The method also returns false when a path cannot be resolved.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String getSoundPath(String lang) {
        String outFolderPath =  DictBoxApp.getInstance().getFilesDirPath() + "/sounds/" + lang;
        return outFolderPath;
    }

    public String getSoundCacheSize(Context context) {
        // Returned unchanged when measuring the folder fails for any reason.
        String size = "0MB";
        try {
            String outFolderPath =  DictBoxApp.getInstance().getFilesDirPath() + "/sounds/";
            File outDir = new File(outFolderPath);
                long length = FileUtils.getSize(outDir);
                // The byte count is rendered as a short human-readable size.
                size = Formatter.formatShortFileSize(context, length);
        } catch (Exception e) {
        }

        return size;
    }

    public void speakWord(String word, boolean switchVoice, long requestId) {
        // Passes a null language so it is detected from the word, and always asks for playback.
        speakWordInLanguage(word, null, true, switchVoice, requestId);

    }

    private SpeechPlayer() {
        // The pool allows at most one stream at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        initTts();
    }

    private void initTts() {
        try {
        // The engine is created only when that engine package is installed. Otherwise tts stays
        // null, speakWithTts always returns false, and downloads are the only source.
        if(DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
            tts = new TextToSpeech(DictBoxApp.getInstance().getApplicationContext(), this, "com.google.android.tts");
        }
        } catch (Exception e)
        {
            e.printStackTrace();

        }
    }



    boolean speakWithTts(String word, String lang, boolean showError, long requestId) {
        boolean done = false;
        if (tts != null) {
            // A plain code becomes a language-only locale. A tag longer than two characters such
            // as "pt-BR" is split into language "pt" and country "BR".
            Locale locale = new Locale(lang);
            if (lang.length() > 2) {
                String[] parts = lang.split("-");
                if (parts.length >= 2) {
                    locale = new Locale(parts[0], parts[1]);
                }
            }
            // setLanguage returns a negative code when the language is missing or unsupported;
            // status is checked below.
            int status = tts.setLanguage(locale);
            try {

                Voice voice = tts.getVoice();
                if (voice != null) {
                    Set<String> feats = voice.getFeatures();
                    boolean notInstalled = false;
                    // A voice flagged notInstalled has no local data, so the user is told to
                    // install it and false is returned before speaking.
                    if (feats != null && feats.contains("notInstalled")) {
                        notInstalled = true;
                    }

                    if (notInstalled) {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                        return false;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (status >= 0) {
                try {

                    tts.setSpeechRate(AppUtils.getSpeechRate());
                    // QUEUE_FLUSH drops anything still being spoken so only this word plays.
                    // SUCCESS means the utterance was queued, not that it finished.
                    int code = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
                    Log.v("", "code: " + code);
                    done = code == TextToSpeech.SUCCESS;
                } catch (Exception e) {
                    done = false;
                    Log.v("", "err");
                }

            } else {
                done = false;
                // The message depends on whether the engine package is installed at all.
                if (showError) {
                    if(DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {

                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
        return done;
    }

    public void speakWordInLanguage(String word, String lang, boolean play, boolean showToastBox, long requestId) {
        // The language is resolved in order: the given code, then the language DictionaryLookup
        // detects for the word, then the best match between English and the app language, and
        // finally English.
        if (lang == null) {
            lang = DictionaryLookup.getInstance().lookupLanguage(word);
        }
        // true when the language is known, which suppresses the language toast
        boolean enabled = true;
        if (lang == null) {
            String matchedLang = null;
            try {
                matchedLang = DictionaryLookup.getInstance().findBestMatch(word, Arrays.asList("en", DictBoxApp.getInstance().getAppLanguage()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (matchedLang != null) {
                enabled = true;
                lang = matchedLang;
            }

            else {
                lang = "en";
                // When English is only a guess, enabled is cleared; it reaches the task as its
                // suppressToast flag, so the language name is announced on playback.
                enabled = false;
            }
        }


        if (lang.equals("en")) {
           // A bare "en" is replaced by the chosen English dialect, which may be a longer tag that
           // speakWithTts splits into language and country.
           lang = AppUtils.getEnglishDialect();
        }

        if (showToastBox) {
            // Asking for the toast box clears enabled, so a played download is announced with its
            // language name.
            enabled = false;
        }

        if (lang == null) {
            return;
        }

        if (AppUtils.isOnlineSoundPreferred()) {
            boolean network_ok = false;

            try {
                network_ok = AppUtils.isNetworkConnected(DictBoxApp
                        .getInstance().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                network_ok = false;
            }

            // The fifth argument "true" lets the task fall back to TTS if the download produces no
            // file.
            if (network_ok) {
                AppUtils.executeTask(
                        new SoundDownloadTask(requestId),
                        new String[]{word, lang, play ? "true" : "false", enabled ? "true"
                                : "false", "true"});

            } else {

                // Offline, TTS is the only option, and the ItemInfo event is posted right away
                // whatever the outcome.
                speakWithTts(word, lang, true, requestId);
                EventBus.getDefault().post(new ItemInfo(requestId));
            }
        } else {
            if (!speakWithTts(word, lang, true, requestId)) {
                 // TTS has already failed here, so the task is told not to fall back to it.
                 AppUtils.executeTask(
                         new SoundDownloadTask(requestId),
                         new String[]{word, lang, play ? "true" : "false", enabled ? "true"
                                 : "false", "false"});
            } else {
                    EventBus.getDefault().post(new ItemInfo(requestId));
            }

        }


    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (tts != null) {
                    // A successful init sets US English until speakWithTts changes the language.
                    tts.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                // Clearing tts makes speakWithTts return false, which sends later requests to
                // downloads.
                tts = null;
            }
        } catch (Exception e) {
            tts = null;
        }
    }


    /**
     * Downloads a pronunciation in the background and plays it on completion. Its parameters are a
     * String array of word, language, play flag, toast-suppress flag and TTS-fallback flag, with
     * each flag given as "true" or "false".
     */
    public class SoundDownloadTask extends AsyncTask {
        boolean playWhenReady;
        boolean suppressToast;
        boolean useTtsFallback = false;

        int soundId;
        volatile String word;
        String lang;
        long requestId;

        public SoundDownloadTask(long requestId) {
            this.requestId = requestId;
        }

        protected File fetchSound(String... params) {

            word = params[0];
            lang = params[1];
            playWhenReady = Boolean.parseBoolean(params[2]);

            suppressToast = Boolean.parseBoolean(params[3]);
            useTtsFallback = Boolean.parseBoolean(params[4]);

            String soundPath = getSoundPath(lang);

            File soundDir = new File(soundPath);
            soundDir.mkdirs();


            // The word is used directly as the file name, so isInsideFolder must pass before any
            // download.
            File file = new File(soundPath + "/" + word);
            boolean inSoundDir = isInsideFolder(soundDir, file);

            int urlLoc = 0;

            // An existing cached file skips all downloading.
            if (inSoundDir && !file.exists()) {
                // try each configured url for the language until one succeeds
                while (true) {

                JSONArray pronunciations = null;
                try {
                    // Reads the ordered list of URL templates for this language from the saved
                    // config, and replaces __WORD__ with the encoded word.
                    pronunciations = DictBoxApp.getPreferencesJson().getJSONObject(AppConstants.CONFIG_KEY).getJSONObject("sound_urls_and_langs").getJSONArray(lang);
                    String queryUrl = pronunciations.
                            getString(urlLoc).replace("__WORD__", Uri.encode(word));
                    URL url = new URL(queryUrl);
                    downloadFile(url, file, 3000, 3000);

                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the next template is tried. With three templates where the first
                    // two fail, urlLoc goes 0, 1, 2; a failure at the last one, or a missing list,
                    // ends the loop.
                    if (pronunciations != null && urlLoc < pronunciations.length() - 1) {
                        urlLoc += 1;
                        continue;
                    } else {
                        break;
                    }
                }
                }
            }


            // If every template failed, one general template with __LANG__ and __WORD__
            // placeholders is tried once.
            if (inSoundDir && !file.exists())
            {
              try {
                  String queryUrl = (String) DictBoxApp.getPreferencesJson().getJSONObject(AppConstants.CONFIG_KEY).getJSONObject("general-sound-url-and-langs").get("url");
                  queryUrl = queryUrl.replace("__LANG__", lang).replace("__WORD__", Uri.encode(word));
                  URL url = new URL(queryUrl);
                  downloadFile(url, file,  3000, 3000);
              } catch (Exception e) {
                  e.printStackTrace();
              }
            }

            // Returned even when nothing was downloaded; the caller checks exists().
            return file;

        }


        protected void onSoundFetched(File file) {
            super.onPostExecute(file);
            // Posts the completion event for the request before any playback, whether or not a
            // file was found.
            EventBus.getDefault().post(new ItemInfo(requestId));
            boolean pronouned = false;
            if (file.exists()) {
                if (playWhenReady) {
                    // Playback waits for the load to finish. The listener plays soundId, which the
                    // load call below assigns, at full volume with no loop and the speech rate as
                    // playback rate.
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
                            soundPool.play(soundId, 1, 1, 1, 0, AppUtils.getSpeechRate());
                        }
                    });
                    if (lastSoundId != 0) soundPool.unload(lastSoundId);
                    soundId = soundPool.load(file.getAbsolutePath(), 1);
                    lastSoundId = soundId;

                    pronouned = true;
                }


            } else {
                // With no file, TTS is used only when online sound is still preferred and the
                // caller passed a true fallback flag, which only the online-first path does.
                if (AppUtils.isOnlineSoundPreferred() && lang != null && word != null && useTtsFallback) {
                    pronouned = speakWithTts(word, lang, true, -1);
                }
            }

            // The language name is toasted only for actual playback whose toast was not
            // suppressed.
            if (!suppressToast && playWhenReady && pronouned) {Locale locale = new Locale(lang);
                if(lang != null && lang.length() > 2) {
                    String[] parts = lang.split("-");
                    if (parts.length >= 2) {
                        locale = new Locale(parts[0], parts[1]);
                    }

                }

                // Cancels the previous toast so rapid lookups show only the latest language.
                if (toast != null) toast.cancel();

                    toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), locale.getDisplayName(), Toast.LENGTH_SHORT);
                    toast.show();


            }
        }

        /**
         * Runs on a background thread, keeping network and file work off the main thread.
         */
        @Override
        protected Object doInBackground(Object[] arg0) {

            return fetchSound((String[]) arg0);
        }

        /**
         * Runs on the main thread after fetchSound returns.
         */
        @Override
        protected void onPostExecute(Object file) {
            onSoundFetched((File) file);

        }

    }

}
