/*
 * Provides the shared behaviour of objects placed on the slide canvas: selection, fill and stroke
 * state, dragging that snaps to anchors of sibling shapes, and move, flip and rotate edits stored
 * as transforms on the node from getNode(). Edits append transforms to that node. refresh()
 * records the current list as history, saveTo splits the list into history and this-slide parts,
 * and restoreFrom rebuilds both parts in the same order. Static helpers rebuild a canvas from a
 * SlideDto, pick the concrete subclass by DTO type, and build the animations between two slides by
 * matching objects by id. Changes are reported through the SlideEditor in changeHandler, and a
 * static scale is shared by all instances.
 */
package app.crop;

import anchors.AnchorCircle;
import anchors.AnchorPosition;
import anchors.BindableAnchor;
import app.canvas.AnchorEditor;
import app.canvas.Draggable;
import app.canvas.SlideEditor;
import locale.AppResources;
import locale.DelayTransition;
import locale.MoveTransform;
import locale.RotateTransform;
import shape.ChangeType;
import shape.Decoration;
import shape.InAnimation;
import shape.OutAnimation;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.AnimationDto;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.FlipDto;
import com.jalderel.animation.paint.dto.MoveDto;
import com.jalderel.animation.paint.dto.RotateDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlidePane;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.StrokeTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * Subclasses supply the visible node through getNode(), anchor lookup through findAnchorAt, and
 * optionally the hooks for scribe paths, custom option panes and sheer moves; this pane itself
 * holds the node, the anchor circle and the scribe helpers.
 */
public abstract class DraggableShape extends AnchorPane implements
		AnchorEditor, Draggable {
	/**
	 * Observable so listeners can react to selection; written only through setSelected.
	 */
	protected SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
	protected DraggableShape linkedShape;
	/**
	 * Pivot marker of the shape; its radius follows the static scale and its centre is used as the
	 * rotation pivot.
	 */
	protected AnchorCircle anchorCircle;
	/**
	 * Receives notifyChange calls after edits and anchor-binding requests; it must be set before
	 * any edit that notifies, or those calls fail.
	 */
	protected SlideEditor changeHandler;
	private Decoration editMode = Decoration.MOVE;
	/**
	 * Scene-local point of the previous drag step; null means the next dragTo only records a start
	 * point and moves nothing.
	 */
	private Point2D lastPoint = null;
	/**
	 * Shape origin in local coordinates; used as the flip axis, the default path start and the
	 * saved centre.
	 */
	protected SimpleDoubleProperty originX = new SimpleDoubleProperty(0);
	protected SimpleDoubleProperty originY = new SimpleDoubleProperty(0);
	// 历史动画，包含来自多次保存之前的部分
	private List<AnimationDto> historyAnimations = null;
	/**
	 * Static, so setting it on one shape affects the anchor size of shapes created later, because
	 * createNode copies it into each new node.
	 */
	protected static double scale = 1.0;
	private InAnimation inAnimation = InAnimation.FadeIn;
	private OutAnimation outAnimation = OutAnimation.FadeOut;
	/**
	 * Passed as the distance argument to the chosen InAnimation; defaults to 100 and is restored
	 * as 100 when a saved value is 0.
	 */
	private double inDuration = 100;
	private double outDuration = 100;
	ResourceBundle bundle = AppResources.getBundle();
	protected Canvas helperCanvas;
	protected ImageView handImage;

	/**
	 * Must run before resetCanvas, hideCanvasForScribe or any scribe animation, since those use
	 * helperCanvas and handImage. The fallback image is mirrored vertically with scaleY -1, and
	 * the stream is closed right after the Image is built because the stream constructor loads the
	 * image at once.
	 */
	protected void setupCanvas() {
		helperCanvas = new Canvas(35, 38);
		InputStream istream;
		boolean isOld = false;
		if ((istream = this.getClass().getResourceAsStream("/img/hand.png")) == null) {
			isOld = true;
			istream = this.getClass().getResourceAsStream("/pen-512.png");
		}
		Image handImg = new Image(istream);
		try {
			istream.close();
		} catch (IOException e) {
		}
		handImage = new ImageView(handImg);
		if (isOld) {
			handImage.setScaleX(1.0);
			handImage.setScaleY(-1.0);
		}
		handImage.setFitWidth(128);
		handImage.setFitHeight(128);
		getChildren().addAll(helperCanvas, handImage);
		// Starts with the helper hidden and the real node visible.
		resetCanvas();
	}

	/**
	 * Called when a scribe animation is built, not when it plays, so the node is hidden from that
	 * moment until resetCanvas runs on finish.
	 */
	protected void hideCanvasForScribe(XYDto translate) {
		helperCanvas.getGraphicsContext2D().clearRect(0, 0,
				helperCanvas.getWidth(), helperCanvas.getHeight());
		helperCanvas.setVisible(true);
		handImage.setVisible(true);
		getNode().setVisible(false);
	}

	/**
	 * Undoes hideCanvasForScribe and shrinks the helper canvas back to its 35x38 starting size.
	 */
	protected final void resetCanvas() {
		helperCanvas.setWidth(35);
		helperCanvas.setHeight(38);
		helperCanvas.setVisible(false);
		handImage.setVisible(false);
		getNode().setVisible(true);
	}

	@Override
	public void setSelected(boolean isSelected) {
		if (isSelected) {
			// Bringing the shape to the front makes a selected shape draw over, and be hit before,
			// its overlapping siblings.
			this.toFront();
		}
		this.selected.set(isSelected);
	}

	@Override
	public final boolean isSelected() {
		return this.selected.get();
	}

	@Override
	public boolean hitTest(MouseEvent event, Point2D localCoords) {
		if (event.getTarget() == this.getNode())
			return true;
		Bounds bound = getNode().getBoundsInParent();
		Bounds bounds = getNode().getParent().localToScreen(bound);
		return bounds.contains(localCoords);
	}

	@Override
	public void setDecoration(Decoration model) {
		this.editMode = model;
	}

	private boolean stroked = false;
	private Paint fillPaint = Color.BLUE;
	private Paint strokePaint = Color.BLUE;
	private double strokeWidth = 1.0;

	@Override
	public boolean isStroked() {
		return this.stroked;
	}

	@Override
	public Color getColor() {
		// Only a plain Color can be returned; gradients or other paints report blue.
		if (fillPaint instanceof Color) {
			return ((Color) fillPaint);
		} else {
			return Color.BLUE;
		}
	}

	@Override
	public double getStrokeWidth() {
		return this.strokeWidth;
	}

	@Override
	public Decoration getDecoration() {
		return this.editMode;
	}

	@Override
	public void setFill(Paint value, double width, boolean change) {
		this.stroked = false;
		this.fillPaint = value;
		this.strokeWidth = width;
		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape shape = (Shape) getNode();
			shape.setFill(value);
		}
		if (change) {
			this.changeHandler.notifyChange(this.getId(), ChangeType.FILL);
		}
	}

	@Override
	public void setStroke(Paint value, double width, boolean change) {
		this.stroked = true;
		this.fillPaint = value;
		this.strokePaint = value;
		this.strokeWidth = width;
		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape obj = (Shape) getNode();
			obj.setStroke(value);
			obj.setStrokeWidth(width);
			obj.setFill(Color.TRANSPARENT);
		}
		this.toFront();
		if (change) {
			this.changeHandler.notifyChange(this.getId(), ChangeType.STROKE);
		}
	}

	// 将节点当前的变换记录为历史动画
	@Override
	public void refresh() {
		// Each RotateTransform becomes a RotateDto and each MoveTransform a MoveDto. The
		// MoveTransform test comes before the Affine test because onPivotChanged stores a
		// MoveTransform in an Affine variable. A plain Affine is kept only when exactly one of mxx
		// and myy is -1, i.e. a single flip. Transforms matching no branch are not recorded.
		this.historyAnimations = new ArrayList<AnimationDto>();
		for (Transform transform : this.getNode().getTransforms()) {
			if (transform instanceof RotateTransform) {
				RotateTransform rotate = (RotateTransform) transform;
				this.historyAnimations.add(new RotateDto(new XYDto(rotate
						.getPivotX(), rotate.getPivotY()),
						rotate.getAngle(), new XYDto(rotate.getMirrorPivotX(),
								rotate.getMirrorPivotY()), rotate.getTargetAngle(), false, rotate
								.isFlipUpDown(), rotate.isFlipLeftRight()));

			} else if (transform instanceof MoveTransform) {
				MoveTransform moveTransform = (MoveTransform) transform;
				this.historyAnimations
						.add(new MoveDto(moveTransform.getTx(), moveTransform
								.getTy(), moveTransform.getOffsetX(), moveTransform
								.getOffsetY()));
			}
			else if (transform instanceof Affine){
				Affine affine = (Affine)transform;
				if((affine.getMxx() ==-1&& affine.getMyy() ==1)
						|| (affine.getMxx() ==1&& affine.getMyy() ==-1))
					// 水平翻转或上下翻转
					this.historyAnimations.add(new FlipDto(affine.getMxx(), affine.getMxy(),
							affine.getTx(), affine.getMyx(), affine.getMyy(), affine.getTy()));
			}
		}
	}

	@Override
	public void setScale(double scale) {
		DraggableShape.scale = scale;
		this.anchorCircle.setRadius(DraggableShape.scale * 10.0);
	}

	@Override
	public BindableAnchor alignAnchor(Object source, double newCenterX, double newCenterY,
			double sceneX, double sceneY) {
		// Resets the anchor circle to the origin before snapping. Only the neighbour anchor is
		// returned; the snapped position from alignToNeighbours is not used here, though the
		// alignment guide is still drawn or hidden.
		this.anchorCircle.setCenterX(this.originX.get());
		this.anchorCircle.setCenterY(this.originY.get());
		Pair<Point2D, BindableAnchor> align = alignToNeighbours(sceneX, sceneY);
		return align.getValue();
	}

	@Override
	public final boolean dragTo(double x, double y) {
		// Snapping happens first. When a neighbour anchor is close, x and y are replaced by the
		// snapped scene point and the anchor circle moves there.
		Pair<Point2D, BindableAnchor> align = alignToNeighbours(x, y);
		Point2D pt;
		if ((pt = align.getKey()) != null) {
			x = pt.getX();
			y = pt.getY();
			Point2D point2D = getParent().sceneToLocal(x, y);
			this.anchorCircle.setCenterX(point2D.getX());
			this.anchorCircle.setCenterY(point2D.getY());
		}
		// MOVE and SHEER differ only in moveTo versus moveByDelta. Deltas are taken in whole
		// parent-local pixels: lastPoint (100,50) and a new point (103.7,48.2) give dx 3 and dy
		// -2. The step is applied only if the grown bounds still fit the canvas preferred size and
		// resizeTo accepts it; otherwise lastPoint stays, so the next step measures from the old
		// point.
		if (this.editMode.equals(Decoration.MOVE)) {
			Point2D position = new Point2D(x, y);
			position = getParent().sceneToLocal(position);
			int newX = (int) position.getX();
			int newY = (int) position.getY();
			boolean ishit = false;
			if (lastPoint != null) {
				int dx = newX - (int) lastPoint.getX();
				int dy = newY - (int) lastPoint.getY();
				if (this.getBoundsInParent().getWidth() + dx <= PrimaryPresenter.THE_CANVAS.getPrefWidth()
						&& this.getBoundsInParent().getHeight() + dy <= PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
					if (this.resizeTo(dx, dy, newX, newY, false)) {
						this.moveTo(dx, dy);
						lastPoint = new Point2D(newX, newY);
						ishit = true;
					}
				}
			} else {
				lastPoint = new Point2D(newX, newY);
			}
			return ishit;
		} else if (this.editMode.equals(Decoration.SHEER)) {
			Point2D position = new Point2D(x, y);
			position = getParent().sceneToLocal(position);
			int newX = (int) position.getX();
			int newY = (int) position.getY();
			boolean ishit = false;
			if (lastPoint != null) {
				int dx = newX - (int) lastPoint.getX();
				int dy = newY - (int) lastPoint.getY();
				if (this.getBoundsInParent().getWidth() + dx <= PrimaryPresenter.THE_CANVAS.getPrefWidth()
						&& this.getBoundsInParent().getHeight() + dy <= PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
					if (this.resizeTo(dx, dy, newX, newY, false)) {
						this.moveByDelta(dx, dy);
						lastPoint = new Point2D(newX, newY);
						ishit = true;
					}
				}
			} else {
				lastPoint = new Point2D(newX, newY);
			}
			return ishit;
		}
		// Other decorations ignore dragging and report success.
		return true;
	}


	// 返回新的当前组中的锚点位置和邻近锚点
	private Pair<Point2D, BindableAnchor> alignToNeighbours(double x, double y) {
		// dx holds the smallest distance found along the free axis, shared by both tests, so a
		// later candidate on either axis wins only if it is closer. A new or newY of 0 means "not
		// snapped on this axis". For example, input (200.4, 80) and anchor (200, 150) pass the x
		// test at distance 70, giving position (200, 80).
		boolean changed = false;
		Point2D newPosition = null;
		BindableAnchor newAnchor = null;
		double dx = Double.MAX_VALUE;
		double newX = 0, newY = 0;
		XYDto newXYDto = null;
		for (Node node : PrimaryPresenter.THE_CANVAS.getChildren()) {
			if (node instanceof DraggableShape) {
				DraggableShape dragObj = (DraggableShape) node;
				// Skips this shape itself; the id test means every canvas child needs a non-null
				// id.
				if (dragObj.getId().equals(this.getId()))
					continue;
				Pair<XYDto, BindableAnchor> align = dragObj.findAnchorAt(x, y);
				XYDto xyDto;
				if (align != null && (xyDto = align.getKey()) != null) {
					if (isNear(x, xyDto.getX()) && Math.abs(xyDto.getY() - y) < dx) {
						newX = xyDto.getX();
						newY = 0;
						newAnchor = align.getValue();
						newXYDto = xyDto;
						dx = Math.abs(xyDto.getY() - y);
					}
					if (isNear(y, xyDto.getY()) && Math.abs(xyDto.getX() - x) < dx) {
						newY = xyDto.getY();
						newX = 0;
						newAnchor = align.getValue();
						newXYDto = xyDto;
						dx = Math.abs( xyDto.getX() - x);
					}
					// changed is set as soon as any neighbour returns an anchor, even one that is
					// not near; newXYDto is what decides whether a snap happened.
					changed = true;
				}
			}
		}
		// The guide line is drawn from the raw point to the matched anchor; with no match the
		// guide is hidden and the position is null.
		if (changed && newXYDto !=null) {
			PrimaryPresenter.PRIMARY_PRESENTER.alignDraw(x, y,
					newXYDto.getX(),
					newXYDto.getY());
			newPosition = new Point2D((newX == 0 ? x : newX),
					(newY == 0 ? y : newY));
		} else {
			PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
		}
		return new Pair<Point2D, BindableAnchor>(newPosition, newAnchor);

	}

	// 得到绘图面板里对应的组中的锚点位置和邻近锚点
	abstract Pair<XYDto, BindableAnchor> findAnchorAt(double x, double y);

	/**
	 * Hook for SHEER dragging; the base does nothing, so SHEER moves nothing unless a subclass
	 * overrides it.
	 */
	protected void moveByDelta(int newX, int newY) {
	}

	@Override
	public void onAnchorSelected(BindableAnchor value) {
	}

	@Override
	public final void showOptionsDialog() {
		// The fields and lists write straight into this shape's settings through listeners, so
		// Cancel does not undo them. OK only adds applyCustomOptions and an INIT notification.
		final Dialog<Object> dialog = new Dialog<Object>();
		Label message = new Label("进入和退出动画设置");
		message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
		Label inLenMessage = new Label("进入距离");
		TextField inLenText = new TextField(this.inDuration + "");
		// The value is committed when focus leaves the field; text that does not parse shows a
		// toast and keeps the previous value.
		inLenText.focusedProperty().addListener((v, oldv, newv) -> {
			if (!newv) {
				try {
					this.inDuration = Double.parseDouble(inLenText.getText());
				} catch (NumberFormatException e1) {
					new Toast(this.bundle.getString("button.changeDuration.error")).show();
				}
			}
		});
		// The distance field is shown only for animations that need a distance, and the selection
		// listener below keeps this in step.
		if (this.inAnimation.needsDistance()) {
			inLenMessage.setVisible(true);
			inLenText.setVisible(true);
		}
		else {
			inLenMessage.setVisible(false);
			inLenText.setVisible(false);			
		}
		Label inMessage = new Label("进入动画");
		ListView<String> inListView = new ListView<String>(FXCollections
				.observableList(InAnimation.labels(hasCustomOptions())));
		inListView.setPrefHeight(200);
		inListView.setPrefWidth(80);
		inListView.getSelectionModel().select(
				this.inAnimation == null ? InAnimation.FadeIn.getLabel() : this.inAnimation.getLabel());
		inListView.getSelectionModel().selectedItemProperty()
				.addListener((v, oldv, newV) -> {
					InAnimation animation;
					if ((animation = InAnimation.fromLabel(newV)) != null) {
						this.inAnimation = animation;
						if (this.inAnimation.needsDistance()) {
							inLenMessage.setVisible(true);
							inLenText.setVisible(true);
						}
						else {
							inLenMessage.setVisible(false);
							inLenText.setVisible(false);			
						}
						Animation stimeline;
						// Each new choice is previewed at once with a 2-second run of the
						// animation.
						if ((stimeline = this.createInAnimation(new Duration(2000))) != null) {
							stimeline.play();
						}
					}
				});
		Label outLenMessage = new Label("退出距离");
		TextField outLenText = new TextField(this.outDuration + "");
		outLenText.focusedProperty().addListener((v, oldv, newv) -> {
			if (!newv) {
				try {
					this.outDuration = Double.parseDouble(outLenText.getText());
				} catch (NumberFormatException e1) {
					new Toast(this.bundle.getString("button.changeDuration.error")).show();
				}
			}
		});
		if (this.outAnimation.needsDistance()) {
			outLenMessage.setVisible(true);
			outLenText.setVisible(true);
		}
		else {
			outLenMessage.setVisible(false);
			outLenText.setVisible(false);			
		}
		Label outMessage = new Label("退出动画");
		ListView<String> outListView = new ListView<String>(
				FXCollections.observableList(OutAnimation.labels()));
		outListView.setPrefHeight(200);
		outListView.setPrefWidth(80);
		outListView.getSelectionModel().select(
				this.outAnimation == null ? OutAnimation.FadeOut.getLabel() : this.outAnimation.getLabel());
		outListView.getSelectionModel().selectedItemProperty()
				.addListener((v, oldv, newV) -> {
					OutAnimation animation;
					if ((animation = OutAnimation.fromLabel(newV)) != null) {
						this.outAnimation = animation;
						if (this.outAnimation.needsDistance()) {
							outLenMessage.setVisible(true);
							outLenText.setVisible(true);
						}
						else {
							outLenMessage.setVisible(false);
							outLenText.setVisible(false);			
						}
						Animation stimeline;
						if ((stimeline = this.createOutAnimation(new Duration(2000))) != null) {
							stimeline.play();
						}
					}
				});
		dialog.setTitle(message);
		VBox inpane = new VBox(inMessage, inListView, inLenMessage, inLenText);
		VBox outpane = new VBox(outMessage, outListView, outLenMessage, outLenText);
		outpane.setPadding(new Insets(0, 0, 0, 10));
		Pane cpane;
		// A subclass pane, if any, goes below the two lists; otherwise the lists sit side by side
		// alone.
		if ((cpane = createCustomPane(dialog)) == null) {
			HBox hbox = new HBox(inpane, outpane);
			dialog.setContent(hbox);
		}
		else {
			VBox vbox = new VBox(new HBox(inpane, outpane), cpane);
			dialog.setContent(vbox);			
		}
        Button okButton = new Button("确定");
        okButton.setOnAction((e)-> {
        	// The boolean result of applyCustomOptions is not checked; INIT is sent and the dialog
        	// closes either way.
        	applyCustomOptions();
        	changeHandler.notifyChange(getId(), ChangeType.INIT);
        	dialog.hide();
        	}
        );
        Button cancelButton = new Button("取消");
        cancelButton.setOnAction((e) -> {dialog.hide();});
        dialog.getButtons().addAll(okButton, cancelButton);
        // showAndWait blocks until either button hides the dialog, so onOptionsClosed runs after
        // both OK and Cancel.
        dialog.showAndWait();
        onOptionsClosed();
	}
	
	protected Pane createCustomPane(final Dialog<Object> dialog) {
		return null;
	}

	protected boolean applyCustomOptions() {
		return true;
	}
	
	protected void onOptionsClosed() {}

	protected boolean hasCustomOptions() {
		return false;
	}

	@Override
	public void onPivotChanged(boolean isPivot) {
		// Runs when a drag on the pivot ends (isPivot true) or when a resize ends (false, which
		// only sends SIZE).
		PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
		if (isPivot) {
			if (editMode.equals(Decoration.MOVE)
					|| editMode.equals(Decoration.SHEER)) {
				// Bakes the drag into the transform list: the node translate is moved into a new
				// MoveTransform, whose offset comes from genReverse4Rotate over the existing
				// transforms, and translate is reset to 0. Clearing lastPoint makes the next drag
				// start fresh.
				this.lastPoint = null;
				double x = getNode().getTranslateX();
				double y = getNode().getTranslateY();
				XYDto calPoint = AnimationDto.genReverse4Rotate(
						getNode().getTransforms(),
						x, y,this);
				Affine affine = new MoveTransform(1, 0, calPoint.getX(), 0, 1, calPoint.getY(), x, y);
				getNode().getTransforms().add(affine);
				getNode().setTranslateX(0);
				getNode().setTranslateY(0);
				this.changeHandler.notifyChange(this.getId(), ChangeType.PATH_MOVE);
				this.refreshCenter();
			}
			else if(this.editMode.equals(Decoration.FLIP_UPDOWN)) {
				this.flipAround(true);
			}
			else if(this.editMode.equals(Decoration.FLIP_LEFTRIGHT)) {
				this.flipAround(false);
			}
			else if (this.editMode.equals(Decoration.ROTATE_COCKWISE)
					|| this.editMode.equals(Decoration.ROTATE_UNCOCKWISE)) {
				// Clockwise keeps the entered angle and anticlockwise negates it.
				boolean positive = true;
				String prompt = this.bundle.getString("button.rotateclockwise.angle");
				if (this.editMode.equals(Decoration.ROTATE_UNCOCKWISE)) {
					prompt = this.bundle.getString("button.rotateanticlockwise.angle");
					positive = false;
				}
				TextField angleField = new TextField();
				Dialog<Double> dialog = new Dialog<>();
				Label label = new Label(prompt);
				label.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
				dialog.setTitle(label);
				dialog.setContent(angleField);
				Button okButton = new Button(this.bundle.getString("button.rotate.start"));
				okButton.setOnAction((event) -> {
					// An empty or unparsable entry changes the prompt to an error and leaves the
					// dialog open; only a valid number closes it with a result.
					if (angleField.getText() == null || angleField.getText().trim().equals("")) {
						label.setText(bundle.getString("button.rotate.invalid"));
						dialog.setResult(null);
					}
					else {
						try {
							double angle = Double.parseDouble(angleField.getText());
							dialog.setResult(angle);
							dialog.hide();
						}
						catch (NumberFormatException exception) {
							label.setText(bundle.getString("button.rotate.invalid"));
							dialog.setResult(null);
						}
					}
				});
	            Button cancelButton = new Button(this.bundle.getString("dialog.export.cancelbutton"));
	            cancelButton.setOnAction((event) -> {
	                // A null result makes showAndWait return an empty Optional, so no rotation is
	                // added.
	                dialog.setResult(null);
	                dialog.hide();
	            });
	            dialog.getButtons().addAll(okButton, cancelButton);
	            dialog.setOnShown( (event) ->{ angleField.requestFocus();});
               Optional<Double> optional = dialog.showAndWait();

                if (optional.isPresent()) {
                	double angle = optional.get();

    				// The pivot is the anchor circle centre. When the node is already flipped, the
    				// pivot is mirrored through the same axis as flipAround, and the angle is
    				// negated once per flip. For example, 30 degrees clockwise under an up-down
    				// flip with originY 100 and centre y 130 gives pivot y 70 and angle -30; with
    				// both flips the sign returns to +30.
    				double centerX = anchorCircle.getCenterX();
    				double centerY = anchorCircle.getCenterY();
    				double signedAngle = positive ?
    						angle : -angle;
    				double newAngle = signedAngle;
    				double[] d = new double[] {centerX, centerY};
    				final Pair<Boolean,Boolean> flipPairr = AnimationDto.genReverse4MoveFlip(
    						getNode().getTransforms());
    				if (flipPairr.getKey()) {
    					newAngle = -newAngle;
    					Affine affine = new Affine(1, 0, 0.0001,
        						0, -1, originY.get() * 2);
    					double[] d2 = new double[2];
    					affine.transform2DPoints(d, 0, d2, 0, 1);
    					d = d2;
    				}
    				if(flipPairr.getValue()) {
    					// XOR
    					newAngle = -newAngle;
    					Affine affine = new Affine(-1, 0, originX.get() * 2,
						0, 1, 0.0001);
    					double[] d2 = new double[2];
    					affine.transform2DPoints(d, 0, d2, 0, 1);
    					d = d2;
    				}

    				// The rotation starts at angle 0 and is animated to newAngle over 0.1 s;
    				// ROTATE is sent only when that finishes, so listeners see the final angle.
    				final RotateTransform rotate = new RotateTransform(0, centerX,
    						centerY, signedAngle, d[0], d[1], flipPairr.getKey(), flipPairr.getValue());
    				getNode().getTransforms().add(rotate);
    				Timeline timeline = new Timeline(
    						new KeyFrame(
    								Duration.seconds(0.1),
    								new KeyValue(rotate.angleProperty(),
    										newAngle)));
    				timeline.setCycleCount(1);
    				timeline.setOnFinished((ActionEvent actionEvent) -> {
    					changeHandler.notifyChange(getId(), ChangeType.ROTATE);
    				});
    				timeline.play();
               }
			}
		} else {
			this.changeHandler.notifyChange(this.getId(), ChangeType.SIZE);
		}
	}

	/**
	 * Puts the anchor at origin plus node translate, then repeats for each enclosing shape, found
	 * as this shape's Group parent whose own parent is a DraggableShape, until no such parent
	 * exists.
	 */
	private void refreshCenter() {
		DraggableShape shape = this;
		while (true) {
			shape.anchorCircle.setCenterX(shape.originX.get()
					+ shape.getNode().translateXProperty().get());
			shape.anchorCircle.setCenterY(shape.originY.get()
					+ shape.getNode().translateYProperty().get());
			shape = (shape.getParent() != null && shape.getParent() instanceof Group 
					&& shape.getParent().getParent() != null 
					&& shape.getParent().getParent() instanceof DraggableShape) ?
					(DraggableShape)shape.getParent().getParent() : null;
			if (shape == null)
				return;
		}

	}
	
	/**
	 * Up-down maps y to 2*originY - y, so with originY 50 a point at y 20 goes to 80; left-right
	 * does the same on x about originX.
	 */
	private void flipAround(boolean updown) {
		Affine affine;
		if (updown)
			//以originY为轴上下翻转
			affine = new Affine(1, 0, 0.0001, 0, -1, this.originY.get() * 2);
		else
			// 以originX为轴左右翻转
			affine = new Affine(-1, 0, this.originX.get() * 2, 0, 1, 0.0001);
		getNode().getTransforms().add(affine);
		this.changeHandler.notifyChange(this.getId(), ChangeType.FLIP);		
	}

	@Override
	public final void bindAnchors(String sourceId, AnchorPosition sourceType,
			String targetId, AnchorPosition targetType) {
		this.changeHandler.bindAnchor(sourceId, sourceType, targetId,
				targetType);
	}

	protected Pair<Pair<List<KeyValue>,List<Transition>>, Animation> genBaseAnimation(DraggableObjectDto preDod,
			DraggableObjectDto dto, Duration time) {
		// Returns the layout and stroke-width key values and the colour transitions for the caller
		// to combine, plus the transform animation. Layout values are added only when the panel
		// position differs, and stroke width only when it differs.
		List<KeyValue> keyValueList = new ArrayList<>();
		List<Transition> transitionList = new ArrayList<>();
		if (dto.getPanelX() != this.getLayoutX()
				|| dto.getPanelY() != this.getLayoutY()) {
			keyValueList.add(new KeyValue(this.layoutXProperty(),
					dto.getPanelX()));
			keyValueList.add(new KeyValue(this.layoutYProperty(),
					dto.getPanelY()));
		}
		if (this.getNode() instanceof Shape) {
			final Shape shape = (Shape) this.getNode();
			if (shape.getStrokeWidth() != dto.getWidth()) {
				keyValueList.add(new KeyValue(shape.strokeWidthProperty(),
						dto.getWidth()));
			}
			// Colours are compared by their string form against the DTO paint; a transition is
			// built only when the current paint is a Color. It animates fill or stroke depending
			// on the stroked flag.
			if (!this.stroked
					&& shape.getFill() != null
					&& !shape.getFill().toString().equals(dto.getPaint())
					&& shape.getFill() instanceof Color) {
				FillTransition ftransition = new FillTransition(
						time, shape);
				ftransition.setFromValue((Color) shape.getFill());
				ftransition.setToValue(Color.valueOf(dto.getPaint()));
				ftransition.setCycleCount(1);
				transitionList.add(ftransition);
			}
			else if (this.stroked
					&& shape.getStroke() != null
					&& !shape.getStroke().toString().equals(dto.getPaint())
					&& shape.getStroke() instanceof Color) {
				StrokeTransition strokeTransition = new StrokeTransition(
						time, shape);
				strokeTransition.setFromValue((Color) shape.getStroke());
				strokeTransition.setToValue(Color.valueOf(dto.getPaint()));
				strokeTransition.setCycleCount(1);
				transitionList.add(strokeTransition);
			}
		}

		// The transform animation starts from the previous slide's saved centre, or from the
		// current origin when the object is new.
		MoveTo startMoveTo = this.createMoveTo(preDod);
		Animation animation = AnimationDto.genAnimation(this.getNode(), dto.getThisAnimations(), time,
				startMoveTo.getX(), startMoveTo.getY());
		return new Pair<Pair<List<KeyValue>,List<Transition>>, Animation>(new Pair<>(keyValueList, transitionList), animation);
	}

	protected MoveTo createMoveTo(DraggableObjectDto preDod) {
		if (preDod == null) {
			return new MoveTo(this.originX.get(), originY.get());			
		}
		else {
			return new MoveTo(preDod.getCenterMeX(), preDod.getCenterMeY());						
		}
	}

	// 用于退出页面的动画效果，默认FadeOut
	@Override
	public Animation createOutAnimation(Duration time) {
		// With no choice set, this is a fade from fully visible to invisible over the given time.
		if (this.outAnimation== null) {
			FadeTransition trans = new FadeTransition(time, getNode());
			trans.setFromValue(1);
			trans.setToValue(0);
			return trans;
		}
		else
			return this.outAnimation.createAnimation(this.getNode(), time, this.outDuration);
	}

	// 用于进入页面的动画效果，默认FadeIn
	@Override
	public Animation createInAnimation(Duration time) {
		if (this.inAnimation == null) {
			FadeTransition trans = new FadeTransition(time, getNode());
			trans.setFromValue(0);
			trans.setToValue(1);
			return trans;
		}
		else if (this.inAnimation.equals(InAnimation.SCRIBE)) {
			XYDto translate = AnimationDto.findTranslateDto(this
					.getNode().getTransforms());
			Animation animation;
			if ((animation = this.createScribeAnimation(time,
					translate)) != null)
				return animation;
			else {
				FadeTransition trans = new FadeTransition(time, getNode());
				trans.setFromValue(0);
				trans.setToValue(1);
				return trans;
			}
		}
		else
			return this.inAnimation.createAnimation(this.getNode(), time, this.inDuration);
	}

	protected Animation createScribeAnimation(Duration time, XYDto translate) {
		List<Path> scribePaths;
		// With no paths, the base class and any subclass that does not override scribePaths get a
		// plain fade-in.
		if ((scribePaths = this.scribePaths(translate)) == null || scribePaths.size() == 0) {
			FadeTransition trans = new FadeTransition(time,getNode());
			trans.setFromValue(0);
			trans.setToValue(1);
			return trans;
		}
		else {
			// 隐藏节点，改为在辅助画布上逐段描绘
			this.hideCanvasForScribe(translate);
			// One path uses the whole time. Several paths play one after another with equal
			// shares: three paths over 3 s give 1 s each. The helper canvas is reset on finish in
			// both cases.
			if (scribePaths.size() == 1) {
				Path scribePath= scribePaths.get(0);
				Animation ret = this.createPathScribe(scribePath, time, translate);
				ret.setOnFinished((e) -> this.resetCanvas());
				return ret;
			}
			List<Animation> scribes = new ArrayList<>();
			for (Path scribePath:scribePaths) {
				scribes.add(this.createPathScribe(scribePath, time.divide(scribePaths.size()), translate));
			}
			SequentialTransition st = new SequentialTransition(scribes.toArray(new Animation[0]));
			st.setOnFinished( (e) -> this.resetCanvas());
			return st;
		}
	}

	protected List<Path> scribePaths(XYDto translate) {
		return null;
	}

	private Animation createPathScribe(Path scribePath, Duration time, XYDto translate) {
		// A PathTransition moves the hand image along the path; the listener gets every time
		// change with the start point, translate and graphics context for drawing on the helper
		// canvas.
		Point2D startPos = this.startPoint();
		final GraphicsContext gc = this.helperCanvas.getGraphicsContext2D();
		PathTransition pathTransition = new PathTransition(time, scribePath, this.handImage);
		pathTransition.currentTimeProperty().addListener(new PathScribeListener(this, startPos, translate, gc));
		return pathTransition;
	}

	protected Point2D startPoint() {
		return new Point2D(0,0);
	}

	/**
	 * Plays each ordinary object's exit at zero length, then its entry over the slide duration;
	 * animation nodes only add their own move animations. Nothing is put in tobeDeleted here, so
	 * the finish handler only activates the slide.
	 */
	public static Animation animateReplace(SlidePane slide, AnchorPane TheCanvas, SlideDto dto, boolean playnow) {
		List<Node> tobeDeleted = new ArrayList<>();
		List<Animation> tlsDelete = new ArrayList<>();
		List<Animation> tlsAdd = new ArrayList<>();
		for (Node node : TheCanvas.getChildren()) {
			if (node instanceof Draggable) {
				Draggable dragObj = (Draggable) node;
				if (dragObj instanceof DraggableAnimationNode) {
					tlsAdd.addAll(dragObj.createMoveAnimations(null, null, null, 0));
				}
				else {
					tlsDelete.add(dragObj.createOutAnimation(Duration.seconds(0)));
					tlsAdd.add(dragObj.createInAnimation(Duration.seconds(dto.getThisDuration())));
				}
			}
		}
		// Null is returned only when the canvas has no Draggable children; with playnow the slide
		// is still activated.
		if (tlsDelete.size() <=0 && tlsAdd.size() <=0) {
			if (playnow)
				removeNodes(tobeDeleted, slide, TheCanvas, true);
			return null;
		}
		ParallelTransition ptDelete = null;
		if (tlsDelete.size() > 0) {
			ptDelete = new ParallelTransition(tlsDelete.toArray(new Animation[0]));
			ptDelete.setCycleCount(1);
			ptDelete.setAutoReverse(false);
			if (tlsAdd.size() <=0) {
				if (playnow) {
					ptDelete.setOnFinished((ActionEvent) -> removeNodes(tobeDeleted, slide, TheCanvas, true));
					ptDelete.play();
				}
				return ptDelete;
			}
		}
		ParallelTransition ptAdd = null;
		if (tlsAdd.size() > 0) {
			ptAdd= new ParallelTransition(tlsAdd.toArray(new Animation[0]));
			ptAdd.setCycleCount(1);
			ptAdd.setAutoReverse(false);
			if (tlsDelete.size() <=0) {
				if (playnow) {
					ptAdd.setOnFinished((ActionEvent) -> removeNodes(tobeDeleted, slide, TheCanvas, true));
					ptAdd.play();
				}
				return ptAdd;
			}
		}
		// Both groups exist, so all exits run together first and all entries together after.
		SequentialTransition st = new SequentialTransition(ptDelete, ptAdd);
		if (playnow) {
			st.setOnFinished((ActionEvent) -> removeNodes(tobeDeleted, slide, TheCanvas, true));
			st.play();		
		}
		return st;
	}

	public static Animation animateTransition(SlidePane slide, AnchorPane TheCanvas, SlideDto preDto, SlideDto dto,
			Timeline scrollTimeline, int subTimes, boolean playnow) {
		// 删除不存在的组件，生成起始位置不同的组件，生成终点位置不同的组件PARALLEL，两组先后完成SEQUENTIAL
		List<Animation> dls = new ArrayList<>();
		List<Animation> tls = new ArrayList<>();
		// The scroll timeline, when given, runs in parallel with the move and entry animations.
		if (scrollTimeline != null){
			tls.add(scrollTimeline);
		}
		// 删除这里不会立刻删除对象，所以存入待删除列表
		List<Node> tobeDeleted = new ArrayList<>();
		List<Node> tobeAdded = new ArrayList<>();

		// Objects are matched by id. One present in both slides moves from its previous state to
		// its new one. One missing from the new slide fades out over the previous slide's delete
		// duration and is queued for removal, since removing it now would cut off its exit
		// animation.
		for (Node node : TheCanvas.getChildren()) {
			if (node instanceof Draggable) {
				Draggable dragObj = (Draggable)node;
				boolean existes = false;
				for (DraggableObjectDto dod : dto.getChildren()) {
					if (dod.getId().equals(dragObj.getId())) {
						existes = true;
						DraggableObjectDto preDod = null;
						for (DraggableObjectDto d : preDto.getChildren()) {
							if (d.getId().equals(dragObj.getId())) {
								preDod = d;
								break;
							}
						}
						tls.addAll(dragObj.createMoveAnimations(preDod, dod, Duration.seconds(dto.getThisDuration()), subTimes));
						break;
					}
				}
				if (!existes) {
					dls.add(dragObj.createOutAnimation(Duration.seconds(preDto.getDeleteDuration())));
					tobeDeleted.add(node);
				}
			}
		}
		// Objects only in the new slide are built and added to the canvas at once through
		// buildNodeWithId, then animated in, or with their own moves for animation nodes. A child
		// that cannot be built is skipped.
		for (DraggableObjectDto dod : dto.getChildren()) {
			boolean existes = false;
			for (Node node : TheCanvas.getChildren()) {
				if (!(node instanceof Draggable))
					continue;
				Draggable dragObj = (Draggable)node;
				if (dod.getId().equals(dragObj.getId())) {
					existes = true;
					break;
				}
			}
			if (!existes) {
				Draggable newNode = buildNodeWithId(slide.getHandler(), TheCanvas, dod);
				if (newNode == null)
					continue;
				if (newNode instanceof DraggableAnimationNode){
					tls.addAll(newNode.createMoveAnimations(null, null, null, 0));
				}
				else
					tls.add(newNode.createInAnimation(Duration.seconds(dto.getThisDuration())));
				tobeAdded.add((Node)newNode);
			}
		}
		// With nothing to animate, a plain delay of the slide duration keeps the timing of a slide
		// step.
		if (tls.size() <= 0 && dls.size() <= 0) {
			DelayTransition none = new DelayTransition(Duration.seconds(dto.getThisDuration()));
			none.setCycleCount(1);
			none.setAutoReverse(false);
			if (playnow) {
				none.setOnFinished((ActionEvent) -> removeNodes(tobeDeleted, slide, TheCanvas, false));
				none.play();
			}
			return none;

		}
		else if (tls.size() > 0 && dls.size() == 0) {
			ParallelTransition pt = new ParallelTransition(tls.toArray(new Animation[0]));
			pt.setCycleCount(1);
			pt.setAutoReverse(false);
			if (playnow) {
				pt.setOnFinished((ActionEvent) -> removeNodes(tobeDeleted, slide, TheCanvas, false));
				pt.play();		
			}
			return pt;
		}
		else if (tls.size() == 0 && dls.size() > 0) {
			ParallelTransition pt = new ParallelTransition(dls.toArray(new Animation[0]));
			pt.setCycleCount(1);
			pt.setAutoReverse(false);
			if (playnow) {
				pt.setOnFinished((ActionEvent) -> removeNodes(tobeDeleted, slide, TheCanvas, false));
				pt.play();		
			}
			return pt;
		}
		// new 的对象与旧的动画有同时存在，因此令new的对象不可见，实现新旧间独立
		for (Node node: tobeAdded) {
			node.setVisible(false);
		}
		ParallelTransition ptDelete = new ParallelTransition(
				dls.toArray(new Animation[0])); 
		ptDelete.setOnFinished((ActionEvent) -> {
			for (Node node: tobeDeleted) 
				TheCanvas.getChildren().remove(node);
			tobeDeleted.clear();
			for (Node node: tobeAdded) 
				node.setVisible(true); 
		});
		ParallelTransition pt = new ParallelTransition(
				tls.toArray(new Animation[0]));
		SequentialTransition st = new SequentialTransition(ptDelete,
				pt);
		st.setCycleCount(1);
		st.setAutoReverse(false);
		if (playnow) {
			st.setOnFinished((ActionEvent) -> removeNodes(tobeDeleted, slide, TheCanvas, false));
			st.play();
		}
		return st;
	}

	/**
	 * first true activates the slide, as used by animateReplace; false deactivates it, as used by
	 * animateTransition.
	 */
	private static void removeNodes(List<Node> tobeDeleted, SlidePane slide, AnchorPane TheCanvas, boolean first) {
		for (Node node: tobeDeleted) 
			TheCanvas.getChildren().remove(node);
		if (first)
			slide.activate();
		else
			slide.deactivate();

	}

	protected final void saveTo(DraggableObjectDto dto) {
		dto.setId(this.getId());
		dto.setStroke(this.stroked ? 1 : 0);
		dto.setPaint(this.fillPaint.toString());
		dto.setStrokePaint(this.strokePaint.toString());
		dto.setWidth(this.strokeWidth);
		// The history count is the index where this slide's transforms begin, so it relies on
		// refresh having recorded one entry per leading transform. With 2 history entries and 5
		// transforms, entries 2 to 4 become the this-slide animations. When nothing was added
		// since the last refresh, the this-slide list in the DTO is left as it was.
		dto.setHisAnimations(this.historyAnimations);
		int historyCount;
		if ((historyCount = this.historyAnimations == null ? 0 : this.historyAnimations.size())
				< this.getNode().getTransforms().size())
			dto.setThisAnimations(AnimationDto.genDtos(
				this.getNode().getTransforms().subList(historyCount, this.getNode().getTransforms().size())));
		dto.setPanelX(this.getLayoutX());
		dto.setPanelY(this.getLayoutY());
		dto.setCenterMeX(this.originX.get());
		dto.setCenterMeY(this.originY.get());
		dto.setInAnmtType(this.inAnimation.name());
		dto.setOutAnmtType(this.outAnimation.name());
		dto.setInAnmtLen(this.inDuration);
		dto.setOutAnmtLen(this.outDuration);
	}

	protected final void restoreFrom(DraggableObjectDto dgo) {
		// Stroke is applied first, so strokePaint and the node stroke are set. For unstroked
		// objects setFill then resets the stroked flag and fill. Both pass change false so
		// rebuilding sends no notifications.
		this.setStroke(Paint.valueOf(dgo.getStrokePaint()), dgo.getWidth(), false);

		if (dgo.getStroke() != 1) {
			this.setFill(Paint.valueOf(dgo.getPaint()), dgo.getWidth(), false);
		}
		XYDto centerXYDto = dgo.findCenterXYDto();
		if (this.shouldRestoreCenter()) {
			this.anchorCircle.setCenterX(centerXYDto.getX());
			this.anchorCircle.setCenterY(centerXYDto.getY());
		}
		this.setLayoutX(dgo.getPanelX());
		this.setLayoutY(dgo.getPanelY());

		this.historyAnimations = dgo.getHisAnimations();
		// History transforms go first and this-slide ones after, keeping the order that saveTo
		// splits on.
		this.getNode().getTransforms().addAll(AnimationDto.genTransforms(dgo.getHisAnimations()));
		this.getNode().getTransforms().addAll(AnimationDto.genTransforms(dgo.getThisAnimations()));
		// A missing type falls back to the fade defaults. An unknown name makes valueOf throw
		// IllegalArgumentException; when that happens during createNode, the exception is printed
		// and the child is not built.
		this.inAnimation = dgo.getInAnmtType() == null ? InAnimation.FadeIn : InAnimation.valueOf(dgo.getInAnmtType());
		this.outAnimation = dgo.getOutAnmtType() == null ? OutAnimation.FadeOut : OutAnimation.valueOf(dgo.getOutAnmtType());
		this.inDuration = dgo.getInAnmtLen() == 0 ? 100 : dgo.getInAnmtLen();
		this.outDuration = dgo.getOutAnmtLen() == 0 ? 100 : dgo.getOutAnmtLen();
	}

	protected boolean shouldRestoreCenter() {
		return true;
	}

	public static void restoreNodes(SlideEditor handler,
			AnchorPane TheCanvas, SlideDto dto) {
		// The canvas is cleared and rebuilt. The id map also holds the children of compositions,
		// so bindings can reach shapes inside a group.
		Map<String, Draggable> id2Node = new HashMap<>();
		TheCanvas.getChildren().clear();
		for (DraggableObjectDto child : dto.getChildren()) {
			Draggable dgo;
			if ((dgo = buildNodeWithId(handler, TheCanvas, child)) != null) {
				id2Node.put(dgo.getId(), dgo);
				if (dgo instanceof DraggableComposition) {
					id2Node.putAll(((DraggableComposition) dgo).getChildrenById());
				}
			}
		}
		// A binding is restored only when both ends exist and the target exposes an anchor of the
		// saved type; any other binding is skipped.
		for (AnchorBindDto binding : handler.getAnchorBindings()) {
			Draggable source = id2Node.get(binding.getSourceId());
			Draggable target = id2Node.get(binding.getTargetId());
			BindableAnchor targetAnchor;
			if (source != null && target != null
					&& (targetAnchor = target.getAnchor(binding.getTargetType())) != null) {
				source.bindTo(binding.getSourceType(), targetAnchor);
			}
		}
	}

	private static Draggable buildNodeWithId(SlideEditor handler, AnchorPane TheCanvas,
			DraggableObjectDto child) {
		// Keeps the saved id, which slide transitions and anchor bindings need to match objects.
		Draggable node;
		if ((node = createNode(handler, TheCanvas, child)) != null) {
			((Node) node).setId(child.getId());
		}
		return node;
	}

	public static Draggable buildNode(SlideEditor handler, AnchorPane TheCanvas,
			DraggableObjectDto child) {
		// For newly inserted objects: placed at (10,10) and not given the DTO id here.
		Draggable node;
		if ((node = createNode(handler, TheCanvas, child)) != null) {
			node.moveTo(10, 10);
		}
		return node;
	}

	private static Draggable createNode(SlideEditor handler, AnchorPane TheCanvas,
			DraggableObjectDto child) {
		try {
			DraggableShape node = null;
			// Chooses the subclass by DTO type; an unknown type gives null. The new node gets the
			// shared scale and is added to the canvas before returning.
			if (child instanceof DraggableCompositionDto) {
				node = DraggableComposition
						.create(handler, (DraggableCompositionDto) child);

			} else if (child instanceof DraggableTextDto) {
				node = DraggableText.fromDto(handler, (DraggableTextDto) child);

			} else if (child instanceof DraggableEllipseDto) {
				node = EllipseShape.fromDto(handler, (DraggableEllipseDto) child);

			} else if (child instanceof DraggableFreeDrawDto) {
				node = FreeDrawObject
						.fromDto(handler, (DraggableFreeDrawDto) child);

			} else if (child instanceof DraggableLineDto) {
				node = DraggableLine.fromDto(handler, (DraggableLineDto) child);

			} else if (child instanceof DraggableRectangleDto) {
				node = DraggableRectangle
						.fromDto(handler, (DraggableRectangleDto) child);
			} else if (child instanceof DraggableImageDto) {
				node = DraggableImage.fromDto(handler, (DraggableImageDto) child);				
			} else if (child instanceof DraggableAnimationDto) {
				node = DraggableAnimationNode.create(handler, (DraggableAnimationDto) child);				
			}
			if (node == null)
				return null;
			node.setScale(DraggableShape.scale);
			TheCanvas.getChildren().add(node);
			return node;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the source point, not the target, when either coordinate is within 1 of the target:
	 * source (10,20) and target (10.5,99) give (10,20). Returns null when neither matches.
	 */
	protected final XYDto alignPoint(Point2D source, Double tx, Double ty) {
		double sx = source.getX();
		double sy = source.getY();
		double x = tx, y = ty;
		if (isNear(sx, x)) {
			return new XYDto(sx, sy);
		}
		if (isNear(sy, y)) {
			return new XYDto(sx, sy);
		}
		return null;
	}

	protected static boolean isNear(double a, double b) {
		// Strict test: values exactly 1.0 apart are not near.
		if (Math.abs(a - b) < 1.0)
			return true;
		return false;
	}

	protected final Duration scaleDuration(Duration time, int subTimes) {
		// Inside a Group, as in a composition, the time is divided by subTimes, so 2 s with
		// subTimes 4 becomes 0.5 s; at top level it is unchanged.
		if (this.getParent() != null && this.getParent() instanceof Group)
			return time.divide(subTimes);
		return time;	
	}

	protected final int scaleCount(int subTimes) {
		// Pairs with scaleDuration: grouped shapes repeat subTimes times, others run once.
		if (this.getParent() != null && this.getParent() instanceof Group)
			return subTimes;
		return 1;	
	}
}
