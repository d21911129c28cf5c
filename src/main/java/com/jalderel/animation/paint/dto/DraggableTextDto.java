/*
 * A saved text object: an anchor point, the text, the font name and a list of outline path points,
 * on top of the common object state. The anchor point also has property getters, which are left
 * out of JSON. recovery copies all five fields whenever pre is any text DTO, with the path list
 * shared by reference.
 */
package com.jalderel.animation.paint.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.animation.PathPoint;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class DraggableTextDto extends DraggableObjectDto {
	private double startX;
	private double startY;
	private String txt;
	private String fontName;
	private List<PathPoint> dots;

	public DraggableTextDto() {
	}

	public DraggableTextDto(double startX, double startY, String txt,
			String fontName) {
		this.startX = startX;
		this.startY = startY;
		this.txt = txt;
		this.fontName = fontName;
	}

	@Override
	public void recovery(DraggableObjectDto pre) {
		super.recovery(pre);
		// The dots list becomes shared with pre, so changing its elements affects both DTOs. When
		// pre is not text, only the base fields are restored.
		if (pre instanceof DraggableTextDto) {
			DraggableTextDto dto = (DraggableTextDto) pre;
			startX = dto.startX;
			startY = dto.startY;
			txt = dto.txt;
			fontName = dto.fontName;
			dots = dto.dots;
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

	/**
	 * Returns a new property holding startX at the time of the call. Setting or binding it later
	 * never writes back to startX.
	 */
	@JsonIgnore
	public DoubleProperty getStartXProperty() {
		return new SimpleDoubleProperty(startX);
	}

	@JsonIgnore
	public DoubleProperty getStartYProperty() {
		return new SimpleDoubleProperty(startY);
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public List<PathPoint> getDots() {
		return dots;
	}

	public void setDots(List<PathPoint> dots) {
		this.dots = dots;
	}
}
