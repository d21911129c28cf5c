// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.AudioRecordingService (no registry serves it).
package com.gluonhq.charm.down.plugins;

import java.io.File;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;

public interface AudioRecordingService {

    File getAudioFolder();

    void clearAudioFolder();

    void startRecording(float sampleRate, int sampleSizeInBits, int channels, int chunkRecordTime);

    void stopRecording();

    ReadOnlyBooleanProperty recordingProperty();

    ObservableList<String> getAudioChunkFiles();
}
