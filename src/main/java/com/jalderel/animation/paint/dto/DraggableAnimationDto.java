/*
 * Holds an animation embedded as one draggable object: its own slide list, a display scale, a
 * starting scroll position and durations. gen builds it from a MicroPaintDto's slides and sets all
 * three durations to their summed length. calculateStartVH and deStandardize move the first
 * slide's scroll values to and from startVvalue/startHvalue. adjustScale must run before setScale,
 * because it reads the old scale.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

// 嵌入的子动画
public class DraggableAnimationDto extends DraggableStartEndDto {
	private List<SlideDto> slides = new ArrayList<>();
	private double scale = 1.0;
	private double startVvalue;
	private double startHvalue;
	private double thisDuration;
	private double duration;
	private double totalDuration;

	public DraggableAnimationDto() {
	}

	public DraggableAnimationDto(double startX, double startY, double endX,
			double endY) {
		super(startX, startY, endX, endY);
	}

	public static DraggableAnimationDto gen(double sx, double sy, double ex,
			double ey, MicroPaintDto src) {
		DraggableAnimationDto dto = new DraggableAnimationDto(sx, sy, ex, ey);
		dto.slides = src.getSlides();
		double total = 0;
		for (SlideDto slide : dto.slides) {
			// Each slide counts its exit time plus its own time: slides of (1 + 3) and (0.5 + 2)
			// give 6.5.
			total += slide.getDeleteDuration() + slide.getThisDuration();
		}
		dto.thisDuration = total;
		dto.duration = total;
		dto.totalDuration = total;
		dto.calculateStartVH();
		return dto;
	}

	@Override
	public void recovery(DraggableObjectDto pre) {
		// The superclass handles its own fields first; the fields below are copied only when pre
		// is also an embedded animation.
		super.recovery(pre);
		if (pre instanceof DraggableAnimationDto) {
			DraggableAnimationDto dto = (DraggableAnimationDto) pre;
			// Assigns the same list object, so both DTOs then share one slide list.
			slides = dto.slides;
			scale = dto.scale;
			startVvalue = dto.startVvalue;
			startHvalue = dto.startHvalue;
			thisDuration = dto.thisDuration;
			duration = dto.duration;
			totalDuration = dto.totalDuration;
		}
	}

	// 起始滚动位置取第一页的滚动位置
	public void calculateStartVH() {
		// With no slides there is no reference page, and the start values stay as they were.
		if (slides == null || slides.isEmpty())
			return;
		startVvalue = slides.get(0).getVvalue();
		startHvalue = slides.get(0).getHvalue();
	}

	// 平移所有页的滚动位置，使第一页对齐起始滚动位置
	public void deStandardize() {
		if (slides == null || slides.isEmpty())
			return;
		// Example: startVvalue 0.5 and a first page at 0.3 give dv 0.2, so a page at 0.9 would
		// reach 1.1 and is clamped to 1, the top of the 0..1 scroll range.
		double dv = startVvalue - slides.get(0).getVvalue();
		double dh = startHvalue - slides.get(0).getHvalue();
		for (SlideDto slide : slides) {
			slide.setVvalue(Math.min(1, Math.max(0, slide.getVvalue() + dv)));
			slide.setHvalue(Math.min(1, Math.max(0, slide.getHvalue() + dh)));
		}
	}

	// 缩放比例 s 对应的画布缩放，保持第一页的纵横比
	public XYDto canvasScale(double s) {
		double aspect = 1;
		if (slides != null && !slides.isEmpty() && slides.get(0).getScaleX() != 0)
			aspect = slides.get(0).getScaleY() / slides.get(0).getScaleX();
		return new XYDto(s, s * aspect);
	}

	// 在 setScale 之前调用：各页的画布缩放随新比例一起缩放
	public void adjustScale(double newScale) {
		// A zero target would collapse every page's scale, so it is ignored; a stored scale of 0
		// is read as 1.
		if (newScale == 0 || slides == null)
			return;
		// Example: stored scale 2 and newScale 3 give factor 1.5, so a page scaleX of 4 becomes 6.
		double factor = newScale / (scale == 0 ? 1 : scale);
		for (SlideDto slide : slides) {
			slide.setScaleX(slide.getScaleX() * factor);
			slide.setScaleY(slide.getScaleY() * factor);
		}
	}

	public List<SlideDto> getSlides() {
		return slides;
	}

	public void setSlides(List<SlideDto> slides) {
		this.slides = slides;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getStartVvalue() {
		return startVvalue;
	}

	public void setStartVvalue(double startVvalue) {
		this.startVvalue = startVvalue;
	}

	public double getStartHvalue() {
		return startHvalue;
	}

	public void setStartHvalue(double startHvalue) {
		this.startHvalue = startHvalue;
	}

	public double getThisDuration() {
		return thisDuration;
	}

	public void setThisDuration(double thisDuration) {
		this.thisDuration = thisDuration;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public double getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(double totalDuration) {
		this.totalDuration = totalDuration;
	}
}
