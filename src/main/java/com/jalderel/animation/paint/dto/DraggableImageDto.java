/*
 * A saved image object: the inherited start and end points, plus an image url and a list of traced
 * outline points that the five-argument constructor leaves null.
 */
package com.jalderel.animation.paint.dto;

import java.util.List;

import app.animation.DotPoint;

public class DraggableImageDto extends DraggableStartEndDto {
	private String url;
	private List<DotPoint> dots;

	public DraggableImageDto() {
	}

	public DraggableImageDto(double startX, double startY, double endX,
			double endY, String url) {
		super(startX, startY, endX, endY);
		this.url = url;
	}

	@Override
	public void recovery(DraggableObjectDto pre) {
		super.recovery(pre);
		// url and dots are copied, dots by reference, only when pre is an image. The start and end
		// points come from the parent class, which requires exactly the same class.
		if (pre instanceof DraggableImageDto) {
			url = ((DraggableImageDto) pre).url;
			dots = ((DraggableImageDto) pre).dots;
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<DotPoint> getDots() {
		return dots;
	}

	public void setDots(List<DotPoint> dots) {
		this.dots = dots;
	}
}
