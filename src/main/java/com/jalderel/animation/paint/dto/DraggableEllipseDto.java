/*
 * Stores an ellipse object's centre and two radii; recovery restores them from an earlier state
 * after the superclass restores its own part.
 */
package com.jalderel.animation.paint.dto;

public class DraggableEllipseDto extends DraggableObjectDto {
	private double centerX;
	private double centerY;
	private double radiusX;
	private double radiusY;

	/**
	 * The empty constructor lets the object be created first and filled through the setters.
	 */
	public DraggableEllipseDto() {
	}

	public DraggableEllipseDto(double centerX, double centerY, double radiusX,
			double radiusY) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	@Override
	public void recovery(DraggableObjectDto pre) {
		super.recovery(pre);
		// Geometry is copied only from another ellipse state; any other kind of pre leaves the
		// centre and radii unchanged.
		if (pre instanceof DraggableEllipseDto) {
			DraggableEllipseDto dto = (DraggableEllipseDto) pre;
			centerX = dto.centerX;
			centerY = dto.centerY;
			radiusX = dto.radiusX;
			radiusY = dto.radiusY;
		}
	}

	public double getCenterX() {
		return centerX;
	}

	public void setCenterX(double centerX) {
		this.centerX = centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	public void setCenterY(double centerY) {
		this.centerY = centerY;
	}

	public double getRadiusX() {
		return radiusX;
	}

	public void setRadiusX(double radiusX) {
		this.radiusX = radiusX;
	}

	public double getRadiusY() {
		return radiusY;
	}

	public void setRadiusY(double radiusY) {
		this.radiusY = radiusY;
	}
}
