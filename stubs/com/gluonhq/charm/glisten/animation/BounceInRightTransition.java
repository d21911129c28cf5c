// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.animation.BounceInRightTransition (no registry serves it).
package com.gluonhq.charm.glisten.animation;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

public class BounceInRightTransition extends Transition {

    private final Node node;

    public BounceInRightTransition(Node node) {
        this.node = node;
        setCycleDuration(Duration.millis(600));
        setInterpolator(Interpolator.LINEAR);
    }

    @Override
    protected void interpolate(double frac) {
        double width = node.getScene() == null ? 0 : node.getScene().getWidth();
        node.setTranslateX((1 - frac) * width * Math.cos(frac * 3 * Math.PI));
    }
}
