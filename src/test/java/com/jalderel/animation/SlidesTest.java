/*
 * Drives the slide strip through the running app: adding, selecting, setting, deleting, playing,
 * restoring, saving and reopening slides. Helpers read node state on the FX thread through fx.
 * draw makes one shape with a tool button and returns the shape appended to the canvas. The slide
 * settings are opened with the play button and closed by a click near the canvas corner, and
 * #addSlide is present only while they are open. Sampler, an AnimationTimer, records one value per
 * frame for objects looked up by id, because playback rebuilds the canvas nodes. Timing and order
 * assertions run on its rows after it is stopped.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchors.AnchorCircle;
import anchors.AnchorPosition;
import app.crop.DraggableShape;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.slide.SlidePane;
import com.jalderel.animation.views.PrimaryPresenter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javafx.animation.AnimationTimer;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;

class SlidesTest extends AppFixture {

    private List<DraggableShape> shapes() {
        // DraggableShape children of THE_CANVAS, in canvas order.
        return fx(() -> PrimaryPresenter.THE_CANVAS.getChildren().stream()
                .filter(n -> n instanceof DraggableShape).map(n -> (DraggableShape) n).collect(Collectors.toList()));
    }

    private List<String> ids(SlidePane slide) {
        // Ids as recorded in the slide's DTO, not the nodes now on the canvas.
        return fx(() -> slide.getSlideDto().getChildren().stream().map(c -> c.getId()).collect(Collectors.toList()));
    }

    /** Draws with a tool button, from and to points of the visible canvas. */
    private DraggableShape draw(String tool, double x1, double y1, double x2, double y2) {
        // The count before the drag identifies the new shape, which is assumed to be appended
        // last.
        int before = shapes().size();
        clickOn(tool);
        // Coordinates are taken from the scroll pane's on-screen top-left, so (100,100) is 100
        // pixels into the visible canvas.
        Bounds b = node("#scrollPane").localToScreen(node("#scrollPane").getBoundsInLocal());
        drag(b.getMinX() + x1, b.getMinY() + y1).dropTo(new Point2D(b.getMinX() + x2, b.getMinY() + y2));
        waitFor(() -> shapes().size() == before + 1);
        return shapes().get(before);
    }

    private SlidePane slide(int i) {
        HBox box = node("#slideContainer");
        return fx(() -> (SlidePane) box.getChildren().get(i));
    }

    /** The thumbnail picture of slide i, where the user clicks. */
    private Node thumb(int i) {
        // A SlidePane's first child is its thumbnail image.
        return fx(() -> slide(i).getChildren().get(0));
    }

    private int slideCount() {
        return fx(() -> ((HBox) node("#slideContainer")).getChildren().size());
    }

    private void openSlideSettings() {
        clickOn("▶");
        waitFor(() -> lookup("#addSlide").tryQuery().isPresent());
    }

    private void closeSlideSettings() {
        Bounds b = node("#scrollPane").localToScreen(node("#scrollPane").getBoundsInLocal());
        // Clicks 10,10 inside the visible canvas, which closes the settings.
        clickOn(b.getMinX() + 10, b.getMinY() + 10);
        waitFor(() -> !lookup("#addSlide").tryQuery().isPresent());
    }

    private void run(Runnable action) {
        // Runs a Runnable on the FX thread through fx, which needs a value, so it returns null.
        fx(() -> { action.run(); return null; });
    }

    private void set(String id, String text) {
        // Fills "<id>Field" and clicks the button with that id to apply it; set("delay", "1.5")
        // fills #delayField, then clicks #delay.
        run(() -> ((TextField) node("#" + id + "Field")).setText(text));
        clickOn("#" + id);
    }

    private List<String> fields() {
        // Fields in the order duration, delay, repeat.
        return fx(() -> List.of(this.<TextField>node("#durationField").getText(),
                this.<TextField>node("#delayField").getText(), this.<TextField>node("#repeatField").getText()));
    }

    @Test
    void slidesAreAddedSelectedSetAndDeleted() {
        openEditor();
        openSlideSettings();
        clickOn("#addSlide");
        closeSlideSettings();
        DraggableShape rect = draw("#rectButton", 100, 100, 200, 160);
        openSlideSettings();
        clickOn("#addSlide");
        // Slides 0 and 1 came from opening the editor and the first add; the rectangle drawn on
        // slide 1 is copied into the new third slide.
        assertEquals(3, slideCount());
        SlidePane third = slide(2);
        assertEquals(List.of(rect.getId()), ids(third));
        assertTrue(fx(() -> ((ImageView) third.getChildren().get(0)).getImage().getWidth() > 100));

        set("duration", "3");
        set("delay", "1.5");
        set("repeat", "2");
        set("repeat", "两次");
        // A non-numeric repeat value is refused with a toast, so the stored repeat stays 2.
        waitForToast("请输入有效的数字");
        clickOn("#addSlide"); // the fields show the new slide's settings, then the third's again
        // The new fourth slide shows the defaults 2.0, 2.0 and 1; deleting it shows the third
        // slide's values again.
        assertEquals(List.of("2.0", "2.0", "1"), fields());
        clickOn("#deleteSlide");
        assertEquals(List.of("3.0", "1.5", "2"), fields());
        run(() -> ((ScrollPane) node("#scrollPane")).setVvalue(0.3));
        clickOn("#saveView");
        SlideDto set = third.getSlideDto();
        // Delay is stored as deleteDuration, repeat as subAnimationTimes, and the saved view as
        // vvalue 0.3.
        assertEquals(List.of(3.0, 1.5, 2.0, 0.3), fx(() -> List.of(set.getDuration(), set.getDeleteDuration(),
                (double) set.getSubAnimationTimes(), set.getVvalue())));
        closeSlideSettings();

        DraggableShape oval = draw("#ovlButton", 300, 100, 380, 160);
        // An object drawn while the third slide is selected is recorded in that slide.
        assertEquals(List.of(rect.getId(), oval.getId()), ids(third));
        clickOn(thumb(0));
        waitFor(() -> shapes().isEmpty());
        // Slide 0 keeps the default scroll position 0.5.
        assertEquals(0.5, ((ScrollPane) node("#scrollPane")).getVvalue(), 1e-9);
        clickOn(thumb(2));
        waitFor(() -> shapes().size() == 2);

        // A secondary-button double click on a thumbnail deletes that slide, and the canvas then
        // shows slide 1's objects.
        doubleClickOn(thumb(2), MouseButton.SECONDARY);
        waitFor(() -> slideCount() == 2);
        assertEquals(List.of(rect.getId()), shapes().stream().map(DraggableShape::getId).collect(Collectors.toList()));
        openSlideSettings();
        clickOn("#deleteSlide");
        assertEquals(1, slideCount());
        assertTrue(shapes().isEmpty());
    }

    private Node handle(DraggableShape shape) {
        // First AnchorCircle among the shape's children; get throws if there is none.
        return fx(() -> shape.getChildrenUnmodifiable().stream().filter(n -> n instanceof AnchorCircle).findFirst().get());
    }

    /** The node with this id on the canvas now (playback rebuilds the nodes). */
    private static DraggableShape onCanvas(String id) {
        // Not wrapped in fx, so it must be called on the FX thread; it returns null when no shape
        // has that id.
        return PrimaryPresenter.THE_CANVAS.getChildren().stream().filter(n -> n instanceof DraggableShape && id.equals(n.getId()))
                .map(n -> (DraggableShape) n).findFirst().orElse(null);
    }

    private static Bounds bounds(DraggableShape shape) {
        // Bounds of the inner node in scene coordinates.
        return shape.getNode().localToScene(shape.getNode().getBoundsInLocal());
    }

    /** Where each object on the canvas is and how opaque. */
    private Map<String, String> state() {
        // id → bounds and opacity as one string, so two maps are equal only if every object is at
        // the same place with the same opacity; toMap throws on duplicate ids.
        return fx(() -> shapes().stream().collect(Collectors.toMap(DraggableShape::getId,
                s -> bounds(s) + " " + s.getNode().getOpacity())));
    }

    /** Per frame: seconds, then one value per id (NaN when the object is not on the canvas). */
    private static class Sampler extends AnimationTimer {
        /**
         * Written on the FX thread and read by the test thread, hence a copy-on-write list.
         */
        final List<double[]> rows = new CopyOnWriteArrayList<>();
        final Function<DraggableShape, Double> value;
        final String[] ids;
        Sampler(Function<DraggableShape, Double> value, String... ids) {
            this.value = value;
            this.ids = ids;
        }

        @Override
        public void handle(long now) {
            double[] row = new double[ids.length + 1];
            // The timer's nanosecond timestamp in seconds; the other columns follow the order of
            // ids.
            row[0] = now / 1e9;
            for (int i = 0; i < ids.length; i++) {
                DraggableShape s = onCanvas(ids[i]);
                row[i + 1] = s == null ? Double.NaN : value.apply(s);
            }
            rows.add(row);
        }
    }

    @Test
    void playbackMovesObjectsAndStops() {
        openEditor();
        DraggableShape a = draw("#rectButton", 100, 100, 200, 160);
        DraggableShape b = draw("#ovlButton", 300, 100, 380, 160);
        // Slide 0 holds a and b with a 0.5 s delay; slide 1 moves a by (150,80), drops b, adds the
        // line c, and lasts 1 s.
        double from = fx(() -> bounds(a).getMinX());
        openSlideSettings();
        set("delay", "0.5");
        clickOn("#addSlide");
        set("duration", "1");
        closeSlideSettings();
        clickOn(a.getNode());
        drag(handle(a)).dropBy(150, 80);
        clickOn(b.getNode());
        clickOn("编辑");
        clickOn("删除");
        DraggableShape c = draw("#lineButton", 100, 300, 250, 350);
        Map<String, String> second = state();
        double to = fx(() -> bounds(a).getMinX());

        // Both samplers start before playback so frames from its very start are recorded.
        Sampler x = new Sampler(s -> bounds(s).getMinX(), a.getId());
        Sampler shown = new Sampler(s -> s.isVisible() && s.getNode().isVisible() ? s.getNode().getOpacity() : 0, b.getId(), c.getId());
        run(() -> { x.start(); shown.start(); });
        doubleClickOn(thumb(0));
        // Playback is treated as ended once slide 1's thumbnail is styled green and two shapes
        // remain.
        waitFor(() -> slide(1).getStyle().contains("green") && shapes().size() == 2);
        run(() -> { x.stop(); shown.stop(); });
        assertEquals(second, state());
        // t0 is the last frame still at the start x, t1 the first later frame at the end x; with a
        // 1 s duration the gap must lie in (0.9, 1.6).
        double t0 = x.rows.stream().filter(r -> r[1] == from).mapToDouble(r -> r[0]).max().getAsDouble();
        double t1 = x.rows.stream().filter(r -> r[1] == to && r[0] > t0).mapToDouble(r -> r[0]).min().getAsDouble();
        assertTrue(t1 - t0 > 0.9 && t1 - t0 < 1.6, "move took " + (t1 - t0));
        double[] mid = x.rows.stream().min(Comparator.comparingDouble(r -> Math.abs(r[0] - (t0 + t1) / 2))).get();
        // Near the midpoint the move must be about halfway: with from 100 and to 250, an x of 175
        // gives 0.5, and anything within 0.2 passes.
        assertEquals(0.5, (mid[1] - from) / (to - from), 0.2);
        // b faded in with slide 1, then out; c appears from transparent to opaque
        List<double[]> rows = shown.rows;
        // Column 1 is b's visible opacity, column 2 is c's. b must first be fully shown, then
        // part-faded; c must then appear while still below 0.5 and with b already gone (NaN).
        int bFull = indexOf(rows, 0, r -> r[1] == 1.0);
        int bLeaving = indexOf(rows, bFull, r -> r[1] > 0 && r[1] < 1);
        int cIn = indexOf(rows, bFull, r -> r[2] > 0);
        assertTrue(bFull < bLeaving && bLeaving < cIn && rows.get(cIn)[2] < 0.5 && Double.isNaN(rows.get(cIn)[1]));

        doubleClickOn(thumb(0));
        openSlideSettings();
        clickOn("#stop");
        Map<String, String> stopped = state();
        // After stopping, nothing may change over 500 ms, and the frozen state must differ from
        // slide 1's final state.
        sleep(500);
        assertEquals(stopped, state());
        assertNotEquals(second, stopped);
    }

    private static ImageView hand(DraggableShape shape) {
        // First ImageView child of the shape, the hand shown while scribing.
        return (ImageView) shape.getChildrenUnmodifiable().stream().filter(n -> n instanceof ImageView).findFirst().get();
    }

    @Test
    void entryAndExitOptionsAreKeptAndPlayed() {
        openEditor();
        DraggableShape b = draw("#ovlButton", 300, 100, 380, 160);
        doubleClickOn(handle(b));
        clickOn("向右飞出");
        // The distance field is found by its default text 100.0 among visible fields.
        TextField distance = lookup((TextField t) -> "100.0".equals(t.getText()) && t.isVisible()).query();
        doubleClickOn(distance).write("far");
        // Leaving the field with "far" in it is refused with a toast; 50 is then accepted and
        // recorded as FlyOutRight, 50.0.
        clickOn("淡入");
        waitForToast("请输入有效的数字");
        doubleClickOn(distance).write("50");
        clickOn("确定");
        DraggableObjectDto saved = fx(() -> slide(0).getSlideDto().getChildren().get(0));
        assertEquals(List.of("FlyOutRight", "50.0"), List.of(saved.getOutAnmtType(), "" + saved.getOutAnmtLen()));

        openSlideSettings();
        set("delay", "0.5");
        clickOn("#addSlide");
        set("duration", "1");
        closeSlideSettings();
        clickOn(b.getNode());
        clickOn("编辑");
        clickOn("删除");
        DraggableShape c = draw("#lineButton", 100, 300, 250, 350);
        doubleClickOn(handle(c));
        clickOn("手绘");
        clickOn("确定");
        assertEquals("SCRIBE", fx(() -> slide(1).getSlideDto().getChildren().get(0).getInAnmtType()));

        Sampler flyOut = new Sampler(s -> s.getNode().getTranslateX(), b.getId());
        // Records the hand's x only while the hand is visible and the line is still hidden,
        // otherwise NaN.
        Sampler scribe = new Sampler(s -> hand(s).isVisible() && !s.getNode().isVisible() ? hand(s).getTranslateX() : Double.NaN, c.getId());
        run(() -> { flyOut.start(); scribe.start(); });
        doubleClickOn(thumb(0));
        waitFor(() -> slide(1).getStyle().contains("green") && shapes().size() == 1);
        run(() -> { flyOut.stop(); scribe.stop(); });
        double furthest = flyOut.rows.stream().filter(r -> !Double.isNaN(r[1])).mapToDouble(r -> r[1]).max().getAsDouble();
        // b's furthest shift must stay within the 50 set as the distance, but exceed 40.
        assertTrue(furthest > 40 && furthest <= 50, "flew out to " + furthest);
        // More than three distinct hand positions mean the hand actually moved while drawing.
        assertTrue(scribe.rows.stream().filter(r -> !Double.isNaN(r[1])).map(r -> r[1]).distinct().count() > 3);
        DraggableShape line = shapes().get(0);
        assertTrue(fx(() -> line.getNode().isVisible() && !hand(line).isVisible()));
    }

    @Test
    void restorePutsTheSelectedObjectBackToThePreviousSlide() throws Exception {
        openEditor();
        openSlideSettings();
        clickOn("#restoreObject");
        // Restoring with nothing selected is refused with a toast.
        waitForToast("请先选择一个对象");
        closeSlideSettings();
        DraggableShape rect = draw("#rectButton", 100, 100, 200, 160);
        Map<String, String> first = state();
        openSlideSettings();
        clickOn("#addSlide");
        closeSlideSettings();
        drag(handle(rect)).dropBy(150, 80);
        assertNotEquals(first, state());
        openSlideSettings();
        clickOn("#restoreObject");
        assertEquals(first, state());
        // Restoring also clears the object's recorded animations in slide 1.
        assertEquals(null, fx(() -> slide(1).getSlideDto().getChildren().get(0).getThisAnimations()));

        SlideDto unrecorded = new SlideDto(); // a saved slide with no record of its objects
        // A null children list stands for a first slide with no record of objects.
        unrecorded.setChildren(null);
        SlideDto next = new SlideDto();
        // Coordinates chosen so the box covers the middle of the view, where the click below
        // lands.
        DraggableRectangleDto box = new DraggableRectangleDto(1650, 1800, 1850, 2000); // covers the middle of the view
        box.setId("box");
        next.getChildren().add(box);
        File file = new File(root, "unrecorded.ffxml");
        new ObjectMapper().writeValue(file, new MicroPaintDto(List.of(unrecorded, next)));
        run(() -> PrimaryPresenter.SLIDE_CONTAINER.loadAnimation(file));
        closeSlideSettings();
        clickOn(thumb(1));
        clickOn(fx(() -> onCanvas("box").getNode()));
        openSlideSettings();
        // With no record in the previous slide, restore leaves the box in slide 1.
        run(() -> this.<Button>node("#restoreObject").fire());
        assertEquals(List.of("box"), ids(slide(1)));
    }

    private void save(String name) {
        openSlideSettings();
        clickOn("#save");
        // The name is typed into #saveName; the file lands in root as "<name>.ffxml".
        clickOn("#saveName").write(name);
        clickOn("确定");
    }

    @Test
    void savedAnimationOpensIntoTheSameSlides() throws Exception {
        openEditor();
        DraggableShape rect = draw("#rectButton", 100, 100, 200, 160);
        draw("#ovlButton", 300, 100, 380, 160);
        clickOn("编辑");
        clickOn("填充");
        clickOn("编辑");
        DraggableShape line = draw("#lineButton", 100, 300, 250, 350);
        clickOn("#pencButton");
        // Pencil stroke from 100 px below the scroll pane's centre, over two moves.
        drag(point("#scrollPane").atOffset(new Point2D(0, 100))).moveBy(30, 20).moveBy(30, -20).drop();
        waitFor(() -> shapes().size() == 4);
        // Binds the rectangle's lower-right anchor to the line's upper-left anchor in both
        // directions, so moving one anchor moves the other.
        run(() -> { // what a drop of the rectangle's corner on the line's start does, with 吸附锚点 on
            rect.bindTo("LOWER_RIGHT", line.getAnchor("UPPER_LEFT"));
            rect.bindAnchors(rect.getId(), AnchorPosition.LOWER_RIGHT, line.getId(), AnchorPosition.UPPER_LEFT);
            rect.onPivotChanged(false);
        });
        File music = new File(root, "music.wav");
        // 8000 one-byte frames at 8000 Hz, mono, 8 bit: one second of silence.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000, 8, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, music);
        run(() -> PrimaryPresenter.SLIDE_CONTAINER.setBackgroundMusic(music)); // the file chosen for 背景音乐
        openSlideSettings();
        clickOn("#addSlide");
        set("duration", "1.5");
        closeSlideSettings();
        clickOn(rect.getNode());
        drag(handle(rect)).dropBy(150, 80);
        // Slide 0 is selected before saving, so its state is what a reopened file must show.
        clickOn(thumb(0));
        Map<String, String> first = state();

        save("twoslides");
        waitForToast("动画已保存");
        assertEquals("twoslides.ffxml - 动画创作", fx(() -> ((Stage) node("#TheCanvas").getScene().getWindow()).getTitle()));
        File file = new File(root, "twoslides.ffxml");
        String saved = Files.readString(file.toPath());
        // The saved JSON must keep the music file name, the 1.5 s duration, the move, the pencil
        // stroke and the anchor binding.
        assertTrue(saved.contains("\"backgroundMusic\":\"music.wav\"") && saved.contains("\"duration\":1.5")
                && saved.contains("MoveDto") && saved.contains("DraggableFreeDrawDto") && saved.contains("LOWER_RIGHT"), saved);

        // Both calls run in one FX task, so the reload starts from a cleared animation.
        run(() -> { PrimaryPresenter.SLIDE_CONTAINER.newAnimation(); PrimaryPresenter.SLIDE_CONTAINER.loadAnimation(file); });
        assertEquals(2, slideCount());
        assertEquals(first, state());
        run(() -> onCanvas(rect.getId()).getAnchor("LOWER_RIGHT").setCenterX(1000));
        // Moving the rectangle's anchor to x 1000 must carry the line's anchor along, so the
        // binding survived the reload.
        assertEquals(1000, fx(() -> onCanvas(line.getId()).getAnchor("UPPER_LEFT").getCenterX()));

        // Port 1 gives an unreachable server, so the upload fails with a toast.
        System.setProperty("animation.server", "http://127.0.0.1:1");
        try {
            save("again");
            waitForToast("服务器没有响应");
        } finally {
            // Restored in finally so that later tests use the fixture's server again.
            System.setProperty("animation.server", "http://127.0.0.1:" + server.getPort());
        }
        // The local file must still be written and must match the first save byte for byte.
        assertEquals(saved, Files.readString(new File(root, "again.ffxml").toPath()));
    }

    private static int indexOf(List<double[]> rows, int from, Predicate<double[]> p) {
        // Linear search starting at index from; returns -1 when no row matches.
        for (int i = from; i < rows.size(); i++) {
            if (p.test(rows.get(i))) return i;
        }
        return -1;
    }
}
