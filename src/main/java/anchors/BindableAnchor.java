/*
 * A handle circle whose center drives two given coordinate properties, and which can be joined to
 * a handle of another shape. It copies the owner node's later transform changes, clamps drags to
 * the canvas and keeps the grab offset, and on each drag step asks the owner's alignAnchor for a
 * nearby handle. When that handle belongs to a different owner, the stick option is on, this
 * center is not bound and both centers lie within 5 pixels, the user is asked to confirm. Two
 * free-draw owners are then merged; any other pair has its centers bound both ways and recorded
 * through bindAnchors. Release calls onPivotChanged(false) and a double-click reports the
 * selection.
 */
package anchors;

import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Alert;

import app.canvas.AnchorEditor;
import app.crop.DraggableShape;
import app.crop.FreeDrawObject;
import locale.AppResources;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Cursor;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Transform;

/**
 * A circle which can be bonded to another {@link BindableAnchor} and can be dragged around to join other {@link
 * BindableAnchor anchors}.
 *
 */
public final class BindableAnchor extends Circle
{
	private final AnchorEditor owner;
	private final AnchorPosition type;
	
	private ResourceBundle resources = AppResources.getBundle();
	
	/**
	 * Construct a circle with a certain radius, at a specified location.
	 *
	 * @param type wherein on this owner
	 * @param owner owner
	 * @param color color of circle
	 * @param x x
	 * @param y y
	 */
	public BindableAnchor(AnchorPosition type, DraggableShape owner, Color color,
	                      DoubleProperty x, DoubleProperty y)
	{
		// The start position comes from the properties before they are bound to this center below.
		super(x.get(), y.get(), 10);
		this.owner = owner;
		this.type = type;
		
		setFill(color.deriveColor(1, 1, 1, 0.5));
		setStroke(color);
		setStrokeWidth(2);
		setStrokeType(StrokeType.OUTSIDE);
		
		// The given coordinates follow the center of this circle.
		x.bind(centerXProperty());
		y.bind(centerYProperty());
		
		// When the node moves, so does the handles
		owner.getNode().getTransforms().addListener((ListChangeListener<? super Transform>) change -> {
			while (change.next())
			{
				if (change.wasAdded())
				{
					getTransforms().addAll(change.getAddedSubList());
				}
				if (change.wasRemoved())
				{
					getTransforms().removeAll(change.getRemoved());
				}
			}
		});
		
		/*
		 * Mouse Events for Dragging
		 */
		final class DragDelta
		{
			/**
			 * A local holder lets the lambdas update the offsets through an effectively final
			 * reference.
			 */
			double offsetX;
			double offsetY;
		}
		
		final DragDelta dragDelta = new DragDelta();
		
		setOnMousePressed((MouseEvent mouseEvent) ->
		{
			// record a delta distance for the drag and drop operation.
			dragDelta.offsetX = getCenterX() - mouseEvent.getX();
			dragDelta.offsetY = getCenterY() - mouseEvent.getY();
			getScene().setCursor(Cursor.MOVE);
			mouseEvent.consume();
		});
		setOnMouseReleased((MouseEvent mouseEvent) ->
		                   {
			                   getScene().setCursor(Cursor.HAND);
			                   this.owner.onPivotChanged(false);
			                   mouseEvent.consume();
		                   });
		setOnMouseDragged((MouseEvent mouseEvent) ->
		                  {
			                  final double newX = mouseEvent.getX() + dragDelta.offsetX;
			                  if (newX - getRadius() > 0 && newX + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefWidth())
			                  {
				                  final double newY = mouseEvent.getY() + dragDelta.offsetY;
				                  if (newY - getRadius() > 0 && newY + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefHeight())
				                  {
					                  setCenterX(newX);
					                  setCenterY(newY);
					
					                  final BindableAnchor anchor;
					                  // A null result or a handle of the same owner skips joining,
					                  // but the move above has already happened.
					                  if (
							                  (anchor =
							                          this.owner.alignAnchor(this, newX, newY,
							                                             mouseEvent.getSceneX(), mouseEvent.getSceneY())) != null && anchor.owner != this.owner
							                          )
					                  {
						                  // Returning here also skips the consume at the end of
						                  // the handler.
						                  if (!PrimaryPresenter.PRIMARY_PRESENTER.getStickOption())
							                  return;
						
						                  if (this.centerXProperty().isBound())
						                  {
							                  return;
						                  }
						                  // Let originator bind to the other anchor.
						                  if (Math.abs(getCenterX() - anchor.getCenterX()) < 5 && Math.abs(
								                  getCenterY() - anchor.getCenterY()) < 5)
						                  {
							                  final Optional<ButtonType> rs;
							                  // The dialog blocks until it closes; only an OK
							                  // answer goes on to join.
							                  if ((rs =
									                  new Alert(AlertType.CONFIRMATION,
									                            resources.getString("anchor.bind.tip"))
											                  .showAndWait()).isPresent() && rs.get().equals(ButtonType.OK))
							                  {
								                  if (this.owner instanceof FreeDrawObject && anchor.owner instanceof FreeDrawObject)
								                  {
									                  //merging
									                  ((FreeDrawObject) this.owner).joinWith((FreeDrawObject) anchor.owner,
									                                                    this, anchor);
								                  }
								                  else
								                  {
									                  // Binding both ways sets the other handle's center
									                  // to this center's value, so it snaps onto this one.
									                  anchor.centerXProperty().bindBidirectional(this.centerXProperty());
									                  anchor.centerYProperty().bindBidirectional(this.centerYProperty());
									                  // The link is recorded by the two owner ids and the
									                  // two anchor positions.
									                  this.owner.bindAnchors(this.owner.getId(), type, anchor.owner.getId(), anchor.type);
								                  }
							                  }
						                  }
					                  }
				                  }
			                  }
			                  mouseEvent.consume();
		                  });
		
		
		setOnMouseEntered((MouseEvent mouseEvent) ->
		                  {
			                  if (!mouseEvent.isPrimaryButtonDown())
			                  {
				                  getScene().setCursor(Cursor.HAND);
				                  mouseEvent.consume();
			                  }
		                  });
		setOnMouseExited((MouseEvent mouseEvent) ->
		                 {
			                 if (!mouseEvent.isPrimaryButtonDown())
			                 {
				                 getScene().setCursor(Cursor.DEFAULT);
				                 mouseEvent.consume();
			                 }
		                 });
		setOnMouseClicked(event ->
		                  {
			                  if (event.getButton().equals(MouseButton.PRIMARY))
			                  {
				                  if (event.getClickCount() >= 2)
				                  {
					                  // A primary double-click hands this handle to the owner as
					                  // the selected one.
					                  this.owner.onAnchorSelected(this);
					                  event.consume();
				                  }
			                  }
		                  });
	}
	
	/**
	 * Joins centers the same way as a confirmed drag but without the dialog or the bindAnchors
	 * record; the passed handle takes this center's value.
	 */
	public final void bindCenter(BindableAnchor anchor)
	{
		anchor.centerXProperty().bindBidirectional(this.centerXProperty());
		anchor.centerYProperty().bindBidirectional(this.centerYProperty());
	}
}
