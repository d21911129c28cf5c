/*
 * Keeps an ellipse whose geometry comes entirely from four edge properties (left, top, right,
 * bottom). The center and radii are bindings over those edges, and each corner anchor is built on
 * the pair of edges at its corner, so corner positions and ellipse shape read the same values.
 * alignAnchor keeps the four corners in a rectangle while one is dragged and snaps near-circles to
 * circles. getDto and fromDto convert to and from DraggableEllipseDto, and createMoveAnimations
 * drives the corner anchors toward a target DTO inside a Timeline.
 */
package app.crop;

import com.jalderel.animation.paint.dto.DraggableEllipseDto;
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
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.util.Duration;
import javafx.util.Pair;

import anchors.AnchorCircle;
import anchors.AnchorPosition;
import anchors.BindableAnchor;
import app.canvas.SlideEditor;

/**
 * A group holding the ellipse, four corner anchors and a central anchor circle; the inherited
 * members used here (selected, originX, anchorCircle, helperCanvas) come from DraggableShape.
 */
public final class EllipseShape extends DraggableShape {
    private final Ellipse                   ellipse;
    private final BindableAnchor            upperLeft;
    private final BindableAnchor            upperRight;
    private final BindableAnchor            lowerLeft;
    private final BindableAnchor            lowerRight;
    /**
     * The edges are the single source of geometry; the ellipse's center and radius properties are
     * bound to them, so setting those directly would throw, and shape changes must go through the
     * edges or anchors.
     */
    private final DoubleProperty            left;
    private final DoubleProperty            top;
    private final DoubleProperty            right;
    private final DoubleProperty            bottom;
    
    public EllipseShape(final SlideEditor handler, final double centerX, final double centerY, final double radiusX, final double radiusY) {
        this.changeHandler = handler;
        // Center (100, 50) with radii (40, 20) gives left 60, top 30, right 140 and bottom 70.
        this.left = new SimpleDoubleProperty(centerX - radiusX);
        this.top = new SimpleDoubleProperty(centerY - radiusY);
        this.right = new SimpleDoubleProperty(centerX + radiusX);
        this.bottom = new SimpleDoubleProperty(centerY + radiusY);
        final DoubleBinding elliseCenterX = new DoubleBinding() {
            {
                super.bind(EllipseShape.this.left, EllipseShape.this.right);
            }
            
            @Override
            protected final double computeValue() {
                // Midpoint of the horizontal edges: 60 + (140 - 60) / 2 = 100, which recovers the
                // constructor's centerX.
                return EllipseShape.this.left.get() + (EllipseShape.this.right.get() - EllipseShape.this.left.get()) / 2.0;
            }
        };
        final DoubleBinding elliseCenterY = new DoubleBinding() {
            {
                super.bind(EllipseShape.this.top, EllipseShape.this.bottom);
            }
            
            @Override
            protected final double computeValue() {
                return EllipseShape.this.top.get() + (EllipseShape.this.bottom.get() - EllipseShape.this.top.get()) / 2.0;
            }
        };
        final DoubleBinding elliseRadiusX = new DoubleBinding() {
            {
                super.bind(EllipseShape.this.left, EllipseShape.this.right);
            }
            
            @Override
            protected final double computeValue() {
                // Half the edge distance: (140 - 60) / 2 = 40, which recovers radiusX; the Y
                // bindings below do the same over top and bottom.
                return (EllipseShape.this.right.get() - EllipseShape.this.left.get()) / 2.0;
            }
        };
        final DoubleBinding elliseRadiusY = new DoubleBinding() {
            {
                super.bind(EllipseShape.this.top, EllipseShape.this.bottom);
            }
            
            @Override
            protected final double computeValue() {
                return (EllipseShape.this.bottom.get() - EllipseShape.this.top.get()) / 2.0;
            }
        };
        this.ellipse = new Ellipse();
        this.ellipse.centerXProperty().bind(elliseCenterX);
        this.ellipse.centerYProperty().bind(elliseCenterY);
        this.ellipse.radiusXProperty().bind(elliseRadiusX);
        this.ellipse.radiusYProperty().bind(elliseRadiusY);
        // The inherited origin follows the ellipse center, so it moves whenever an edge moves.
        this.originX.bind(this.ellipse.centerXProperty());
        this.originY.bind(this.ellipse.centerYProperty());
        // Left-side anchors are pale green and right-side ones tomato; every anchor is shown only
        // while the shape is selected.
        this.upperLeft = new BindableAnchor(AnchorPosition.UPPER_LEFT, this, Color.PALEGREEN, this.left, this.top);
        this.upperLeft.visibleProperty().bind(this.selected);
        this.upperRight = new BindableAnchor(AnchorPosition.UPPER_RIGHT, this, Color.TOMATO, this.right, this.top);
        this.upperRight.visibleProperty().bind(this.selected);
        this.lowerLeft = new BindableAnchor(AnchorPosition.LOWER_LEFT, this, Color.PALEGREEN, this.left, this.bottom);
        this.lowerLeft.visibleProperty().bind(this.selected);
        this.lowerRight = new BindableAnchor(AnchorPosition.LOWER_RIGHT, this, Color.TOMATO, this.right, this.bottom);
        this.lowerRight.visibleProperty().bind(this.selected);
        // The anchor circle starts at the center computed from the current edge values; it is
        // given plain numbers here, not bindings.
        this.anchorCircle = new AnchorCircle(this, Color.LIGHTYELLOW, this.left.get() + (this.right.get() - this.left.get()) / 2.0, this.top.get() + (this.bottom.get() - this.top.get()) / 2.0);
        this.anchorCircle.visibleProperty().bind(this.selected);
        // Adding the ellipse first makes JavaFX paint the anchors over it.
        this.getChildren().addAll(this.ellipse, this.upperLeft, this.upperRight, this.lowerLeft, this.lowerRight, this.anchorCircle);
        this.setupCanvas();
        this.linkedShape = this;
        // A random UUID gives each new instance its own node id.
        this.setId(UUID.randomUUID().toString());
    }
    
    /**
     * Moving one corner updates the two neighbours that share its x or y, so the corners stay a
     * rectangle. For example, moving lowerLeft to (50, 90) sets upperLeft's x to 50 and
     * lowerRight's y to 90. The radii are then checked for a circle, and the base class result is
     * returned.
     */
    @Override
    public final BindableAnchor alignAnchor(final Object anchor, final double newCenterX, final double newCenterY, final double sceneX, final double sceneY) {
        if (anchor == this.lowerLeft) {
            this.upperLeft.setCenterX(newCenterX);
            this.lowerRight.setCenterY(newCenterY);
        }
        else if (anchor == this.lowerRight) {
            this.upperRight.setCenterX(newCenterX);
            this.lowerLeft.setCenterY(newCenterY);
        }
        else if (anchor == this.upperLeft) {
            this.upperRight.setCenterY(newCenterY);
            this.lowerLeft.setCenterX(newCenterX);
        }
        else if (anchor == this.upperRight) {
            this.upperLeft.setCenterY(newCenterY);
            this.lowerRight.setCenterX(newCenterX);
        }
        // Exact equality of the radii marks the shape as a circle with a yellow stroke and leaves
        // the edges unchanged.
        if (ellipse.getRadiusX() == this.ellipse.getRadiusY()) {
            this.anchorCircle.setStroke(Color.YELLOW);
        }
        else if (isNear(this.ellipse.getRadiusX(), this.ellipse.getRadiusY())) {
            // nearly equal radii: move the lower edge so the ellipse snaps to a circle
            final double d1 = (this.ellipse.getRadiusX() - this.ellipse.getRadiusY()) * 2.0;
            this.anchorCircle.setStroke(Color.YELLOW);
            this.lowerRight.setCenterY(this.lowerRight.getCenterY() + d1);
            this.lowerLeft.setCenterY(this.lowerLeft.getCenterY() + d1);
        }
        else {
            this.anchorCircle.setStroke(Color.LIGHTYELLOW);
        }
        return super.alignAnchor(anchor, newCenterX, newCenterY, sceneX, sceneY);
    }
    
    /**
     * Leaving pivot mode restores the non-circle stroke colour of the anchor circle.
     */
    @Override
    public final void onPivotChanged(final boolean isPivot) {
        super.onPivotChanged(isPivot);
        if (!isPivot) {
            this.anchorCircle.setStroke(Color.LIGHTYELLOW);
        }
    }
    
    /**
     * The center and radii are read from the ellipse at call time; saveTo then fills the fields
     * the DTO type shares with other shapes.
     */
    @Override
    public final DraggableObjectDto getDto() {
        final DraggableEllipseDto dto = new DraggableEllipseDto(this.ellipse.getCenterX(), this.ellipse.getCenterY(), this.ellipse.getRadiusX(), this.ellipse.getRadiusY());
        this.saveTo(dto);
        return dto;
    }
    
    /**
     * Only a DraggableEllipseDto target produces animations; any other DTO yields an empty list.
     * Transitions from genBaseAnimation come first, and then either its own animation or one
     * Timeline built from the collected key values.
     */
    @Override
    public final List<Animation> createMoveAnimations(final DraggableObjectDto preDod, final DraggableObjectDto dto, final Duration time, final int subTimes) {
        final ArrayList<Animation> tls = new ArrayList<Animation>();
        if (dto instanceof DraggableEllipseDto) {
            final Pair<Pair<List<KeyValue>, List<Transition>>, Animation> base = this.genBaseAnimation(preDod, dto, time);
            final List<KeyValue> keyValueList = base.getKey().getKey();
            if (base.getKey().getValue() != null) {
                tls.addAll(base.getKey().getValue());
            }
            final DraggableEllipseDto edto = (DraggableEllipseDto)dto;
            final List<KeyValue> keyValuePosList = new ArrayList<KeyValue>();
            // Corner targets are added only when some value differs under exact double comparison.
            // A target center of (100, 50) with radii (40, 20) sends upperLeft to (60, 30) and
            // lowerRight to (140, 70).
            if (this.ellipse.getCenterX() != edto.getCenterX() || this.ellipse.getCenterY() != edto.getCenterY() || this.ellipse.getRadiusX() != edto.getRadiusX() || this.ellipse.getRadiusY() != edto.getRadiusY()) {
                keyValuePosList.add(new KeyValue(this.upperLeft.centerXProperty(), edto.getCenterX() - edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.upperLeft.centerYProperty(), edto.getCenterY() - edto.getRadiusY()));
                keyValuePosList.add(new KeyValue(this.upperRight.centerXProperty(), edto.getCenterX() + edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.upperRight.centerYProperty(), edto.getCenterY() - edto.getRadiusY()));
                keyValuePosList.add(new KeyValue(this.lowerLeft.centerXProperty(), edto.getCenterX() - edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.lowerLeft.centerYProperty(), edto.getCenterY() + edto.getRadiusY()));
                keyValuePosList.add(new KeyValue(this.lowerRight.centerXProperty(), edto.getCenterX() + edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.lowerRight.centerYProperty(), edto.getCenterY() + edto.getRadiusY()));
            }
            final Animation special;
            // When the base supplies its own animation, that animation is added and the corner key
            // values are not merged into the key frame.
            if ((special = base.getValue()) != null) {
                tls.add(special);
            }
            else {
                keyValueList.addAll(keyValuePosList);
            }
            // A Timeline is built only if there is at least one key value. When its frame ends, it
            // applies the target paint as a stroke if getStroke() is 1, and as a fill otherwise.
            if (keyValueList.size() > 0) {
                final Timeline animation = new Timeline(new KeyFrame(this.scaleDuration(time, subTimes), event -> {
                    if (dto.getStroke() == 1) {
                        this.setStroke(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    }
                    else {
                        this.setFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    }
                }, keyValueList.toArray(new KeyValue[0])));
                animation.setCycleCount(this.scaleCount(subTimes));
                tls.add(animation);
            }
        }
        return tls;
    }
    
    /**
     * The ellipse is rebuilt from the stored center and radii, and restoreFrom then applies the
     * common DTO state.
     */
    public static EllipseShape fromDto(final SlideEditor handler, final DraggableEllipseDto dto) {
        final EllipseShape result = new EllipseShape(handler, dto.getCenterX(), dto.getCenterY(), dto.getRadiusX(), dto.getRadiusY());
        result.restoreFrom(dto);
        return result;
    }
    
    /**
     * Only the ellipse's translation changes; the edge properties and anchors keep their values.
     */
    @Override
    public final void moveTo(final int changeX, final int changeY) {
        this.ellipse.setTranslateX(this.ellipse.getTranslateX() + changeX);
        this.ellipse.setTranslateY(this.ellipse.getTranslateY() + changeY);
    }
    
    /**
     * Nothing is moved here; the method only reports whether a change is allowed. In composite
     * mode it rejects any change that would push the left or top edge of upperLeft's handle below
     * zero. Otherwise the new center, minus the ellipse radius, minus the anchor radius, must stay
     * above zero: newCenterX 50 with radiusX 40 and anchor radius 10 gives 0, so false is
     * returned.
     */
    @Override
    public final boolean resizeTo(final int changeX, final int changeY, final int newCenterX, final int newCenterY, final boolean composite) {
        if (composite) {
            if (this.upperLeft.getCenterX() - this.upperLeft.getRadius() + changeX < 0.0) {
                return false;
            }
            if (this.upperLeft.getCenterY() - this.upperLeft.getRadius() + changeY < 0.0) {
                return false;
            }
        }
        else {
            if (!(newCenterX - this.ellipse.getRadiusX() - this.upperLeft.getRadius() > 0.0)) {
                return false;
            }
            if (!(newCenterY - this.ellipse.getRadiusY() - this.upperLeft.getRadius() > 0.0)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The type string is matched against enum names; an unmatched string returns null, and a null
     * string throws a NullPointerException.
     */
    @Override
    public final BindableAnchor getAnchor(final String type) {
        if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
            return this.upperLeft;
        }
        if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
            return this.upperRight;
        }
        if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
            return this.lowerLeft;
        }
        if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
            return this.lowerRight;
        }
        return null;
    }
    
    /**
     * Unmatched type names leave every anchor unchanged.
     */
    @Override
    public final void bindTo(final String type, final BindableAnchor anchor) {
        if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
            this.upperLeft.bindCenter(anchor);
            return;
        }
        if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
            this.upperRight.bindCenter(anchor);
            return;
        }
        if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
            this.lowerLeft.bindCenter(anchor);
            return;
        }
        if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
            this.lowerRight.bindCenter(anchor);
        }
    }
    
    /**
     * The ellipse center is tested first, then the corners in a fixed order, and the first match
     * wins. A center match returns a null anchor, and a miss on all five points returns null.
     */
    @Override
    final Pair<XYDto, BindableAnchor> findAnchorAt(final double sceneX, final double sceneY) {
        XYDto xy;
        if ((xy = this.alignPoint(this.ellipse.localToScene(this.ellipse.getCenterX(), this.ellipse.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<XYDto, BindableAnchor>(xy, null);
        }
        if ((xy = this.alignPoint(this.upperLeft.localToScene(this.upperLeft.getCenterX(), this.upperLeft.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<XYDto, BindableAnchor>(xy, this.upperLeft);
        }
        if ((xy = this.alignPoint(this.upperRight.localToScene(this.upperRight.getCenterX(), this.upperRight.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<XYDto, BindableAnchor>(xy, this.upperRight);
        }
        if ((xy = this.alignPoint(this.lowerLeft.localToScene(this.lowerLeft.getCenterX(), this.lowerLeft.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<XYDto, BindableAnchor>(xy, this.lowerLeft);
        }
        if ((xy = this.alignPoint(this.lowerRight.localToScene(this.lowerRight.getCenterX(), this.lowerRight.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<XYDto, BindableAnchor>(xy, this.lowerRight);
        }
        return null;
    }
    
    /**
     * The handle radius is 10 times the scale, so scale 1.5 gives 15; resizeTo reads this radius
     * in its bounds checks.
     */
    @Override
    public final void setScale(final double scale) {
        super.setScale(scale);
        this.upperLeft.setRadius(scale * 10.0);
        this.upperRight.setRadius(scale * 10.0);
        this.lowerLeft.setRadius(scale * 10.0);
        this.lowerRight.setRadius(scale * 10.0);
    }
    
    /**
     * The helper canvas covers the corner rectangle: its position comes from upperLeft, its width
     * is the x gap to upperRight, and its height is the y gap to lowerLeft.
     */
    @Override
    protected final void hideCanvasForScribe(final XYDto translate) {
        super.hideCanvasForScribe(translate);
        this.helperCanvas.setLayoutX(this.upperLeft.getCenterX() + translate.getX());
        this.helperCanvas.setLayoutY(this.upperLeft.getCenterY() + translate.getY());
        this.helperCanvas.setWidth(this.upperRight.getCenterX() - this.upperLeft.getCenterX());
        this.helperCanvas.setHeight(this.lowerLeft.getCenterY() - this.upperLeft.getCenterY());
    }
    
    @Override
    protected final Point2D startPoint() {
        return new Point2D(this.upperLeft.getCenterX(), this.upperLeft.getCenterY());
    }
    
    @Override
    protected final boolean hasCustomOptions() {
        return true;
    }
    
    /**
     * The outline starts at the ellipse's leftmost point and draws two large-arc sweeps, to the
     * rightmost point and back, which together form the full ellipse. Every point is offset by 64
     * on both axes; cx 100 and rx 40 start the path at x 124 and reach x 204.
     */
    @Override
    protected final List<Path> scribePaths(final XYDto translate) {
        final double cx = this.ellipse.getCenterX() + translate.getX();
        final double cy = this.ellipse.getCenterY() + translate.getY();
        final double rx = this.ellipse.getRadiusX();
        final double ry = this.ellipse.getRadiusY();
        final ArcTo arcTo = new ArcTo();
        arcTo.setX(cx + rx + 64.0);
        arcTo.setY(cy + 64.0);
        arcTo.setSweepFlag(true);
        arcTo.setLargeArcFlag(true);
        arcTo.setRadiusX(rx);
        arcTo.setRadiusY(ry);
        arcTo.setXAxisRotation(0.0);
        final ArcTo arcTo2 = new ArcTo();
        arcTo2.setX(cx - rx + 64.0);
        arcTo2.setY(cy + 64.0);
        arcTo2.setSweepFlag(true);
        arcTo2.setLargeArcFlag(true);
        arcTo2.setRadiusX(rx);
        arcTo2.setRadiusY(ry);
        arcTo2.setXAxisRotation(0.0);
        return Collections.singletonList(new Path(new MoveTo(cx - rx + 64.0, cy + 64.0), arcTo, arcTo2));
    }
    
    /**
     * The ellipse alone is returned, without the anchors or anchor circle that share its group.
     */
    @Override
    public final Node getNode() {
        return this.ellipse;
    }
}
