/*
 * Tests the gallery and its server round trips against a local AnimationServer restarted on seeded
 * files. The seed holds an animations.json index, per-user .ffxml slide files with PNG
 * screenshots, and short MP4s made by ffmpeg. Tests list tiles per user, use each tile's ⋮ menu to
 * play, open, delete and fetch videos, and also save, start new and insert an animation as a box.
 * They then check both the UI and the files under serverData and root. The system properties
 * animation.server, animation.upload.port and animation.token steer the client. Helpers change
 * them only for a block and reset them in finally, so a failing step does not leak state into
 * later tests.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import animationserver.AnimationServer;
import anchors.AnchorCircle;
import app.canvas.Draggable;
import app.crop.DraggableAnimationNode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.glisten.mvc.View;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.slide.SlidePane;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GalleryTest extends AppFixture {

    /**
     * Shared mapper for the index file and the slide files.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Restarts the stand-in on seeded data: demo's 小球 (video, help), 方块, 星星; other's 别人的. */
    @BeforeAll
    static void seed() throws Exception {
        // The running server is stopped before the restart, so the new one serves the seeded
        // directory.
        server.stop();
        List<Map<String, Object>> index = new ArrayList<>();
        // Only the first entry gets a video path; the others pass an empty string.
        index.add(anim(1, "demo", "小球", "2026-01-01 10:00:00", "animations/demo/小球.mp4"));
        index.add(anim(2, "demo", "方块", "2026-01-02 10:00:00", ""));
        index.add(anim(3, "other", "别人的", "2026-01-03 10:00:00", ""));
        index.add(anim(4, "demo", "星星", "2026-01-04 10:00:00", ""));
        JSON.writeValue(new File(serverData, "animations.json"), index);
        mp4(new File(serverData, "animations/demo/小球.mp4"), 1);
        // The help clip has the same file name but lives under help/, apart from the animation's
        // own video.
        mp4(new File(serverData, "help/小球.mp4"), 1);
        // Port 0 lets the system pick free ports, read back via getPort and getSftpPort. The
        // credential string pairs each user with a token, and demo-token is the one signedOut
        // restores.
        server = AnimationServer.start(0, serverData, "demo:demo-token,other:other-token", 0);
        System.setProperty("animation.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("animation.upload.port", String.valueOf(server.getSftpPort()));
    }

    private static Map<String, Object> anim(long id, String user, String name, String time, String video) throws Exception {
        // Writes a two-slide file (rectangles r1 then r2) and a screenshot under
        // animations/<user>/. It returns the index entry that points at both by relative path.
        String dir = "animations/" + user + "/";
        new File(serverData, dir).mkdirs();
        JSON.writeValue(new File(serverData, dir + name + ".ffxml"), new MicroPaintDto(List.of(slide("r1"), slide("r2"))));
        // Files.copy without options throws FileAlreadyExistsException if the png already exists.
        Files.copy(GalleryTest.class.getResourceAsStream("/img/animation.png"), new File(serverData, dir + name + ".png").toPath());
        // Map.of throws NullPointerException on a null value, which is why entries without a video
        // use an empty string.
        return Map.of("id", id, "name", name, "ffxml", dir + name + ".ffxml", "screenshot", dir + name + ".png",
                "username", user, "createtime", time, "video", video);
    }

    private static SlideDto slide(String rectId) {
        DraggableRectangleDto rect = new DraggableRectangleDto(1600, 1800, 1700, 1900);
        rect.setId(rectId);
        SlideDto slide = new SlideDto();
        slide.getChildren().add(rect);
        // Duration 0.3 s plus delete duration 0.2 s makes 0.5 s per slide.
        slide.setDuration(0.3);
        slide.setDeleteDuration(0.2);
        return slide;
    }

    private static void mp4(File file, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        // Renders a black 64x64 clip of the given length with ffmpeg, which must be on the PATH.
        // -y overwrites an existing file, which lets a later test swap in a 2 s clip.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=black:s=64x64:d=" + seconds, "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        // A non-zero ffmpeg exit fails the test right away.
        assertEquals(0, p.waitFor());
    }

    private static JsonNode stored(String name) throws Exception {
        // Re-reads the index on every call, so counters and deletions written by the server are
        // seen. Returns null when no entry has the name.
        for (JsonNode anim : JSON.readTree(new File(serverData, "animations.json"))) {
            if (anim.get("name").asText().equals(name)) {
                return anim;
            }
        }
        return null;
    }

    /** Opens a tile's ⋮ menu and picks the item. */
    private void menu(long id, String item) {
        menu(id);
        clickOn(item);
    }

    private void menu(long id) {
        // Waits for the tile, then for the gallery pane to be attached and the View's translateX
        // to be 0, so the click does not aim at a node still moving.
        waitFor(() -> lookup("#animation_imageview_" + id).tryQuery().isPresent());
        waitFor(() -> this.<Node>node("#galleryPane").getParent() != null
                && lookup((Node n) -> n instanceof View).queryAs(View.class).getTranslateX() == 0);
        // Clicks the ⋮ node found inside that tile, not another tile's.
        clickOn(from(this.<Node>node("#animation_imageview_" + id)).lookup("⋮").queryAs(Node.class));
    }

    private Set<String> texts(Node root) {
        return from(root).lookup((Node n) -> n instanceof Labeled).queryAllAs(Labeled.class).stream()
                .map(Labeled::getText).collect(Collectors.toSet());
    }

    private static Pane canvasIn(Node node) {
        // The canvas is the AnchorPane whose preferred width is exactly 3500. get() throws
        // NoSuchElementException if none is found.
        return (Pane) node.lookupAll("AnchorPane").stream().filter(n -> ((AnchorPane) n).getPrefWidth() == 3500).findFirst().get();
    }

    private static Set<String> ids(Pane canvas) {
        // Ids of the Draggable children only, as a set, so child order does not matter.
        return canvas.getChildren().stream().filter(n -> n instanceof Draggable)
                .map(n -> ((Draggable) n).getId()).collect(Collectors.toSet());
    }

    /** Samples the canvas for a while: true when no node came or went (a play loop takes 0.5 s). */
    private boolean still(Pane canvas) throws Exception {
        Set<String> before = fx(() -> ids(canvas));
        // Eight samples 100 ms apart cover 0.8 s, longer than one 0.5 s loop, so a canvas still
        // playing would show a change.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            if (!before.equals(fx(() -> ids(canvas)))) {
                return false;
            }
        }
        return true;
    }

    private void signedOut(Runnable run) {
        // The token is cleared, and finally always sets demo-token again rather than any earlier
        // value.
        System.clearProperty("animation.token");
        try {
            run.run();
        } finally {
            System.setProperty("animation.token", "demo-token");
        }
    }

    private void goHome() {
        clickOn("☰");
        clickOn("动画广场");
        waitFor(() -> lookup("#galleryPane").tryQuery().isPresent());
    }

    private int slides() {
        // Slide count is the number of children in #slideContainer.
        return fx(() -> this.<HBox>node("#slideContainer").getChildren().size());
    }

    private void slideSetting(String id) {
        // Opens the ▶ slide settings and clicks the item with the given id.
        clickOn("▶");
        clickOn(id);
    }

    @Test
    void galleryListsOwnAnimationsSignedInAndEveryonesAsVisitor() {
        waitFor(() -> lookup("#animation_imageview_4").tryQuery().isPresent());
        assertTrue(lookup("#animation_imageview_1").tryQuery().isPresent());
        // Signed in as demo, the gallery shows demo's tiles 1 and 4 but not other's tile 3.
        assertFalse(lookup("#animation_imageview_3").tryQuery().isPresent());
        assertTrue(texts(node("#animation_imageview_4")).containsAll(Set.of("demo", "星星", "0 次浏览　创建于 2026-01-04")));
        ImageView shot = from(this.<Node>node("#animation_imageview_4")).lookup((Node n) -> n instanceof ImageView).query();
        // Waits until the screenshot has fully loaded without an error.
        waitFor(() -> shot.getImage().getProgress() == 1 && !shot.getImage().isError());
        menu(1);
        for (String item : List.of("播放", "打开", "下载视频", "教程", "删除")) {
            assertTrue(lookup(item).tryQuery().isPresent(), item);
        }
        // Escape closes the open tile menu before signing out.
        press(KeyCode.ESCAPE).release(KeyCode.ESCAPE);
        signedOut(() -> {
            openEditor();
            goHome();
            waitFor(() -> lookup("#animation_imageview_3").tryQuery().isPresent());
            assertTrue(texts(node("#animation_imageview_3")).containsAll(Set.of("other", "别人的", "0 次浏览　创建于 2026-01-03")));
            // As a visitor, another user's tile offers play but no delete.
            menu(3);
            assertTrue(lookup("播放").tryQuery().isPresent());
            assertFalse(lookup("删除").tryQuery().isPresent());
        });
    }

    private void serverAt(int port, Runnable run) {
        String url = System.getProperty("animation.server");
        // The previous URL is read first and restored in finally, even when run throws.
        System.setProperty("animation.server", "http://127.0.0.1:" + port);
        try {
            run.run();
        } finally {
            System.setProperty("animation.server", url);
        }
    }

    /** Runs with animation.server pointed at a port nothing listens on. */
    private void serverDown(Runnable run) throws Exception {
        int closed;
        // Binding port 0 takes a free port, and the socket closes at the end of the try. A client
        // is then left aiming at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        serverAt(closed, run);
    }

    /** Runs with animation.server pointed at a server that sends the start of a file, then drops the connection once released. */
    private void dropping(CountDownLatch release, Runnable run) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // Replies 200 with chunked encoding and a single chunk of size 0x400 = 1024
                    // holding '0' characters. It never sends the closing zero-length chunk, so the
                    // body is cut short.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
                            + "0".repeat(1024) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    // Holds the connection until the test counts down release or 20 s pass. Then
                    // the client socket closes mid-body.
                    release.await(20, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // The listening socket stays open while run executes and closes when the try ends.
            serverAt(socket.getLocalPort(), run);
        }
    }

    @Test
    void galleryShowsTheFailureToastWhenTheServerIsDown() throws Exception {
        serverDown(() -> {
            openEditor();
            goHome();
            // An unreachable server during gallery loading shows the failure toast.
            waitForToast("服务器没有响应");
        });
    }

    @Test
    void playFromGalleryCountsAViewAndCloseStops() throws Exception {
        // viewNum is read before playing, so the check works whatever earlier tests did.
        int views = stored("小球").get("viewNum").asInt();
        menu(1, "播放");
        waitFor(() -> lookup("放大").tryQuery().isPresent());
        Pane canvas = canvasIn(this.<Node>node("放大").getScene().getRoot());
        // First only r2 is shown, then r1 returns, so playback has looped back to the first slide.
        waitFor(() -> fx(() -> ids(canvas)).equals(Set.of("r2")));
        waitFor(() -> fx(() -> ids(canvas)).contains("r1"));
        // One play raises the stored view count by exactly one.
        assertEquals(views + 1, stored("小球").get("viewNum").asInt());
        clickOn("关闭");
        // After closing, the canvas no longer changes, so playback stopped.
        assertTrue(still(canvas));
    }

    @Test
    void openFromGalleryLoadsTheSlidesIntoTheEditor() throws Exception {
        int opens = stored("小球").get("refNum").asInt();
        menu(1, "打开");
        waitForToast("动画已打开");
        waitFor(() -> slides() == 2);
        // The editor shows the first slide, which holds only r1.
        assertEquals(Set.of("r1"), fx(() -> ids(node("#TheCanvas"))));
        assertTrue(new File(root, "小球.ffxml").isFile());
        // Opening raises the stored refNum by exactly one.
        assertEquals(opens + 1, stored("小球").get("refNum").asInt());
    }

    @Test
    void deleteRemovesTheTileAndTheServersAnimation() throws Exception {
        menu(2, "删除");
        waitForToast("动画已删除");
        assertFalse(lookup("#animation_imageview_2").tryQuery().isPresent());
        // Delete removes the tile, the index entry and the server's .ffxml file.
        assertEquals(null, stored("方块"));
        assertFalse(new File(serverData, "animations/demo/方块.ffxml").exists());
    }

    @Test
    void saveUploadsTheAnimationOrAsksToSignIn() throws Exception {
        openEditor();
        clickOn("#rectButton");
        Node canvas = node("#canvasGo");
        // Drags 80 by 60 pixels from the centre of #canvasGo with the rectangle tool.
        drag(canvas).moveBy(80, 60).release(MouseButton.PRIMARY);
        waitFor(() -> !fx(() -> ids(node("#TheCanvas"))).isEmpty());
        slideSetting("#save");
        clickOn("#saveName").write("新作");
        clickOn("确定");
        waitForToast("动画已保存");
        // Saving writes a local copy and uploads both the .ffxml and a non-empty screenshot.
        assertTrue(new File(root, "新作.ffxml").isFile());
        assertTrue(new File(serverData, "animations/demo/新作.ffxml").isFile());
        assertTrue(new File(serverData, "animations/demo/新作.png").length() > 0);
        clickOn(10, 400);
        goHome();
        waitFor(() -> lookup("新作").tryQuery().isPresent());
        signedOut(() -> {
            openEditor();
            slideSetting("#save");
            clickOn("#saveName").write("离线");
            clickOn("确定");
            // Signed out, saving asks the user to sign in and then the gallery shows.
            waitForToast("请先登录");
            waitFor(() -> lookup("#galleryPane").tryQuery().isPresent());
        });
    }

    @Test
    void newAnimationFromGalleryPlusStartsEmptyOncePerPress() {
        menu(1, "打开");
        waitFor(() -> slides() == 2);
        goHome();
        // The + button replaces the two opened slides with one empty slide.
        clickOn("+");
        waitFor(() -> slides() == 1);
        assertTrue(fx(() -> ids(node("#TheCanvas"))).isEmpty());
        slideSetting("#addSlide");
        clickOn(10, 400);
        goHome();
        openEditor();
        // Returning to the editor keeps both slides, so + reset the slides only once, on its own
        // press.
        assertEquals(2, slides());
    }

    private DraggableAnimationNode box() {
        return lookup((Node n) -> n instanceof DraggableAnimationNode).query();
    }

    /** Opens the box's options dialog (double click on its centre), sets scale and duration (with Enter or not), OK. */
    private void options(int scale, String seconds, boolean enter) {
        // Only visible AnchorCircle nodes inside the box are candidates for the double click.
        doubleClickOn(from(box()).lookup((Node n) -> n instanceof AnchorCircle && n.isVisible()).queryAs(Node.class));
        Slider slider = lookup((Node n) -> n instanceof Slider).query();
        // The slider is set inside fx rather than dragged, so it gets an exact value; 150 shows up
        // as scale 1.5.
        fx(() -> {
            slider.setValue(scale);
            return null;
        });
        // The duration field is the child right after the label in the label's parent.
        doubleClickOn((Node) this.<Node>node("时长(秒):").getParent().getChildrenUnmodifiable().get(1)).write(seconds);
        if (enter) {
            press(KeyCode.ENTER).release(KeyCode.ENTER);
        }
        clickOn("确定");
    }

    @Test
    void insertSavedAnimationAsABoxWithOptionsThatPlaysWithTheSlides() throws Exception {
        openEditor();
        clickOn("#animationButton");
        clickOn("星星");
        // Picking an animation with the server down shows the failure toast and inserts no box.
        serverDown(() -> {
            clickOn("确定");
            waitForToast("服务器没有响应");
        });
        assertFalse(lookup((Node n) -> n instanceof DraggableAnimationNode).tryQuery().isPresent());
        clickOn("#animationButton");
        clickOn("小球");
        clickOn("确定");
        waitFor(() -> lookup((Node n) -> n instanceof DraggableAnimationNode).tryQuery().isPresent());
        Pane inner = canvasIn(box());
        // The inserted box shows its animation's first slide, r1.
        assertEquals(Set.of("r1"), fx(() -> ids(inner)));
        SlidePane first = (SlidePane) fx(() -> this.<HBox>node("#slideContainer").getChildren().get(0));
        // The slide's saved data now holds a DraggableAnimationDto for the box.
        assertTrue(fx(() -> first.getSlideDto().getChildren().stream().anyMatch(c -> c instanceof DraggableAnimationDto)));
        options(150, "3", true);
        assertEquals(1.5, inner.getScaleX(), 1e-9);
        slideSetting("#addSlide");
        clickOn(10, 400);
        options(150, "3", true);
        options(150, "4", false);
        // The duration reads 4 although Enter was not pressed for it, so OK alone applies the
        // typed value.
        assertEquals(4, ((DraggableAnimationDto) fx(() -> box().getDto())).getTotalDuration(), 1e-9);
        // Back on the first slide, its box still has scale 1.5 and 3 s, so each slide keeps its
        // own box settings.
        clickOn(fx(() -> this.<HBox>node("#slideContainer").getChildren().get(0)));
        DraggableAnimationDto dto = (DraggableAnimationDto) fx(() -> box().getDto());
        assertEquals(1.5, dto.getScale(), 1e-9);
        assertEquals(3, dto.getTotalDuration(), 1e-9);
        slideSetting("#play");
        Pane playing = canvasIn(box());
        // Playing the slides also plays the box, which reaches its second slide, r2.
        waitFor(() -> fx(() -> ids(playing)).contains("r2"));
    }

    private MediaPlayer player() {
        // Returns only once a MediaView exists and its player reports PLAYING.
        waitFor(() -> lookup((Node n) -> n instanceof MediaView).tryQuery().isPresent());
        MediaPlayer player = lookup((Node n) -> n instanceof MediaView).queryAs(MediaView.class).getMediaPlayer();
        waitFor(() -> player.getStatus() == MediaPlayer.Status.PLAYING);
        return player;
    }

    @Test
    void helpAndVideoAreDownloadedAndPlayed() throws Exception {
        menu(1, "教程");
        MediaPlayer help = player();
        // The downloaded help clip matches the server's file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(serverData, "help/小球.mp4").toPath()),
                Files.readAllBytes(new File(root, "private/assets/23567-29699.mp4").toPath())));
        clickOn("关闭");
        // Closing the player stops it.
        waitFor(() -> help.getStatus() == MediaPlayer.Status.STOPPED);
        menu(1, "下载视频");
        player();
        clickOn("复制地址");
        waitForToast("复制成功");
        // The copy-address button puts the video's address on the system clipboard.
        assertEquals("http://www.video-host.example/video/p?path=animations/demo/小球.mp4", fx(() -> Clipboard.getSystemClipboard().getString()));
        // Replaces the server video with a 2 s clip, so the re-download must fetch new bytes.
        mp4(new File(serverData, "animations/demo/小球.mp4"), 2);
        clickOn("重新下载");
        player();
        assertTrue(Arrays.equals(Files.readAllBytes(new File(serverData, "animations/demo/小球.mp4").toPath()),
                Files.readAllBytes(new File(root, "private/assets/小球.mp4").toPath())));
        // The download also leaves a copy under root.
        assertTrue(new File(root, "小球.mp4").isFile());
        CountDownLatch release = new CountDownLatch(1);
        dropping(release, () -> {
            long start = System.nanoTime();
            // The click must return within 5 s while the server holds the half-sent body.
            clickOn("重新下载");
            fx(() -> null);
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "the download runs off the FX thread");
            // Releasing the latch drops the connection, and the failure dialog must show.
            release.countDown();
            waitFor(() -> lookup("下载失败，请重启APP后再试。").tryQuery().isPresent());
        });
        // The failed download leaves neither the private copy nor the root copy behind.
        assertFalse(new File(root, "private/assets/小球.mp4").exists());
        assertFalse(new File(root, "小球.mp4").exists());
        clickOn("确定");
        clickOn("关闭");
        menu(1, "下载视频"); // the broken download left no file, so it downloads again
        player();
        assertTrue(Arrays.equals(Files.readAllBytes(new File(serverData, "animations/demo/小球.mp4").toPath()),
                Files.readAllBytes(new File(root, "private/assets/小球.mp4").toPath())));
        clickOn("关闭");
    }
}
