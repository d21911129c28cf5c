/*
 * Holds one traced point of an image outline: an integer type code and x, y coordinates, filled
 * through the no-argument constructor and setters.
 */
package app.animation;

// 图片轮廓描摹点：type 0 为起笔（moveTo），其余为连线（lineTo）
public class DotPoint {
    private int type;
    private double x;
    private double y;

    public DotPoint() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
