/*
 * Drives the editor through recording and choosing voices, background music, slide playback,
 * canvas capture and video export, then checks the files that result both in the client folder
 * root and in the server folder serverData. Each test starts with openEditor and reaches its
 * controls through setting, which opens the slide settings layer when needed. choose writes a
 * silent WAV and hands it to the shared SlideContainer the way the file chooser would, and record
 * builds, saves and auto-plays a two-slide animation to produce its .cap capture. playing reads,
 * by reflection, which media file a music or audio service has loaded, so tests can wait on
 * playback starting and stopping.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.AudioService;
import com.gluonhq.charm.down.plugins.BackgroundMusicService;
import com.gluonhq.charm.down.plugins.desktop.DesktopBackgroundMusicService;
import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.slide.SlidePane;
import com.jalderel.animation.views.PrimaryPresenter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.media.AudioTrack;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import org.junit.jupiter.api.Test;

class SoundVideoTest extends AppFixture {

    private SlideContainer slides() {
        // The container is a static field of PrimaryPresenter, so these tests read the same slide
        // state the UI edits.
        return PrimaryPresenter.SLIDE_CONTAINER;
    }

    private SlidePane slide(int i) {
        // The index counts the thumbnails in the #slideContainer HBox; an index past the last
        // slide throws, and a child that is not a SlidePane fails the cast.
        return fx(() -> (SlidePane) ((HBox) node("#slideContainer")).getChildren().get(i));
    }

    /** Clicks a control of the slide settings layer, opening the layer first when hidden. */
    private void setting(String id) {
        // ▶ is clicked only when the control is absent, and the wait stops the click below from
        // running before the layer has added the node.
        if (lookup(id).tryQuery().isEmpty()) {
            clickOn("▶");
            waitFor(() -> lookup(id).tryQuery().isPresent());
        }
        clickOn(id);
    }

    /** The node if it is laid out inside its scene, else null. */
    private Node shown(Callable<Node> node) {
        // Any exception, such as a failed lookup, a null node or a node with no scene, gives null,
        // so callers can keep polling this inside waitFor.
        try {
            Node n = node.call();
            Bounds b = n.localToScene(n.getLayoutBounds());
            // The node counts as shown only if its bounds have width and fit wholly inside the
            // scene; a node starting at x = -10, for example, gives null.
            return b.getWidth() > 0 && b.getMinX() >= 0 && b.getMinY() >= 0 && b.getMaxX() <= n.getScene().getWidth()
                    && b.getMaxY() <= n.getScene().getHeight() ? n : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void save(String name) {
        // Waits for the toast 动画已保存 before returning, so a caller can read the saved .ffxml
        // straight away.
        setting("#save");
        clickOn("#saveName").write(name);
        clickOn("确定");
        waitForToast("动画已保存");
    }

    /** What the slide settings' file chooser hands on: the chosen file, copied into the root folder. */
    private void choose(String name, double seconds, boolean music) throws Exception {
        // 8000 Hz, 16-bit, mono, signed, little-endian, so each frame is 2 bytes; seconds 3.0
        // gives 24000 frames and 48000 zero bytes, which is silence.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        int frames = (int) (8000 * seconds);
        File file = new File(root, name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
                AudioFileFormat.Type.WAVE, file);
        // Calls the container directly instead of opening the dialog: music goes to
        // setBackgroundMusic and a voice to loadVoice.
        fx(() -> {
            if (music) {
                slides().setBackgroundMusic(file);
            } else {
                slides().loadVoice(file);
            }
            return null;
        });
        // The toast is matched against String.valueOf(seconds), so 3.0 is looked for as "3.0" and
        // 1.0 as "1.0".
        waitForToast(String.valueOf(seconds));
    }

    /** The name of the file the stand-in service is playing, or null. */
    private String playing(Class<?> service) {
        // The player field is looked up on DesktopBackgroundMusicService even for AudioService, so
        // whatever Services returns must be an instance of that class, or f.get throws.
        return fx(() -> {
            Object s = Services.get(service).get();
            Field f = DesktopBackgroundMusicService.class.getDeclaredField("player");
            f.setAccessible(true);
            MediaPlayer p = (MediaPlayer) f.get(s);
            // A null player gives null; otherwise the media source URI becomes a File so that only
            // the file name is returned.
            return p == null ? null : new File(URI.create(p.getMedia().getSource())).getName();
        });
    }

    private String toastStartingWith(String prefix) {
        // Waits until some .toast node's text starts with the prefix, then returns the first such
        // text; every .toast node is assumed to be Labeled.
        waitFor(() -> lookup(".toast").queryAll().stream().anyMatch(n -> ((Labeled) n).getText().startsWith(prefix)));
        return lookup(".toast").queryAll().stream().map(n -> ((Labeled) n).getText())
                .filter(t -> t.startsWith(prefix)).findFirst().get();
    }

    @Test
    void recordOrChooseVoiceUploadsItAndSetsHalfDurations() throws Exception {
        openEditor();
        setting("#recordStart");
        // The one-second sleep decides how long the recording is, so the assertions below allow a
        // range instead of a fixed value.
        sleep(1000);
        clickOn("#recordStop");
        String toast = toastStartingWith("已录制");
        String voice = slide(0).getVoiceFile(false);
        assertTrue(new File(root, voice).isFile());
        // The voice must be found twice: in the local root and in the server's files/demo folder.
        assertTrue(new File(serverData, "files/demo/" + voice).isFile());
        double duration = fx(() -> slides().getDuration());
        assertEquals(duration, fx(() -> slides().getDeleteDuration()));
        // The slide duration and the delete duration are both half the recorded length; a
        // recording of about 1 to 4 seconds keeps the half between 0.5 and 2.
        assertTrue(duration >= 0.5 && duration < 2, "duration " + duration);
        // The toast gives duration * 2 formatted by string concatenation; a duration of 0.55, for
        // example, must give 已录制1.1秒.
        assertEquals("已录制" + duration * 2 + "秒", toast);

        choose("voice.wav", 3.0, false);
        assertEquals("voice.wav", slide(0).getVoiceFile(false));
        assertTrue(new File(serverData, "files/demo/voice.wav").isFile());
        // A 3.0-second chosen file must set both durations to 1.5, half its length.
        assertEquals(1.5, fx(() -> slides().getDuration()));
        assertEquals(1.5, fx(() -> slides().getDeleteDuration()));
    }

    @Test
    void backgroundMusicIsSavedPlayedOnAutoPlayAndStopped() throws Exception {
        openEditor();
        choose("music.wav", 2.0, true);
        assertTrue(new File(serverData, "files/demo/music.wav").isFile());
        save("withMusic");
        // The saved animation must name its music under the backgroundMusic key of the .ffxml
        // JSON.
        assertTrue(Files.readString(new File(root, "withMusic.ffxml").toPath()).contains("\"backgroundMusic\":\"music.wav\""));
        setting("#autoPlay");
        waitFor(() -> "music.wav".equals(playing(BackgroundMusicService.class)));
        setting("#stop");
        // Stop must clear the player field, which playing reports as null.
        waitFor(() -> playing(BackgroundMusicService.class) == null);
        // With the local copy deleted, a second auto-play only passes the wait below if the music
        // file is fetched again.
        new File(root, "music.wav").delete();
        setting("#autoPlay");
        waitFor(() -> new File(root, "music.wav").isFile());
    }

    @Test
    void playbackStartsEachSlidesVoiceDownloadingMissingOnes() throws Exception {
        openEditor();
        choose("first.wav", 1.0, false);
        setting("#addSlide");
        choose("second.wav", 1.0, false);
        // Only the first slide's voice is removed locally, so playback has to download it before
        // the second slide's voice can play.
        new File(root, "first.wav").delete();
        clickOn("#TheCanvas"); // closes the settings layer
        // Clicks the first child node of slide 0's pane before playing.
        clickOn(slide(0).getChildren().get(0));
        setting("#play");
        waitFor(() -> new File(root, "first.wav").isFile());
        // Passes only once the audio service's player has loaded second.wav, after first.wav is
        // back in root.
        waitFor(() -> "second.wav".equals(playing(AudioService.class)));
    }

    /** Two slides of 0.5 s, saved under this name; auto-played with recording, then stopped. */
    private File record(String name) {
        for (int i = 0; i < 2; i++) {
            // The first pass opens the layer through the duration field, and the second adds a
            // slide, so the animation ends up with two slides.
            setting(i == 0 ? "#durationField" : "#addSlide");
            // Ctrl+A selects the old value so that 0.5 replaces it, and #duration applies it.
            clickOn("#durationField").push(KeyCode.CONTROL, KeyCode.A).write("0.5");
            clickOn("#duration");
        }
        save(name);
        setting("#autoPlay");
        File cap = new File(root, name + ".cap");
        // The capture starts with a 4-byte header, and each frame with 9 bytes of time, flag and
        // length, so more than 20 bytes means some packed pixel data has been written.
        waitFor(() -> cap.length() > 20);
        setting("#stop");
        return cap;
    }

    @Test
    void autoPlayRecordsTheCanvasOfASavedAnimation() throws Exception {
        openEditor();
        setting("#exportVideo");
        waitFor(() -> lookup("还没有录制，请先自动播放并录制").tryQuery().isPresent());
        clickOn("确定");
        // The capture count is taken before auto-play so the check below can show that playing
        // with no recording set up writes no new .cap file.
        int caps = root.list((d, n) -> n.endsWith(".cap")).length;
        setting("#autoPlay");
        sleep(500);
        assertEquals(caps, root.list((d, n) -> n.endsWith(".cap")).length);

        File cap = record("recorded");
        try (DataInputStream in = new DataInputStream(new FileInputStream(cap))) {
            // The header holds width and height as unsigned big-endian shorts, followed by the
            // first frame's int time in ms, which is skipped.
            int width = in.readUnsignedShort();
            int height = in.readUnsignedShort();
            assertTrue(width > 100 && width % 10 == 0 && height > 100 && height % 10 == 0, width + "x" + height);
            in.readInt();
            // The first frame must be flagged as changed (1), since it carries the whole picture.
            assertEquals(1, in.readByte());
            // Raw RGB needs 3 bytes a pixel, so a packed length under width * height shows the
            // frame was compressed well below that size.
            assertTrue(in.readInt() < width * height, "compressed");
        }
    }

    @Test
    void exportSendsTheRecordingAndTheGalleryOffersTheVideo() throws Exception {
        openEditor();
        choose("voice1.wav", 1.0, false);
        choose("bgm.wav", 1.0, true);
        record("exported");
        setting("#exportVideo");
        // This export sends a capture of 4 MB or less, whose MP4 the server must place under
        // animations/demo.
        waitForToast("导出成功，请到首页下载视频");
        assertTrue(new File(serverData, "animations/demo/exported.mp4").isFile());
        clickOn("#TheCanvas"); // closes the settings layer
        clickOn("☰");
        clickOn("动画广场");
        clickOn("+"); // a new animation has neither the recording nor the music
        waitFor(() -> fx(() -> this.<HBox>node("#slideContainer").getChildren().size()) == 1);
        save("fresh");
        // A fresh animation must save its music as JSON null, and exporting it must ask for a
        // recording again.
        assertTrue(Files.readString(new File(root, "fresh.ffxml").toPath()).contains("\"backgroundMusic\":null"));
        setting("#exportVideo");
        waitFor(() -> lookup("还没有录制，请先自动播放并录制").tryQuery().isPresent());
        clickOn("确定");
        clickOn("#TheCanvas");
        clickOn("☰");
        clickOn("动画广场");
        waitFor(() -> { // the gallery may still be rebuilt under the first click
            // The ⋮ button is looked up inside the card that holds the label "exported", two
            // parents up; it is clicked only while it is shown and the download item is not, then
            // the menu gets 300 ms to open before the check is repeated.
            Node more = shown(() -> from(lookup("exported").query().getParent().getParent()).lookup("⋮").query());
            if (more != null && shown(() -> lookup("下载视频").query()) == null) {
                clickOn(more).sleep(300);
            }
            return shown(() -> lookup("下载视频").query()) != null;
        });
        clickOn("下载视频");
        waitFor(() -> lookup(n -> n instanceof MediaView).tryQuery().isPresent());
        MediaView view = lookup(n -> n instanceof MediaView).query();
        // A media width above 0 means the downloaded video has loaded; it must also carry an audio
        // track from the voice and the music.
        waitFor(() -> view.getMediaPlayer().getMedia().getWidth() > 0);
        assertTrue(view.getMediaPlayer().getMedia().getTracks().stream().anyMatch(t -> t instanceof AudioTrack));
        assertTrue(new File(root, "exported.mp4").isFile());
    }

    @Test
    void recordingOver4MbGoesBySftp() throws Exception {
        openEditor();
        // The voice name contains non-ASCII characters, a space and an ampersand, and it is
        // carried through this export as well.
        choose("配音 a&b.wav", 1.0, false);
        File cap = record("big");
        byte[] head = Arrays.copyOf(Files.readAllBytes(cap.toPath()), 4);
        // width * height from the two big-endian shorts of the header; 800x600, for example, gives
        // 480000 pixels.
        int pixels = ((head[0] & 0xff) << 8 | head[1] & 0xff) * ((head[2] & 0xff) << 8 | head[3] & 0xff);
        Random random = new Random(1);
        // The recording is rewritten with the same header followed by frames of random noise,
        // which compresses poorly, until the file passes 4 MiB (4194304 bytes).
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cap))) {
            out.write(head);
            for (int frame = 0; cap.length() <= 4 * 1024 * 1024; frame++) { // frames of noise
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (DataOutputStream rle = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(packed)))) {
                    for (int i = 0; i < pixels; i++) {
                        // Each pixel gets its own run of count 1: one random byte for red, then a
                        // random short for green and blue.
                        rle.writeInt(1);
                        rle.write(random.nextInt(256));
                        rle.writeShort(random.nextInt(65536));
                    }
                }
                // Frames are 200 ms apart, each flagged as changed and followed by its packed
                // length and bytes.
                out.writeInt(frame * 200);
                out.writeByte(1);
                out.writeInt(packed.size());
                packed.writeTo(out);
            }
        }
        String knownHosts = System.getProperty("animation.upload.knownhosts");
        // Pointing the known-hosts property at a file that does not exist must make the SFTP
        // upload fail with a toast starting "reject HostKey"; the finally block restores the old
        // value.
        System.setProperty("animation.upload.knownhosts", new File(root, "no_known_hosts").getPath());
        try {
            setting("#exportVideo");
            toastStartingWith("reject HostKey");
        } finally {
            System.setProperty("animation.upload.knownhosts", knownHosts);
        }
        // The rejected attempt must leave no capture in the SFTP home folder.
        assertFalse(new File(serverData, "sftp/home/sftpuser/big.cap").exists());
        setting("#exportVideo");
        waitForToast("导出成功，请到首页下载视频");
        // The retry must upload the whole capture, byte for byte the same length, and produce a
        // non-empty MP4.
        assertEquals(cap.length(), new File(serverData, "sftp/home/sftpuser/big.cap").length());
        assertTrue(new File(serverData, "animations/demo/big.mp4").length() > 0);
        // Waits until no live thread's name starts with "Connect thread", so no such thread is
        // left running after the test.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Connect thread")));
    }
}
