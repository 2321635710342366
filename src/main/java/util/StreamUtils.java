/*
 * Copies an input stream to an output stream in 8 KB chunks and closes both, whether the copy ends
 * normally or a read or write throws.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /** Copies everything from in to out, then closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Try-with-resources closes output before input, and does so even when reading or writing
        // fails.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        }
    }
}
