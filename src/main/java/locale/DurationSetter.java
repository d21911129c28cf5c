/*
 * Functional receiver of a duration measured in seconds.
 */
package locale;

@FunctionalInterface
public interface DurationSetter {

    void setDuration(double seconds);
}
