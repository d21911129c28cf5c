/*
 * Saves images as PNG through ImageEncoder and collects distinct http(s) image addresses. The
 * addresses come either from free text by regex or from the img elements of a parsed DOM document,
 * and each list keeps them in first-seen order.
 */
package locale;

import com.jalderel.animation.ImageEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.Image;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ImageHelper {
    /**
     * The lazy +? ends each match at the first .jpg, .jpeg, .png or .gif in any case; whitespace,
     * quotes, angle brackets, parentheses and backslashes cut a candidate short.
     */
    private static final Pattern IMAGE_URL = Pattern.compile("https?://[^\\s\"'<>()\\\\]+?\\.(?:jpg|jpeg|png|gif)",
            Pattern.CASE_INSENSITIVE);

    private ImageHelper() {

    }

    public static void saveImage(Image img, File f) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Alpha is always encoded, so transparency in the image is kept.
            out.write(new ImageEncoder(img, true).encode());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static ArrayList<String> extractImageSourcesFromText(String text) {
        ArrayList<String> sources = new ArrayList<>();
        Matcher matcher = IMAGE_URL.matcher(text);
        while (matcher.find()) {
            // contains keeps the list free of repeats while preserving first-seen order; it scans
            // the list each time, so cost grows with the number of matches.
            if (!sources.contains(matcher.group())) {
                sources.add(matcher.group());
            }
        }
        return sources;
    }

    public static ArrayList<String> extractImageSources(Document doc) {
        ArrayList<String> sources = new ArrayList<>();
        NodeList images = doc.getElementsByTagName("img");
        for (int i = 0; i < images.getLength(); i++) {
            String src = ((Element) images.item(i)).getAttribute("src");
            // Only sources starting with "http" count, so relative paths and data URIs are
            // skipped.
            if (src.startsWith("http") && !sources.contains(src)) {
                sources.add(src);
            }
        }
        return sources;
    }
}
