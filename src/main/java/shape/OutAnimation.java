/*
 * Mirrors InAnimation for exits. createAnimation passes entering false to InAnimation.animate, so
 * the node goes from its current state to the hidden one given by the constant. labels lists all
 * six in declaration order, and fromLabel gives null for an unknown label.
 */
package shape;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Exit animation of an object
 * 对象的退出动画
 */
public enum OutAnimation {
    FadeOut("淡出", 0, 0, 0, 1),
    FlyOutLeft("向左飞出", 1, -1, 0, 1),
    FlyOutRight("向右飞出", 1, 1, 0, 1),
    FlyOutTop("向上飞出", 1, 0, -1, 1),
    FlyOutBottom("向下飞出", 1, 0, 1, 1),
    /**
     * ZoomOut keeps opacity 1 and shrinks the node to scale 0.
     */
    ZoomOut("缩小退出", 1, 0, 0, 0);

    private final String label;
    private final double opacity;
    private final double dx;
    private final double dy;
    private final double scale;

    OutAnimation(String label, double opacity, double dx, double dy, double scale) {
        this.label = label;
        this.opacity = opacity;
        this.dx = dx;
        this.dy = dy;
        this.scale = scale;
    }

    public String getLabel() {
        return label;
    }

    public boolean needsDistance() {
        return dx != 0 || dy != 0;
    }

    public Animation createAnimation(Node node, Duration time, double distance) {
        // Example: FlyOutTop with distance 100 moves the node from its translateY y to y - 100.
        return InAnimation.animate(node, time, opacity, dx * distance, dy * distance, scale, false);
    }

    public static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (OutAnimation animation : values()) {
            labels.add(animation.label);
        }
        return labels;
    }

    public static OutAnimation fromLabel(String label) {
        for (OutAnimation animation : values()) {
            if (animation.label.equals(label)) {
                return animation;
            }
        }
        return null;
    }
}
