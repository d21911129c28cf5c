/*
 * A translation stored as tx and ty, plus an offsetX, offsetY pair passed to MoveTransform
 * unchanged. AnimationDto.findTranslateDto sums the offsets, not tx and ty.
 */
package com.jalderel.animation.paint.dto;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import locale.MoveTransform;

public class MoveDto extends AnimationDto {
	private double tx;
	private double ty;
	private double offsetX;
	private double offsetY;

	public MoveDto() {
	}

	public MoveDto(double tx, double ty, double offsetX, double offsetY) {
		this.tx = tx;
		this.ty = ty;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	Transform toTransform() {
		return new MoveTransform(1, 0, tx, 0, 1, ty, offsetX, offsetY);
	}

	@Override
	Animation animate(Node node, Duration time) {
		// The animated transform starts at zero translation with the final offsets already set.
		// The first key frame adds it to the node, then tx and ty grow linearly to their stored
		// values. For example, tx 100 over 2 s is 50 at 1 s.
		MoveTransform move = new MoveTransform(1, 0, 0, 0, 1, 0, offsetX, offsetY);
		return new Timeline(
				new KeyFrame(Duration.ZERO, e -> node.getTransforms().add(move),
						new KeyValue(move.txProperty(), 0), new KeyValue(move.tyProperty(), 0)),
				new KeyFrame(time, new KeyValue(move.txProperty(), tx),
						new KeyValue(move.tyProperty(), ty)));
	}

	public double getTx() {
		return tx;
	}

	public void setTx(double tx) {
		this.tx = tx;
	}

	public double getTy() {
		return ty;
	}

	public void setTy(double ty) {
		this.ty = ty;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}
}
