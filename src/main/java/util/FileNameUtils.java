package util;

import org.apache.commons.io.FilenameUtils;

/**
 * File name and path helpers, on top of commons-io.
 */
public class FileNameUtils {
    /** "dir/sub/a.zip" gives "a.zip". */
    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }

    /** "dir/sub/a.zip" gives "a". */
    public static String getBaseName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    /** The folder part with its trailing separator: "dir/sub/a.zip" gives "dir/sub/". */
    public static String getDirectory(String path) {
        return FilenameUtils.getFullPath(path);
    }

    /** The folder part without the trailing separator: "dir/sub/a.zip" gives "dir/sub". */
    public static String getParentPath(String path) {
        return FilenameUtils.getFullPathNoEndSeparator(path);
    }

    /** The last path segment of a URL, without its query: ".../packs/en.zip?x=1" gives "en.zip". */
    public static String getNameFromUrl(String url) {
        int query = url.indexOf('?');
        return FilenameUtils.getName(query >= 0 ? url.substring(0, query) : url);
    }

    /** Collapses "." and ".." segments and uses "/" separators. */
    public static String normalizePath(String path) {
        return FilenameUtils.normalize(path, true);
    }
}
