/*
 * Holds one point of a text outline path: a type code, a main x, y pair and two further pairs,
 * (x2, y2) and (x3, y3). All seven values are stored whatever the type, and the class never checks
 * which pairs a given type actually uses.
 */
package app.animation;

// 文字轮廓路径点：type 0 移动，1 直线，2 二次曲线，3 三次曲线，4 闭合
public class PathPoint {
    private int type;
    private double x;
    private double y;
    private double x2;
    private double y2;
    private double x3;
    private double y3;

    public PathPoint() {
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

    public double getX2() {
        return x2;
    }

    public void setX2(double x2) {
        this.x2 = x2;
    }

    public double getY2() {
        return y2;
    }

    public void setY2(double y2) {
        this.y2 = y2;
    }

    public double getX3() {
        return x3;
    }

    public void setX3(double x3) {
        this.x3 = x3;
    }

    public double getY3() {
        return y3;
    }

    public void setY3(double y3) {
        this.y3 = y3;
    }
}
