/*
 * Turns a freehand stroke into an editable polyline: each kept point gets a pair of coordinate
 * properties that drive both a path element and a draggable anchor, which shows only while the
 * shape is selected. The anchor list is the shape's state, and its order drives the path, the
 * saved dots, move animations, the scribe path and the bounding-box helpers. The origin follows
 * the midpoint of the points' extent through two bindings. Picking an anchor opens a dialog that
 * can split the stroke there or make that anchor the start or end marker; those two markers bound
 * the stretch that moveByDelta bends. Splitting and joinWith build new instances, swap them into
 * the parent AnchorPane or Group, and report each removed shape to the SlideEditor as a deletion.
 */
package app.crop;

import com.jalderel.animation.paint.dto.AnimationDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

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
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Shear;
import javafx.util.Duration;
import javafx.util.Pair;

import anchors.AnchorCircle;
import anchors.AnchorPosition;
import anchors.BindableAnchor;
import app.canvas.SlideEditor;
import shape.ChangeType;

/**
 * Uses originX, originY, anchorCircle, selected, linkedShape, changeHandler and scale from
 * DraggableShape.
 */
public final class FreeDrawObject extends DraggableShape {
	/**
	 * The drawn polyline; its elements are bound to the same properties handed to the anchors, and
	 * moveTo translates only this node.
	 */
	private final Path path;
	/**
	 * Endpoints of the stretch that moveByDelta bends; they start as the first and last anchor,
	 * and the dialog can move them to any anchor, so start may end up after end.
	 */
	private BindableAnchor startAnchor, endAnchor;
	/**
	 * One anchor per kept point, in drawing order; an anchor's index matches its path element and
	 * its dot in saved data, and the list is filled only in the constructor.
	 */
	private final List<BindableAnchor> anchors = new ArrayList<>();

	public FreeDrawObject(final SlideEditor handler, final List<Point2D> points, final boolean allPaint) {
		changeHandler = handler;
		// Two points are needed for a MoveTo plus at least one LineTo; the user sees a toast and
		// the caller gets the exception.
		if(points.size() < 2) {
			new Toast(bundle.getString("draggable.freedraw.exception.lackpath")).show();
			throw new IllegalArgumentException(bundle.getString("draggable.freedraw.exception.lackpath"));
		}
		final List<Pair<DoubleProperty, DoubleProperty>> pointsProperties = new ArrayList<>();
		for(int i = 0; i < points.size(); i++) {
			// Without allPaint, only every tenth point plus the last is kept, e.g. 25 input points
			// keep indices 0, 10, 20 and 24; index 0 always passes, so both ends survive.
			if(!allPaint && i % 10 != 0 && i != points.size() - 1)
				continue;

			final Point2D point = points.get(i);
			final DoubleProperty xProperty = new SimpleDoubleProperty(point.getX()),
					yProperty = new SimpleDoubleProperty(point.getY());
			pointsProperties.add(new Pair<>(xProperty, yProperty));
		}

		final DoubleProperty[] xProperties = new DoubleProperty[pointsProperties.size()];
		final DoubleProperty[] yProperties = new DoubleProperty[pointsProperties.size()];
		path = new Path();
		final List<PathElement> pathList = new ArrayList<>();
		for(int i = 0; i < pointsProperties.size(); i++) {
			final DoubleProperty xProperty = pointsProperties.get(i).getKey();
			final DoubleProperty yProperty = pointsProperties.get(i).getValue();
			xProperties[i] = xProperty;
			yProperties[i] = yProperty;

			// The first point starts the path with MoveTo and each later one adds a LineTo; both
			// branches give the same property pair to the element and to its anchor.
			if(i == 0) {
				final MoveTo corner = new MoveTo();
				corner.xProperty().bind(xProperty);
				corner.yProperty().bind(yProperty);
				final BindableAnchor anchor = new BindableAnchor(AnchorPosition.PATH, this, Color.PALEGREEN, xProperty, yProperty);
				anchor.visibleProperty().bind(selected);
				anchors.add(anchor);
				pathList.add(corner);
			} else {
				final LineTo corner = new LineTo();
				corner.xProperty().bind(xProperty);
				corner.yProperty().bind(yProperty);
				final BindableAnchor anchor = new BindableAnchor(AnchorPosition.PATH, this, Color.PALEGREEN, xProperty, yProperty);
				anchor.visibleProperty().bind(selected);
				anchors.add(anchor);
				pathList.add(corner);
			}
		}
		path.getElements().addAll(pathList);
		// Start gets the green fill and end the red fill; the other anchors keep their pale green.
		startAnchor = anchors.get(0);
		markStartAnchor(startAnchor);
		endAnchor = anchors.get(anchors.size() - 1);
		markEndAnchor(endAnchor);

		// Recomputes whenever any x property changes, giving the midpoint of the smallest and
		// largest x, e.g. xs 10, 50, 30 give 10 + 40 / 2 = 30; the y binding below works the same
		// way.
		final DoubleBinding bindingCenterX = new DoubleBinding() {
			{
				super.bind(xProperties);
			}

			@Override
			protected final double computeValue() {
				double minX = Double.MAX_VALUE, maxX = 0.0;
				for(final DoubleProperty x : xProperties) {
					if(x.get() > maxX)
						maxX = x.get();
					if(x.get() < minX)
						minX = x.get();
				}
				return minX + (maxX - minX) / 2.0;
			}
		};
		final DoubleBinding bindingCenterY = new DoubleBinding() {
			{
				super.bind(yProperties);
			}

			@Override
			protected final double computeValue() {
				double minY = Double.MAX_VALUE, maxY = 0.0;
				for(final DoubleProperty y : yProperties) {
					if(y.get() > maxY)
						maxY = y.get();
					if(y.get() < minY)
						minY = y.get();
				}
				return minY + (maxY - minY) / 2.0;
			}
		};

		// The origin tracks both bindings, but the anchor circle is placed once at the values they
		// hold now.
		originX.bind(bindingCenterX);
		originY.bind(bindingCenterY);
		anchorCircle = new AnchorCircle(this, Color.LIGHTYELLOW, originX.get(), originY.get());
		anchorCircle.visibleProperty().bind(selected);
		// Child order puts the path below the anchors and the anchor circle on top; setScale later
		// raises the anchors again.
		getChildren().addAll(path);
		getChildren().addAll(anchors);
		getChildren().add(anchorCircle);

		setupCanvas();

		// linkedShape points to this object, so the split and join code remove this very node from
		// its parent.
		linkedShape = this;
		setId(UUID.randomUUID().toString());
	}

	/**
	 * Opens a modal dialog for the clicked anchor with four choices: split here, make it the start
	 * marker, make it the end marker, or cancel.
	 */
	@Override
	public final void onAnchorSelected(final BindableAnchor anchor) {
		final Dialog<Boolean> dialog = new Dialog<>();
		final Label message = new Label(bundle.getString("draggable.freedraw.anchor.action"));
		message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
		dialog.setTitle(message);

		final Button deleteButton = new Button(bundle.getString("draggable.freedraw.anchor.action.delete"));
		deleteButton.setOnAction(event -> {
			// The first and last anchor cannot be split at, and an anchor not in the list gives
			// -1; all three cases just close the dialog.
			final int indexOf = anchors.indexOf(anchor);
			if(indexOf <= 0 || indexOf >= anchors.size() - 1) {
				dialog.hide();
				return;
			}
			// Anchors before the chosen one form the first piece and the chosen one through the
			// end form the second, so only the segment leading into it disappears; for 5 anchors
			// and index 1 the first piece has one point and is dropped, leaving anchors 1 to 4.
			final List<Point2D> points1 = new ArrayList<>();
			for(int i = 0; i < indexOf; i++)
				points1.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));
			final List<Point2D> points2 = new ArrayList<>();
			for(int i = indexOf; i < anchors.size(); i++)
				points2.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));

			// Pieces under two points are skipped because the constructor would throw; allPaint
			// true keeps every point of each piece.
			final List<FreeDrawObject> list = new ArrayList<>();
			if(points1.size() > 1)
				list.add(new FreeDrawObject(changeHandler, points1, true));
			if(points2.size() > 1)
				list.add(new FreeDrawObject(changeHandler, points2, true));

			// Only an AnchorPane or Group parent gets the swap; with any other parent the pieces
			// are built but not added.
			if (linkedShape.getParent() instanceof AnchorPane) {
				final AnchorPane parent = ((AnchorPane) linkedShape.getParent());
				parent.getChildren().remove(linkedShape);
				parent.getChildren().addAll(list);
			} else if (linkedShape.getParent() instanceof Group) {
				final Group parent = ((Group) linkedShape.getParent());
				parent.getChildren().remove(linkedShape);
				parent.getChildren().addAll(list);
			}


			// Pieces copy this stroke's color, width and scale once they are in the scene; the
			// change handler hears only the deletion of this id.
			for(final FreeDrawObject piece : list) {
				piece.setStroke(getColor(), getStrokeWidth(), true);
				piece.setScale(scale);
			}

			changeHandler.notifyChange(getId(), ChangeType.DELETE);

			dialog.hide();
		});

		final Button sheerStartAnchor = new Button(bundle.getString("draggable.freedraw.anchor.action.start"));
		sheerStartAnchor.setOnAction(event -> {
			setEndpoint(anchor, true);
			dialog.hide();
		});

		final Button sheerEndAnchor = new Button(bundle.getString("draggable.freedraw.anchor.action.end"));
		sheerEndAnchor.setOnAction(event -> {
			setEndpoint(anchor, false);
			dialog.hide();
		});

		final Button cancelButton = new Button(bundle.getString("dialog.export.cancelbutton"));
		cancelButton.setOnAction(event -> {
			dialog.hide();
		});
		dialog.getButtons().addAll(deleteButton, sheerStartAnchor, sheerEndAnchor, cancelButton);

		dialog.showAndWait();
	}

	/**
	 * Swaps the start or end marker; the old marker is reset to the pale path fill first, so
	 * choosing the current marker again still leaves it with the marker color.
	 */
	private void setEndpoint(final BindableAnchor anchor, boolean start) {
		if(start) {
			if(startAnchor != null)
				markPathAnchor(startAnchor);
			markStartAnchor(anchor);
			startAnchor = anchor;
		} else {
			if(endAnchor != null)
				markPathAnchor(endAnchor);
			markEndAnchor(anchor);
			endAnchor = anchor;
		}
	}

	/**
	 * All three fills scale the color's opacity by 0.5, so the path stays visible under the
	 * anchors.
	 */
	private static void markPathAnchor(final BindableAnchor anchor) {
		anchor.setFill(Color.PALEGREEN.deriveColor(1, 1, 1, 0.5));
	}

	private static void markStartAnchor(final BindableAnchor anchor) {
		anchor.setFill(Color.GREEN.deriveColor(1, 1, 1, 0.5));
	}

	private static void markEndAnchor(final BindableAnchor anchor) {
		anchor.setFill(Color.RED.deriveColor(1, 1, 1, 0.5));
	}

	/**
	 * Saves the current anchor centers as dots in list order, then saveTo adds the shared shape
	 * fields.
	 */
	@Override
	public final DraggableObjectDto getDto() {
		final List<XYDto> dots = new ArrayList<>();
		for(final BindableAnchor anchor : anchors)
			dots.add(new XYDto(anchor.getCenterX(), anchor.getCenterY()));

		final DraggableFreeDrawDto dto = new DraggableFreeDrawDto(dots);
		saveTo(dto);
		return dto;
	}

	/**
	 * Builds the animations that bring this stroke to the state in dto; any other dto type gives
	 * an empty list.
	 */
	@Override
	public final List<Animation> createMoveAnimations(final DraggableObjectDto preDod, final DraggableObjectDto dto, final Duration time, final int subTimes) {
		final ArrayList<Animation> tls = new ArrayList<>();

		if(dto instanceof DraggableFreeDrawDto) {
			// genBaseAnimation supplies key values for shared properties, optional transitions,
			// and optionally a special animation.
			final Pair<Pair<List<KeyValue>, List<Transition>>, Animation> base = genBaseAnimation(preDod, dto, time);
			final List<KeyValue> keyValueList = base.getKey().getKey();
			if(base.getKey().getValue() != null)
				tls.addAll(base.getKey().getValue());

			final DraggableFreeDrawDto fddto = (DraggableFreeDrawDto) dto;
			final List<KeyValue> keyValuePosList = new ArrayList<>();
			final List<XYDto> dots = fddto.getDots();
			// Anchors and dots pair by index, so dto must hold at least as many dots as this shape
			// has anchors; only anchors whose center differs get key values.
			for(int i = 0; i < anchors.size(); i++) {
				final BindableAnchor anchor = anchors.get(i);
				final XYDto dot = dots.get(i);
				if (anchor.getCenterX() != dot.getX() || anchor.getCenterY() != dot.getY()) {
					keyValuePosList.add(new KeyValue(anchor.centerXProperty(), dot.getX()));
					keyValuePosList.add(new KeyValue(anchor.centerYProperty(), dot.getY()));
				}
			}


			// When a special animation exists it is used and the anchor key values are dropped;
			// otherwise they join the base key values in one timeline.
			final Animation special = base.getValue();
			if (special != null)
				tls.add(special);
			else
				keyValueList.addAll(keyValuePosList);

			// The timeline exists only if some value changes; when its key frame is reached it
			// applies the dto paint as stroke if getStroke is 1 and as fill otherwise, so with
			// nothing changed the paint is not applied here.
			if (keyValueList.size() > 0) {
				final Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), event -> {
					if (dto.getStroke() == 1)
						setStroke(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					else
						setFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
				}, keyValueList.toArray(new KeyValue[0])));
				animation.setCycleCount(scaleCount(subTimes));
				tls.add(animation);
			}
		}
		return tls;
	}

	/**
	 * Rebuilds a stroke from saved dots, keeping every dot because allPaint is true, then restores
	 * the shared fields.
	 */
	public static FreeDrawObject fromDto(final SlideEditor handler, final DraggableFreeDrawDto dto) {
		final List<Point2D> points = new ArrayList<>();
		for(final XYDto dot : dto.getDots())
			points.add(new Point2D(dot.getX(), dot.getY()));

		final FreeDrawObject result = new FreeDrawObject(handler, points, true);
		result.restoreFrom(dto);
		return result;
	}

	@Override
	public final void moveTo(final int changeX, final int changeY) {
		path.setTranslateX(path.getTranslateX() + changeX);
		path.setTranslateY(path.getTranslateY() + changeY);
	}

	// Rotates the segment between the start and end anchors onto an axis, shears it slightly and rotates it back.
	@Override
	protected final void moveByDelta(final int changeX, final int changeY) {
		Point2D start1, end1, start2, end2;
		boolean isVertical;
		// The chord from start to end counts as vertical when its height exceeds its width; end2
		// is the end projected onto the axis through the start, e.g. start (0,0) and end (10,10)
		// count as horizontal and project to (10,0).
		if(Math.abs(startAnchor.getCenterX() - endAnchor.getCenterX()) < Math.abs(startAnchor.getCenterY() - endAnchor.getCenterY())) {
			start1 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
			end1 = new Point2D(endAnchor.getCenterX(), endAnchor.getCenterY());
			start2 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
			end2 = new Point2D(startAnchor.getCenterX(), endAnchor.getCenterY());
			isVertical = true;
		} else {
			start1 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
			end1 = new Point2D(endAnchor.getCenterX(), endAnchor.getCenterY());
			start2 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
			end2 = new Point2D(endAnchor.getCenterX(), startAnchor.getCenterY());
			isVertical = false;
		}

		// Both angles use start minus end for x, and their difference in degrees turns the chord
		// onto the axis: in the example angle1 is 135°, angle2 is 180°, giving -45°, and that
		// Rotate maps (10,10) to about (14.14, 0).
		final float angle1 = (float) Math.atan2(end1.getY() - start1.getY(), start1.getX() - end1.getX());
		final float angle2 = (float) Math.atan2(end2.getY() - start2.getY(), start2.getX() - end2.getX());
		final float calculatedAngle = (float) Math.toDegrees(angle1 - angle2);

		final int startIdx = anchors.indexOf(startAnchor), endIdx = anchors.indexOf(endAnchor);
		// The markers must run forward along the list; otherwise a toast is shown and no anchor
		// moves.
		if(startIdx >= endIdx) {
			new Toast(bundle.getString("draggable.freedraw.anchor.exception")).show();
			return;
		}

		// Coordinates are packed as x,y pairs for transform2DPoints; start index 2 and end index 5
		// give 4 points and 8 doubles.
		final double[] originalPoints = new double[(endIdx - startIdx + 1) << 1];
		for(int i = 0; i <= endIdx - startIdx; i++) {
			originalPoints[i << 1] = anchors.get(startIdx + i).getCenterX();
			originalPoints[(i << 1) + 1] = anchors.get(startIdx + i).getCenterY();
		}

		final double[] rotatedPoints = new double[(endIdx - startIdx + 1) << 1];
		final Rotate rotate = new Rotate(calculatedAngle, startAnchor.getCenterX(), startAnchor.getCenterY());
		rotate.transform2DPoints(originalPoints, 0, rotatedPoints, 0, endIdx - startIdx + 1);
		// The rotated positions are written to the anchors, and the shear step reads them back
		// from there.
		for(int i = 0; i <= endIdx - startIdx; i++) {
			final BindableAnchor anchor = anchors.get(startIdx + i);
			anchor.setCenterX(rotatedPoints[i << 1]);
			anchor.setCenterY(rotatedPoints[(i << 1) + 1]);
		}

		// Pivoting on the start anchor, the shear moves each point along the axis by 0.01 times
		// its distance from it, so a point 20 off shifts by 0.2; both markers lie on the axis and
		// stay put, and a zero delta leaves an identity shear.
		final Shear shearX = new Shear();
		shearX.setPivotX(startAnchor.getCenterX());
		shearX.setPivotY(startAnchor.getCenterY());
		if(isVertical) {
			if(changeY > 0) {
				shearX.setY(0.01);
			} else if(changeY < 0) {
				shearX.setY(-0.01);
			}
		} else {
			if(changeX > 0) {
				shearX.setX(0.01);
			} else if(changeX < 0) {
				shearX.setX(-0.01);
			}
		}
		final double[] points = new double[(endIdx - startIdx + 1) << 1];
		for(int i = 0; i <= endIdx - startIdx; i++) {
			points[i << 1] = anchors.get(startIdx + i).getCenterX();
			points[(i << 1) + 1] = anchors.get(startIdx + i).getCenterY();
		}
		shearX.transform2DPoints(points, 0, points, 0, endIdx - startIdx + 1);
		// Rotating by the negative angle about the same pivot, which the start anchor still holds,
		// returns the bent stretch to its first direction.
		final Rotate rotate1 = new Rotate(-calculatedAngle, startAnchor.getCenterX(), startAnchor.getCenterY());
		rotate1.transform2DPoints(points, 0, points, 0, endIdx - startIdx + 1);
		for(int i = 0; i <= endIdx - startIdx; i++) {
			final BindableAnchor anchor = anchors.get(startIdx + i);
			anchor.setCenterX(points[i << 1]);
			anchor.setCenterY(points[(i << 1) + 1]);
		}
	}

	@Override
	public final boolean resizeTo(final int changeX, final int changeY, final int newCenterX, final int newCenterY, final boolean composite) {
		// Changes nothing; it only checks that each anchor plus the path translate plus the delta
		// stays at zero or above, e.g. x 5 with translate 0 and changeX -10 fails.
		final XYDto xy = AnimationDto.findTranslateDto(path.getTransforms());
		for(final BindableAnchor anchor : anchors)
			if (anchor.getCenterX() + xy.getX() + changeX < 0 ||
					anchor.getCenterY() + xy.getY() + changeY < 0)
				return false;
		return true;
	}

	@Override
	public final BindableAnchor getAnchor(final String type) {
		return null;
	}

	@Override
	public final void bindTo(final String type, final BindableAnchor anchor) {

	}

	@Override
	final Pair<XYDto, BindableAnchor> findAnchorAt(final double sceneX, final double sceneY) {
		for(final BindableAnchor anchor : anchors) {
			final XYDto xy = alignPoint(anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()), sceneX, sceneY);
			if(xy != null)
				return new Pair<>(xy, anchor);
		}
		return null;
	}

	@Override
	public final void setScale(final double scale) {
		super.setScale(scale);
		for(final BindableAnchor anchor : anchors) {
			anchor.setRadius(scale * 10);
			anchor.toFront();
		}
	}

	/**
	 * Merges this stroke and target into one new stroke at the touching ends; if either anchor is
	 * not an end of its own stroke, nothing happens.
	 */
	public final void joinWith(final FreeDrawObject target, final BindableAnchor thisAnchor, final BindableAnchor targetAnchor) {
		if((thisAnchor != anchors.get(0) && thisAnchor != anchors.get(anchors.size() - 1)) ||
				(targetAnchor != target.anchors.get(0) && targetAnchor != target.anchors.get(target.anchors.size() - 1)))
			return;

		final List<Point2D> points = new ArrayList<>();
		// Points are ordered so the joined ends meet in the middle; with this A-B-C and target D-E
		// joined at C and E, the last-to-last case gives A-B-C-E-D.
		if(thisAnchor == anchors.get(0) && targetAnchor == target.anchors.get(0)) {
			for(int i = anchors.size() - 1; i >= 0; i--)
				points.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));
			for(int i = 0; i < target.anchors.size(); i++)
				points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
		} else if(thisAnchor == anchors.get(0) && targetAnchor == target.anchors.get(target.anchors.size() - 1)) {
			for(int i = 0; i < target.anchors.size(); i++)
				points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
			for(final BindableAnchor anchor : anchors)
				points.add(new Point2D(anchor.getCenterX(), anchor.getCenterY()));
		} else if(thisAnchor == anchors.get(anchors.size() - 1) && targetAnchor == target.anchors.get(0)) {
			for(final BindableAnchor anchor : anchors)
				points.add(new Point2D(anchor.getCenterX(), anchor.getCenterY()));
			for(int i = 0; i < target.anchors.size(); i++)
				points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
		} else if(thisAnchor == anchors.get(anchors.size() - 1) && targetAnchor == target.anchors.get(target.anchors.size() - 1)) {
			for(final BindableAnchor anchor : anchors)
				points.add(new Point2D(anchor.getCenterX(), anchor.getCenterY()));
			for(int i = target.anchors.size() - 1; i >= 0; i--)
				points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
		}
		// The joined ends stay as two adjacent points, and allPaint keeps all points of both
		// strokes.
		final FreeDrawObject free = new FreeDrawObject(changeHandler, points, true);

		// Target is removed and reported deleted first; then this node is replaced by the new
		// stroke, again only under an AnchorPane or Group parent.
		if (target.getParent() instanceof AnchorPane) {
			final AnchorPane parent = ((AnchorPane) target.getParent());
			parent.getChildren().remove(target);
		} else if (target.getParent() instanceof Group) {
			final Group parent = ((Group) target.getParent());
			parent.getChildren().remove(target);
		}
		changeHandler.notifyChange(target.getId(), ChangeType.DELETE);

		if (linkedShape.getParent() instanceof AnchorPane) {
			final AnchorPane parent = ((AnchorPane) linkedShape.getParent());
			parent.getChildren().remove(linkedShape);
			parent.getChildren().add(free);
		} else if (linkedShape.getParent() instanceof Group) {
			final Group parent = ((Group) linkedShape.getParent());
			parent.getChildren().remove(linkedShape);
			parent.getChildren().add(free);
		}

		changeHandler.notifyChange(getId(), ChangeType.DELETE);

		// The result takes this stroke's color, width and scale, not the target's.
		free.setStroke(getColor(), getStrokeWidth(), true);
		free.setScale(scale);
	}

	@Override
	protected final void hideCanvasForScribe(final XYDto translate) {
		super.hideCanvasForScribe(translate);

		double startX = Double.MAX_VALUE, startY = Double.MAX_VALUE, endX = 0, endY = 0;
		for(final BindableAnchor anchor : anchors) {
			if(anchor.getCenterX() < startX)
				startX = anchor.getCenterX();
			if(anchor.getCenterY() < startY)
				startY = anchor.getCenterY();
			if(anchor.getCenterX() > endX)
				endX = anchor.getCenterX();
			if(anchor.getCenterY() > endY)
				endY = anchor.getCenterY();
		}
		helperCanvas.setLayoutX(startX + translate.getX());
		helperCanvas.setLayoutY(startY + translate.getY());
		helperCanvas.setWidth(endX - startX);
		helperCanvas.setHeight(endY - startY);
	}

	@Override
	protected final Point2D startPoint() {
		double startX = Double.MAX_VALUE, startY = Double.MAX_VALUE;
		for(final BindableAnchor anchor : anchors) {
			if (anchor.getCenterX() < startX)
				startX = anchor.getCenterX();
			if (anchor.getCenterY() < startY)
				startY = anchor.getCenterY();
		}
		return new Point2D(startX, startY);
	}

	@Override
	protected final boolean hasCustomOptions() {
		return true;
	}

	@Override
	protected final List<Path> scribePaths(final XYDto translate) {
		if(anchors.size() < 2)
			return null;

		final Path path = new Path(new MoveTo(anchors.get(0).getCenterX() + 64.0 + translate.getX(), anchors.get(0).getCenterY() + 64.0 + translate.getY()));
		for(int i = 1; i < anchors.size(); i++) {
			final BindableAnchor anchor = anchors.get(i);
			path.getElements().add(new LineTo(anchor.getCenterX() + 64.0 + translate.getX(), anchor.getCenterY() + 64.0 + translate.getY()));
		}
		return Collections.singletonList(path);
	}

	/**
	 * A fresh list of center snapshots; changing it does not move the anchors.
	 */
	public final List<XYDto> getDots() {
		final List<XYDto> dots = new ArrayList<>();
		for(final BindableAnchor anchor : anchors)
			dots.add(new XYDto(anchor.getCenterX(), anchor.getCenterY()));
		return dots;
	}

	@Override
	public final Node getNode() {
		return path;
	}

}
