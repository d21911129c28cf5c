/*
 * Drives the editor's picture features through the running app. A 60×60 PNG, white with a black
 * 20×20 square in the middle, is written once into the test server's data. Each test feeds that
 * file, or web pages that reference it through the server's image endpoint, into the picture
 * dialog. It then checks the canvas nodes, the files written under root and serverData, and the
 * toasts. choose calls the presenter's private drawPic on the FX thread and waits for the preview
 * list; addOrigin builds on it. The system property animation.imagesearch is shared state:
 * makePicture sets it, openWebChooser overwrites it per test.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchors.AnchorCircle;
import anchors.BindableAnchor;
import app.crop.DraggableComposition;
import app.crop.DraggableImage;
import app.crop.DraggableShape;
import app.crop.DraggableText;
import app.crop.FreeDrawObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.views.PrimaryPresenter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PictureTest extends AppFixture {

    /**
     * The source picture on disk, shared by all tests; its file URI is what choose hands to the
     * dialog.
     */
    private static File picture;
    /**
     * Image endpoint prefix on the test server's port, ending in "path=" so a file name can be
     * appended.
     */
    private static String base;

    @BeforeAll
    static void makePicture() throws Exception {
        BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 60, 60);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(20, 20, 20, 20);
        g.dispose();
        picture = new File(serverData, "square.png");
        ImageIO.write(img, "png", picture);
        base = "http://127.0.0.1:" + server.getPort() + "/keycloak/image?path=";
        // Default search page; openWebChooser overwrites it before each web chooser is opened.
        System.setProperty("animation.imagesearch", base + "page.html");
    }

    /** Hands the pictures on as the picture dialog does when the file chooser returns (drawPic); waits for the preview list. */
    private void choose(String... urls) throws Exception {
        // drawPic is private and takes a List, so it is looked up by that parameter type and made
        // accessible.
        Method drawPic = PrimaryPresenter.class.getDeclaredMethod("drawPic", List.class);
        drawPic.setAccessible(true);
        // drawPic builds dialog nodes, so it must run on the FX thread; a reflective failure is
        // rethrown there, not in the test thread.
        Platform.runLater(() -> {
            try {
                drawPic.invoke(PrimaryPresenter.PRIMARY_PRESENTER, List.of(urls));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        waitForPreviews();
    }

    private void waitForPreviews() {
        // First the origin button must exist; then every ImageView in every ListView must hold a
        // fully loaded image (progress 1). An empty stream passes allMatch, so a list with no
        // cells yet does not block.
        waitFor(() -> lookup("原图").tryQuery().isPresent());
        waitFor(() -> fx(() -> lookup((Node n) -> n instanceof ListView).queryAll().stream()
                .flatMap(list -> from(list).lookup((Node n) -> n instanceof ImageView).<ImageView>queryAll().stream())
                .allMatch(v -> v.getImage() != null && v.getImage().getProgress() == 1)));
    }

    private <T extends Node> List<T> onCanvas(Class<T> type) {
        // Children of THE_CANVAS of one type, in canvas order, read on the FX thread.
        return fx(() -> PrimaryPresenter.THE_CANVAS.getChildren().stream().filter(type::isInstance).map(type::cast).toList());
    }

    private DraggableImage addOrigin() throws Exception {
        choose(picture.toURI().toString());
        clickOn("原图");
        // Waits for exactly one image, so it must be called while the canvas holds no
        // DraggableImage.
        waitFor(() -> onCanvas(DraggableImage.class).size() == 1);
        return onCanvas(DraggableImage.class).get(0);
    }

    private void openOptions(DraggableShape shape) {
        // query returns the first AnchorCircle inside the shape; double-clicking it opens the
        // object's options.
        doubleClickOn(from(shape).lookup((Node n) -> n instanceof AnchorCircle).<Node>query());
    }

    private void openWebChooser(String page) throws Exception {
        // Set before the picture button is clicked, so the dialog searches the given page on the
        // test server.
        System.setProperty("animation.imagesearch", base + page);
        clickOn("#picButton");
        // The ProgressBar hidden means the page has finished loading.
        waitFor(() -> !lookup((Node n) -> n instanceof ProgressBar).<Node>query().isVisible());
        clickOn("选用网页图片");
    }

    /** Draws in the crop dialog from point to point (picture pixels) with the mouse held down. */
    private void drawCrop(double... xy) {
        waitFor(() -> lookup("在图上画出需要保留的部分").tryQuery().isPresent());
        // The canvas is looked up in the crop dialog's own scene, found through its prompt label.
        Node canvas = from(lookup("在图上画出需要保留的部分").<Node>query().getScene().getRoot())
                .lookup((Node n) -> n instanceof Canvas).query();
        Bounds b = canvas.localToScreen(canvas.getBoundsInLocal());
        // xy holds x,y pairs relative to the canvas's top-left on screen: the first pair presses,
        // each later pair moves. An odd length reads past the array's end.
        moveTo(b.getMinX() + xy[0], b.getMinY() + xy[1]).press(MouseButton.PRIMARY);
        for (int i = 2; i < xy.length; i += 2) {
            moveTo(b.getMinX() + xy[i], b.getMinY() + xy[i + 1]);
        }
        release(MouseButton.PRIMARY);
    }

    /** Clicking the slide's thumbnail loads the slide anew from what it recorded. */
    private void reloadSlide() {
        clickOn(((HBox) node("#slideContainer")).getChildren().get(0));
    }

    private static int argb(File png, int x, int y) throws Exception {
        // Reads the whole PNG on every call and returns packed ARGB, so ">>> 24" gives alpha.
        return ImageIO.read(png).getRGB(x, y);
    }

    @Test
    void localPictureAsOriginAndAsDrawing() throws Exception {
        openEditor();
        clickOn("#picButton");
        assertTrue(lookup("本地图片").tryQuery().isPresent());
        clickOn("关闭");

        DraggableImage image = addOrigin();
        // The DTO's URL is a file name relative to root.
        String name = ((DraggableImageDto) fx(image::getDto)).getUrl();
        File png = new File(root, name);
        // Corner pixel alpha 0 means fully transparent.
        assertEquals(0, argb(png, 2, 2) >>> 24, "light background made transparent");
        // 0xff000000 is opaque black.
        assertEquals(0xff000000, argb(png, 150, 150), "dark part kept");
        // The upload copy lands under serverData/files/demo with the same name.
        waitFor(() -> new File(serverData, "files/demo/" + name).isFile());

        choose(picture.toURI().toString());
        clickOn("描绘");
        waitFor(() -> onCanvas(DraggableComposition.class).size() == 1);
        List<FreeDrawObject> strokes = fx(() -> from(onCanvas(DraggableComposition.class).get(0))
                .lookup((Node n) -> n instanceof FreeDrawObject).<FreeDrawObject>queryAll().stream().toList());
        // The tracing button makes one composition of free-draw strokes, each in the editor's
        // blue.
        assertTrue(strokes.size() >= 1);
        for (FreeDrawObject stroke : strokes) {
            assertEquals(Color.BLUE, ((Shape) stroke.getNode()).getStroke(), "editor colour");
        }
        // After reloading from the slide's record, the stroke count must match what was first
        // drawn.
        reloadSlide();
        assertEquals(1, onCanvas(DraggableComposition.class).size(), "the slide keeps the composition");
        assertEquals(strokes.size(), fx(() -> from(onCanvas(DraggableComposition.class).get(0))
                .lookup((Node n) -> n instanceof FreeDrawObject).queryAll().size()));
    }

    @Test
    void webPagePicturesFillThePreviewList() throws Exception {
        Files.writeString(new File(serverData, "page.html").toPath(), "<html><body><img src='" + base
                + "square.png'><p>x</p><img src='" + base + "square.png&amp;n=2'></body></html>");
        openEditor();
        openWebChooser("page.html");
        waitForPreviews();
        // The list is searched inside the dialog's scene, found through the origin button.
        ListView<String> list = from(lookup("原图").<Node>query().getScene().getRoot()).lookup((Node n) -> n instanceof ListView).query();
        assertEquals(List.of(base + "square.png", base + "square.png&n=2"), fx(() -> List.copyOf(list.getItems())));
    }

    @Test
    void cropAddsTheDrawnPartBeside() throws Exception {
        openEditor();
        DraggableImage image = addOrigin();
        waitForToast("上传成功");
        // Waits until every toast is gone so none covers the anchor that openOptions
        // double-clicks.
        waitFor(() -> lookup(".toast").queryAll().isEmpty());
        openOptions(image);
        clickOn("裁剪图片");
        // A closed 120×120 square from (90,90) to (210,210), which is why the cropped size is
        // checked as 120 within 12.
        drawCrop(90, 90, 210, 90, 210, 210, 90, 210, 90, 90);
        clickOn("确定");
        waitFor(() -> onCanvas(DraggableImage.class).size() == 2);
        DraggableImageDto first = (DraggableImageDto) fx(image::getDto);
        DraggableImageDto part = (DraggableImageDto) fx(() -> onCanvas(DraggableImage.class).get(1).getDto());
        // The part is placed 10 pixels past the original's end on both axes.
        assertEquals(first.getEndX() + 10, part.getStartX());
        assertEquals(first.getEndY() + 10, part.getStartY());
        BufferedImage cropped = ImageIO.read(new File(root, part.getUrl()));
        assertTrue(Math.abs(cropped.getWidth() - 120) <= 12 && Math.abs(cropped.getHeight() - 120) <= 12);
        // The middle of the crop falls on the opaque black square.
        assertEquals(0xff000000, cropped.getRGB(cropped.getWidth() / 2, cropped.getHeight() / 2));
        waitForToast("上传成功");
        assertTrue(new File(serverData, "files/demo/" + part.getUrl()).isFile());
        reloadSlide();
        assertEquals(2, onCanvas(DraggableImage.class).size(), "the slide keeps the part");
    }

    /** Whether the shape's scribe canvas shows a pixel of that kind. */
    private boolean drawn(DraggableShape shape, Predicate<Color> kind) {
        // Snapshots the first Canvas inside the shape on the FX thread and scans rows top to
        // bottom, stopping at the first matching pixel.
        return fx(() -> {
            WritableImage shot = from(shape).lookup((Node n) -> n instanceof Canvas).<Canvas>query().snapshot(null, null);
            for (int y = 0; y < shot.getHeight(); y++) {
                for (int x = 0; x < shot.getWidth(); x++) {
                    if (kind.test(shot.getPixelReader().getColor(x, y))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    @Test
    void scribeFetchesTheOutlinesOnFirstPlayDrawsThemAndSavesThem() throws Exception {
        openEditor();
        DraggableImage image = addOrigin();
        // at its picture's size, so that the traced outline (in picture pixels) lies on it
        Node corner = from(image).lookup((Node n) -> n instanceof BindableAnchor).<Node>queryAll().stream().reduce((a, b) -> b).get();
        drag(corner).moveBy(250, 250).release(MouseButton.PRIMARY);
        clickOn("#textButton");
        clickOn("#TheCanvas");
        waitFor(() -> onCanvas(DraggableText.class).size() == 1);
        for (DraggableShape shape : List.of(onCanvas(DraggableImage.class).get(0), onCanvas(DraggableText.class).get(0))) {
            openOptions(shape);
            // Both the image and the text get the scribe entry in their options.
            clickOn("手绘");
            clickOn("确定");
        }
        // choosing it previews the entry, which fetches the outlines (image2path, text2path); the play draws them
        doubleClickOn(((HBox) node("#slideContainer")).getChildren().get(0));
        DraggableImage picture = onCanvas(DraggableImage.class).get(0);
        DraggableText text = onCanvas(DraggableText.class).get(0);
        // While the outlines are being drawn, both real nodes are hidden; the wait ends once
        // neither is visible.
        waitFor(() -> !fx(() -> text.getNode().isVisible() || picture.getNode().isVisible()));
        // The text's scribe canvas shows a blue pixel, the picture's a dark opaque one, and after
        // that both real nodes reappear.
        waitFor(() -> drawn(text, c -> c.getBlue() > 0.8 && c.getRed() < 0.5));
        waitFor(() -> drawn(picture, c -> c.getOpacity() > 0.5 && c.getBrightness() < 0.3));
        waitFor(() -> fx(() -> text.getNode().isVisible() && picture.getNode().isVisible()));

        clickOn("▶");
        clickOn("#save");
        write("scribe");
        clickOn("确定");
        File saved = new File(root, "scribe.ffxml");
        waitFor(saved::isFile);
        // The saved JSON must keep both objects of the first slide, each with more than 10 outline
        // points under "dots".
        JsonNode children = new ObjectMapper().readTree(saved).at("/slides/0/children");
        assertEquals(2, children.size());
        for (JsonNode child : children) {
            assertTrue(child.get("dots").size() > 10, child.get("type") + " keeps its outline");
        }
    }

    @Test
    void toastsForNoChoiceNoPictureAndTooSmallCrop() throws Exception {
        openEditor();
        // "?2" makes the second URI differ from the first, so two previews are listed and none is
        // selected.
        choose(picture.toURI().toString(), picture.toURI().toString() + "?2");
        clickOn("原图");
        waitForToast("请先选择一张图片");
        clickOn("描绘");
        waitForToast("请先选择一张图片");
        clickOn("取消");
        // Cancelling after the two refusals leaves the canvas without any image.
        assertEquals(0, onCanvas(DraggableImage.class).size());

        Files.writeString(new File(serverData, "empty.html").toPath(), "<html><body><p>无图</p></body></html>");
        openWebChooser("empty.html");
        waitForToast("没有找到图片");
        clickOn("关闭");

        DraggableImage image = addOrigin();
        openOptions(image);
        clickOn("裁剪图片");
        // A straight horizontal stroke encloses no area, which the dialog refuses as too small.
        drawCrop(100, 150, 150, 150, 200, 150);
        clickOn("确定");
        waitForToast("所选区域太小，请重新选择");
        clickOn("取消");
        // Cancelling the crop leaves only the original image.
        assertEquals(1, onCanvas(DraggableImage.class).size());
    }
}
