// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.AudioService (no registry serves it).
package com.gluonhq.charm.down.plugins;

import java.io.File;

import javafx.collections.ObservableList;

public interface AudioService {

    /** Starts recording to dest in the background; returns at once. */
    void startRecord(File dest);

    /** Ends the recording, then adds the recorded file's name to getAudioChunkFiles(). */
    void endRecord();

    /** The names of the files the current recording produced. */
    ObservableList<String> getAudioChunkFiles();

    void startPlay(File file);

    void stopPlay();
}
