/*
 * The saved state of a group: an origin point and its list of child object DTOs, on top of the
 * common object state. MicroPaintDto searches these children recursively for nested animations.
 */
package com.jalderel.animation.paint.dto;

import java.util.List;

public class DraggableCompositionDto extends DraggableObjectDto {
	private double startX;
	private double startY;
	private List<DraggableObjectDto> children;

	public DraggableCompositionDto() {
	}

	public DraggableCompositionDto(double startX, double startY,
			List<DraggableObjectDto> children) {
		this.startX = startX;
		this.startY = startY;
		this.children = children;
	}

	@Override
	public void recovery(DraggableObjectDto pre) {
		super.recovery(pre);
		// The origin and the children list reference are taken only when pre is also a
		// composition, so both DTOs then share one list. Otherwise only the base fields are
		// restored.
		if (pre instanceof DraggableCompositionDto) {
			DraggableCompositionDto dto = (DraggableCompositionDto) pre;
			startX = dto.startX;
			startY = dto.startY;
			children = dto.children;
		}
	}

	public double getStartX() {
		return startX;
	}

	public void setStartX(double startX) {
		this.startX = startX;
	}

	public double getStartY() {
		return startY;
	}

	public void setStartY(double startY) {
		this.startY = startY;
	}

	public List<DraggableObjectDto> getChildren() {
		return children;
	}

	public void setChildren(List<DraggableObjectDto> children) {
		this.children = children;
	}
}
