/*
 * The root of a saved document: ordered slides, a set of anchor bindings and a background music
 * name, all filled by Jackson with unknown fields skipped. calculateStartVH and deStandardize each
 * collect every DraggableAnimationDto reachable from the slides and forward the call to each one
 * in the order found. The search goes down through compositions and through each animation's own
 * slides.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// 保存的 .ffxml 文件内容
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicroPaintDto {
	private List<SlideDto> slides = new ArrayList<>();
	/**
	 * A set, so AnchorBindDto equality drops exact duplicate bindings. setBindings replaces null
	 * with an empty set.
	 */
	private Set<AnchorBindDto> bindings = new HashSet<>();
	private String backgroundMusic;

	public MicroPaintDto() {
	}

	public MicroPaintDto(List<SlideDto> slides) {
		this.slides = slides;
	}

	public void calculateStartVH() {
		for (DraggableAnimationDto dto : findAnimations(slides, new ArrayList<>())) {
			dto.calculateStartVH();
		}
	}

	public void deStandardize() {
		for (DraggableAnimationDto dto : findAnimations(slides, new ArrayList<>())) {
			dto.deStandardize();
		}
	}

	// 所有页中（含组合和嵌套子动画里）的子动画
	private static List<DraggableAnimationDto> findAnimations(List<SlideDto> slides,
			List<DraggableAnimationDto> found) {
		// A null slide list adds nothing, so a document without slides does nothing.
		if (slides != null) {
			for (SlideDto slide : slides) {
				findAnimationsIn(slide.getChildren(), found);
			}
		}
		return found;
	}

	private static void findAnimationsIn(List<DraggableObjectDto> children,
			List<DraggableAnimationDto> found) {
		if (children == null)
			return;
		for (DraggableObjectDto child : children) {
			// Compositions are only searched, never collected themselves.
			if (child instanceof DraggableCompositionDto) {
				findAnimationsIn(((DraggableCompositionDto) child).getChildren(), found);
			} else if (child instanceof DraggableAnimationDto) {
				found.add((DraggableAnimationDto) child);
				// An animation is added before its own slides are searched, so outer ones come
				// first. Example: a slide holding animation A, whose slide holds B, yields [A, B].
				findAnimations(((DraggableAnimationDto) child).getSlides(), found);
			}
		}
	}

	public List<SlideDto> getSlides() {
		return slides;
	}

	public void setSlides(List<SlideDto> slides) {
		this.slides = slides;
	}

	public Set<AnchorBindDto> getBindings() {
		return bindings;
	}

	public void setBindings(Set<AnchorBindDto> bindings) {
		this.bindings = bindings == null ? new HashSet<>() : bindings;
	}

	public String getBackgroundMusic() {
		return backgroundMusic;
	}

	public void setBackgroundMusic(String backgroundMusic) {
		this.backgroundMusic = backgroundMusic;
	}
}
