/*
 * Reads one length-prefixed message from a stream. The message is a four-byte signed length
 * followed by that many bytes, and those bytes are returned as an array.
 */
package za.co.galdafen.datacenter.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CommsUtils {

    private CommsUtils() {
        // private constructor
    }

    public static byte[] readDataUpdate(InputStream socketInputStream)
            throws IOException {
        DataInputStream in = new DataInputStream(socketInputStream);
        // readInt takes four bytes, high byte first, and throws EOFException if the stream ends
        // sooner.
        final int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid data length: " + length);
        }
        final byte[] buffer = new byte[8192];
        // The buffer starts at most 8192 bytes and grows as data arrives, whatever length is
        // declared. A length of zero returns an empty array.
        final ByteArrayOutputStream data = new ByteArrayOutputStream(
                Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            // A read may return fewer bytes than asked, so the loop repeats. For a length of
            // 10000, it reads up to 8192 bytes and then the remaining 1808.
            int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            data.write(buffer, 0, read);
            remaining -= read;
        }
        return data.toByteArray();
    }
}
