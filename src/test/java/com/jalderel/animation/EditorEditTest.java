/*
 * Drives the editor with simulated clicks, drags, key chords and menu picks, then checks the
 * resulting scene graph. It looks at the shapes on #TheCanvas, their anchors and selection, the
 * anchor bindings held by PrimaryPresenter.SLIDE_CONTAINER, and the canvas scale and translation.
 * Small helpers turn overlay or anchor coordinates into screen points and collect DraggableShape
 * and BindableAnchor children. Tests can therefore wait on counts and ids instead of fixed delays.
 * Each test starts with openEditor() and later steps find shapes by child index or by an id
 * captured earlier, so the order of steps matters.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import anchors.BindableAnchor;
import app.crop.DraggableShape;
import app.crop.DraggableText;
import app.crop.FreeDrawObject;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.views.PrimaryPresenter;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VerticalDirection;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

class EditorEditTest extends AppFixture {

    /** Screen point of the drawing overlay's point (x, y). */
    private Point2D at(double x, double y) {
        // Points are given in the local space of the #canvasGo overlay and converted inside
        // fx(...), so callers can place drags in drawing coordinates.
        Canvas overlay = node("#canvasGo");
        return fx(() -> overlay.localToScreen(x, y));
    }

    /** Picks a tool and drags on the canvas, as a user draws. */
    private void draw(String tool, double x1, double y1, double x2, double y2) {
        clickOn(tool);
        drag(at(x1, y1)).dropTo(at(x2, y2));
    }

    private List<DraggableShape> shapes() {
        AnchorPane canvas = node("#TheCanvas");
        // Only DraggableShape children are kept, in child order, which is the drawing order that
        // the send-to-back check reads at index 0.
        return fx(() -> canvas.getChildren().stream().filter(n -> n instanceof DraggableShape)
                .map(n -> (DraggableShape) n).collect(Collectors.toList()));
    }

    private DraggableShape shape(String id) {
        // orElseThrow throws NoSuchElementException when no shape carries the id.
        return shapes().stream().filter(s -> s.getId().equals(id)).findFirst().orElseThrow();
    }

    private List<BindableAnchor> anchors(DraggableShape s) {
        // Anchors come back in child order; for rectangles, index 0 is the upper-left anchor and
        // index 3 the lower-right, as the binding types asserted later confirm.
        return fx(() -> s.getChildren().stream().filter(n -> n instanceof BindableAnchor)
                .map(n -> (BindableAnchor) n).collect(Collectors.toList()));
    }

    private Point2D screen(BindableAnchor c) {
        // Uses the anchor's centre rather than its bounds, so drags start and end exactly on the
        // anchor point.
        return fx(() -> c.localToScreen(c.getCenterX(), c.getCenterY()));
    }

    private Bounds screenBounds(DraggableShape s) {
        // Bounds of the inner drawn node in screen space, so two shapes can be compared directly,
        // e.g. for the paste offset.
        return fx(() -> s.getNode().localToScreen(s.getNode().getBoundsInLocal()));
    }

    private void ctrl(KeyCode key) {
        // Control goes down first and comes up last, so the app sees a full chord.
        press(KeyCode.CONTROL, key).release(key, KeyCode.CONTROL);
    }

    private void menu(String button, String item) {
        clickOn(button);
        clickOn(item);
    }

    private Set<AnchorBindDto> bindings() {
        return PrimaryPresenter.SLIDE_CONTAINER.getAnchorBindings();
    }

    private boolean dialogShows(String text) {
        // Matches any Labeled with exactly this text; tryQuery yields empty instead of failing, so
        // this can be polled.
        return lookup(n -> n instanceof Labeled && text.equals(((Labeled) n).getText())).tryQuery().isPresent();
    }

    /** Drags an anchor onto another; if the bind question shows, answers it (OK or Cancel). */
    private boolean dragAnchor(BindableAnchor from, BindableAnchor to, boolean ok) {
        // The button stays held over the target, because the bind question is checked before
        // release.
        drag(screen(from)).moveTo(screen(to));
        boolean asked = dialogShows("是否将该锚点绑定到另一个图形的锚点上？");
        release(MouseButton.PRIMARY);
        if (asked) {
            clickOn(ok ? "确定" : "取消");
            // Waits for the dialog to close, so the next step does not click into it.
            waitFor(() -> !dialogShows("是否将该锚点绑定到另一个图形的锚点上？"));
        }
        return asked;
    }

    @Test
    void copyPasteUndoRedoDeleteAndSendToBack() throws Exception {
        openEditor();
        draw("#rectButton", 100, 100, 200, 160);
        waitFor(() -> shapes().size() == 1);
        // With one shape present, index 0 is the drawn rectangle.
        String original = shapes().get(0).getId();
        menu("编辑", "复制");
        waitForToast("已复制");
        ctrl(KeyCode.V);
        waitForToast("已粘贴");
        waitFor(() -> shapes().size() == 2);
        String copy = shapes().get(1).getId();
        // The menu paste after a Ctrl+V paste reports an empty clipboard, so one copy serves only
        // one paste.
        menu("编辑", "粘贴");
        waitForToast("剪贴板为空，请先复制");
        ctrl(KeyCode.Z);
        waitFor(() -> shapes().size() == 1);
        ctrl(KeyCode.Y);
        waitFor(() -> shapes().size() == 2);
        Bounds o = screenBounds(shape(original)), c = screenBounds(shape(copy));
        // The pasted copy sits 10 px right of and 10 px below the original, within half a pixel.
        assertEquals(10, c.getMinX() - o.getMinX(), 0.5);
        assertEquals(10, c.getMinY() - o.getMinY(), 0.5);

        // c.getMaxX() - 3 equals o.getMaxX() + 7, because the copy is shifted 10 px, so this click
        // hits only the copy.
        clickOn(new Point2D(c.getMaxX() - 3, c.getCenterY()));
        waitFor(() -> shape(copy).isSelected() && !shape(original).isSelected());
        menu("编辑", "放置底层");
        // Send to back moves the copy to child index 0.
        waitFor(() -> shapes().get(0).getId().equals(copy));
        // Ctrl+D deletes the selected copy and leaves only the original.
        ctrl(KeyCode.D);
        waitFor(() -> shapes().size() == 1 && shapes().get(0).getId().equals(original));
        menu("编辑", "撤销");
        waitFor(() -> shapes().size() == 2);
        menu("编辑", "还原");
        waitFor(() -> shapes().size() == 1);
        // o.getMinX() + 3 lies 7 px left of where the copy started, so this click selects the
        // original.
        clickOn(new Point2D(o.getMinX() + 3, o.getCenterY()));
        waitFor(() -> shape(original).isSelected());
        // Copying before the delete shows that the copy still reports success on a selected shape.
        ctrl(KeyCode.C);
        waitForToast("已复制");
        menu("编辑", "删除");
        waitFor(() -> shapes().isEmpty());

        // a saved composition inside a composition: a click picks the inner composition, and delete removes just that one
        SlideDto slide = new SlideDto();
        // Rectangles a and b sit in the inner composition, and c sits beside that composition in
        // the outer one.
        slide.getChildren().add(new DraggableCompositionDto(0, 0, List.of(
                new DraggableCompositionDto(0, 0, List.of(rect("a", 1650), rect("b", 1720))), rect("c", 1790))));
        File file = new File(root, "nested.ffxml");
        new ObjectMapper().writeValue(file, new MicroPaintDto(List.of(slide)));
        // fx takes a value-returning lambda here, so the call ends with return null.
        fx(() -> {
            PrimaryPresenter.SLIDE_CONTAINER.loadAnimation(file);
            return null;
        });
        Bounds a = screenBounds(lookup("#a").queryAs(DraggableShape.class));
        // Clicks 2 px inside the left edge of rectangle a, the inner composition's first child.
        clickOn(new Point2D(a.getMinX() + 2, a.getCenterY()));
        ctrl(KeyCode.D);
        // a and b vanish together while c stays, so the delete removed only the inner composition.
        waitFor(() -> lookup("#a").tryQuery().isEmpty() && lookup("#b").tryQuery().isEmpty());
        assertTrue(lookup("#c").tryQuery().isPresent());
    }

    private static DraggableRectangleDto rect(String id, double x) {
        // Builds a 50 by 40 rectangle from x to x + 50 and from y 1850 to 1890; e.g. a spans 1650
        // to 1700 and b 1720 to 1770. The id doubles as the #id lookup selector.
        DraggableRectangleDto rect = new DraggableRectangleDto(x, 1850, x + 50, 1890);
        rect.setId(id);
        return rect;
    }

    @Test
    void newChangeAfterUndoDropsTheRedo() {
        openEditor();
        // Undo before any change is made; the draws that follow must still work.
        ctrl(KeyCode.Z);
        draw("#rectButton", 100, 100, 200, 160);
        draw("#ovlButton", 300, 100, 400, 160);
        waitFor(() -> shapes().size() == 2);
        // Undo removes the oval, the last shape drawn.
        ctrl(KeyCode.Z);
        waitFor(() -> shapes().size() == 1);
        draw("#lineButton", 300, 200, 400, 260);
        waitFor(() -> shapes().size() == 2);
        // A redo after the new line drawing must not bring back the undone oval. Shape count stays
        // 2 and the last child is the line.
        ctrl(KeyCode.Y);
        // No change is expected to appear, so a fixed pause gives a redo time to show before
        // asserting.
        sleep(200);
        assertEquals(2, shapes().size());
        assertEquals("DraggableLine", shapes().get(1).getClass().getSimpleName());
    }

    @Test
    void doubleClickOpensTextEditorAndEnterApplies() {
        openEditor();
        clickOn("#textButton");
        // With the text tool, a single click places a text shape holding the placeholder text.
        clickOn(at(150, 150));
        waitFor(() -> shapes().size() == 1);
        DraggableText text = (DraggableText) shapes().get(0);
        Text node = (Text) text.getNode();
        assertEquals("请输入文字", node.getText());
        Bounds b = screenBounds(text);
        doubleClickOn(new Point2D(b.getMinX() + 10, b.getCenterY()));
        // The editing TextField is looked up inside the DraggableText itself.
        TextField editor = from(text).lookup(".text-field").query();
        waitFor(() -> editor.isVisible() && editor.isFocused());
        // Enter applies the typed text and hides the editor.
        write("你好世界").type(KeyCode.ENTER);
        waitFor(() -> !editor.isVisible());
        assertEquals("你好世界", node.getText());
        // Undo reverts the text to the placeholder.
        ctrl(KeyCode.Z);
        waitFor(() -> "请输入文字".equals(((Text) shapes().get(0).getNode()).getText()));
    }

    @Test
    void stickAnchorsBindJoinStrokesAndVertexOptions() {
        openEditor();
        menu("工具", "吸附锚点");
        type(KeyCode.ESCAPE);
        draw("#rectButton", 200, 200, 300, 260);
        draw("#rectButton", 60, 60, 140, 140);
        waitFor(() -> shapes().size() == 2);
        // shapes().get(0) is the rectangle drawn first at (200, 200) and get(1) the one at (60,
        // 60).
        BindableAnchor upperLeft = anchors(shapes().get(0)).get(0), lowerRight = anchors(shapes().get(1)).get(3);
        assertTrue(dragAnchor(lowerRight, upperLeft, true));
        assertEquals(1, bindings().size());
        AnchorBindDto bind = bindings().iterator().next();
        assertEquals("LOWER_RIGHT", bind.getSourceType());
        assertEquals("UPPER_LEFT", bind.getTargetType());
        // After binding, the dragged lower-right anchor has moved to the upper-left anchor's x.
        assertEquals(upperLeft.getCenterX(), lowerRight.getCenterX(), 0.01);

        draw("#pencButton", 100, 320, 700, 480);
        draw("#pencButton", 1100, 300, 800, 480);
        waitFor(() -> shapes().size() == 4);
        List<BindableAnchor> first = anchors(shapes().get(2)), second = anchors(shapes().get(3));
        // Dropping the second stroke's first anchor on the first stroke's first anchor joins the
        // two strokes, so four shapes become three.
        assertTrue(dragAnchor(second.get(0), first.get(0), true));
        waitFor(() -> shapes().size() == 3);
        DraggableShape joined = shapes().get(2);
        assertTrue(joined instanceof FreeDrawObject);
        List<BindableAnchor> vertices = anchors(joined);
        // The joined stroke keeps every vertex of both strokes.
        assertEquals(first.size() + second.size(), vertices.size());

        clickOn(joined.getNode());
        waitFor(joined::isSelected);
        // A double click on a vertex opens its options; vertex 5 becomes the start and vertex 10
        // the end.
        doubleClickOn(screen(vertices.get(5)));
        clickOn("设为起点");
        doubleClickOn(screen(vertices.get(10)));
        clickOn("设为终点");
        // deriveColor(1, 1, 1, 0.5) keeps hue, saturation and brightness and halves opacity. Start
        // shows green, end red and vertex 0 pale green.
        assertEquals(Color.GREEN.deriveColor(1, 1, 1, 0.5), vertices.get(5).getFill());
        assertEquals(Color.RED.deriveColor(1, 1, 1, 0.5), vertices.get(10).getFill());
        assertEquals(Color.PALEGREEN.deriveColor(1, 1, 1, 0.5), vertices.get(0).getFill());
        // Deleting anchor 5 splits the stroke in two, giving four shapes again.
        doubleClickOn(screen(vertices.get(5)));
        clickOn("删除锚点");
        waitFor(() -> shapes().size() == 4);
        // One piece keeps 5 anchors and the other vertices.size() - 5; e.g. with 30 joined
        // vertices, 5 and 25.
        assertEquals(5, anchors(shapes().get(2)).size());
        assertEquals(vertices.size() - 5, anchors(shapes().get(3)).size());
    }

    @Test
    void noBindWithoutStickAnchorsOrOnCancel() {
        openEditor();
        draw("#rectButton", 200, 200, 300, 260);
        draw("#rectButton", 60, 60, 140, 140);
        waitFor(() -> shapes().size() == 2);
        BindableAnchor upperLeft = anchors(shapes().get(0)).get(0), lowerRight = anchors(shapes().get(1)).get(3);
        // Without anchor snapping turned on, the bind question never shows.
        assertFalse(dragAnchor(lowerRight, upperLeft, true));
        // Moves the anchor back off the target to overlay point (160, 160), so the next drag
        // starts away from it.
        drag(screen(lowerRight)).dropTo(at(160, 160));
        menu("工具", "吸附锚点");
        type(KeyCode.ESCAPE);
        // With snapping on, the question shows, and Cancel leaves no binding.
        assertTrue(dragAnchor(lowerRight, upperLeft, false));
        assertTrue(bindings().isEmpty());
    }

    @Test
    void zoomAroundPointerAndLastClickThenReset() {
        openEditor();
        AnchorPane canvas = node("#TheCanvas");
        menu("工具", "放大画布");
        // With no canvas click yet, zooming in asks for a position first and leaves the scale at
        // 1.0.
        waitFor(() -> dialogShows("请在画布上点击以确定一个位置，\n然后以该位置为中心放大画布。"));
        clickOn("确定");
        assertEquals(1.0, canvas.getScaleX());

        Point2D pointer = at(300, 200);
        // Canvas-local point under the pointer before zooming.
        Point2D under = fx(() -> canvas.screenToLocal(pointer));
        // Shift plus scroll up zooms around the pointer; the wait passes once the scale exceeds
        // 1.04.
        moveTo(pointer).press(KeyCode.SHIFT).scroll(VerticalDirection.UP).release(KeyCode.SHIFT);
        waitFor(() -> canvas.getScaleX() > 1.04);
        // The same local point stays under the pointer within half a pixel, so the zoom kept it
        // fixed.
        assertEquals(0, under.distance(fx(() -> canvas.screenToLocal(pointer))), 0.5);

        Point2D click = at(500, 300);
        clickOn(click);
        Point2D clicked = fx(() -> canvas.screenToLocal(click));
        // Zoom from the menu now centres on the last clicked point, which stays under the click
        // within half a pixel.
        menu("工具", "放大画布");
        waitFor(() -> canvas.getScaleX() > 1.1);
        assertEquals(0, clicked.distance(fx(() -> canvas.screenToLocal(click))), 0.5);
        menu("工具", "缩小画布");
        waitFor(() -> canvas.getScaleX() < 1.05);

        // A double click with the secondary button resets the scale to 1.0 and the translation to
        // 0.
        doubleClickOn(at(400, 250), MouseButton.SECONDARY);
        waitFor(() -> canvas.getScaleX() == 1.0 && canvas.getTranslateX() == 0);
    }
}
