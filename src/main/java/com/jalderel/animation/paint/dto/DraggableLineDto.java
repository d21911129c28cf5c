/*
 * A saved straight line, placed entirely by the start and end points it inherits.
 */
package com.jalderel.animation.paint.dto;

public class DraggableLineDto extends DraggableStartEndDto {

	public DraggableLineDto() {
	}

	public DraggableLineDto(double startX, double startY, double endX,
			double endY) {
		super(startX, startY, endX, endY);
	}
}
