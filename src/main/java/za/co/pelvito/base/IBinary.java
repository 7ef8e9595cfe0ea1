/*
 * Exposes binary content as a byte array or through input and output streams.
 */
package za.co.pelvito.base;

import java.io.InputStream;
import java.io.OutputStream;

public interface IBinary {

    byte[] getBytes();
    OutputStream getOutputStream();
    InputStream getInputStream();
}
