package app.crop;

import app.animation.PathPoint;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.canvas.GraphicsContext;
import javafx.util.Duration;

final class DraggableText$1 implements ChangeListener<Duration> {
    private GraphicsContext gc;
    private int drawnCount;
    private double perT;

    private DraggableText outer;

    DraggableText$1(DraggableText outer, GraphicsContext gc, double perT) {
      this.outer = outer;
        this.gc = gc;
        this.perT = perT;
        this.drawnCount = 0;
    }

    @Override
    public final void changed(ObservableValue<? extends Duration> value, Duration oldValue, Duration newValue) {
        Duration oldT = (Duration) oldValue;
        Duration newT = (Duration) newValue;
        if (oldT == Duration.ZERO) {
            gc.beginPath();
        } else {
            int targetTo = (int) (newT.toMillis() / perT);
            if (targetTo != drawnCount) {
                gc.setStroke(outer.getColor());
                gc.clearRect(0, 0, outer.helperCanvas.getWidth(), outer.helperCanvas.getHeight());
                for (int i = drawnCount; i < targetTo; i++) {
                    PathPoint p = outer.dots.get(i);
                    if (p.getType() == 0) {
                        gc.moveTo(p.getX(), p.getY());
                    } else if (p.getType() == 1) {
                        gc.lineTo(p.getX(), p.getY());
                    } else if (p.getType() == 2) {
                        gc.quadraticCurveTo(p.getX(), p.getY(), p.getX2(), p.getY2());
                    } else if (p.getType() == 3) {
                        gc.bezierCurveTo(p.getX(), p.getY(), p.getX2(), p.getY2(), p.getX3(), p.getY3());
                    } else if (p.getType() == 4) {
                        gc.closePath();
                    }
                }
                gc.stroke();
                drawnCount = targetTo;
            }
        }
    }
}
