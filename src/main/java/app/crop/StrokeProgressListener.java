package app.crop;

import app.animation.DotPoint;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.util.Duration;

final class StrokeProgressListener implements ChangeListener<Duration> {

    /**
     * Milliseconds of playback per dot; dividing the current time by it gives how many dots should
     * be drawn so far.
     */
    private double perT;
    private int drawnCount;
    private GraphicsContext gc;
    private DraggableImage image;

    StrokeProgressListener(DraggableImage image, GraphicsContext gc, double perT) {
        this.image = image;
        this.gc = gc;
        this.perT = perT;
        this.drawnCount = 0;
    }

    @Override
    public final void changed(ObservableValue obs, Duration oldTime, Duration newTime) {
        // At the start of playback, only a fresh path is opened and nothing is drawn yet.
        if (oldTime == Duration.ZERO) {
            gc.beginPath();
            return;
        }

        // For example, perT 20 and newTime 110 ms give 5, so dots up to index 4 are appended.
        int drawPoint = (int) (newTime.toMillis() / perT);
        if (drawPoint != drawnCount) {
            gc.setStroke(Color.BLACK);
            // Clearing is fine because the path keeps all earlier segments until the next
            // beginPath, so stroke redraws the whole line.
            gc.clearRect(
                    0, 0, this.image.helperCanvas.getWidth(), this.image.helperCanvas.getHeight());
            for (int i = drawnCount; i < drawPoint; i++) {
                DotPoint point = this.image.dots.get(i);
                // Type 0 starts a new subpath; other types connect from the previous dot.
                if (point.getType() == 0) {
                    gc.moveTo(point.getX(), point.getY());
                } else {
                    gc.lineTo(point.getX(), point.getY());
                }
            }
            gc.stroke();
            drawnCount = drawPoint;
        }
    }
}
