/*
 * A draggable handle circle of radius 10, with a translucent fill and a solid outline, that moves
 * on behalf of its owner. It copies the owner node's later transform changes so it stays lined up
 * with the node, and it switches the scene cursor between hand, move and default. While dragging
 * it passes scene coordinates to the owner's dragTo and moves only if that call returns true and
 * the circle fits inside the canvas. On release it drags once more to the final point and calls
 * onPivotChanged(true); a primary double-click opens the owner's options dialog.
 */
package anchors;

import com.jalderel.animation.views.PrimaryPresenter;

import app.canvas.AnchorEditor;
import app.crop.DraggableShape;

import javafx.collections.ListChangeListener;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Transform;

/**
 * A circle which can be dragged around within the canvas on behalf of its owner.
 *
 */
public final class AnchorCircle extends Circle
{
	private final AnchorEditor owner;
	
	/**
	 * Construct a circle with a certain radius, at a specified location.
	 *
	 * @param owner owner
	 * @param color color of circle
	 * @param x     x
	 * @param y     y
	 */
	public AnchorCircle(DraggableShape owner, Color color, double x, double y)
	{
		super(x, y, 10);
		this.owner = owner;
		
		setFill(color.deriveColor(1, 1, 1, 0.5));
		setStroke(color);
		setStrokeWidth(2);
		setStrokeType(StrokeType.OUTSIDE);
		
		// When the node moves, so does the handles
		owner.getNode().getTransforms().addListener((ListChangeListener<? super Transform>) change -> {
			while (change.next())
			{
				if (change.wasAdded())
				{
					// Only changes made after construction are mirrored; transforms already on the
					// node when the circle is built are not copied.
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
		setOnMousePressed((MouseEvent mouseEvent) ->
		                  {
			                  getScene().setCursor(Cursor.MOVE);
			                  mouseEvent.consume();
		                  });
		setOnMouseReleased((MouseEvent mouseEvent) ->
		                   {
			                   getScene().setCursor(Cursor.HAND);
			                   // This final dragTo runs without the canvas bounds check, so the
			                   // owner sees the true release point.
			                   this.owner.dragTo(mouseEvent.getSceneX(), mouseEvent.getSceneY());
			                   this.owner.onPivotChanged(true);
			                   mouseEvent.consume();
		                   });
		setOnMouseDragged((MouseEvent mouseEvent) ->
		                  {
			                  // Local X is used with no grab offset, so the center jumps under the
			                  // pointer.
			                  final double newX = mouseEvent.getX();
			                  // The whole circle must lie strictly inside the canvas preferred
			                  // size, e.g. radius 10 and width 500 allow a center X only between
			                  // 10 and 490, both excluded.
			                  if (newX - getRadius() > 0 && newX + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefWidth())
			                  {
				                  final double newY = mouseEvent.getY();
				                  if (newY - getRadius() > 0 && newY + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefHeight())
				                  {
					                  // The owner gets scene coordinates; the circle moves only
					                  // when the owner accepts the drag.
					                  if (this.owner
							                  .dragTo(mouseEvent.getSceneX(), mouseEvent.getSceneY()))
					                  {
						                  setCenterX(newX);
						                  setCenterY(newY);
					                  }
				                  }
			                  }
			                  mouseEvent.consume();
		                  });
		
		
		setOnMouseEntered((MouseEvent mouseEvent) ->
		                  {
			                  // While the primary button is down the cursor is left alone, so a
			                  // drag that leaves the circle keeps the move cursor.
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
					                  this.owner.showOptionsDialog();
					                  event.consume();
				                  }
			                  }
		                  });
	}
}
