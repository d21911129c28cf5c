/*
 * Reads the rest of the stream into one array; IOException is rethrown unchecked because read
 * declares no checked exceptions.
 */
package result;

import com.gluonhq.connect.converter.InputStreamInputConverter;

import java.io.IOException;
import java.io.UncheckedIOException;

public class ByteArrayConverter extends InputStreamInputConverter<byte[]> {

    @Override
    public byte[] read() {
        try {
            return getInputStream().readAllBytes();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
