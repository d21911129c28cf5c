/*
 * A saved freehand stroke: the common object state plus its point list, which recovery takes by
 * reference from pre when pre is also a freehand drawing.
 */
package com.jalderel.animation.paint.dto;

import java.util.List;

public class DraggableFreeDrawDto extends DraggableObjectDto {
	private List<XYDto> dots;

	public DraggableFreeDrawDto() {
	}

	public DraggableFreeDrawDto(List<XYDto> dots) {
		this.dots = dots;
	}

	@Override
	public void recovery(DraggableObjectDto pre) {
		super.recovery(pre);
		if (pre instanceof DraggableFreeDrawDto) {
			dots = ((DraggableFreeDrawDto) pre).dots;
		}
	}

	public List<XYDto> getDots() {
		return dots;
	}

	public void setDots(List<XYDto> dots) {
		this.dots = dots;
	}
}
