// Stands in for the desktop implementation of Gluon Charm Down's BackgroundMusicService plugin (no registry serves it): plays a file once with MediaPlayer.
package com.gluonhq.charm.down.plugins.desktop;

import java.io.File;

import com.gluonhq.charm.down.plugins.BackgroundMusicService;

import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;

public class DesktopBackgroundMusicService implements BackgroundMusicService {

    private MediaPlayer player;

    @Override
    public void startPlay(File file) {
        stopPlay();
        try {
            MediaPlayer mediaPlayer = new MediaPlayer(new Media(file.toURI().toString()));
            mediaPlayer.setOnError(() -> System.err.println("无法播放 " + file + ": " + mediaPlayer.getError()));
            mediaPlayer.play();
            player = mediaPlayer;
        } catch (MediaException e) {
            System.err.println("无法播放 " + file + ": " + e);
        }
    }

    @Override
    public void stopPlay() {
        if (player != null) {
            player.stop();
            player.dispose();
            player = null;
        }
    }
}
