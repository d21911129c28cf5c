/*
 * A rotation saved as a pivot, an angle, a mirror pivot, a target angle and two flip flags, all
 * handed to RotateTransform together. toTransform gives the rotation at its full angle, and
 * animate plays the same rotation starting from angle 0. DraggableObjectDto.findCenterXYDto reuses
 * the pivot when a RotateDto is the last entry of a transform list.
 */
package com.jalderel.animation.paint.dto;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import locale.RotateTransform;

public class RotateDto extends AnimationDto {
	private XYDto pivot;
	private double angle;
	private XYDto mirrorPivot;
	private double targetAngle;
	private boolean animated;
	private boolean flipUpDown;
	private boolean flipLeftRight;

	public RotateDto() {
	}

	public RotateDto(XYDto pivot, double angle, XYDto mirrorPivot,
			double targetAngle, boolean animated, boolean flipUpDown,
			boolean flipLeftRight) {
		this.pivot = pivot;
		this.angle = angle;
		this.mirrorPivot = mirrorPivot;
		this.targetAngle = targetAngle;
		this.animated = animated;
		this.flipUpDown = flipUpDown;
		this.flipLeftRight = flipLeftRight;
	}

	/**
	 * pivot and mirrorPivot must be non-null because their coordinates are read directly. Only the
	 * starting angle differs between the final transform and the animated one.
	 */
	private RotateTransform toRotate(double startAngle) {
		return new RotateTransform(startAngle, pivot.getX(), pivot.getY(),
				targetAngle, mirrorPivot.getX(), mirrorPivot.getY(), flipUpDown,
				flipLeftRight);
	}

	@Override
	Transform toTransform() {
		return toRotate(angle);
	}

	@Override
	Animation animate(Node node, Duration time) {
		// All parameters except the angle are fixed from the start. The first key frame adds the
		// transform to the node, and only angleProperty moves, linearly from 0 to angle. For
		// example, angle 90 over 3 s reaches 30 at 1 s.
		RotateTransform rotate = toRotate(0);
		return new Timeline(
				new KeyFrame(Duration.ZERO, e -> node.getTransforms().add(rotate),
						new KeyValue(rotate.angleProperty(), 0)),
				new KeyFrame(time, new KeyValue(rotate.angleProperty(), angle)));
	}

	public XYDto getPivot() {
		return pivot;
	}

	public void setPivot(XYDto pivot) {
		this.pivot = pivot;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public XYDto getMirrorPivot() {
		return mirrorPivot;
	}

	public void setMirrorPivot(XYDto mirrorPivot) {
		this.mirrorPivot = mirrorPivot;
	}

	public double getTargetAngle() {
		return targetAngle;
	}

	public void setTargetAngle(double targetAngle) {
		this.targetAngle = targetAngle;
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public boolean isFlipUpDown() {
		return flipUpDown;
	}

	public void setFlipUpDown(boolean flipUpDown) {
		this.flipUpDown = flipUpDown;
	}

	public boolean isFlipLeftRight() {
		return flipLeftRight;
	}

	public void setFlipLeftRight(boolean flipLeftRight) {
		this.flipLeftRight = flipLeftRight;
	}
}
