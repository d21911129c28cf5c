/*
 * Declares the operations the canvas needs from a movable object: identity and selection, hit
 * testing, export to a DraggableObjectDto, move, in and out animations, moving and resizing, fill
 * and stroke styling, decoration, anchor binding and scaling. CropDialog treats any child node
 * that implements it as scalable.
 */
package app.canvas;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import anchors.BindableAnchor;
import shape.Decoration;

import java.util.List;

import javafx.animation.Animation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

/**
 * A movable object on the canvas.
 */
public interface Draggable {

    public String getId();

    public void setSelected(boolean value);

    public boolean isSelected();

    boolean hitTest(MouseEvent event, Point2D pt);

    DraggableObjectDto getDto();

    List<Animation> createMoveAnimations(DraggableObjectDto oldDto, DraggableObjectDto dto, Duration duration, int repeat);

    Animation createOutAnimation(Duration duration);

    Animation createInAnimation(Duration duration);

    void setDecoration(Decoration logic);

    Node getNode();

    void moveTo(int newX, int newY);

    boolean resizeTo(int width, int height, int x, int y, boolean updateLocation);

    boolean isVisible();

    Color getColor();

    boolean isStroked();

    double getStrokeWidth();

    Decoration getDecoration();

    void setFill(Paint color, double width, boolean change);

    void setStroke(Paint color, double width, boolean change);

    void refresh();

    BindableAnchor getAnchor(String type);

    void bindTo(String type, BindableAnchor anchor);

    /**
     * CropDialog passes the inverse of its pane zoom here, for example 1/1.05 after one zoom step,
     * and 1.0 when the zoom is restored.
     */
    void setScale(double scale);
}
