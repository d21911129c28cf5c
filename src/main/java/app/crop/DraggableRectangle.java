/*
 * A JavaFX shape node for an editable rectangle whose two corners come from four caller-supplied
 * DoubleProperty objects (startX/startY and endX/endY). The drawn rectangle, the shape's origin
 * and the four corner anchors are all built over these same properties, so changes to them reshape
 * everything at once. It answers the DraggableShape hooks: corner alignment with square snapping,
 * conversion to and from DraggableRectangleDto, Timeline-based move animations, anchor lookup and
 * binding by position name, snap-point search, scaling and scribe outlines.
 */
package app.crop;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import anchors.AnchorCircle;
import anchors.AnchorPosition;
import anchors.BindableAnchor;
import app.canvas.SlideEditor;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableRectangle extends DraggableShape {
    private final Rectangle rect;
    private final BindableAnchor upperLeft;
    private final BindableAnchor upperRight;
    private final BindableAnchor lowerLeft;
    private final BindableAnchor lowerRight;
    /**
     * Corner properties are shared, not copied: the rectangle, the center bindings and the anchors
     * all observe these exact objects.
     */
    private final DoubleProperty startX;
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;

    public DraggableRectangle(SlideEditor handler,
                                DoubleProperty x1, DoubleProperty y1,
                                DoubleProperty x2, DoubleProperty y2) {
        this.changeHandler = handler;
        this.startX = x1;
        this.startY = y1;
        this.endX = x2;
        this.endY = y2;

        // The center is start plus half the span, so it recomputes whenever either corner moves;
        // e.g. startX 10 and endX 50 give 10 + 40/2 = 30.
        DoubleBinding rectCenterX = new DoubleBinding() {
            {
                super.bind(startX, endX);
            }

            @Override
            protected final double computeValue() {
                return startX.get() + ((endX.get() - startX.get()) / 2);
            }
        };

        DoubleBinding rectCenterY = new DoubleBinding() {
            {
                super.bind(startY, endY);
            }

            @Override
            protected final double computeValue() {
                return startY.get() + ((endY.get() - startY.get()) / 2);
            }
        };

        // Binding the origin keeps the inherited pivot at the rectangle's middle instead of at a
        // fixed point.
        originX.bind(rectCenterX);
        originY.bind(rectCenterY);

        // Width is the signed difference endX - startX, e.g. 10 and 50 give 40; the binding
        // applies no clamp or ordering of the corners.
        DoubleBinding rectWidth = new DoubleBinding() {
            {
                super.bind(startX, endX);
            }

            @Override
            protected final double computeValue() {
                return endX.get() - startX.get();
            }
        };

        DoubleBinding rectHeight = new DoubleBinding() {
            {
                super.bind(startY, endY);
            }

            @Override
            protected final double computeValue() {
                return endY.get() - startY.get();
            }
        };

        // Only x, y, width and height are bound, so the rectangle follows the corner properties
        // and cannot be set directly while bound.
        rect = new Rectangle();
        rect.xProperty().bind(startX);
        rect.yProperty().bind(startY);

        rect.widthProperty().bind(rectWidth);
        rect.heightProperty().bind(rectHeight);

        // Each corner anchor pairs one X with one Y property: upper-left (startX,startY),
        // upper-right (endX,startY), lower-left (startX,endY), lower-right (endX,endY), so corners
        // that share an edge share a property.
        upperLeft = new BindableAnchor(AnchorPosition.UPPER_LEFT, this, Color.PALEGREEN, startX, startY);
        upperLeft.visibleProperty().bind(selected);

        upperRight = new BindableAnchor(AnchorPosition.UPPER_RIGHT, this, Color.TOMATO, endX, startY);
        upperRight.visibleProperty().bind(selected);

        lowerLeft = new BindableAnchor(AnchorPosition.LOWER_LEFT, this, Color.PALEGREEN, startX, endY);
        lowerLeft.visibleProperty().bind(selected);

        lowerRight = new BindableAnchor(AnchorPosition.LOWER_RIGHT, this, Color.TOMATO, endX, endY);
        lowerRight.visibleProperty().bind(selected);

        // The anchor circle starts at the current center but, unlike the origin, its position is
        // computed once here and not bound.
        anchorCircle = new AnchorCircle(this, Color.LIGHTYELLOW,
                startX.get() + ((endX.get() - startX.get()) / 2),
                startY.get() + ((endY.get() - startY.get()) / 2));
        anchorCircle.visibleProperty().bind(selected);

        // Children paint in list order, so adding the rectangle first keeps the anchors and the
        // circle drawn on top of it.
        getChildren().addAll(rect,
                upperLeft,
                upperRight,
                lowerLeft,
                lowerRight,
                anchorCircle);

        setupCanvas();
        linkedShape = this;
        // A random UUID gives each new instance its own id.
        setId(UUID.randomUUID().toString());
    }

    /**
     * When a corner moves, the two neighbours sharing an edge take its new coordinate; e.g. moving
     * lower-left to (5,80) sets upper-left's X to 5 and lower-right's Y to 80. After that the
     * square check runs on the updated size, then the base class finishes the alignment.
     */
    @Override
    public final BindableAnchor alignAnchor(Object source, double newCenterX, double newCenterY,
                                            double sceneX, double sceneY) {
        if (source == lowerLeft) {
            upperLeft.setCenterX(newCenterX);
            lowerRight.setCenterY(newCenterY);
        } else if (source == lowerRight) {
            upperRight.setCenterX(newCenterX);
            lowerLeft.setCenterY(newCenterY);
        } else if (source == upperLeft) {
            upperRight.setCenterY(newCenterY);
            lowerLeft.setCenterX(newCenterX);
        } else if (source == upperRight) {
            upperLeft.setCenterY(newCenterY);
            lowerRight.setCenterX(newCenterX);
        }
        // Square snapping: an exact square gets a yellow circle; a near-square (per isNear) shifts
        // both lower anchors down by width minus height, e.g. width 100 and height 97 move them by
        // 3, and is also marked yellow.
        if (rect.getWidth() == rect.getHeight()) {
            anchorCircle.setStroke(Color.YELLOW);
        } else if (isNear(rect.getWidth(), rect.getHeight())) {
            double d1 = rect.getWidth() - rect.getHeight();
            anchorCircle.setStroke(Color.YELLOW);
            lowerRight.setCenterY(lowerRight.getCenterY() + d1);
            lowerLeft.setCenterY(lowerLeft.getCenterY() + d1);
        } else {
            anchorCircle.setStroke(Color.LIGHTYELLOW);
        }
        return super.alignAnchor(source, newCenterX, newCenterY, sceneX, sceneY);
    }

    /**
     * Leaving pivot mode clears the yellow square highlight set during alignment.
     */
    @Override
    public final void onPivotChanged(boolean isPivot) {
        super.onPivotChanged(isPivot);
        if (!isPivot) {
            anchorCircle.setStroke(Color.LIGHTYELLOW);
        }
    }

    @Override
    public final Node getNode() {
        return rect;
    }

    @Override
    public final DraggableObjectDto getDto() {
        // The corner values are read now as plain numbers; saveTo then adds the state common to
        // all shapes.
        DraggableRectangleDto dto = new DraggableRectangleDto(startX.get(), startY.get(),
                endX.get(), endY.get());
        saveTo(dto);
        return dto;
    }

    /**
     * Builds the animations that move this shape toward dto, returning an empty list when dto is
     * not a rectangle DTO.
     */
    @Override
    public final List<Animation> createMoveAnimations(DraggableObjectDto preDod, DraggableObjectDto dto,
                                                      Duration time, int subTimes) {
        ArrayList<Animation> tls = new ArrayList<>();
        if (!(dto instanceof DraggableRectangleDto)) {
            return tls;
        }
        Pair<Pair<List<KeyValue>, List<Transition>>, Animation> base = genBaseAnimation(preDod, dto, time);
        List<KeyValue> keyValueList = base.getKey().getKey();
        if (base.getKey().getValue() != null) {
            tls.addAll(base.getKey().getValue());
        }
        DraggableRectangleDto rdto = (DraggableRectangleDto) dto;
        List<KeyValue> keyValuePosList = new ArrayList<>();
        // Corner key values are built only when at least one of the four coordinates differs from
        // the target.
        if (startX.get() != rdto.getStartX()
                || startY.get() != rdto.getStartY()
                || endX.get() != rdto.getEndX()
                || endY.get() != rdto.getEndY()) {
            keyValuePosList.add(new KeyValue(upperLeft.centerXProperty(), rdto.getStartX()));
            keyValuePosList.add(new KeyValue(upperLeft.centerYProperty(), rdto.getStartY()));

            keyValuePosList.add(new KeyValue(upperRight.centerXProperty(), rdto.getEndX()));
            keyValuePosList.add(new KeyValue(upperRight.centerYProperty(), rdto.getStartY()));

            keyValuePosList.add(new KeyValue(lowerLeft.centerXProperty(), rdto.getStartX()));
            keyValuePosList.add(new KeyValue(lowerLeft.centerYProperty(), rdto.getEndY()));

            keyValuePosList.add(new KeyValue(lowerRight.centerXProperty(), rdto.getEndX()));
            keyValuePosList.add(new KeyValue(lowerRight.centerYProperty(), rdto.getEndY()));
        }
        // If the base produced its own animation, it is used and the corner key values are
        // dropped; otherwise the corner targets join the base key values in one Timeline.
        Animation special = base.getValue();
        if (special != null) {
            tls.add(special);
        } else {
            keyValueList.addAll(keyValuePosList);
        }
        // A Timeline is created only when there is something to interpolate; its key frame's
        // handler then applies the target stroke when getStroke() is 1, or the target fill
        // otherwise.
        if (keyValueList.size() > 0) {
            Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes),
                    event -> {
                        if (dto.getStroke() == 1) {
                            setStroke(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                        } else {
                            setFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                        }
                    },
                    keyValueList.toArray(new KeyValue[0])));
            animation.setCycleCount(scaleCount(subTimes));
            tls.add(animation);
        }
        return tls;
    }

    /**
     * The properties returned by the DTO's getters become this shape's corner properties, and
     * restoreFrom then reapplies the saved common state.
     */
    public static DraggableRectangle fromDto(SlideEditor handler, DraggableRectangleDto dto) {
        DraggableRectangle shape = new DraggableRectangle(handler, dto.getStartXProperty(), dto.getStartYProperty(),
                dto.getEndXProperty(), dto.getEndYProperty());
        shape.restoreFrom(dto);
        return shape;
    }

    /**
     * Only the rectangle's translation changes, accumulating across calls; the anchors and corner
     * properties are left as they are.
     */
    @Override
    public final void moveTo(int changeX, int changeY) {
        rect.setTranslateX(rect.getTranslateX() + changeX);
        rect.setTranslateY(rect.getTranslateY() + changeY);
    }

    /**
     * In composite mode the change is allowed only if the upper-left anchor stays at or above zero
     * on both axes after adding the change.
     */
    @Override
    public final boolean resizeTo(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        if (composite) {
            return !(upperLeft.getCenterX() + changeX < 0) && !(upperLeft.getCenterY() + changeY < 0);
        }
        // Otherwise the new center minus half the size minus the anchor radius must stay positive;
        // e.g. width 100, radius 10 and newCenterX 70 give 70 - 50 - 10 = 10, allowed, while 55
        // gives -5, rejected.
        double radiusX = rect.getWidth() / 2.0;
        double radiusY = rect.getHeight() / 2.0;
        return (newCenterX - radiusX - upperLeft.getRadius()) > 0 &&
                (newCenterY - radiusY - upperLeft.getRadius()) > 0;
    }

    /**
     * Matches the AnchorPosition constant name; an unknown name returns null and a null type
     * throws from equals.
     */
    @Override
    public final BindableAnchor getAnchor(String type) {
        if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
            return upperLeft;
        } else if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
            return upperRight;
        } else if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
            return lowerLeft;
        } else if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
            return lowerRight;
        }
        return null;
    }

    /**
     * Binds the named corner's center to another anchor; an unknown name does nothing.
     */
    @Override
    public final void bindTo(String type, BindableAnchor anchor) {
        if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
            upperLeft.bindCenter(anchor);
        } else if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
            upperRight.bindCenter(anchor);
        } else if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
            lowerLeft.bindCenter(anchor);
        } else if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
            lowerRight.bindCenter(anchor);
        }
    }

    /**
     * Candidates are tried in a fixed order, center first and then UL, UR, LL, LR; the first point
     * alignPoint accepts wins, and a center hit comes back with a null anchor.
     */
    @Override
    final Pair<XYDto, BindableAnchor> findAnchorAt(double sceneX, double sceneY) {
        // The center is taken from the rectangle's own local coordinates and converted to scene
        // space so it compares with the scene position.
        XYDto xy = alignPoint(rect.localToScene(rect.getX() + rect.getWidth() / 2.0,
                rect.getY() + rect.getHeight() / 2.0),
                sceneX,
                sceneY);
        if (xy != null) {
            return new Pair<>(xy, null);
        }
        xy = alignPoint(upperLeft.localToScene(upperLeft.getCenterX(), upperLeft.getCenterY()),
                sceneX,
                sceneY);
        if (xy != null) {
            return new Pair<>(xy, upperLeft);
        }
        xy = alignPoint(upperRight.localToScene(upperRight.getCenterX(), upperRight.getCenterY()),
                sceneX,
                sceneY);
        if (xy != null) {
            return new Pair<>(xy, upperRight);
        }
        xy = alignPoint(lowerLeft.localToScene(lowerLeft.getCenterX(), lowerLeft.getCenterY()),
                sceneX,
                sceneY);
        if (xy != null) {
            return new Pair<>(xy, lowerLeft);
        }
        xy = alignPoint(lowerRight.localToScene(lowerRight.getCenterX(), lowerRight.getCenterY()),
                sceneX,
                sceneY);
        if (xy != null) {
            return new Pair<>(xy, lowerRight);
        }
        return null;
    }

    /**
     * Anchor radius is 10 times the scale, e.g. a scale of 0.5 gives radius 5.
     */
    @Override
    public final void setScale(double scale) {
        super.setScale(scale);
        upperLeft.setRadius(10.0 * scale);
        upperRight.setRadius(10.0 * scale);
        lowerLeft.setRadius(10.0 * scale);
        lowerRight.setRadius(10.0 * scale);
    }

    @Override
    protected final void hideCanvasForScribe(XYDto translate) {
        super.hideCanvasForScribe(translate);
        // The helper canvas is laid over the rectangle's bounds, shifted by the same translate
        // used for the scribe paths.
        helperCanvas.setLayoutX(rect.getX() + translate.getX());
        helperCanvas.setLayoutY(rect.getY() + translate.getY());
        helperCanvas.setWidth(rect.getWidth());
        helperCanvas.setHeight(rect.getHeight());
    }

    @Override
    protected final Point2D startPoint() {
        return new Point2D(upperLeft.getCenterX(), upperLeft.getCenterY());
    }

    @Override
    protected final boolean hasCustomOptions() {
        return true;
    }

    /**
     * One closed outline traced UL, UR, LR, LL and back to UL, each point offset by 64 plus the
     * translate on both axes.
     */
    @Override
    protected final List<Path> scribePaths(XYDto translate) {
        return Collections.singletonList(new Path(new MoveTo(upperLeft.getCenterX() + 64.0 + translate.getX(),
                upperLeft.getCenterY() + 64.0 + translate.getY()),
                new LineTo(upperRight.getCenterX() + 64.0 + translate.getX(),
                        upperRight.getCenterY() + 64.0 + translate.getY()),
                new LineTo(lowerRight.getCenterX() + 64.0 + translate.getX(),
                        lowerRight.getCenterY() + 64.0 + translate.getY()),
                new LineTo(lowerLeft.getCenterX() + 64.0 + translate.getX(),
                        lowerLeft.getCenterY() + 64.0 + translate.getY()),
                new LineTo(upperLeft.getCenterX() + 64.0 + translate.getX(),
                        upperLeft.getCenterY() + 64.0 + translate.getY())));
    }
}
