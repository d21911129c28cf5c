/*
 * Adds a start point and an end point to the common object state, for line, rectangle and image
 * DTOs. The four property getters are kept out of JSON. recovery copies the points only between
 * objects of the same runtime class.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

// 由起点和终点确定位置的对象；属性每次新建，节点绑定它们不会牵连 DTO
public abstract class DraggableStartEndDto extends DraggableObjectDto {
	private double startX;
	private double startY;
	private double endX;
	private double endY;

	public DraggableStartEndDto() {
	}

	public DraggableStartEndDto(double startX, double startY, double endX,
			double endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	@Override
	public void recovery(DraggableObjectDto pre) {
		super.recovery(pre);
		// This is an exact class match, not instanceof. A rectangle recovering from a line keeps
		// its own points, and an image takes points only from another image.
		if (pre.getClass() == getClass()) {
			DraggableStartEndDto dto = (DraggableStartEndDto) pre;
			startX = dto.startX;
			startY = dto.startY;
			endX = dto.endX;
			endY = dto.endY;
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

	public double getEndX() {
		return endX;
	}

	public void setEndX(double endX) {
		this.endX = endX;
	}

	public double getEndY() {
		return endY;
	}

	public void setEndY(double endY) {
		this.endY = endY;
	}

	/**
	 * Each call returns a separate property, so a listener must be attached to the instance
	 * actually bound. A second call does not see it.
	 */
	@JsonIgnore
	public DoubleProperty getStartXProperty() {
		return new SimpleDoubleProperty(startX);
	}

	@JsonIgnore
	public DoubleProperty getStartYProperty() {
		return new SimpleDoubleProperty(startY);
	}

	@JsonIgnore
	public DoubleProperty getEndXProperty() {
		return new SimpleDoubleProperty(endX);
	}

	@JsonIgnore
	public DoubleProperty getEndYProperty() {
		return new SimpleDoubleProperty(endY);
	}
}
