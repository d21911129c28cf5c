/*
 * Drives the editor with mouse and keyboard and checks the resulting shapes. It covers drawing
 * with each tool, selecting and moving, the rotate, flip and shear modes, and colour, stroke
 * width, fill and font from the edit menu, plus clicks on overlapping shapes taking turns.
 * Positions are given relative to the #canvasGo overlay and turned into screen points by at, and
 * every read of scene nodes goes through fx.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchors.AnchorCircle;
import anchors.BindableAnchor;
import app.crop.DraggableLine;
import app.crop.DraggableRectangle;
import app.crop.DraggableShape;
import app.crop.DraggableText;
import app.crop.EllipseShape;
import app.crop.FreeDrawObject;

import com.jalderel.animation.paint.dto.AnimationDto;
import com.jalderel.animation.paint.dto.FlipDto;
import com.jalderel.animation.paint.dto.RotateDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlidePane;
import com.jalderel.animation.views.primary.EditButton;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/** Editor jobs 1-4 of issue 3: draw, select and move, transform modes, style. */
class EditorDrawTest extends AppFixture {

    /**
     * Direct DraggableShape children of #TheCanvas in child order; the tests take index 0 as the
     * first shape drawn and last() as the newest.
     */
    private List<DraggableShape> shapes() {
        AnchorPane canvas = node("#TheCanvas");
        return fx(() -> canvas.getChildren().stream().filter(n -> n instanceof DraggableShape)
                .map(n -> (DraggableShape) n).collect(Collectors.toList()));
    }

    private Point2D at(double dx, double dy) {
        // Offsets count from the overlay's top-left corner on screen, so at(100, 100) is 100
        // pixels right of it and 100 down.
        Bounds b = fx(() -> node("#canvasGo").localToScreen(node("#canvasGo").getBoundsInLocal()));
        return new Point2D(b.getMinX() + dx, b.getMinY() + dy);
    }

    private void dragOnCanvas(double x1, double y1, double x2, double y2) {
        // The midpoint step puts at least one drag event between press and release, so the tools
        // see a drag rather than a click.
        drag(at(x1, y1), MouseButton.PRIMARY).moveTo(at((x1 + x2) / 2, (y1 + y2) / 2)).moveTo(at(x2, y2)).release(MouseButton.PRIMARY);
    }

    private Bounds screenBounds(DraggableShape s) {
        // These bounds include the stroke, which is why the checks below allow for half the stroke
        // width.
        return fx(() -> s.getNode().localToScreen(s.getNode().getBoundsInLocal()));
    }

    private boolean overlayInkAt(double x, double y) {
        return fx(() -> {
            Canvas c = node("#canvasGo");
            SnapshotParameters sp = new SnapshotParameters();
            sp.setFill(Color.TRANSPARENT);
            // With a transparent snapshot fill, a pixel has opacity above 0 only where the overlay
            // has drawn; x and y are overlay-local and truncated to ints.
            return c.snapshot(sp, null).getPixelReader().getColor((int) x, (int) y).getOpacity() > 0;
        });
    }

    private void dialogShown() {
        // The .dialog must also be visible, not merely present in the scene.
        waitFor(() -> lookup(".dialog").tryQuery().map(Node::isVisible).orElse(false));
    }

    private DraggableShape last() {
        List<DraggableShape> all = shapes();
        // Assumes at least one shape exists; an empty list makes get(-1) throw.
        return all.get(all.size() - 1);
    }

    private void longPress(String query) {
        moveTo(query).press(MouseButton.PRIMARY);
        // Holds the press for 1100 ms before releasing, which the pencil check treats as a long
        // press.
        sleep(1100);
        release(MouseButton.PRIMARY);
    }

    @Test
    void drawWithEachTool() {
        openEditor();
        clickOn("#rectButton");
        // The button stays pressed so the preview drawn during the drag can be checked before
        // release.
        drag(at(100, 100), MouseButton.PRIMARY).moveTo(at(150, 130)).moveTo(at(200, 160));
        // (100, 130) lies on the preview's left edge, between y 100 and 160.
        assertTrue(overlayInkAt(100, 130));
        release(MouseButton.PRIMARY);
        waitFor(() -> shapes().size() == 1);
        DraggableRectangle rect = (DraggableRectangle) last();
        Bounds b = screenBounds(rect);
        Point2D p = at(100, 100);
        // With stroke width 5 the bounds reach 2.5 past the geometry, so the bounds' corner plus
        // 2.5 should sit at the press point, within 2 pixels.
        assertEquals(p.getX(), b.getMinX() + 2.5, 2);
        assertEquals(p.getY(), b.getMinY() + 2.5, 2);
        Rectangle r = (Rectangle) rect.getNode();
        // Size follows the drag: 200 - 100 = 100 wide and 160 - 100 = 60 high.
        assertEquals(100, r.getWidth(), 1);
        assertEquals(60, r.getHeight(), 1);
        // With no style chosen yet, the new rectangle gets a blue stroke 5 wide and is left
        // selected.
        assertEquals(Color.BLUE, r.getStroke());
        assertEquals(5, r.getStrokeWidth());
        assertTrue(rect.isSelected());
        // After release the preview is gone from the overlay.
        assertTrue(!overlayInkAt(100, 130));
        // a short press draws one shape, then selection is back
        dragOnCanvas(300, 100, 400, 160);
        assertEquals(1, shapes().size());

        clickOn("#lineButton");
        dragOnCanvas(100, 200, 200, 250);
        waitFor(() -> last() instanceof DraggableLine);
        Line line = (Line) last().getNode();
        // The line is checked by its span, (200 - 100, 250 - 200) = (100, 50), so its absolute
        // position does not matter.
        assertEquals(100, line.getEndX() - line.getStartX(), 1);
        assertEquals(50, line.getEndY() - line.getStartY(), 1);
        clickOn("#ovlButton");
        dragOnCanvas(250, 200, 350, 260);
        waitFor(() -> last() instanceof EllipseShape);
        Ellipse e = (Ellipse) last().getNode();
        // Radii are half the drag box: (350 - 250) / 2 = 50 and (260 - 200) / 2 = 30.
        assertEquals(50, e.getRadiusX(), 1);
        assertEquals(30, e.getRadiusY(), 1);
        // Drawing selects the new shape and drops the earlier selection.
        assertTrue(last().isSelected() && !rect.isSelected());

        // a long press keeps the pencil on
        longPress("#pencButton");
        waitForToast("进入连续作画模式，再点一次进入正常模式");
        dragOnCanvas(100, 300, 200, 350);
        dragOnCanvas(250, 300, 350, 350);
        // Rectangle, line and ellipse plus two strokes make 5; index 3 is the first stroke.
        waitFor(() -> shapes().size() == 5);
        assertTrue(shapes().get(3) instanceof FreeDrawObject && last() instanceof FreeDrawObject);
        // A click with no movement gives a one-point path, which is rejected with a toast and adds
        // nothing.
        clickOn(at(400, 300));
        waitForToast("路径至少需要两个点");
        assertEquals(5, shapes().size());
        // A second click on the pencil leaves continuous mode.
        clickOn("#pencButton");

        clickOn("#textButton");
        clickOn(at(100, 450));
        waitFor(() -> last() instanceof DraggableText);
        assertEquals("请输入文字", ((Text) last().getNode()).getText());
    }

    private Point2D handle(DraggableShape s, Class<? extends Circle> type, int index) {
        return fx(() -> {
            // Takes the index-th child of the given handle class, in child order, and returns its
            // centre in screen coordinates.
            Circle c = (Circle) s.getChildren().stream().filter(type::isInstance).skip(index).findFirst().get();
            return c.localToScreen(c.getCenterX(), c.getCenterY());
        });
    }

    private boolean guideShown() {
        AnchorPane canvas = node("#TheCanvas");
        // Only lines placed directly on the canvas count, and a line whose ends share one x is
        // ignored, so only a non-vertical guide is detected.
        return fx(() -> canvas.getChildren().stream().anyMatch(n -> n instanceof Line && n.isVisible()
                && ((Line) n).getStartX() != ((Line) n).getEndX()));
    }

    @Test
    void selectAndMove() {
        openEditor();
        clickOn("#rectButton");
        dragOnCanvas(100, 100, 200, 160);
        clickOn("#rectButton");
        dragOnCanvas(300, 100, 400, 160);
        waitFor(() -> shapes().size() == 2);
        // a spans (100..200, 100..160) and b spans (300..400, 100..160); the newest, b, starts
        // selected.
        DraggableShape a = shapes().get(0), b = shapes().get(1);
        assertTrue(b.isSelected() && !a.isSelected());
        clickOn(at(120, 120));
        assertTrue(a.isSelected() && !b.isSelected());
        // Shift-click adds b to the selection.
        press(KeyCode.SHIFT).clickOn(at(320, 120)).release(KeyCode.SHIFT);
        assertTrue(a.isSelected() && b.isSelected());
        clickOn(at(120, 120));
        assertTrue(a.isSelected() && !b.isSelected());
        // In 多选 mode a plain click adds to the selection as Shift does; choosing the item again
        // below turns the mode off.
        clickOn("#toolButton").clickOn("多选");
        clickOn(at(320, 120));
        assertTrue(a.isSelected() && b.isSelected());
        clickOn("#toolButton").clickOn("多选");
        clickOn(at(120, 120));
        assertTrue(!b.isSelected());
        clickOn("#toolButton").clickOn("全选");
        assertTrue(a.isSelected() && b.isSelected());
        clickOn(at(120, 120));

        // the centre handle moves the shape; level with b's centre the guide shows
        Bounds before = screenBounds(a);
        // AnchorCircle 0 is the centre handle; a's centre (150, 130) is level with b's centre at y
        // = 130.
        Point2D c = handle(a, AnchorCircle.class, 0);
        drag(c, MouseButton.PRIMARY).moveBy(0, 10).moveBy(0, 10);
        // 20 pixels lower, a is no longer level with b, so no guide shows.
        assertTrue(!guideShown());
        moveBy(50, -20);
        // The net offset is now (50, 0): a is level with b again.
        assertTrue(guideShown());
        // The net move ends at (50, 40); after release the guide hides and the bounds must shift
        // by that amount.
        moveBy(0, 40).release(MouseButton.PRIMARY);
        waitFor(() -> !guideShown());
        Bounds after = screenBounds(a);
        assertEquals(before.getMinX() + 50, after.getMinX(), 2);
        assertEquals(before.getMinY() + 40, after.getMinY(), 2);

        // the lower right corner resizes it
        Rectangle r = (Rectangle) a.getNode();
        // The moves total (30, 20), so 100 × 60 grows to 130 × 80.
        drag(handle(a, BindableAnchor.class, 3), MouseButton.PRIMARY).moveBy(10, 10).moveBy(20, 10).release(MouseButton.PRIMARY);
        assertEquals(130, r.getWidth(), 2);
        assertEquals(80, r.getHeight(), 2);
    }

    private SlidePane slide() {
        HBox box = node("#slideContainer");
        return fx(() -> (SlidePane) box.getChildren().get(0));
    }

    private Node thumbnail() {
        // The slide's first child is taken as its thumbnail; a different node object shows it was
        // rebuilt.
        return fx(() -> slide().getChildren().get(0));
    }

    private List<AnimationDto> recorded(DraggableShape s) {
        // Finds the slide DTO child with the shape's id and returns its recorded animations, or an
        // empty list when there is none or the list is null.
        return fx(() -> slide().getSlideDto().getChildren().stream().filter(d -> d.getId().equals(s.getId()))
                .findFirst().map(d -> d.getThisAnimations()).filter(l -> l != null).orElse(List.of()));
    }

    private static void assertNear(Point2D expected, Point2D actual) {
        assertTrue(expected.distance(actual) < 1, expected + " != " + actual);
    }

    private void mode(String text) {
        clickOn("#moveModel").clickOn(text);
    }

    private Point2D corner(DraggableShape s, double x, double y) {
        Point2D c = handle(s, AnchorCircle.class, 0);
        // An offset from the centre handle, so corners are stated relative to the shape's centre.
        return c.add(x, y);
    }

    @Test
    void transformModes() {
        openEditor();
        clickOn("#rectButton");
        dragOnCanvas(100, 100, 200, 160);
        waitFor(() -> shapes().size() == 1);
        DraggableShape rect = last();
        mode("顺时针旋转");
        Node thumb = thumbnail();
        // In a rotate mode, clicking the centre handle opens an angle dialog.
        clickOn(handle(rect, AnchorCircle.class, 0));
        dialogShown();
        clickOn("开始旋转");
        assertTrue(lookup("请输入合法的角度").tryQuery().isPresent());
        clickOn(".dialog .text-field").write("abc").clickOn("开始旋转");
        // "abc" is refused, and the dialog's button is still there.
        assertTrue(lookup("开始旋转").tryQuery().isPresent());
        clickOn(".dialog .text-field").eraseText(3).write("90").clickOn("开始旋转");
        waitFor(() -> recorded(rect).stream().anyMatch(d -> d instanceof RotateDto && ((RotateDto) d).getAngle() == 90));
        assertTrue(thumbnail() != thumb);
        // The upper-left corner sits at (-50, -30) from the centre; turned 90° clockwise on screen
        // (y down) it lands at (30, -50).
        assertNear(corner(rect, 30, -50), handle(rect, BindableAnchor.class, 0));
        mode("逆时针旋转");
        clickOn(handle(rect, AnchorCircle.class, 0));
        dialogShown();
        clickOn(".dialog .text-field").write("180").clickOn("开始旋转");
        waitFor(() -> recorded(rect).size() == 2);
        // A half turn takes (30, -50) to (-30, 50) whatever the direction, and the slide now holds
        // two records.
        assertNear(corner(rect, -30, 50), handle(rect, BindableAnchor.class, 0));

        clickOn("#rectButton");
        dragOnCanvas(300, 100, 400, 160);
        waitFor(() -> shapes().size() == 2);
        DraggableShape flip = last();
        mode("上下翻转");
        clickOn(handle(flip, AnchorCircle.class, 0));
        // A flip applies on a single click, with no dialog, and records a FlipDto.
        waitFor(() -> recorded(flip).size() == 1 && recorded(flip).get(0) instanceof FlipDto);
        // An up-down flip mirrors y, so corner (-50, -30) becomes (-50, 30).
        assertNear(corner(flip, -50, 30), handle(flip, BindableAnchor.class, 0));
        mode("左右翻转");
        clickOn(handle(flip, AnchorCircle.class, 0));
        waitFor(() -> recorded(flip).size() == 2);
        // A left-right flip then mirrors x, so (-50, 30) becomes (50, 30).
        assertNear(corner(flip, 50, 30), handle(flip, BindableAnchor.class, 0));

        // shear a free-hand stroke: its middle moves, its ends stay
        clickOn("#pencButton");
        // The stroke rises from (100, 400) to a peak at (200, 330) and falls back to (300, 400).
        drag(at(100, 400), MouseButton.PRIMARY).moveTo(at(200, 330)).moveTo(at(300, 400)).release(MouseButton.PRIMARY);
        waitFor(() -> last() instanceof FreeDrawObject);
        FreeDrawObject stroke = (FreeDrawObject) last();
        List<XYDto> dots = fx(stroke::getDots);
        mode("斜切");
        drag(handle(stroke, AnchorCircle.class, 0), MouseButton.PRIMARY).moveBy(40, 0).release(MouseButton.PRIMARY);
        List<XYDto> sheared = fx(stroke::getDots);
        int mid = dots.size() / 2;
        // After the handle moves 40 to the right, the middle dot's x must drop by more than 1,
        // while the first and last dots keep their x within 0.01.
        assertTrue(sheared.get(mid).getX() < dots.get(mid).getX() - 1);
        assertEquals(dots.get(0).getX(), sheared.get(0).getX(), 0.01);
        assertEquals(dots.get(dots.size() - 1).getX(), sheared.get(dots.size() - 1).getX(), 0.01);
    }

    private EditorDrawTest editMenu(boolean open) {
        EditButton menu = node("#editButton");
        // Acts only when the menu is not already in the wanted state; Escape closes it.
        if (fx(menu::isShowing) != open) {
            if (open) {
                clickOn(menu);
            } else {
                type(KeyCode.ESCAPE);
            }
            waitFor(() -> menu.isShowing() == open);
        }
        // Returns this so a menu action can follow in the same chain.
        return this;
    }

    private void pickColour(Color c) {
        editMenu(true);
        clickOn(".color-picker");
        // Matches the palette square whose first child is a rectangle filled with exactly c.
        Node square = lookup(".color-palette .color-square").match(n -> fx(() -> ((Rectangle) ((javafx.scene.Parent) n).getChildrenUnmodifiable().get(0)).getFill().equals(c))).query();
        clickOn(square);
    }

    private void enterSize(String in) {
        // Erases up to five characters of earlier input before typing, then confirms.
        clickOn(".dialog .text-field").eraseText(5).write(in).clickOn("确定");
    }

    @Test
    void styleWithEditButton() {
        openEditor();
        AnchorPane canvas = node("#TheCanvas");
        pickColour(Color.YELLOW);
        // With nothing selected, the colour goes to the canvas background as an inline style.
        assertEquals("-fx-background-color: #ffff00;", canvas.getStyle());
        editMenu(false);

        clickOn("#rectButton");
        dragOnCanvas(100, 100, 200, 160);
        waitFor(() -> shapes().size() == 1);
        Rectangle r = (Rectangle) last().getNode();
        pickColour(Color.RED);
        // With a shape selected, the colour becomes its stroke.
        assertEquals(Color.RED, r.getStroke());
        editMenu(false);
        // The lookup is limited to the open context menu, so only its ✎ item is clicked.
        editMenu(true).clickOn(from(lookup(".context-menu").queryAll()).lookup("✎").<Node>query());
        dialogShown();
        // Empty input and -1 are each rejected with their own message, and the dialog stays open
        // for the next try.
        enterSize("");
        assertTrue(lookup("输入值不能为空！").tryQuery().isPresent());
        enterSize("-1");
        assertTrue(lookup("请输入合法的正整数").tryQuery().isPresent());
        enterSize("8");
        waitFor(() -> r.getStrokeWidth() == 8);
        editMenu(true).clickOn("填充");
        // 填充 fills the selected shape with the current colour.
        assertEquals(Color.RED, r.getFill());
        editMenu(false);
        clickOn("#ovlButton");
        dragOnCanvas(250, 100, 350, 160);
        waitFor(() -> last() instanceof EllipseShape);
        // A shape drawn afterwards starts with the red fill, so the fill choice carries over to
        // new shapes.
        assertEquals(Color.RED, ((Ellipse) last().getNode()).getFill());

        clickOn("#textButton");
        clickOn(at(100, 300));
        waitFor(() -> last() instanceof DraggableText);
        Text text = (Text) last().getNode();
        editMenu(true).clickOn(from(lookup(".context-menu").queryAll()).lookup("A").<Node>query());
        dialogShown();
        ListView<String> fonts = lookup(".dialog .list-view").query();
        String font = fx(() -> fonts.getItems().get(1));
        clickOn(font).clickOn("确定");
        // Compared through a Font built from the same name, since the name a Font reports can
        // differ from the name it was asked for.
        assertEquals(fx(() -> new Font(font, 1).getName()), text.getFont().getName());
    }

    @Test
    void clicksOnOverlappingShapesTakeTurns() {
        openEditor();
        clickOn("#rectButton");
        dragOnCanvas(100, 100, 200, 160);
        clickOn("#ovlButton");
        // The ellipse (120..220, 110..170) overlaps the rectangle (100..200, 100..160).
        dragOnCanvas(120, 110, 220, 170);
        waitFor(() -> shapes().size() == 2);
        DraggableShape a = shapes().get(0), b = shapes().get(1);
        // (130, 130) lies inside both shapes; for the ellipse, ((130-170)/50)² + ((130-140)/30)² =
        // 0.64 + 0.11 < 1.
        clickOn(at(130, 130));
        assertTrue(a.isSelected() && !b.isSelected());
        // Clicking the same spot again passes the selection to the other shape, and a third click
        // returns it to a.
        clickOn(at(130, 130));
        assertTrue(b.isSelected() && !a.isSelected());
        clickOn(at(130, 130));
        assertTrue(a.isSelected() && !b.isSelected());
    }
}
