// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.layout.Layer (no registry serves it).
package com.gluonhq.charm.glisten.layout;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.scene.layout.StackPane;

public class Layer extends StackPane {

    public void show() {
        if (!isShowing()) {
            MobileApplication.getInstance().getGlassPane().getChildren().add(this);
        }
    }

    public void hide() {
        MobileApplication.getInstance().getGlassPane().getChildren().remove(this);
    }

    public boolean isShowing() {
        return MobileApplication.getInstance().getGlassPane().getChildren().contains(this);
    }
}
