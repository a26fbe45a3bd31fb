package util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;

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
            return IOUtils.toString(in, charset);
        } finally {
            in.close();
        }
    }
}
