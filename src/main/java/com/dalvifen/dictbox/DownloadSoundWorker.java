package com.dalvifen.dictbox;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the pronunciation of a word to FILES/sounds/<lang>/<word> from the sound URLs of the
 * app config (per language, else the general template; __LANG__ and __WORD__ are filled in), unless
 * the file is already there. The output repeats the input and adds the file path.
 */
public class DownloadSoundWorker extends Worker {

    public DownloadSoundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** The URLs to try for a word, in order: the language's own list, then the general template. */
    static List<String> soundUrls(String lang, String word) {
        List<String> urls = new ArrayList<>();
        try {
            JSONArray langUrls = DictBoxApp.getPreferencesJson().getJSONObject(AppConstants.APP_CONFIG_KEY)
                    .getJSONObject("sound_urls_and_langs").getJSONArray(lang);
            for (int i = 0; i < langUrls.length(); i++) {
                urls.add(langUrls.getString(i));
            }
        } catch (Exception ignored) {
        }
        JSONObject general = DictBoxApp.getPreferencesOrEmpty().optJSONObject("general-sound-url-and-langs");
        if (general != null && general.optString("url").length() > 0) {
            urls.add(general.optString("url"));
        }
        List<String> filled = new ArrayList<>();
        for (String url : urls) {
            filled.add(url.replace("__LANG__", lang).replace("__WORD__", Uri.encode(word)));
        }
        return filled;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String word = input.getString("SOUND_WORD_KEY");
        String lang = input.getString("SOUND_LANG_KEY");
        if (word == null || lang == null || word.length() == 0) {
            return Result.failure();
        }
        File folder = new File(DictBoxApp.getFilesDirPath() + "/sounds/" + lang);
        File sound = new File(folder, word);
        // the word comes from the user: it must not leave the sounds folder
        if (!sound.getAbsoluteFile().getParentFile().equals(folder.getAbsoluteFile())) {
            return Result.failure();
        }
        boolean existing = sound.exists() && sound.length() > 0;
        if (!existing) {
            folder.mkdirs();
            for (String url : soundUrls(lang, word)) {
                try {
                    SoundPlayer.downloadFile(new URL(url), sound, 5000, 5000);
                    if (sound.length() > 0) {
                        break;
                    }
                } catch (Exception e) {
                    sound.delete();
                }
            }
        }
        Data output = new Data.Builder()
                .putString("SOUND_FILEPATH_KEY", sound.getAbsolutePath())
                .putBoolean("SOUND_FILE_EXISTING_KEY", existing)
                .putString("SOUND_WORD_KEY", word)
                .putString("SOUND_LANG_KEY", lang)
                .putBoolean("SOUND_PLAY_AFTER_KEY", Boolean.parseBoolean(input.getString("SOUND_PLAY_AFTER_KEY")))
                .putBoolean("SOUND_SHOW_LANG_TOAST_KEY", input.getBoolean("SOUND_SHOW_LANG_TOAST_KEY", false))
                .putString("SOUND_DICTID_KEY", input.getString("SOUND_DICTID_KEY"))
                .putLong("SOUND_SOUNDID_KEY", input.getLong("SOUND_SOUNDID_KEY", -1L))
                .putBoolean("SOUND_EXTSOUND_KEY", input.getBoolean("SOUND_EXTSOUND_KEY", false))
                .putBoolean("SOUND_RETRY_OFFLINE_KEY", input.getBoolean("SOUND_RETRY_OFFLINE_KEY", false))
                .build();
        return Result.success(output);
    }
}
