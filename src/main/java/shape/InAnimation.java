/*
 * Each constant holds the hidden state an entry starts from: opacity, a unit direction and a
 * scale. createAnimation multiplies the direction by a distance and calls animate. animate builds
 * fade, move and scale transitions of equal length that run in parallel, and OutAnimation calls
 * the same animate with entering false. Labels feed UI lists and lookup by label.
 */
package shape;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Entry animation of an object
 * 对象的进入动画
 */
public enum InAnimation {
    FadeIn("淡入", 0, 0, 0, 1),
    /**
     * SCRIBE has the same values as FadeIn, so it animates as a fade; labels lists it only when
     * withCustom is true.
     */
    SCRIBE("手绘", 0, 0, 0, 1),
    FlyInLeft("从左飞入", 1, -1, 0, 1),
    FlyInRight("从右飞入", 1, 1, 0, 1),
    FlyInTop("从上飞入", 1, 0, -1, 1),
    FlyInBottom("从下飞入", 1, 0, 1, 1),
    ZoomIn("放大进入", 1, 0, 0, 0);

    private final String label;
    private final double opacity;
    private final double dx;
    private final double dy;
    private final double scale;

    InAnimation(String label, double opacity, double dx, double dy, double scale) {
        this.label = label;
        this.opacity = opacity;
        this.dx = dx;
        this.dy = dy;
        this.scale = scale;
    }

    public String getLabel() {
        return label;
    }

    /**
     * True only for the four fly constants; distance has no effect on the others.
     */
    public boolean needsDistance() {
        return dx != 0 || dy != 0;
    }

    public Animation createAnimation(Node node, Duration time, double distance) {
        // Example: FlyInLeft with distance 200 starts the node 200 units left of its current
        // translateX.
        return animate(node, time, opacity, dx * distance, dy * distance, scale, true);
    }

    public static List<String> labels(boolean withCustom) {
        List<String> labels = new ArrayList<>();
        for (InAnimation animation : values()) {
            if (withCustom || animation != SCRIBE) {
                labels.add(animation.label);
            }
        }
        return labels;
    }

    public static InAnimation fromLabel(String label) {
        for (InAnimation animation : values()) {
            if (animation.label.equals(label)) {
                return animation;
            }
        }
        // Unknown or null labels give null.
        return null;
    }

    /**
     * Animates the node between its shown state and a hidden one (opacity, offset, scale)
     */
    static Animation animate(Node node, Duration time, double opacity, double dx, double dy, double scale, boolean entering) {
        // The current translation is read when the animation is built. So a node at x 10 entering
        // with dx -200 moves from -190 to 10, and leaving it moves from 10 to -190.
        double x = node.getTranslateX();
        double y = node.getTranslateY();
        FadeTransition fade = new FadeTransition(time, node);
        fade.setFromValue(entering ? opacity : 1);
        fade.setToValue(entering ? 1 : opacity);
        TranslateTransition move = new TranslateTransition(time, node);
        move.setFromX(entering ? x + dx : x);
        move.setFromY(entering ? y + dy : y);
        move.setToX(entering ? x : x + dx);
        move.setToY(entering ? y : y + dy);
        ScaleTransition zoom = new ScaleTransition(time, node);
        zoom.setFromX(entering ? scale : 1);
        zoom.setFromY(entering ? scale : 1);
        zoom.setToX(entering ? 1 : scale);
        zoom.setToY(entering ? 1 : scale);
        return new ParallelTransition(fade, move, zoom);
    }
}
