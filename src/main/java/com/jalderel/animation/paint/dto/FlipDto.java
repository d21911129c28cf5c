/*
 * A transform stored as the six entries of a 2D affine matrix: mxx, mxy and tx in the first row,
 * myx, myy and ty in the second. AnimationDto.genDtos creates it for any transform that is neither
 * a rotation nor a move, and toTransform rebuilds exactly that matrix.
 */
package com.jalderel.animation.paint.dto;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

public class FlipDto extends AnimationDto {
	private double mxx;
	private double mxy;
	private double tx;
	private double myx;
	private double myy;
	private double ty;

	public FlipDto() {
	}

	public FlipDto(double mxx, double mxy, double tx, double myx, double myy,
			double ty) {
		this.mxx = mxx;
		this.mxy = mxy;
		this.tx = tx;
		this.myx = myx;
		this.myy = myy;
		this.ty = ty;
	}

	@Override
	Transform toTransform() {
		return new Affine(mxx, mxy, tx, myx, myy, ty);
	}

	@Override
	Animation animate(Node node, Duration time) {
		// A new Affine is made on each call. The first key frame adds it to the node at identity,
		// and every entry then moves linearly to the stored value over time. Example: a left-right
		// flip with mxx -1 passes mxx through 0 halfway, so the node collapses to a line before it
		// reappears mirrored.
		Affine flip = new Affine();
		return new Timeline(
				new KeyFrame(Duration.ZERO, e -> node.getTransforms().add(flip),
						new KeyValue(flip.mxxProperty(), 1), new KeyValue(flip.mxyProperty(), 0),
						new KeyValue(flip.txProperty(), 0), new KeyValue(flip.myxProperty(), 0),
						new KeyValue(flip.myyProperty(), 1), new KeyValue(flip.tyProperty(), 0)),
				new KeyFrame(time,
						new KeyValue(flip.mxxProperty(), mxx), new KeyValue(flip.mxyProperty(), mxy),
						new KeyValue(flip.txProperty(), tx), new KeyValue(flip.myxProperty(), myx),
						new KeyValue(flip.myyProperty(), myy), new KeyValue(flip.tyProperty(), ty)));
	}

	public double getMxx() {
		return mxx;
	}

	public void setMxx(double mxx) {
		this.mxx = mxx;
	}

	public double getMxy() {
		return mxy;
	}

	public void setMxy(double mxy) {
		this.mxy = mxy;
	}

	public double getTx() {
		return tx;
	}

	public void setTx(double tx) {
		this.tx = tx;
	}

	public double getMyx() {
		return myx;
	}

	public void setMyx(double myx) {
		this.myx = myx;
	}

	public double getMyy() {
		return myy;
	}

	public void setMyy(double myy) {
		this.myy = myy;
	}

	public double getTy() {
		return ty;
	}

	public void setTy(double ty) {
		this.ty = ty;
	}
}
