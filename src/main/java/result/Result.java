/*
 * Immutable request outcome: the public constructor leaves data null for failures, while success
 * stores data with a null message.
 */
package result;

public class Result<T> {
    private final ResponseStatus status;
    private final String message;
    private final T data;

    public Result(ResponseStatus status, String message) {
        this(status, message, null);
    }

    /**
     * Private so that only success can attach data.
     */
    private Result(ResponseStatus status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(ResponseStatus.SUCCESS, null, data);
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
