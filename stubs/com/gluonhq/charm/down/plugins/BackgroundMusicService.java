// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.BackgroundMusicService (no registry serves it).
package com.gluonhq.charm.down.plugins;

import java.io.File;

public interface BackgroundMusicService {

    void startPlay(File file);

    void stopPlay();
}
