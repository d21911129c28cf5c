// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.layout.layer.SidePopupView (no registry serves it).
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.layout.Layer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class SidePopupView extends Layer {

    public SidePopupView(Node content) {
        setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
        StackPane panel = new StackPane(content);
        panel.setStyle("-fx-background-color: white;");
        panel.setMaxWidth(Region.USE_PREF_SIZE);
        StackPane.setAlignment(panel, Pos.CENTER_RIGHT);
        getChildren().add(panel);
        setOnMouseClicked(e -> {
            if (e.getTarget() == this) {
                hide();
            }
        });
    }
}
