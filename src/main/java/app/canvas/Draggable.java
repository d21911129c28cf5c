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

    public String getId2();

    public void setSelected(boolean value);

    public boolean isLocked();

    boolean hitTest(MouseEvent event, Point2D pt);

    DraggableObjectDto getDto();

    List<Animation> createMoveAnimations(DraggableObjectDto oldDto, DraggableObjectDto dto, Duration duration, int repeat);

    Animation createShowAnimation(Duration duration);

    Animation createHideAnimation(Duration duration);

    void setDecoration(Decoration logic);

    Node getNode();

    void moveTo(int newX, int newY);

    boolean resizeTo(int width, int height, int x, int y, boolean updateLocation);

    boolean isVisible();

    Color getColor();

    boolean isStroked();

    double getScale();

    Decoration getDecoration();

    void setFill2(Paint color, double opacity, boolean forMenu);

    void setStroke2(Paint color, double opacity, boolean forMenu);

    void refresh();

    BindableAnchor getProperty(String eventName);

    void setProperty(String eventName, BindableAnchor eventProperty);

    void setScale(double scale);
}
