/*
 * Rotate that stores the angle and pivot in the usual Rotate properties and keeps the flip context
 * in final fields read back through getters.
 */
package locale;

import javafx.scene.transform.Rotate;

// 一次旋转，保留翻转上下文：镜像后的中心点和用户输入的角度
public class RotateTransform extends Rotate {
	private final double targetAngle;
	private final double mirrorPivotX;
	private final double mirrorPivotY;
	private final boolean flipUpDown;
	private final boolean flipLeftRight;

	public RotateTransform(double angle, double pivotX, double pivotY,
			double targetAngle, double mirrorPivotX, double mirrorPivotY,
			boolean flipUpDown, boolean flipLeftRight) {
		// targetAngle is kept apart from the Rotate angle: later changes to the angle property
		// leave it as passed here.
		super(angle, pivotX, pivotY);
		this.targetAngle = targetAngle;
		this.mirrorPivotX = mirrorPivotX;
		this.mirrorPivotY = mirrorPivotY;
		this.flipUpDown = flipUpDown;
		this.flipLeftRight = flipLeftRight;
	}

	public double getTargetAngle() {
		return targetAngle;
	}

	public double getMirrorPivotX() {
		return mirrorPivotX;
	}

	public double getMirrorPivotY() {
		return mirrorPivotY;
	}

	public boolean isFlipUpDown() {
		return flipUpDown;
	}

	public boolean isFlipLeftRight() {
		return flipLeftRight;
	}
}
