/*
 * Draws a straight line on the slide editor from four shared endpoint properties, with draggable
 * start and end anchors and a central pivot circle, and ties the inherited origin to the line's
 * midpoint. While an end is dragged, a line close to vertical or horizontal is snapped straight
 * and the pivot circle turns yellow. getDto and fromDto turn the line into a DraggableLineDto and
 * back. createMoveAnimations builds timelines that move the anchors toward a target DTO's
 * endpoints, and scribePaths and hideCanvasForScribe prepare the start-to-end stroke for the
 * hand-drawing animation.
 */
package app.crop;

import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.util.Duration;
import javafx.util.Pair;

import anchors.AnchorCircle;
import anchors.AnchorPosition;
import anchors.BindableAnchor;
import app.canvas.SlideEditor;

public final class DraggableLine extends DraggableShape {

    private final Line line;
    private final BindableAnchor upperLeft;
    private final BindableAnchor lowerRight;
    private final DoubleProperty startXProperty;
    private final DoubleProperty startYProperty;
    private final DoubleProperty endXProperty;
    private final DoubleProperty endYProperty;

    public DraggableLine(SlideEditor handler,
                         DoubleProperty startX, DoubleProperty startY, DoubleProperty endX, DoubleProperty endY) {

        this.changeHandler = handler;
        this.startXProperty = startX;
        this.startYProperty = startY;
        this.endXProperty = endX;
        this.endYProperty = endY;

        // Midpoint of the x range, recomputed whenever either endpoint changes; for startX 10 and
        // endX 50 it gives 10 + (50 - 10) / 2 = 30.
        var rectCenterX = new DoubleBinding() {
            {
                super.bind(startX, endX);
            }

            @Override
            protected double computeValue() {
                return startX.get() + ((endX.get() - startX.get()) / 2.0);
            }
        };
        var rectCenterY = new DoubleBinding() {
            {
                super.bind(startY, endY);
            }

            @Override
            protected double computeValue() {
                return startY.get() + ((endY.get() - startY.get()) / 2.0);
            }
        };
        // The inherited origin follows the midpoint, so moving either end moves the origin too.
        originX.bind(rectCenterX);
        originY.bind(rectCenterY);

        line = new Line();
        line.startXProperty().bind(startXProperty);
        line.startYProperty().bind(startYProperty);
        line.endXProperty().bind(endXProperty);
        line.endYProperty().bind(endYProperty);

        // Each anchor receives the same endpoint properties as the line and is shown only while
        // the shape is selected.
        upperLeft = new BindableAnchor(AnchorPosition.UPPER_LEFT, this, Color.PALEGREEN, startX, startY);
        upperLeft.visibleProperty().bind(selected);
        lowerRight = new BindableAnchor(AnchorPosition.LOWER_RIGHT, this, Color.TOMATO, endX, endY);
        lowerRight.visibleProperty().bind(selected);
        lowerRight.setFill(Color.LIGHTGRAY);

        // The circle's position is the midpoint computed once here from plain doubles, not a
        // binding, so later endpoint changes do not move it through this call.
        anchorCircle = new AnchorCircle(this, Color.LIGHTYELLOW,
                startX.get() + ((endX.get() - startX.get()) / 2.0),
                startY.get() + ((endY.get() - startY.get()) / 2.0));
        anchorCircle.visibleProperty().bind(selected);

        // The line is added first so the anchors and circle are painted above it.
        getChildren().addAll(line, upperLeft, lowerRight, anchorCircle);
        setupCanvas();
        linkedShape = this;
        setId(UUID.randomUUID().toString());
    }

    /**
     * Exactly vertical or horizontal lines just get the yellow stroke; otherwise an axis whose
     * endpoints are near is snapped by moving the end anchor by the difference, e.g. start x 100
     * and end x 103 gives delta -3.
     */
    @Override
    public final BindableAnchor alignAnchor(Object source,
                                            double newCenterX, double newCenterY,
                                            double sceneX, double sceneY) {
        // a vertical or horizontal line is already aligned
        if( (line.getStartX() == line.getEndX()) || (line.getStartY() == line.getEndY())) {
            anchorCircle.setStroke(Color.YELLOW);
            return super.alignAnchor(source, newCenterX, newCenterY, sceneX, sceneY);
        }

        var c1 = isNear(line.getStartX(), line.getEndX());
        var c2 = isNear(line.getStartY(), line.getEndY());
        if( c1 || c2) {
            anchorCircle.setStroke(Color.YELLOW);
            if(c1) {
                var delta = line.getStartX() - line.getEndX();
                lowerRight.setCenterX(lowerRight.getCenterX() + delta);
            }
            if(c2) {
                var delta = line.getStartY() - line.getEndY();
                lowerRight.setCenterY(lowerRight.getCenterY() + delta);
            }
        } else {
            // Not near either axis, so the circle goes back to its normal colour.
            anchorCircle.setStroke(Color.LIGHTYELLOW);
        }
        return super.alignAnchor(source, newCenterX, newCenterY, sceneX, sceneY);
    }

    @Override
    public final void onPivotChanged(boolean isPivot) {
        super.onPivotChanged(isPivot);
        // Losing the pivot role clears any alignment highlight.
        if(!isPivot) {
            anchorCircle.setStroke(Color.LIGHTYELLOW);
        }
    }

    @Override
    public final DraggableObjectDto getDto() {
        // Captures the current endpoint values; saveTo then fills in the fields shared by all
        // shapes.
        var result = new DraggableLineDto(
                startXProperty.get(), startYProperty.get(), endXProperty.get(), endYProperty.get());

        saveTo(result);
        return result;
    }

    @Override
    public final List<Animation> createMoveAnimations(DraggableObjectDto preDod, DraggableObjectDto newDod, Duration duration, int repeat) {

        // Targets that are not line DTOs produce an empty list.
        var tls = new ArrayList<Animation>();
        if( newDod instanceof DraggableLineDto) {
            var base = genBaseAnimation(preDod, newDod, duration);

            var keyValueList = base.getKey().getKey();
            if( base.getKey().getValue() != null) {
                tls.addAll(base.getKey().getValue());
            }

            var ldto = (DraggableLineDto) newDod;
            var keyValuePosList = new ArrayList<KeyValue>();
            // Endpoint key values are made only when at least one coordinate differs from the
            // target.
            if( (line.getStartX() != ldto.getStartX()) || (line.getStartY() != ldto.getStartY()) ||
                (line.getEndX() != ldto.getEndX()) || (line.getEndY() != ldto.getEndY())) {

                keyValuePosList.add(new KeyValue(upperLeft.centerXProperty(), ldto.getStartX()));
                keyValuePosList.add(new KeyValue(upperLeft.centerYProperty(), ldto.getStartY()));
                keyValuePosList.add(new KeyValue(lowerRight.centerXProperty(), ldto.getEndX()));
                keyValuePosList.add(new KeyValue(lowerRight.centerYProperty(), ldto.getEndY()));
            }

            var special = base.getValue();
            // When the base supplies its own animation, it is added as is and the endpoint key
            // values are dropped rather than merged into it.
            if( special != null) {
                tls.add(special);
            } else {
                keyValueList.addAll(keyValuePosList);
            }

            // One keyframe at the scaled duration; when it is reached, the target paint is applied
            // as stroke if getStroke is 1, else as fill. No timeline, and so no paint change, is
            // made when there is nothing to animate.
            if( keyValueList.size() > 0) {
                var animation = new Timeline(
                        new KeyFrame(scaleDuration(duration, repeat),
                                event -> {
                                    if(newDod.getStroke() == 1) {
                                        setStroke(Paint.valueOf(newDod.getPaint()), newDod.getWidth(), false);
                                    } else {
                                        setFill(Paint.valueOf(newDod.getPaint()), newDod.getWidth(), false);
                                    }
                                },
                        keyValueList.toArray(new KeyValue[0])
                        ));
                animation.setCycleCount(scaleCount(repeat));
                tls.add(animation);
            }
        }
        return tls;
    }

    public static DraggableLine fromDto(SlideEditor handler, DraggableLineDto dto) {
        // The shape is built on the DoubleProperty objects the DTO returns, then the common fields
        // are restored.
        var result = new DraggableLine(handler, dto.getStartXProperty(), dto.getStartYProperty(), dto.getEndXProperty(), dto.getEndYProperty());
        result.restoreFrom(dto);
        return result;
    }

    @Override
    public final void moveTo(int dx, int dy) {
        line.setTranslateX(line.getTranslateX() + dx);
        line.setTranslateY(line.getTranslateY() + dy);
    }

    @Override
    public final boolean resizeTo(int dx, int dy, int absX, int absY, boolean composite) {
        // For a composite resize, only reject moves that would push the start anchor to a negative
        // coordinate.
        if (composite) {
            if ((upperLeft.getCenterX() + dx < 0.0) || (upperLeft.getCenterY() + dy < 0.0)) {
                return false;
            }
            return true;
        }
        // Half the signed extent, so it is negative when the end lies before the start.
        var halfX = (line.getEndX() - line.getStartX()) / 2.0;
        var halfY = (line.getEndY() - line.getStartY()) / 2.0;

        // Both absolute coordinates must clear half the extent plus the anchor radius; start 0,
        // end 40 and radius 10 give halfX 20, so absX 31 passes and absX 30 fails.
        if( ((absX - halfX - upperLeft.getRadius()) > 0.0) && ((absY - halfY - upperLeft.getRadius()) > 0.0)) {
            return true;
        }
        return false;
    }

    @Override
    public final BindableAnchor getAnchor(String propertyId) {
        // Ids are matched against the AnchorPosition enum names, and any other id yields null.
        if( propertyId.equals(AnchorPosition.UPPER_LEFT.name())) {
            return upperLeft;
        }
        if( propertyId.equals(AnchorPosition.LOWER_RIGHT.name())) {
            return lowerRight;
        }
        return null;
    }

    @Override
    public final void bindTo(String propertyId, BindableAnchor newValue) {
        // Unknown ids are ignored.
        if( propertyId.equals(AnchorPosition.UPPER_LEFT.name())) {
            upperLeft.bindCenter(newValue);
            return;
        }
        if( propertyId.equals(AnchorPosition.LOWER_RIGHT.name())) {
            lowerRight.bindCenter(newValue);
        }
    }

    @Override
    final Pair<XYDto, BindableAnchor> findAnchorAt(double sceneX, double sceneY) {
        // Tried in order: midpoint (no anchor returned), then start, then end, each converted to
        // scene coordinates first.
        var point = alignPoint(line.localToScene(line.getStartX() +
                ((line.getEndX() - line.getStartX()) / 2.0),
                line.getStartY() + ((line.getEndY() - line.getStartY()) / 2.0)), sceneX, sceneY);

        if (point != null) {
            return new Pair<>(point, null);
        }
        point = alignPoint(upperLeft.localToScene(upperLeft.getCenterX(), upperLeft.getCenterY()), sceneX, sceneY);
        if (point != null) {
            return new Pair<>(point, upperLeft);
        }
        point = alignPoint(lowerRight.localToScene(lowerRight.getCenterX(), lowerRight.getCenterY()), sceneX, sceneY);
        if (point != null) {
            return new Pair<>(point, lowerRight);
        }
        return null;
    }

    @Override
    public final void setScale(double newFactor) {
        super.setScale(newFactor);
        // Anchor radius scales from a base of 10, e.g. factor 1.5 gives 15.
        upperLeft.setRadius(10.0 * newFactor);
        lowerRight.setRadius(10.0 * newFactor);
    }

    @Override
    protected final void hideCanvasForScribe(XYDto translate) {
        super.hideCanvasForScribe(translate);
        // Canvas spans from the start point, offset by translate, to the end; width or height is
        // negative when the end lies before the start.
        helperCanvas.setLayoutX(line.getStartX() + translate.getX());
        helperCanvas.setLayoutY(line.getStartY() + translate.getY());
        helperCanvas.setWidth(line.getEndX() - line.getStartX());
        helperCanvas.setHeight(line.getEndY() - line.getStartY());
    }

    @Override
    protected final Point2D startPoint() {
        return new Point2D(upperLeft.getCenterX(), upperLeft.getCenterY());
    }

    @Override
    protected final boolean hasCustomOptions() {
        return true;
    }

    @Override
    protected final List<Path> scribePaths(XYDto translate) {
        // A single two-point path from the start anchor to the end anchor, both shifted by a fixed
        // 64 plus the translate.
        return Collections.singletonList(new Path(
                        new MoveTo(upperLeft.getCenterX() + 64.0 + translate.getX(),
                                upperLeft.getCenterY() + 64.0 + translate.getY()),
                        new LineTo(lowerRight.getCenterX() + 64.0 + translate.getX(),
                                lowerRight.getCenterY() + 64.0 + translate.getY())
                ));

    }

    @Override
    public final Node getNode() {
        // Returns only the Line, not the anchors or the pivot circle.
        return line;
    }
}
