/*
 * Loads a MicroPaintDto from a JSON file through Jackson and then runs deStandardize on it; any
 * read failure yields null. loadFfxml treats dest as a cache. An existing file is loaded directly;
 * otherwise the remote text is fetched, written to dest as UTF-8 and then loaded.
 */
package locale;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.glisten.control.Toast;
import com.jalderel.animation.paint.dto.MicroPaintDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import app.animation.AnimationApi;
import result.ResponseStatus;

public final class AnimationLoader {

    private AnimationLoader() {

    }

    public static MicroPaintDto load(File ffxml) {
        try {
            MicroPaintDto dto = new ObjectMapper().readValue(ffxml, MicroPaintDto.class);
            dto.deStandardize();
            return dto;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void loadFfxml(File dest, String remoteFfxmlPath, Consumer<MicroPaintDto> onLoaded) {
        if (dest.exists()) {
            onLoaded.accept(load(dest));
            return;
        }
        AnimationApi.getImage(remoteFfxmlPath, response -> {
            if (response == null) {
                // A null response only shows a toast; onLoaded is never called in this case.
                new Toast(AppResources.getBundle().getString("response.fail.null")).show();
                return;
            }
            if (response.getStatus() != ResponseStatus.SUCCESS) {
                onLoaded.accept(null);
                return;
            }
            // A failed write passes null, but the file created on open stays, so the next call
            // finds it and loads it as cached.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(dest), StandardCharsets.UTF_8)) {
                writer.write(response.getData());
            } catch (IOException ex) {
                ex.printStackTrace();
                onLoaded.accept(null);
                return;
            }
            onLoaded.accept(load(dest));
        });
    }
}
