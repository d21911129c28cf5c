// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.control.AppBar (no registry serves it).
package com.gluonhq.charm.glisten.control;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class AppBar extends HBox {

    private final StackPane navIcon = new StackPane();
    private final Label title = new Label();
    private final HBox actions = new HBox(4);

    public AppBar() {
        super(8);
        getStyleClass().add("app-bar");
        setStyle("-fx-background-color: #3f51b5;");
        title.setStyle("-fx-text-fill: white; -fx-font-size: 16px;");
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(6, 8, 6, 8));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        getChildren().addAll(navIcon, title, spacer, actions);
    }

    public void setNavIcon(Node icon) {
        if (icon == null) {
            navIcon.getChildren().clear();
        } else {
            navIcon.getChildren().setAll(icon);
        }
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public ObservableList<Node> getActionItems() {
        return actions.getChildren();
    }
}
