/*
 * Decodes the whole stream as UTF-8 whatever charset the response declares; an IOException becomes
 * unchecked, which ApiRequest.send turns into a null result.
 */
package result;

import com.gluonhq.connect.converter.InputStreamInputConverter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class TextConverter extends InputStreamInputConverter<String> {

    @Override
    public String read() {
        try {
            return new String(getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
