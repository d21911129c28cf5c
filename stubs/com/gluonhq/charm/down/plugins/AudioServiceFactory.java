// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.AudioServiceFactory (no registry serves it).
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

public class AudioServiceFactory extends DefaultServiceFactory<AudioService> {

    public AudioServiceFactory() {
        super(AudioService.class);
    }
}
