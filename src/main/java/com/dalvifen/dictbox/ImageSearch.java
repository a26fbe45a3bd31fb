package com.dalvifen.dictbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Formatter;

import com.dalvifen.dictbox.model.ImageSearchLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Picture "dictionary": shows a picture of the word, from the picture cache when one was saved,
 * otherwise from an online image search.
 */
public class ImageSearch extends DictionaryBase implements ImageSearchLoader.ImageSearchListener {
    private static final int THUMB_SIZE = 160;

    public boolean cacheOnly;
    public boolean synchronous;
    public Boolean premium;
    public String requestTag;
    ImageSearchLoader loader;

    /** shared: the app-wide instance of the dictionary list, as opposed to a screen's own one. */
    public ImageSearch(boolean shared) {
        y("Image Search");
    }

    @Override
    public String getDictionaryName() {
        return "wikipic";
    }

    /**
     * Answers with the path of the cached picture when there is one; otherwise, unless cacheOnly
     * is set, starts an online search whose picture is saved as the word's picture and answered
     * with its path (null when none found).
     */
    @Override
    public void lookupAsync(String word, DictionaryListener listener) {
        if (hasOriginal(word)) {
            listener.onLookupResult(this, word, getOriginPath(word), false);
            return;
        }
        if (cacheOnly) {
            listener.onLookupResult(this, word, null, false);
            return;
        }
        if (loader == null) {
            loader = new ImageSearchLoader(DictBoxApp.getInstance());
            loader.setListener(this);
        }
        loader.setRequestParams(listener);
        loader.search(word);
    }

    /** Stops the online search started under this tag; its listener is not called any more. */
    public void cancelRequest(String tag) {
        if (loader != null && tag != null && tag.equals(requestTag)) {
            loader.setRequestParams(null);
            loader.stop();
        }
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onResultReady(String query, String url, DictionaryListener requestParams) {
        String path = url != null && savePicture(query, url) ? getOriginPath(query) : null;
        if (requestParams != null) {
            requestParams.onLookupResult(this, query, path, path != null);
        }
    }

    /** Saves a data:image/...;base64 picture as the word's picture (and its thumbnail). */
    public static boolean savePicture(String word, String dataUri) {
        int comma = dataUri.indexOf(',');
        if (!dataUri.startsWith("data:image") || comma < 0) {
            return false;
        }
        try {
            byte[] bytes = android.util.Base64.decode(dataUri.substring(comma + 1), android.util.Base64.DEFAULT);
            if (BitmapFactory.decodeByteArray(bytes, 0, bytes.length) == null) {
                return false;
            }
            org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(getOriginPath(word)), bytes);
            createThumbnail(word);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onImagesFound(String query, List<String> urls, DictionaryListener requestParams) {
        onResultReady(query, urls.isEmpty() ? null : urls.get(0), requestParams);
    }

    /** The picture section's empty container, filled by the page once a picture arrives. */
    public String getPlaceholderHtml(String word) {
        return "<div style='text-align:left' id='" + getDictionaryName() + "-def'> <img style='max-width:95%; max-height:300px' class='db' /> </div>";
    }

    public String getPictureTabId(String word) {
        return getPlaceholderHtml(word);
    }

    static String getPicDir() {
        return DictBoxApp.getFilesDirPath() + "/pics";
    }

    /** A word with ".." keeps its picture inside the folder: its "/" become "_". */
    static String fileName(String word) {
        return word.contains("..") ? word.replace('/', '_') : word;
    }

    public static String getOriginPath(String word) {
        return getPicDir() + "/" + fileName(word) + ".jpg";
    }

    public static String getThumbPath(String word) {
        return getPicDir() + "/thumbs/" + fileName(word) + ".jpg";
    }

    public static boolean hasOriginal(String word) {
        return new File(getOriginPath(word)).exists();
    }

    /** Writes a JPEG of at most 160 pixels a side from the word's cached picture. */
    public static void createThumbnail(String word) {
        Bitmap picture = BitmapFactory.decodeFile(getOriginPath(word));
        if (picture == null) {
            return;
        }
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(picture.getWidth(), picture.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                Math.max(1, Math.round(picture.getHeight() * scale)), true);
        File file = new File(getThumbPath(word));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearPicCache() {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(new File(getPicDir()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Size of the picture cache, formatted for display ("0 B" when empty). */
    public static String getCacheSize(Context context) {
        File dir = new File(getPicDir());
        return Formatter.formatShortFileSize(context, dir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(dir) : 0);
    }
}
