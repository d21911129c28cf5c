/*
 * The base class for every canvas object saved to file. It holds an id, stroke and fill settings,
 * a panel position, a local center, entry and exit animation types and lengths, and two transform
 * lists: one inherited from earlier slides and one added on this slide. Jackson chooses the
 * concrete subclass from a type property naming it. findCenterXYDto gives the pivot to use next.
 * recovery turns a previous slide's object into this slide's starting state and folds its
 * transforms into the inherited list.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

// 画布上对象的公共状态
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = DraggableRectangleDto.class, name = "DraggableRectangleDto"),
		@JsonSubTypes.Type(value = DraggableLineDto.class, name = "DraggableLineDto"),
		@JsonSubTypes.Type(value = DraggableEllipseDto.class, name = "DraggableEllipseDto"),
		@JsonSubTypes.Type(value = DraggableTextDto.class, name = "DraggableTextDto"),
		@JsonSubTypes.Type(value = DraggableImageDto.class, name = "DraggableImageDto"),
		@JsonSubTypes.Type(value = DraggableFreeDrawDto.class, name = "DraggableFreeDrawDto"),
		@JsonSubTypes.Type(value = DraggableCompositionDto.class, name = "DraggableCompositionDto"),
		@JsonSubTypes.Type(value = DraggableAnimationDto.class, name = "DraggableAnimationDto") })
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DraggableObjectDto {
	private String id;
	private int stroke = 0;
	private String paint = "0x0000ffff";
	private String strokePaint = "0x0000ffff";
	private double width = 1.0;
	private double panelX;
	private double panelY;
	private double centerMeX;
	private double centerMeY;
	// Transforms carried over from earlier slides. recovery rebuilds this list as the previous
	// object's inherited list followed by that object's own list.
	private List<AnimationDto> hisAnimations;
	// Transforms added on this slide. recovery never touches this list, so it keeps whatever this
	// object already held.
	private List<AnimationDto> thisAnimations;
	private String inAnmtType;
	private String outAnmtType;
	private double inAnmtLen;
	private double outAnmtLen;

	// 中心控制点（局部坐标）：最后一次旋转的中心，否则为对象中心
	public XYDto findCenterXYDto() {
		// This slide's list is used when it is non-empty, otherwise the inherited list. A pivot is
		// used only if the chosen list ends in a RotateDto. Example: this slide's list is empty
		// and the inherited list is [Move, Rotate at (5, 7)], giving (5, 7). If this slide's list
		// is [Rotate, Move], the result is the stored center.
		List<AnimationDto> last = thisAnimations != null && !thisAnimations.isEmpty()
				? thisAnimations : hisAnimations;
		if (last != null && !last.isEmpty() && last.get(last.size() - 1) instanceof RotateDto) {
			XYDto pivot = ((RotateDto) last.get(last.size() - 1)).getPivot();
			// A new XYDto is returned, so a caller that changes it leaves the stored pivot alone.
			return new XYDto(pivot.getX(), pivot.getY());
		}
		return new XYDto(centerMeX, centerMeY);
	}

	// 恢复为上一页结束时的状态，id 不变
	public void recovery(DraggableObjectDto pre) {
		// pre must not be null. Every field except id and thisAnimations is overwritten from it.
		stroke = pre.stroke;
		paint = pre.paint;
		strokePaint = pre.strokePaint;
		width = pre.width;
		panelX = pre.panelX;
		panelY = pre.panelY;
		centerMeX = pre.centerMeX;
		centerMeY = pre.centerMeY;
		// A new list is built, so later additions do not reach pre's lists, but the AnimationDto
		// elements are shared. Example: pre's inherited list [A] and own list [B] give [A, B].
		// Null lists add nothing.
		List<AnimationDto> his = new ArrayList<>();
		if (pre.hisAnimations != null)
			his.addAll(pre.hisAnimations);
		if (pre.thisAnimations != null)
			his.addAll(pre.thisAnimations);
		hisAnimations = his;
		inAnmtType = pre.inAnmtType;
		outAnmtType = pre.outAnmtType;
		inAnmtLen = pre.inAnmtLen;
		outAnmtLen = pre.outAnmtLen;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStroke() {
		return stroke;
	}

	public void setStroke(int stroke) {
		this.stroke = stroke;
	}

	public String getPaint() {
		return paint;
	}

	public void setPaint(String paint) {
		this.paint = paint;
	}

	public String getStrokePaint() {
		return strokePaint;
	}

	public void setStrokePaint(String strokePaint) {
		this.strokePaint = strokePaint;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getPanelX() {
		return panelX;
	}

	public void setPanelX(double panelX) {
		this.panelX = panelX;
	}

	public double getPanelY() {
		return panelY;
	}

	public void setPanelY(double panelY) {
		this.panelY = panelY;
	}

	public double getCenterMeX() {
		return centerMeX;
	}

	public void setCenterMeX(double centerMeX) {
		this.centerMeX = centerMeX;
	}

	public double getCenterMeY() {
		return centerMeY;
	}

	public void setCenterMeY(double centerMeY) {
		this.centerMeY = centerMeY;
	}

	public List<AnimationDto> getHisAnimations() {
		return hisAnimations;
	}

	public void setHisAnimations(List<AnimationDto> hisAnimations) {
		this.hisAnimations = hisAnimations;
	}

	public List<AnimationDto> getThisAnimations() {
		return thisAnimations;
	}

	public void setThisAnimations(List<AnimationDto> thisAnimations) {
		this.thisAnimations = thisAnimations;
	}

	public String getInAnmtType() {
		return inAnmtType;
	}

	public void setInAnmtType(String inAnmtType) {
		this.inAnmtType = inAnmtType;
	}

	public String getOutAnmtType() {
		return outAnmtType;
	}

	public void setOutAnmtType(String outAnmtType) {
		this.outAnmtType = outAnmtType;
	}

	public double getInAnmtLen() {
		return inAnmtLen;
	}

	public void setInAnmtLen(double inAnmtLen) {
		this.inAnmtLen = inAnmtLen;
	}

	public double getOutAnmtLen() {
		return outAnmtLen;
	}

	public void setOutAnmtLen(double outAnmtLen) {
		this.outAnmtLen = outAnmtLen;
	}
}
