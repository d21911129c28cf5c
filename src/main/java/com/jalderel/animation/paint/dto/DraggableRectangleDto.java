/*
 * A saved rectangle, placed only by the two corner points it inherits as start and end.
 */
package com.jalderel.animation.paint.dto;

public class DraggableRectangleDto extends DraggableStartEndDto {

	public DraggableRectangleDto() {
	}

	public DraggableRectangleDto(double startX, double startY, double endX,
			double endY) {
		super(startX, startY, endX, endY);
	}
}
