/*
 * Sends HTTP requests to a server whose base URL comes from the animation.server system property.
 * Each request or upload overload turns its body into bytes and hands send a reader built from a
 * Gluon converter. send runs the exchange on a new daemon thread, maps the status to a Result and
 * delivers it to the callback on the JavaFX application thread. T types the single-object
 * overloads, while the list overloads take their own element type E.
 */
package result;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.util.Pair;

public class ApiRequest<T> {
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String FORM = "application/x-www-form-urlencoded";

    private static final HttpClient client = HttpClient.newHttpClient();

    private static String getBaseUrl() {
        // Read on every call, so a changed property applies to the next request.
        return System.getProperty("animation.server", "http://127.0.0.1:8080");
    }

    public static String getImageBaseUrl() {
        // Ends at the open path query parameter.
        return getBaseUrl() + "/keycloak/image?path=";
    }

    public static String getFileBaseUrl() {
        // Gives the same prefix as getImageBaseUrl.
        return getBaseUrl() + "/keycloak/image?path=";
    }

    public void request(String method, String contentType, String path, String body,
            InputStreamInputConverter<T> converter, Pair<String, String> header, Callback<T> callback) {
        // A null body is sent with no content; otherwise the text goes out as UTF-8 bytes.
        send(method, contentType, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), header,
                in -> read(converter, in), callback);
    }

    public <E> void request(String method, String contentType, String path, String body,
            InputStreamIterableInputConverter<E> converter, Pair<String, String> header,
            Callback<GluonObservableList<E>> callback) {
        send(method, contentType, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), header,
                in -> readList(converter, in), callback);
    }

    public void upload(String path, List<Pair<String, String>> fields, List<Pair<String, byte[]>> files,
            InputStreamInputConverter<T> converter, Pair<String, String> header, Callback<T> callback) {
        // The boundary is built once because it must match in the Content-Type header and in every
        // part separator.
        String boundary = "----AnimationBoundary" + System.nanoTime();
        send(POST, "multipart/form-data; boundary=" + boundary, path, multipart(boundary, fields, files), header,
                in -> read(converter, in), callback);
    }

    public <E> void upload(String path, List<Pair<String, String>> fields, List<Pair<String, byte[]>> files,
            InputStreamIterableInputConverter<E> converter, Pair<String, String> header,
            Callback<GluonObservableList<E>> callback) {
        String boundary = "----AnimationBoundary" + System.nanoTime();
        send(POST, "multipart/form-data; boundary=" + boundary, path, multipart(boundary, fields, files), header,
                in -> readList(converter, in), callback);
    }

    private static <R> R read(InputStreamInputConverter<R> converter, InputStream in) {
        // The converter holds the stream as state, so it is set before read.
        converter.setInputStream(in);
        return converter.read();
    }

    private static <E> GluonObservableList<E> readList(InputStreamIterableInputConverter<E> converter, InputStream in) {
        converter.setInputStream(in);
        // All items are drained into the list on the worker thread, so the callback receives a
        // complete list.
        GluonObservableList<E> list = new GluonObservableList<>();
        Iterator<E> it = converter.iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * Example with boundary B and field (a, 1): --B, a Content-Disposition line naming a, a blank
     * line, then 1, each line ending in CRLF. Files reuse their key as both name and filename with
     * an octet-stream type. fields may be null and is then skipped; files is iterated directly and
     * must not be null. Empty lists give only the closing --B-- line.
     */
    private static byte[] multipart(String boundary, List<Pair<String, String>> fields, List<Pair<String, byte[]>> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fields != null) {
            for (Pair<String, String> field : fields) {
                out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        for (Pair<String, byte[]> file : files) {
            out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.writeBytes(file.getValue());
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static <R> void send(String method, String contentType, String path, byte[] body,
            Pair<String, String> header, Function<InputStream, R> reader, Callback<R> callback) {
        Thread thread = new Thread(() -> {
            Result<R> result;
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getBaseUrl() + path))
                        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
                if (contentType != null) {
                    builder.header("Content-Type", contentType);
                }
                if (header != null) {
                    builder.header(header.getKey(), header.getValue());
                }
                HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
                // Only exactly 200 counts as success; 401 becomes NOTLOGIN and every other code
                // FAIL, with the body decoded as UTF-8 for the message.
                if (response.statusCode() == 200) {
                    result = Result.success(reader.apply(new ByteArrayInputStream(response.body())));
                } else if (response.statusCode() == 401) {
                    result = new Result<>(ResponseStatus.NOTLOGIN, new String(response.body(), StandardCharsets.UTF_8));
                } else {
                    result = new Result<>(ResponseStatus.FAIL, new String(response.body(), StandardCharsets.UTF_8));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, including a bad URI or a converter error, hands the callback null
                // instead of a Result.
                result = null;
            }
            // Copied into an effectively final local so the lambda below can capture it.
            Result<R> finished = result;
            Platform.runLater(() -> callback.onFinished(finished));
        });
        // A daemon thread does not stop the JVM from exiting while a request is pending.
        thread.setDaemon(true);
        thread.start();
    }
}
