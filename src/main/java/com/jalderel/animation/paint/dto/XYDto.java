/*
 * A plain x/y pair of doubles that Jackson reads while skipping unknown properties; canvasScale
 * also returns its scale pair in one.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class XYDto {
	private double x;
	private double y;

	public XYDto() {
	}

	public XYDto(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
