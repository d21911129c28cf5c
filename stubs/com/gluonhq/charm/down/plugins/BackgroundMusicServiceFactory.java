// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.BackgroundMusicServiceFactory (no registry serves it).
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

public class BackgroundMusicServiceFactory extends DefaultServiceFactory<BackgroundMusicService> {

    public BackgroundMusicServiceFactory() {
        super(BackgroundMusicService.class);
    }
}
