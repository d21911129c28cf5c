package com.jalderel.animation.slide;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;
import java.util.Stack;

// redo history of a slide
final class C2Closure2 extends Stack<List<DraggableObjectDto>> {

	C2Closure2(SlidePane owner) {
	}
}
