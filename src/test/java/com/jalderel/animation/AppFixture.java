/*
 * Base class for the UI tests. Once per class it starts an AnimationServer with HTTP and SFTP
 * ports and two user/token accounts. It then passes the server addresses, a login token, a
 * temporary working folder and SFTP settings to the program through system properties. Before each
 * test it launches a fresh AnimationApplication and closes it afterwards. The helpers wait up to
 * 10 seconds for conditions, run code on the FX thread and find nodes, turning failures into
 * AssertionError.
 */
package com.jalderel.animation;

import animationserver.AnimationServer;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Labeled;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Starts the server stand-in and the program as a user starts it, signed in as "demo". */
public abstract class AppFixture extends FxRobot {

    /**
     * Static, so the one server started in startServer serves every test of the class.
     */
    protected static AnimationServer server;
    protected static File root;
    protected static File serverData;
    private Application app;

    @BeforeAll
    static void startServer() throws Exception {
        root = Files.createTempDirectory("animation-root").toFile();
        serverData = Files.createTempDirectory("animation-server").toFile();
        System.setProperty("animationserver.sftp.password", "sftp-test-password");
        // Port 0 is passed in, and the actual HTTP and SFTP ports are read back from getPort and
        // getSftpPort below.
        server = AnimationServer.start(0, serverData, "demo:demo-token,other:other-token", 0);
        // These properties must be set before startApp launches the program, which reads them from
        // the System properties.
        System.setProperty("animation.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("animation.token", "demo-token");
        System.setProperty("animation.root", root.getAbsolutePath());
        System.setProperty("animation.upload.host", "127.0.0.1");
        System.setProperty("animation.upload.port", String.valueOf(server.getSftpPort()));
        System.setProperty("animation.upload.password", "sftp-test-password");
        // the stand-in's host key, as `ssh-keyscan -p <port> 127.0.0.1` lists it
        PublicKey hostKey = new SimpleGeneratorHostKeyProvider(new File(serverData, "hostkey.ser").toPath()).loadKeys(null).get(0).getPublic();
        File knownHosts = new File(root, "known_hosts");
        // The bracketed host:port form is how known_hosts names a host on a non-default SSH port.
        Files.writeString(knownHosts.toPath(), "[127.0.0.1]:" + server.getSftpPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");
        System.setProperty("animation.upload.knownhosts", knownHosts.getPath());
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @BeforeEach
    void startApp() throws Exception {
        FxToolkit.registerPrimaryStage();
        // Launches the program through the normal Application life cycle, so init and postInit run
        // as on a real start.
        app = FxToolkit.setupApplication(AnimationApplication.class);
    }

    @AfterEach
    void stopApp() throws Exception {
        FxToolkit.cleanupStages();
        FxToolkit.cleanupApplication(app);
    }

    /** Opens the editor through the drawer, as a user does. */
    protected void openEditor() {
        // "☰" is the drawer button's text and "创作" the editor item's label; the wait covers
        // loading the view after the click.
        clickOn("☰");
        clickOn("创作");
        waitFor(() -> lookup("#TheCanvas").tryQuery().isPresent());
    }

    protected void waitFor(Callable<Boolean> condition) {
        try {
            // Polls the condition for up to 10 seconds; a timeout or an exception from the
            // condition becomes an AssertionError, so the test fails instead of erroring.
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, condition);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a toast with this text shows. */
    protected void waitForToast(String text) {
        // Each node with the toast style class is treated as a Labeled and compared by exact text.
        waitFor(() -> lookup(".toast").queryAll().stream()
                .anyMatch(n -> text.equals(((Labeled) n).getText())));
    }

    protected <T> T fx(Callable<T> call) {
        try {
            // Runs the call on the FX application thread and blocks the test thread for up to 10
            // seconds for its result, since scene-graph nodes are read on that thread.
            return WaitForAsyncUtils.asyncFx(call).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Node> T node(String query) {
        // Returns the first node matching the query, cast to the caller's type.
        return lookup(query).query();
    }
}
