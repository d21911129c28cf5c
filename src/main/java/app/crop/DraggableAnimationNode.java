/*
 * Shows a draggable, resizable rectangle in the slide editor that holds a scrollable embedded
 * canvas and a hidden slide container, and uses that container's playback as its animation. The
 * start and end X/Y properties come from the DTO itself. The four corner anchors and the derived
 * width, height and center bindings all hang off those properties, so moving an anchor resizes the
 * view and updates the DTO. While the node is selected, scrolling records a start scroll position
 * in the DTO. The options dialog applies scale at once but stages the duration until
 * applyCustomOptions runs.
 */
package app.crop;

import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideContainer;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

import anchors.AnchorCircle;
import anchors.AnchorPosition;
import anchors.BindableAnchor;
import app.canvas.SlideEditor;
import shape.ChangeType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableAnimationNode extends DraggableShape {
	private final BindableAnchor upperLeftAnchor;
	private final BindableAnchor upperRightAnchor;
	private final BindableAnchor lowerLeftAnchor;
	private final BindableAnchor lowerRightAnchor;
	/**
	 * These are the DTO's own property objects, not copies, so any anchor or binding change is
	 * written straight into the DTO.
	 */
	private final DoubleProperty startX;
	private final DoubleProperty endX;
	private final DoubleProperty startY;
	private final DoubleProperty endY;
	private final DraggableAnimationDto animationDto;
	private final VBox contentBox;
	private final AnchorPane canvasPane;
	private final ScrollPane scrollPane;
	private final SlideContainer slideContainer;
	/**
	 * Mirrors the selection state so the scroll listeners react only while the node is selected.
	 */
	private boolean nodeSelected = false;
	/**
	 * Holds the duration typed in the options pane; it reaches the DTO only when
	 * applyCustomOptions runs.
	 */
	private double pendingDuration = 0;

	public DraggableAnimationNode(final SlideEditor handler,
			final DraggableAnimationDto dto) {
		changeHandler = handler;
		this.startX = dto.getStartXProperty();
		this.startY = dto.getStartYProperty();
		this.endX = dto.getEndXProperty();
		this.endY = dto.getEndYProperty();
		this.animationDto = dto;

		// Width and height are end minus start, e.g. startX 100 and endX 400 give 300; nothing
		// here stops a negative value when end passes start.
		final DoubleBinding rectWidth = new DoubleBinding() {
			{
				super.bind(startX, endX);
			}

			@Override
			protected final double computeValue() {
				return endX.get() - startX.get();
			}
		};
		final DoubleBinding rectHeight = new DoubleBinding() {
			{
				super.bind(startY, endY);
			}

			@Override
			protected final double computeValue() {
				return endY.get() - startY.get();
			}
		};
		// The center is start plus half the span, e.g. 100 and 400 give 250; originX and originY
		// are bound to it below.
		final DoubleBinding rectCenterX = new DoubleBinding() {
			{
				super.bind(startX, endX);
			}

			@Override
			protected final double computeValue() {
				return startX.get() + ((endX.get() - startX.get()) / 2.0d);
			}
		};
		final DoubleBinding rectCenterY = new DoubleBinding() {
			{
				super.bind(startY, endY);
			}

			@Override
			protected final double computeValue() {
				return startY.get() + ((endY.get() - startY.get()) / 2.0d);
			}
		};
		this.originX.bind(rectCenterX);
		this.originY.bind(rectCenterY);

		this.canvasPane = new AnchorPane();
		// The canvas has a large fixed size and is viewed through the scroll pane, which starts
		// scrolled to the middle of both axes.
		canvasPane.setPrefSize(3500, 3800);
		canvasPane.setBackground(Background.EMPTY);
		canvasPane.setStyle("-fx-background-color: transparent;");
		this.scrollPane = new ScrollPane(canvasPane);
		scrollPane.setBackground(Background.EMPTY);
		scrollPane
				.setStyle("-fx-background-color: transparent;-fx-box-border: transparent;");
		scrollPane.setVvalue(0.5);
		scrollPane.setHvalue(0.5);
		// scrolling only updates the start position while the node is selected
		scrollPane.vvalueProperty().addListener(
				(observable, oldValue, newValue) -> {
					if (nodeSelected) {
						// Each scroll change runs calculateStartVH, overwrites one axis value,
						// then runs deStandardize before the editor is told with INIT.
						dto.calculateStartVH();
						dto.setStartVvalue(newValue.doubleValue());
						dto.deStandardize();
						handler.notifyChange(getId(), ChangeType.INIT);
					}
				});
		scrollPane.hvalueProperty().addListener(
				(observable, oldValue, newValue) -> {
					if (nodeSelected) {
						dto.calculateStartVH();
						dto.setStartHvalue(newValue.doubleValue());
						dto.deStandardize();
						handler.notifyChange(getId(), ChangeType.INIT);
					}
				});
		// Scroll bars stay hidden and panning is off until setSelected switches the bars to
		// AS_NEEDED.
		scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
		scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
		scrollPane.setPannable(false);
		// The viewport size follows the anchor-driven bindings, so dragging a corner resizes the
		// visible part of the canvas.
		scrollPane.prefHeightProperty().bind(rectHeight);
		scrollPane.prefWidthProperty().bind(rectWidth);

		// The slide container is tiny and hidden. It gets the canvas and scroll pane so it can
		// load the DTO's slides and build playback, not for display.
		this.slideContainer = new SlideContainer();
		slideContainer.setPrefWidth(10);
		slideContainer.setPrefHeight(10);
		final HBox slideBox = new HBox();
		slideContainer.setCenter(slideBox);
		slideContainer.setCanvas(canvasPane, scrollPane);
		slideContainer.setSlideBox(slideBox);
		slideContainer.setVisible(false);

		this.contentBox = new VBox(scrollPane, slideContainer);
		contentBox.setBackground(Background.EMPTY);
		contentBox.setStyle("-fx-background-color: transparent;");

		// Only the top-left corner positions the content box; endX and endY affect it only through
		// the size bindings.
		contentBox.setLayoutX(startX.get());
		contentBox.setLayoutY(startY.get());
		startX.addListener((observable, oldValue, newValue) -> {
			contentBox.setLayoutX(startX.get());
		});
		startY.addListener((observable, oldValue, newValue) -> {
			contentBox.setLayoutY(startY.get());
		});

		// Each anchor shares one X and one Y property with its neighbours, so every edge is driven
		// by exactly one property.
		this.upperLeftAnchor = new BindableAnchor(AnchorPosition.UPPER_LEFT,
				this, Color.PALEGREEN, startX, startY);
		upperLeftAnchor.visibleProperty().bind(selected);
		this.upperRightAnchor = new BindableAnchor(AnchorPosition.UPPER_RIGHT,
				this, Color.TOMATO, endX, startY);
		upperRightAnchor.visibleProperty().bind(selected);
		this.lowerLeftAnchor = new BindableAnchor(AnchorPosition.LOWER_LEFT,
				this, Color.PALEGREEN, startX, endY);
		lowerLeftAnchor.visibleProperty().bind(selected);
		this.lowerRightAnchor = new BindableAnchor(AnchorPosition.LOWER_RIGHT,
				this, Color.TOMATO, endX, endY);
		lowerRightAnchor.visibleProperty().bind(selected);
		// The center circle is placed at the center computed once here; this constructor does not
		// bind its position.
		this.anchorCircle = new AnchorCircle(this, Color.LIGHTYELLOW, startX
				.get()
				+ ((endX.get() - startX.get()) / 2.0d), startY.get()
				+ ((endY.get() - startY.get()) / 2.0d));
		anchorCircle.visibleProperty().bind(selected);
		getChildren().addAll(contentBox, upperLeftAnchor, upperRightAnchor,
				lowerLeftAnchor, lowerRightAnchor, anchorCircle);
		setupCanvas();

		// The random id is the key passed to every notifyChange call from this node.
		this.linkedShape = this;
		this.setId(UUID.randomUUID().toString());
		// The DTO is prepared with calculateStartVH and deStandardize before a slide is appended
		// and the DTO is loaded into the container.
		dto.calculateStartVH();
		dto.deStandardize();
		slideContainer.appendSlide();
		slideContainer.loadDto(dto);
	}

	@Override
	public final void setSelected(final boolean selected) {
		super.setSelected(selected);
		// Keeps nodeSelected in step with the selection so scrolling an unselected node never
		// rewrites the DTO's start values.
		if (selected) {
			scrollPane.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
			scrollPane.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
			nodeSelected = true;
		} else {
			scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
			scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
			nodeSelected = false;
		}
	}

	@Override
	public final boolean hitTest(final MouseEvent event,
			final Point2D localCoords) {
		// The content box bounds are converted to screen space, so localCoords must be given in
		// screen coordinates; anchors lying outside the box do not count as hits.
		final Bounds bound = this.contentBox.getBoundsInParent();
		final Bounds rect = localToScreen(bound);
		if (rect.contains(localCoords)) {
			return true;
		}
		return false;
	}

	@Override
	public final BindableAnchor getAnchor(final String type) {
		// Matches the enum constant's name. An unknown type returns null, and a null type throws
		// NullPointerException from equals.
		if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
			return upperLeftAnchor;
		} else if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
			return upperRightAnchor;
		} else if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
			return lowerLeftAnchor;
		} else if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
			return lowerRightAnchor;
		}
		return null;
	}

	@Override
	public final void bindTo(final String type, final BindableAnchor anchor) {
		// An unrecognised type binds nothing and raises no error.
		if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
			upperLeftAnchor.bindCenter(anchor);
		} else if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
			upperRightAnchor.bindCenter(anchor);
		} else if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
			lowerLeftAnchor.bindCenter(anchor);
		} else if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
			lowerRightAnchor.bindCenter(anchor);
		}
	}

	@Override
	public final BindableAnchor alignAnchor(final Object anchor,
			final double newCenterX, final double newCenterY, double sceneX,
			double sceneY) {
		// Dragging one corner moves the two neighbours that share its edges. For example, dragging
		// lower-left sets upper-left's X and lower-right's Y to the new center.
		if (anchor == lowerLeftAnchor) {
			upperLeftAnchor.setCenterX(newCenterX);
			lowerRightAnchor.setCenterY(newCenterY);
		} else if (anchor == lowerRightAnchor) {
			upperRightAnchor.setCenterX(newCenterX);
			lowerLeftAnchor.setCenterY(newCenterY);
		} else if (anchor == upperLeftAnchor) {
			upperRightAnchor.setCenterY(newCenterY);
			lowerLeftAnchor.setCenterX(newCenterX);
		} else if (anchor == upperRightAnchor) {
			upperLeftAnchor.setCenterY(newCenterY);
			lowerRightAnchor.setCenterX(newCenterX);
		}
		// snap to a square when width and height are nearly equal
		if (contentBox.getWidth() == contentBox.getHeight()) {
			anchorCircle.setStroke(Color.YELLOW);
		} else if (isNear(contentBox.getWidth(), contentBox.getHeight())) {
			final double d1 = contentBox.getWidth() - contentBox.getHeight();
			anchorCircle.setStroke(Color.YELLOW);
			lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + d1);
			lowerLeftAnchor.setCenterY(lowerLeftAnchor.getCenterY() + d1);
		} else {
			anchorCircle.setStroke(Color.LIGHTYELLOW);
		}
		return super.alignAnchor(anchor, newCenterX, newCenterY, sceneX, sceneY);
	}

	@Override
	public final void onPivotChanged(final boolean isPivot) {
		super.onPivotChanged(isPivot);
		// Losing pivot status clears the square highlight that alignAnchor may have set.
		if (!isPivot) {
			anchorCircle.setStroke(Color.LIGHTYELLOW);
		}
	}

	@Override
	protected final Pane createCustomPane(Dialog<Object> dialog) {
		final Label scaleLable = new Label("缩放比例: " + animationDto.getScale()
				* 100d + "%");
		scaleLable.setPadding(new Insets(0, 10, 0, 10));
		// The initial slider value of 5 is replaced at once by the DTO scale times 100. A scale of
		// 1.2 gives a slider at 120 and a label reading 120%.
		final Slider sizeSlider = new Slider(0, 300, 5);
		sizeSlider.setPrefSize(159, 14);
		sizeSlider.setValue(animationDto.getScale() * 100);
		sizeSlider.valueProperty()
				.addListener(
						(val, oldVal, newVal) -> {
							scaleLable.setText("缩放比例: " + newVal.intValue()
									+ "%");
							// The slider percent becomes a ratio, e.g. 150 gives 1.5. canvasScale
							// turns that ratio into X and Y factors for the canvas. The DTO then
							// stores the X factor actually applied, and the editor is notified
							// immediately rather than on apply.
							final XYDto scale = animationDto
									.canvasScale(newVal.doubleValue() / 100);
							canvasPane.setScaleX(scale.getX());
							canvasPane.setScaleY(scale.getY());
							animationDto.adjustScale(canvasPane.getScaleX());
							animationDto.setScale(canvasPane.getScaleX());
							changeHandler.notifyChange(getId(),
									ChangeType.INIT);
						});
		final Label durationLable = new Label(
				bundle.getString("button.changeDuration.text"));
		durationLable.setPadding(new Insets(0, 10, 0, 10));
		final TextField durationText = new TextField(animationDto
				.getTotalDuration() + "");
		durationText.setPrefWidth(100);
		durationText.setMaxWidth(100);
		// The text is parsed only when the field loses focus. Non-numeric input shows a toast and
		// leaves pendingDuration at its previous value.
		durationText.focusedProperty().addListener((v, oldv, newv) -> {
			if (!newv) {
				try {
					pendingDuration = Double.parseDouble(durationText.getText());
				} catch (Exception e) {
					new Toast("播放时长必须是数字").show();
				}
			}
		});
		// Reset on every pane build, so a value typed in an earlier, discarded dialog is not
		// applied later.
		pendingDuration = animationDto.getTotalDuration();
		final VBox menuPane = new VBox(durationLable, durationText,
				scaleLable, sizeSlider);
		return menuPane;
	}

	@Override
	protected final boolean applyCustomOptions() {
		// Always reports success; the duration is the only option committed here, since scale was
		// applied live.
		animationDto.setTotalDuration(pendingDuration);
		return true;
	}

	@Override
	public final Node getNode() {
		// Returns only the content box, not the anchors or the center circle.
		return this.contentBox;
	}

	@Override
	public final DraggableObjectDto getDto() {
		// A fresh DTO is built from the current corner coordinates. Slides, scale, scroll start
		// and the duration fields are taken from the live DTO, and saveTo fills the fields the
		// base class handles.
		final DraggableAnimationDto dto = new DraggableAnimationDto(
				startX.get(), startY.get(), endX.get(), endY.get());
		dto.setSlides(animationDto.getSlides());
		dto.setScale(animationDto.getScale());
		dto.setStartHvalue(animationDto.getStartHvalue());
		dto.setStartVvalue(animationDto.getStartVvalue());
		dto.setThisDuration(animationDto.getThisDuration());
		dto.setDuration(animationDto.getDuration());
		dto.setTotalDuration(animationDto.getTotalDuration());
		saveTo(dto);
		return dto;
	}

	@Override
	public final List<Animation> createMoveAnimations(
			final DraggableObjectDto preDod,
			final DraggableObjectDto dto, final Duration time,
			final int subTimes) {
		// The DTO, time and subTimes arguments are ignored; the result is always the container's
		// single playback animation.
		final List<Animation> animations = new ArrayList<>();
		animations.add(slideContainer.buildPlayback());
		return animations;
	}

	public static DraggableAnimationNode create(final SlideEditor handler,
			final DraggableAnimationDto dto) {
		final DraggableAnimationNode shape = new DraggableAnimationNode(handler,
				dto);
		// restoreFrom runs after construction so base-class state from the DTO is applied on top
		// of the freshly built node.
		shape.restoreFrom(dto);
		return shape;
	}

	@Override
	public final void moveTo(final int changeX, final int changeY) {
		// Shifts all four anchors by the same offset, which translates the rectangle without
		// changing its size.
		upperLeftAnchor.setCenterX(upperLeftAnchor.getCenterX() + changeX);
		upperLeftAnchor.setCenterY(upperLeftAnchor.getCenterY() + changeY);
		upperRightAnchor.setCenterX(upperRightAnchor.getCenterX() + changeX);
		upperRightAnchor.setCenterY(upperRightAnchor.getCenterY() + changeY);
		lowerLeftAnchor.setCenterX(lowerLeftAnchor.getCenterX() + changeX);
		lowerLeftAnchor.setCenterY(lowerLeftAnchor.getCenterY() + changeY);
		lowerRightAnchor.setCenterX(lowerRightAnchor.getCenterX() + changeX);
		lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + changeY);
	}

	@Override
	public final boolean resizeTo(final int changeX, final int changeY,
			final int newCenterX, final int newCenterY, final boolean composite) {
		// Only checks that the upper-left corner would stay at non-negative coordinates and
		// changes nothing. For example, a corner at (5, 40) with changeX of -10 returns false.
		if (upperLeftAnchor.getCenterX() + changeX < 0
				|| upperLeftAnchor.getCenterY() + changeY < 0) {
			return false;
		}
		return true;
	}

	@Override
	final Pair<XYDto, BindableAnchor> findAnchorAt(final double sceneX,
			final double sceneY) {
		XYDto point;
		// Corners are tried in a fixed order, upper-left first, and the first one alignPoint
		// accepts wins; null means no corner is close enough.
		if ((point = alignPoint(upperLeftAnchor.localToScene(
				upperLeftAnchor.getCenterX(), upperLeftAnchor.getCenterY()),
				sceneX, sceneY)) != null) {
			return new Pair<XYDto, BindableAnchor>(point, upperLeftAnchor);
		}
		if ((point = alignPoint(upperRightAnchor.localToScene(
				upperRightAnchor.getCenterX(), upperRightAnchor.getCenterY()),
				sceneX, sceneY)) != null) {
			return new Pair<XYDto, BindableAnchor>(point, upperRightAnchor);
		}
		if ((point = alignPoint(lowerLeftAnchor.localToScene(
				lowerLeftAnchor.getCenterX(), lowerLeftAnchor.getCenterY()),
				sceneX, sceneY)) != null) {
			return new Pair<XYDto, BindableAnchor>(point, lowerLeftAnchor);
		}
		if ((point = alignPoint(lowerRightAnchor.localToScene(
				lowerRightAnchor.getCenterX(), lowerRightAnchor.getCenterY()),
				sceneX, sceneY)) != null) {
			return new Pair<XYDto, BindableAnchor>(point, lowerRightAnchor);
		}
		return null;
	}

	@Override
	public final void setScale(double scale) {
		super.setScale(scale);
		// Anchor radius is 10 times the scale, e.g. 0.5 gives 5; the center circle's size is not
		// changed here.
		upperLeftAnchor.setRadius(scale * 10d);
		upperRightAnchor.setRadius(scale * 10d);
		lowerLeftAnchor.setRadius(scale * 10d);
		lowerRightAnchor.setRadius(scale * 10d);
	}
}
