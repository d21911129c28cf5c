package com.jalderel.animation.slide;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;
import java.util.Stack;

// undo history of a slide
final class C2Closure extends Stack<List<DraggableObjectDto>> {

	C2Closure(SlidePane owner) {
	}
}
