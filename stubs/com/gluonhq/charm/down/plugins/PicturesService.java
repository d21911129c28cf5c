// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.PicturesService (no registry serves it).
package com.gluonhq.charm.down.plugins;

import java.io.File;
import java.util.Optional;

import javafx.scene.image.Image;

public interface PicturesService {

    Optional<Image> loadImageFromGallery();

    Optional<File> getImageFile();
}
