/*
 * Contract for writing a T to an untyped writer; may throw IOException.
 */
package descriptor;

import java.io.IOException;

public interface ObjectWriter<T> {
    void write(T t, Object encodedDataWriter) throws IOException;
}
