/*
 * Listens to a Duration value and traces the shape's hand image onto a canvas as it moves. Each
 * change takes the hand's translate relative to the start position and offset. The first sample
 * only records that point; each later one strokes a segment from the previous point using the
 * shape's colour and stroke width.
 */
package app.crop;

import com.jalderel.animation.paint.dto.XYDto;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.util.Duration;

final class PathScribeListener implements ChangeListener<Duration> {
    private XYDto lastPoint;
    private Point2D startPos;
    private XYDto translate;
    private GraphicsContext gc;
    private DraggableShape shape;

    PathScribeListener(DraggableShape shape, Point2D startPos, XYDto translate, GraphicsContext gc) {
        this.shape = shape;
        this.startPos = startPos;
        this.translate = translate;
        this.gc = gc;
        lastPoint = null;
    }

    @Override
    public final void changed(ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) {
        // Samples whose previous value is the Duration.ZERO instance are skipped.
        if (oldValue != Duration.ZERO) {
            var dx = this.shape.handImage.getTranslateX() - this.startPos.getX() - this.translate.getX();
            var dy = this.shape.handImage.getTranslateY() - this.startPos.getY() - this.translate.getY();
            // No segment can be drawn until there are two points.
            if (lastPoint == null) {
                lastPoint = new XYDto();
                lastPoint.setX(dx);
                lastPoint.setY(dy);
            } else {
                gc.setStroke(this.shape.getColor());
                gc.setFill(this.shape.getColor());
                gc.setLineWidth(this.shape.getStrokeWidth());
                gc.strokeLine(lastPoint.getX(), lastPoint.getY(), dx, dy);
                lastPoint.setX(dx);
                lastPoint.setY(dy);
            }
        }
    }
}
