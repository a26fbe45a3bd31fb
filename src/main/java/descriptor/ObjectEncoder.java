/*
 * Contract for encoding a T with an untyped context; may throw IOException.
 */
package descriptor;

import java.io.IOException;

public interface ObjectEncoder<T> {
    void encode(T t, Object objectEncoderContext) throws IOException;
}
