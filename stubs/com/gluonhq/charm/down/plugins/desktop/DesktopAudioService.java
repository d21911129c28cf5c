// Stands in for the desktop implementation of Gluon Charm Down's AudioService plugin (no registry serves it): records the default Java Sound input to WAV, plays as DesktopBackgroundMusicService does.
package com.gluonhq.charm.down.plugins.desktop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import com.gluonhq.charm.down.plugins.AudioService;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DesktopAudioService extends DesktopBackgroundMusicService implements AudioService {

    private ObservableList<String> audioChunkFiles = FXCollections.observableArrayList();
    private TargetDataLine line;
    private Thread writer;
    private File dest;

    @Override
    public void startRecord(File dest) {
        audioChunkFiles = FXCollections.observableArrayList();
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        try {
            TargetDataLine recordLine = AudioSystem.getTargetDataLine(format);
            recordLine.open(format);
            recordLine.start();
            writer = new Thread(() -> record(recordLine, dest));
            writer.setDaemon(true);
            writer.start();
            line = recordLine;
            this.dest = dest;
        } catch (LineUnavailableException | IllegalArgumentException e) {
            System.err.println("无法录音: " + e);
        }
    }

    /** Reads the line until it is closed, at most in real time (the ALSA null device answers at once), then writes the WAV. */
    private void record(TargetDataLine recordLine, File dest) {
        AudioFormat format = recordLine.getFormat();
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        byte[] buffer = new byte[format.getFrameSize() * 1600];
        long start = System.nanoTime();
        try {
            while (recordLine.isOpen()) {
                samples.write(buffer, 0, recordLine.read(buffer, 0, buffer.length));
                long recordedMillis = (long) (samples.size() / format.getFrameSize() / format.getFrameRate() * 1000);
                long ahead = recordedMillis - (System.nanoTime() - start) / 1_000_000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples.toByteArray()), format,
                    samples.size() / format.getFrameSize()), AudioFileFormat.Type.WAVE, dest);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endRecord() {
        if (line == null) {
            return;
        }
        line.stop();
        line.close();
        line = null;
        try {
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ObservableList<String> files = audioChunkFiles;
        String name = dest.getName();
        Platform.runLater(() -> files.add(name));
    }

    @Override
    public ObservableList<String> getAudioChunkFiles() {
        return audioChunkFiles;
    }
}
