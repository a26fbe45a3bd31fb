package util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Logs the end of an archive extraction and reads whole streams as text.
 */
public class ExtractionLogger {
    /** Logs that an extraction has ended, with the message when there is one. */
    public static void finish(String message) {
        Log.v("extract", message == null ? "finished" : "finished: " + message);
    }

    /** Reads the stream to its end as text in the given charset and closes it. */
    public static String readStream(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
