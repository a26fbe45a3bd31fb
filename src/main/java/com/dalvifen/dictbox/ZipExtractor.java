/*
 * Unpacks a zip archive into a directory, either from a file through ZipFile or from a stream
 * through ZipInputStream. The file variant measures progress by entry position, the stream variant
 * by bytes written. Existing files with an entry's name are overwritten, since FileOutputStream
 * truncates them.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import util.ExtractionLogger;
import util.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    /**
     * Extracts every file entry of zipFile under targetDir, reporting progress per written file.
     * Any exception stops extraction, is printed and makes the result false; ExtractionLogger.finish
     * still runs afterwards.
     */
    public boolean extractZipFile(File zipFile, File targetDir, ProgressCallback cb){
        boolean extracted = false;
        // The ZipFile closes even on failure; a file that is not a valid zip throws here and the
        // result stays false.
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<?> entries = zip.entries();
            // Counts every entry, directories and skipped ones included, and serves as the
            // progress denominator.
            int total = zip.size();
            int i = 0;
            // A logging default lets the loop call cb without null checks.
            if (cb == null){
                cb = new ProgressCallback() {
                    @Override
                    public void onProgress(String filename, double percent) {
                        Log.v("", "progress: " + percent);

                    }
                };
            }
            while (entries.hasMoreElements()) {
                i++;
                ZipEntry entry = (ZipEntry)entries.nextElement();
                int fileSize = (int)entry.getSize();
                int compressedSize = (int)entry.getCompressedSize();
                File extractedFile = new File(targetDir.getPath()+"/"+entry.getName());
                // skip entries whose path escapes the target directory
                if (!extractedFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Directory entries write nothing; folders are made only by mkdirs as parents of
                // files, so an empty folder in the archive is not recreated.
                if (entry.isDirectory()) {

                } else {
                    Log.v("", "file: "+extractedFile);
                    extractedFile.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(extractedFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) >= 0)
                        {
                            out.write(buffer, 0, len);
                        }
                    }
                    // Integer division before widening to double: the 3rd of 8 entries reports
                    // 300/8 = 37, and 100 is reached only when a file is the last entry.
                    cb.onProgress(FileNameUtils.getFileName(entry.getName()), i*100/total);
                }
            }
            // Set only after every entry is handled, so a failure midway returns false while files
            // already written stay on disk.
            extracted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ExtractionLogger.finish(null);
        return extracted;
    }

    /**
     * Streaming variant with the same skip rules and result; progress is measured in bytes written
     * against the stream's initial available() count.
     */
    public boolean extractZipStream(InputStream zipStream, File targetDir, ProgressCallback cb){
        boolean extracted = false;
        // Closing the ZipInputStream also closes zipStream.
        try (ZipInputStream in = new ZipInputStream(zipStream)) {
            ZipEntry entry = null;
            if (cb == null){
                cb = new ProgressCallback() {
                    @Override
                    public void onProgress(String filename, double percent) {
                        Log.v("", "progress: " + percent);

                    }
                };
            }
            // available() is read before any entry and is only an estimate of bytes readable
            // without blocking; it can be 0, and then every report is 99.
            long totalBytes = zipStream.available();
            long i = 0;
            // getNextEntry positions the stream at that entry's data, and read returns -1 at the
            // entry's end, so the inner loop copies one entry.
            while ((entry = in.getNextEntry()) != null) {
                File extractedFile = new File(targetDir.getPath()+"/"+entry.getName());
                // skip entries whose path escapes the target directory
                if (!extractedFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                if (entry.isDirectory()) {

                } else {
                    Log.v("", "file: "+extractedFile);
                    extractedFile.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(extractedFile)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = in.read(buffer)) >= 0)
                        {
                            out.write(buffer, 0, len);
                            // i counts uncompressed bytes written while totalBytes measures
                            // compressed input, so i can pass totalBytes.
                            i += len;
                        }
                    }
                    String fileName = FileNameUtils.getFileName(entry.getName());
                    // With totalBytes 1000, 400 bytes written reports 40; 1500 bytes written falls
                    // to the else branch and reports 99.
                    if (totalBytes > 0 && i <= totalBytes)
                        cb.onProgress(fileName, 100*i/totalBytes);
                    else
                        cb.onProgress(fileName, 99);

                }
            }
            extracted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ExtractionLogger.finish(null);
        return extracted;
    }
}
