// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.VideoService (no registry serves it).
package com.gluonhq.charm.down.plugins;

import javafx.collections.ObservableList;

public interface VideoService {

    ObservableList<String> getPlaylist();

    void setCurrentIndex(int index);

    void setControlsVisible(boolean visible);

    void setFullScreen(boolean fullScreen);

    void show();

    void play();

    void stop();

    void hide();
}
