/*
 * One slide: its objects in order, timing values, an optional voice file name, view values, a
 * background color, and scale and translate values. Field initializers set the defaults, so a
 * property missing from the saved JSON keeps its default.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// 一页幻灯片
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlideDto {
	/**
	 * Starts as an empty list, but setChildren accepts null, and MicroPaintDto's search skips a
	 * null list.
	 */
	private List<DraggableObjectDto> children = new ArrayList<>();
	/**
	 * The raw value as saved. Readers that need a usable length should call getThisDuration.
	 */
	private double duration;
	private double deleteDuration;
	private String voiceFileName;
	/**
	 * vvalue and hvalue both default to 0.5 when absent from the file.
	 */
	private double vvalue = 0.5;
	private double hvalue = 0.5;
	private int subAnimationTimes = 1;
	/**
	 * The default is the string transparent, not null.
	 */
	private String backgroundColor = "transparent";
	/**
	 * Scale defaults to 1.0 on both axes and translate to 0, so an old file without these
	 * properties gets an unscaled, unshifted view.
	 */
	private double scaleX = 1.0;
	private double scaleY = 1.0;
	private double translateX;
	private double translateY;

	public SlideDto() {
	}

	// 本页移动动画的秒数，未设置时为 2 秒
	@JsonIgnore
	public double getThisDuration() {
		// Any value of 0 or below counts as unset, so 0 and -1 both give 2.0 while 3.5 passes
		// through. The method is excluded from JSON, so the default is never written back.
		return duration > 0 ? duration : 2.0;
	}

	public List<DraggableObjectDto> getChildren() {
		return children;
	}

	public void setChildren(List<DraggableObjectDto> children) {
		this.children = children;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public double getDeleteDuration() {
		return deleteDuration;
	}

	public void setDeleteDuration(double deleteDuration) {
		this.deleteDuration = deleteDuration;
	}

	public String getVoiceFileName() {
		return voiceFileName;
	}

	public void setVoiceFileName(String voiceFileName) {
		this.voiceFileName = voiceFileName;
	}

	public double getVvalue() {
		return vvalue;
	}

	public void setVvalue(double vvalue) {
		this.vvalue = vvalue;
	}

	public double getHvalue() {
		return hvalue;
	}

	public void setHvalue(double hvalue) {
		this.hvalue = hvalue;
	}

	public int getSubAnimationTimes() {
		return subAnimationTimes;
	}

	public void setSubAnimationTimes(int subAnimationTimes) {
		this.subAnimationTimes = subAnimationTimes;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public double getScaleX() {
		return scaleX;
	}

	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public void setScaleY(double scaleY) {
		this.scaleY = scaleY;
	}

	public double getTranslateX() {
		return translateX;
	}

	public void setTranslateX(double translateX) {
		this.translateX = translateX;
	}

	public double getTranslateY() {
		return translateY;
	}

	public void setTranslateY(double translateY) {
		this.translateY = translateY;
	}
}
