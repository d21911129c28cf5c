/*
 * Receives a request's outcome; ApiRequest passes null when an exception occurs.
 */
package result;

@FunctionalInterface
public interface Callback<T> {

    void onFinished(Result<T> result);
}
