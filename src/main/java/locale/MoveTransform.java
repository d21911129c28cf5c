/*
 * Affine carrying an extra offset pair; the six matrix values go to Affine unchanged, while the
 * offset fields are final.
 */
package locale;

import javafx.scene.transform.Affine;

// 一次移动：tx/ty 为按此前变换换算后的局部位移，offset 为父坐标中的拖动位移
public class MoveTransform extends Affine {
	private final double offsetX;
	private final double offsetY;

	public MoveTransform(double mxx, double mxy, double tx, double myx,
			double myy, double ty, double offsetX, double offsetY) {
		super(mxx, mxy, tx, myx, myy, ty);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}
}
