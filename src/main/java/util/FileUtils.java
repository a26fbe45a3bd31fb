package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's file helpers, on top of commons-io.
 */
public class FileUtils {
    public static void copyFile(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, target);
    }

    /** Writes the stream to the file (parent folders are created) and closes the stream. */
    public static void copyToFile(InputStream in, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyInputStreamToFile(in, target);
    }

    /** Deletes the folder and everything in it; a missing folder is not an error. */
    public static void deleteRecursively(File dir) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
    }

    public static OutputStream openOutputStream(File file) throws IOException {
        return org.apache.commons.io.FileUtils.openOutputStream(file);
    }

    /** Writes the text as UTF-8, replacing the file. */
    public static void writeFile(File file, String text) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    /** Size in bytes of a file, or of everything in a folder. */
    public static long getSize(File file) {
        return org.apache.commons.io.FileUtils.sizeOf(file);
    }
}
