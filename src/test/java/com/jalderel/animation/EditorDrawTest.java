package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.canvas.Draggable;
import app.crop.DraggableShape;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.input.MouseButton;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import app.crop.DraggableLine;
import app.crop.DraggableRectangle;
import app.crop.DraggableText;
import app.crop.EllipseShape;
import app.crop.FreeDrawObject;

import org.junit.jupiter.api.Test;

class EditorDrawTest extends AppFixture {

    private List<DraggableShape> shapes() {
        AnchorPane canvas = node("#TheCanvas");
        return fx(() -> canvas.getChildren().stream().filter(n -> n instanceof DraggableShape)
                .map(n -> (DraggableShape) n).collect(Collectors.toList()));
    }

    private Point2D at(double dx, double dy) {
        Bounds b = fx(() -> node("#canvasGo").localToScreen(node("#canvasGo").getBoundsInLocal()));
        return new Point2D(b.getMinX() + dx, b.getMinY() + dy);
    }

    private void dragOnCanvas(double x1, double y1, double x2, double y2) {
        drag(at(x1, y1), MouseButton.PRIMARY).moveTo(at((x1 + x2) / 2, (y1 + y2) / 2)).moveTo(at(x2, y2)).release(MouseButton.PRIMARY);
    }

    private Bounds screenBounds(DraggableShape s) {
        return fx(() -> s.getNode().localToScreen(s.getNode().getBoundsInLocal()));
    }

    private boolean overlayInkAt(double x, double y) {
        return fx(() -> {
            Canvas c = node("#canvasGo");
            SnapshotParameters sp = new SnapshotParameters();
            sp.setFill(Color.TRANSPARENT);
            return c.snapshot(sp, null).getPixelReader().getColor((int) x, (int) y).getOpacity() > 0;
        });
    }

    private DraggableShape last() {
        List<DraggableShape> all = shapes();
        return all.get(all.size() - 1);
    }

    private void longPress(String query) {
        moveTo(query).press(MouseButton.PRIMARY);
        sleep(1100);
        release(MouseButton.PRIMARY);
    }

    @Test
    void drawWithEachTool() {
        openEditor();
        clickOn("#rectButton");
        drag(at(100, 100), MouseButton.PRIMARY).moveTo(at(150, 130)).moveTo(at(200, 160));
        assertTrue(overlayInkAt(100, 130));
        release(MouseButton.PRIMARY);
        waitFor(() -> shapes().size() == 1);
        DraggableRectangle rect = (DraggableRectangle) last();
        Bounds b = screenBounds(rect);
        Point2D p = at(100, 100);
        assertEquals(p.getX(), b.getMinX() + 2.5, 2);
        assertEquals(p.getY(), b.getMinY() + 2.5, 2);
        Rectangle r = (Rectangle) rect.getNode();
        assertEquals(100, r.getWidth(), 1);
        assertEquals(60, r.getHeight(), 1);
        assertEquals(Color.BLUE, r.getStroke());
        assertEquals(5, r.getStrokeWidth());
        assertTrue(rect.isLocked());
        assertTrue(!overlayInkAt(100, 130));
        // a short press draws one shape, then selection is back
        dragOnCanvas(300, 100, 400, 160);
        assertEquals(1, shapes().size());

        clickOn("#lineButton");
        dragOnCanvas(100, 200, 200, 250);
        waitFor(() -> last() instanceof DraggableLine);
        clickOn("#ovlButton");
        dragOnCanvas(250, 200, 350, 260);
        waitFor(() -> last() instanceof EllipseShape);
        Ellipse e = (Ellipse) last().getNode();
        assertEquals(50, e.getRadiusX(), 1);
        assertEquals(30, e.getRadiusY(), 1);
        assertTrue(last().isLocked() && !rect.isLocked());

        // a long press keeps the pencil on
        longPress("#pencButton");
        waitForToast("进入连续作画模式，再点一次进入正常模式");
        dragOnCanvas(100, 300, 200, 350);
        dragOnCanvas(250, 300, 350, 350);
        waitFor(() -> shapes().size() == 5);
        assertTrue(shapes().get(3) instanceof FreeDrawObject && last() instanceof FreeDrawObject);
        clickOn(at(400, 300));
        waitForToast("路径至少需要两个点");
        assertEquals(5, shapes().size());
        clickOn("#pencButton");

        clickOn("#textButton");
        clickOn(at(100, 450));
        waitFor(() -> last() instanceof DraggableText);
        assertEquals("请输入文字", ((Text) last().getNode()).getText());
    }
}
