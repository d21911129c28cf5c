// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.AudioRecordingServiceFactory (no registry serves it).
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

public class AudioRecordingServiceFactory extends DefaultServiceFactory<AudioRecordingService> {

    public AudioRecordingServiceFactory() {
        super(AudioRecordingService.class);
    }
}
