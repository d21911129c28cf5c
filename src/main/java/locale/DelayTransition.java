package locale;

import javafx.animation.Transition;
import javafx.util.Duration;

/**
 * A transition that only waits for its duration
 */
public class DelayTransition extends Transition {

    public DelayTransition(Duration duration) {
        setCycleDuration(duration);
    }

    @Override
    protected void interpolate(double frac) {
    }
}
