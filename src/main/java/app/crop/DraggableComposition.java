/*
 * Groups several draggable canvas objects into one movable unit whose centre anchor tracks the
 * children's combined origins plus a shared layout offset. Clicks on the group are hit-tested
 * against each child to pick an active child, and style queries and updates are routed to that
 * child when one is set. Selection, decoration, scale, refresh, resize, visibility and removal are
 * passed down to the children, recursing into nested compositions. The class also rebuilds a
 * composition tree from a DraggableCompositionDto, saves it back to one, and builds move, in and
 * out animations that combine its own animations with those of children matched by id.
 */
package app.crop;

import anchors.AnchorCircle;
import anchors.BindableAnchor;
import app.canvas.Draggable;
import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.control.Toast;
import shape.Decoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.MoveTo;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * 组合拖拽类：把多个可拖拽对象放在一个组里
 */
public final class DraggableComposition extends DraggableShape
{

	/**
	 * Holds the grouped child nodes; its layout position follows startX and startY, and most other
	 * methods walk its children.
	 */
	private final Group group;

	/**
	 * Layout offset of the group, saved to and restored from the DTO and animated by
	 * createMoveAnimations; it is also the last dependency of the centre binding.
	 */
	private final DoubleProperty startX;
	private final DoubleProperty startY;
	/**
	 * Children chosen by earlier clicks, most recent first; selectAt uses it to cycle through
	 * overlapping children on repeated clicks.
	 */
	private List<Draggable> previousSelection = new ArrayList<>();
	/**
	 * Child picked by the last click, or null when the last click hit nothing; style getters and
	 * setters delegate to it while set.
	 */
	private Draggable activeChild = null;

	/**
	 * Creates a new instance of DraggableComposition
	 * @param handler   Controller for the canvas
	 * @param nodeList  The draggable nodes grouped by this object
	 * @param x         Layout x of the group
	 * @param y         Layout y of the group
	 */
	public DraggableComposition(SlideEditor handler, List<Node> nodeList, double x, double y) {

		// An empty group is rejected with a toast and an exception, so every composition built
		// here has at least one child.
		if (nodeList.size() == 0) {
			new Toast(bundle.getString("draggable.composition.exception.notselected")).show();
			throw new IllegalArgumentException(bundle.getString("draggable.composition.exception.notselected"));
		}

		linkedShape = this;
		changeHandler = handler;

		startX = new SimpleDoubleProperty(x);
		startY = new SimpleDoubleProperty(y);

		// One slot per child plus a final slot for startX, so the binding recomputes when either a
		// child's origin or the group offset changes.
		DoubleProperty xProperties[] = new DoubleProperty[nodeList.size()+1];
		DoubleProperty yProperties[] = new DoubleProperty[nodeList.size()+1];

		for (int i=0; i<nodeList.size(); i++) {
			Node node = nodeList.get(i);
			if (!(node instanceof Draggable)) {
				new Toast(bundle.getString("draggable.composition.exception.invalidtype")).show();
				throw new IllegalArgumentException(bundle.getString("draggable.composition.exception.invalidtype"));
			}

			// The check above only tests for Draggable, but these lines cast to DraggableShape to
			// read the child's origin properties.
			xProperties[i] = ((DraggableShape) node).originX;
			yProperties[i] = ((DraggableShape) node).originY;
		}

		group = new Group(nodeList);

		// The listeners only fire on later changes, so the two lines below set the initial layout
		// position explicitly.
		startX.addListener((observable, oldValue, newValue) -> group.setLayoutX(startX.get()));
		startY.addListener((observable, oldValue, newValue) -> group.setLayoutY(startY.get()));
		group.setLayoutX(startX.get());
		group.setLayoutY(startY.get());

		xProperties[xProperties.length - 1] = startX;
		yProperties[yProperties.length - 1] = startY;

		DoubleBinding bindingCenterX = new DoubleBinding() {
			{
				super.bind(xProperties);
			}

			@Override
			protected final double computeValue() {

				// Starting from the extreme doubles means the first child's value becomes both min
				// and max; the constructor guarantees at least one child.
				double maxX=-Double.MAX_VALUE, minX=Double.MAX_VALUE;

				// The loop stops before the last slot because that slot is the group offset, not a
				// child origin.
				for (int i=0; i<xProperties.length-1; i++) {
					DoubleProperty x = xProperties[i];
					if (x.get() > maxX) {
						maxX = x.get();
					}
					if (x.get() < minX) {
						minX = x.get();
					}
				}

				// Centre is offset plus the midpoint of the child origins: with child originX
				// values 10 and 50 and startX 100, this gives 100 + 10 + (50-10)/2 = 130.
				return xProperties[xProperties.length-1].get() + minX + (maxX-minX)/2;
			}
		};

		DoubleBinding bindingCenterY = new DoubleBinding() {
			{
				super.bind(yProperties);
			}

			@Override
			protected final double computeValue() {

				double maxY=-Double.MAX_VALUE, minY=Double.MAX_VALUE;

				for (int i=0; i<yProperties.length-1; i++) {
					DoubleProperty y = yProperties[i];
					if (y.get() > maxY) {
						maxY = y.get();
					}
					if (y.get() < minY) {
						minY = y.get();
					}
				}

				return yProperties[yProperties.length-1].get() + minY + (maxY-minY)/2;
			}
		};


		// After binding, originX and originY follow the children and the offset, and calling set
		// on a bound JavaFX property throws.
		originX.bind(bindingCenterX);
		originY.bind(bindingCenterY);

		anchorCircle = new AnchorCircle(this, Color.LIGHTSKYBLUE, originX.get(), originY.get());

		// The anchor circle is shown only while the composition is selected.
		anchorCircle.visibleProperty().bind(selected);

		getChildren().addAll(group, anchorCircle);

		//add additional setup
		setupCanvas();
		// A fresh random id is assigned here; create overwrites it afterwards through restoreFrom.
		setId(UUID.randomUUID().toString());

	}

	protected final void setupCanvas() {
		super.setupCanvas();
		group.setOnMouseClicked((event) -> {
			final Point2D p = new Point2D(event.getX(), event.getY());
			// The point is converted to screen coordinates because hitTest compares against
			// screen-space bounds.
			final Point2D localCoords = group.localToScreen(p);

			selectAt(event, localCoords);

		});
	}

	/**
	 * Applies the paint to the active child, if any, and also to the composition itself.
	 */
	public final void setStroke(final Paint value, final double width, boolean refresh) {
		if (activeChild != null) activeChild.setStroke(value, width, refresh);
		super.setStroke(value, width, refresh);
	}

	public final void setFill(final Paint value, final double width, boolean refresh) {
		if (activeChild != null) activeChild.setFill(value, width, refresh);

		super.setFill(value, width, refresh);
	}

	/**
	 * Reports the active child's state when one is set, so style controls reflect the clicked
	 * child rather than the group.
	 */
	public final boolean isStroked() {
		if (activeChild != null) {
			return activeChild.isStroked();
		} else {
			return super.isStroked();
		}
	}

	public final Color getColor() {
		if (activeChild != null) {
			return activeChild.getColor();
		} else {
			return super.getColor();
		}
	}

	public final double getStrokeWidth() {
		if (activeChild != null) {
			return activeChild.getStrokeWidth();
		} else {
			return super.getStrokeWidth();
		}
	}

	public final Decoration getDecoration() {
		if (activeChild != null) {
			return activeChild.getDecoration();
		} else{
			return super.getDecoration();
		}
	}

	/**
	 * Partitions visible children by whether the click hit them, then picks one active child. A
	 * hit child never chosen before wins; otherwise the hit child chosen least recently wins. With
	 * overlapping children A and B, repeated clicks pick B, A, B, A.
	 */
	private void selectAt(MouseEvent event, Point2D localCoords) {

		List<Draggable> selectedList = new ArrayList<>();
		List<Draggable> unSelectedList = new ArrayList<>();

		for (Node node: group.getChildren()) {
			if (node instanceof Draggable) {
				Draggable dragObj = (Draggable) node;
				if (localCoords!= null && dragObj.hitTest(event, localCoords) && node.isVisible()) {
					selectedList.add(dragObj);
				} else {
					unSelectedList.add(dragObj);
				}
			}
		}

		// Reset first so a click that hits nothing leaves no active child.
		activeChild = null;

		// Because the last assignment wins and previousSelection is most recent first, this loop
		// settles on the hit child chosen longest ago.
		for (Draggable latest: previousSelection) {
			for (Draggable selected: selectedList) {
				if (latest.equals(selected)) {
					activeChild = selected;
				}
			}
		}

		// Any hit child that has never been chosen overrides the pick above; among several, the
		// last one in child order wins.
		for (Draggable selected: selectedList) {
			if (!previousSelection.contains(selected)) {
				activeChild = selected;
			}
		}

		if (activeChild != null) {
			activeChild.setSelected(true);
			// Moving the pick to the front keeps previousSelection ordered most recent first for
			// the next click.
			previousSelection.remove(activeChild);
			previousSelection.add(0, activeChild);
		}

		// Other children are deselected only when something was hit, so a click on empty space
		// inside the group leaves child selection as it was.
		if (selectedList.size() > 0) {
			for (Draggable child: unSelectedList) child.setSelected(false);
			for (Draggable selected: selectedList) {
				if (selected != activeChild) selected.setSelected(false);
			}
		}

	}

	public final void setSelected(boolean selected) {
		super.setSelected(selected);

		// Deselection cascades to every direct child, while selecting the composition leaves the
		// children's own state unchanged.
		if (!selected) {
			List<Draggable> children = getDraggableChildren();
			for (Draggable child: children) {
				child.setSelected(false);
			}
		}
	}

	@Override
	public final void setDecoration(Decoration model) {
		super.setDecoration(model);

		List<Draggable> children = getDraggableChildren();

		for (Draggable child: children) {
			child.setDecoration(model);
		}
	}


	@Override
	public final boolean hitTest(MouseEvent event, Point2D localCoords) {

		// Builds the union of the children's screen-space bounds and tests the point against it.
		// Children whose screen bounds are null are skipped.
		List<Draggable> children = getDraggableChildren();
		double maxX=0, maxY=0;
		double minX=Double.MAX_VALUE, minY=Double.MAX_VALUE;

		for (Draggable child: children) {
			Bounds b = child.getNode().getBoundsInParent();
			Bounds bounds = child.getNode().localToScreen(b);

			if (bounds != null) {
				if (bounds.getMinX() < minX) {
					minX = bounds.getMinX();
				}
				if (bounds.getMinY() < minY) {
					minY = bounds.getMinY();
				}
				if (bounds.getMaxX() > maxX) {
					maxX = bounds.getMaxX();
				}
				if (bounds.getMaxY() > maxY) {
					maxY = bounds.getMaxY();
				}
			}
		}

		BoundingBox boundingBox = new BoundingBox(minX, minY, maxX - minX, maxY - minY);

		return boundingBox.contains(localCoords);
	}

	public final Node getNode() {
		return group;
	}

	public final List<Node> getChildNodes() {
		return group.getChildren();
	}

	private List<Draggable> getDraggableChildren() {
		List<Draggable> nodeList = new ArrayList<>();
		for (Node node: group.getChildren()) {
			if (node instanceof Draggable) nodeList.add((Draggable) node);
		}

		return nodeList;
	}

	/**
	 * Serialises each child recursively, plus startX and startY; saveTo adds the shared
	 * attributes.
	 */
	@Override
	public final DraggableObjectDto getDto() {
		List<DraggableObjectDto> children = new ArrayList<>();
		List<Draggable> draggables = getDraggableChildren();
		for (Draggable node: draggables) {
			children.add(node.getDto());
		}
		DraggableCompositionDto dto = new DraggableCompositionDto(startX.get(), startY.get(), children);
		saveTo(dto);
		return dto;
	}

	@Override
	public final List<Animation> createMoveAnimations(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time, int subTimes) {

		ArrayList<Animation> animations = new ArrayList<>();

		if (dto instanceof DraggableCompositionDto) {
			//1. generate base animation: stroke, width
			Pair<Pair<List<KeyValue>, List<Transition>>, Animation> base = genBaseAnimation(preDod, dto, time);

			List<KeyValue> keyValueList = base.getKey().getKey();
			if (base.getKey().getValue() != null)
				animations.addAll(base.getKey().getValue());

			// 2. generate moveto animation: startX, startY
			DraggableCompositionDto edto = (DraggableCompositionDto) dto;
			// Offset key values are added only when the target differs from the current offset, so
			// an unchanged offset adds no movement.
			if (startX.get() != edto.getStartX() || startY.get() != edto.getStartY()) {
				keyValueList.add(new KeyValue(startX, edto.getStartX()));
				keyValueList.add(new KeyValue(startY, edto.getStartY()));
			}

			// 3. generate same attribute animation: may/may-not move
			if (keyValueList.size() > 0) {
				// All key values share one frame that ends at time; at that frame the handler
				// applies the target paint, as a stroke when the DTO stroke flag is 1 and as a
				// fill otherwise.
				Timeline animation = new Timeline(new KeyFrame(time, event -> {

					if (dto.getStroke() == 1) {
						setStroke(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					} else {
						setFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					}

				}, keyValueList.toArray(new KeyValue[0])));

				animations.add(animation);

			}

			// 4. generate other path animation: may/may-not move
			Animation special = base.getValue();
			if (special != null) animations.add(special);

			// 5. adding childen animation
			List<Draggable> nodeList = getDraggableChildren();

			DraggableCompositionDto dcDto = (DraggableCompositionDto) dto;

			// Each child is matched to its target and previous DTOs by id. A previous DTO with no
			// match passes null, and target DTOs with no matching child are ignored.
			for (Draggable node: nodeList) {
				for (DraggableObjectDto dto1: dcDto.getChildren()) {
					if (dto1.getId().equals(node.getId())) {
						DraggableObjectDto preO = null;

						for (DraggableObjectDto dto2: ((DraggableCompositionDto) preDod).getChildren()) {
							if (dto2.getId().equals(node.getId())) {
								preO = dto2;
							}
						}

						animations.addAll(node.createMoveAnimations(preO, dto1, time, subTimes));
					}
				}
			}
		}

		return animations;
	}

	/**
	 * Rebuilds children by DTO type, recursing for nested compositions. Unknown types are skipped,
	 * and if nothing remains the constructor throws.
	 */
	public static DraggableComposition create(SlideEditor handler,
	                                   DraggableCompositionDto dto) {
		List<Node> nodeList = new ArrayList<>();

		for (DraggableObjectDto child: dto.getChildren()) {
			Node node = null;

			if (child instanceof DraggableCompositionDto) {
				node = create(handler, (DraggableCompositionDto) child);
			} else if (child instanceof DraggableTextDto) {
				node = DraggableText.fromDto(handler, (DraggableTextDto) child);
			} else if (child instanceof DraggableEllipseDto) {
				node = EllipseShape.fromDto(handler, (DraggableEllipseDto) child);
			} else if (child instanceof DraggableFreeDrawDto) {
				node = FreeDrawObject.fromDto(handler, (DraggableFreeDrawDto) child);
			} else if (child instanceof DraggableLineDto) {
				node = DraggableLine.fromDto(handler, (DraggableLineDto) child);
			} else if (child instanceof DraggableRectangleDto) {
				node = DraggableRectangle.fromDto(handler, (DraggableRectangleDto) child);
			} else if (child instanceof DraggableImageDto) {
				node = DraggableImage.fromDto(handler, (DraggableImageDto) child);
			} else if (child instanceof DraggableAnimationDto) {
				node = DraggableAnimationNode.create(handler, (DraggableAnimationDto) child);
			}

			if (node != null) {
				// Restoring the saved id is what allows createMoveAnimations and getChildrenById
				// to match children to DTOs later.
				node.setId(child.getId());
				nodeList.add(node);
			}
		}

		DraggableComposition composition = new DraggableComposition(handler, nodeList, dto.getStartX(), dto.getStartY());
		composition.restoreFrom(dto);

		return composition;
	}

	/**
	 * Shifts only the group's translation; startX, startY and the centre binding stay unchanged.
	 */
	@Override
	public final void moveTo(int changeX, int changeY) {
		group.setTranslateX(group.getTranslateX() + changeX);
		group.setTranslateY(group.getTranslateY() + changeY);
	}

	@Override
	public final boolean resizeTo(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {

		List<Draggable> children = getDraggableChildren();

		for (Draggable child: children) {
			// Each child is resized as part of a composite. The loop stops at the first child that
			// refuses, leaving the earlier children already resized.
			if (!child.resizeTo(changeX, changeY, newCenterX, newCenterY, true)) return false;
		}

		return true;
	}

	/**
	 * Showing reveals the composition and every child, recursively. Hiding hides only the selected
	 * children, recursing into selected nested compositions, and hides the whole composition when
	 * no child is selected.
	 */
	public final void setSelectedVisible(boolean visible) {
		if (visible) {
			setVisible(true);
			for (Node node: group.getChildren()) {
				if (node instanceof DraggableComposition) {
					((DraggableComposition)node).setSelectedVisible(true);
				} else {
					node.setVisible(true);
				}
			}
		} else {
			boolean childSelected = false;
			for (Node nodeS2Remove: group.getChildren()) {
				if (nodeS2Remove instanceof DraggableShape) {
					DraggableShape shape = (DraggableShape) nodeS2Remove;
					if (shape.isSelected()) {
						childSelected = true;
						if (shape instanceof DraggableComposition) {
							((DraggableComposition)nodeS2Remove).setSelectedVisible(false);
						} else {
							nodeS2Remove.setVisible(false);
						}
					}
				}
			}
			if (!childSelected) {
				setVisible(false);
			}

		}
	}

	/**
	 * Acts only when the parent is an AnchorPane or Group. Selected children are collected first
	 * so the child list is not changed while it is being iterated.
	 */
	public final void removeSelected() {
		if (getParent() instanceof AnchorPane || getParent() instanceof Group) {
			boolean childSelected = false;
			List<Node> nodeList = new ArrayList<>();
			for (Node nodeS2Remove: group.getChildren()) {
				if (nodeS2Remove instanceof DraggableShape) {
					DraggableShape shape = (DraggableShape) nodeS2Remove;
					if (shape.isSelected()) {
						nodeList.add(nodeS2Remove);
						childSelected = true;
					}
				}
			}

			for (Node nodeS2Remove: nodeList) {
				// A selected nested composition removes its own selected children, or removes
				// itself if none are selected, instead of being dropped here directly.
				if (nodeS2Remove instanceof DraggableComposition) {
					((DraggableComposition)nodeS2Remove).removeSelected();
				} else {
					group.getChildren().remove(nodeS2Remove);
				}
			}


			// With no selected child, the whole composition leaves its parent.
			if (!childSelected && getParent() instanceof Group) {
				((Group)getParent()).getChildren().remove(this);
			} else if (!childSelected) {
				((AnchorPane)getParent()).getChildren().remove(this);
			}
		}
	}

	/**
	 * toBack reorders the active child within the group only.
	 */
	public final void sendSelectedToBack() {
		if (activeChild == null) return;
		((DraggableShape)activeChild).toBack();
	}

	@Override
	final Pair<XYDto, BindableAnchor> findAnchorAt(final double sceneX, final double sceneY) {
		// Returns the first child anchor found, in group order, or null.
		for (Node childNode: group.getChildren()) {
			if (childNode instanceof DraggableShape) {
				DraggableShape shape = (DraggableShape) childNode;
				Pair<XYDto, BindableAnchor> xy = shape.findAnchorAt(sceneX, sceneY);
				if (xy != null) {
					return xy;
				}
			}
		}
		return null;
	}

	public final void refresh() {
		super.refresh();

		for (Node childNode: group.getChildren()) {
			if (childNode instanceof DraggableShape) {
				DraggableShape shape = (DraggableShape) childNode;
				shape.refresh();
			}
		}
	}

	/**
	 * A composition offers no anchors of its own; anchors are found through its children by
	 * findAnchorAt.
	 */
	@Override
	public final BindableAnchor getAnchor(String type) {

		return null;
	}

	@Override
	public final void bindTo(String type, BindableAnchor anchor){

	}

	/**
	 * Flattens nested compositions into one map of id to object, including each nested composition
	 * itself. A repeated id keeps the last object found.
	 */
	public final Map<String, Draggable> getChildrenById() {
		Map<String, Draggable> id2Dgo = new HashMap<>();
		for (Node node: group.getChildren()) {
			if (node instanceof Draggable) {
				Draggable dgo = (Draggable) node;
				id2Dgo.put(node.getId(), dgo);
				if (dgo instanceof DraggableComposition) {
					id2Dgo.putAll(((DraggableComposition) dgo).getChildrenById());
				}
			}
		}
		return id2Dgo;
	}

	@Override
	public final void setScale(double scale) {
		super.setScale(scale);

		for (Node node: group.getChildren()) {
			if (node instanceof Draggable) {
				Draggable child = (Draggable)node;
				child.setScale(scale);
			}
		}
	}


	/**
	 * Without a previous DTO, the path starts at the centre of the group's bounds. Otherwise, with
	 * width 200, originX 120 and a previous centreMeX of 300, x is 300/2 + (200-120)/2 = 190.
	 */
	@Override
	protected final MoveTo createMoveTo(DraggableObjectDto preDod) {
		if (preDod == null) {
			Bounds bound = group.boundsInParentProperty().get();
			return new MoveTo(bound.getMinX() + bound.getWidth()/2, bound.getMinY() + bound.getHeight()/2);
		} else {
			Bounds bound = group.boundsInParentProperty().get();
			double deltaX = (bound.getWidth() - originX.get())/2;
			double deltaY = (bound.getHeight() - originY.get())/2;
			return new MoveTo(preDod.getCenterMeX()/2 + deltaX, preDod.getCenterMeY()/2 + deltaY);
		}
	}


	@Override
	protected final boolean hasCustomOptions() {
		return false;
	}

	/**
	 * Runs every child's out animation at once; a group with no draggable children yields an empty
	 * transition.
	 */
	public final Animation createOutAnimation(Duration time) {
		ParallelTransition st = new ParallelTransition();
		List<Draggable> draggables = getDraggableChildren();

		for (Draggable node: draggables)
			st.getChildren().add(node.createOutAnimation(time));

		return st;
	}

	public final Animation createInAnimation(Duration time) {
		ParallelTransition st = new ParallelTransition();
		List<Draggable> draggables = getDraggableChildren();

		for (Draggable node: draggables)
			st.getChildren().add(node.createInAnimation(time));

		return st;
	}

}
