// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.control.NavigationDrawer (no registry serves it).
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NavigationDrawer extends StackPane {

    private final StackPane header = new StackPane();
    private final VBox items = new VBox();

    public NavigationDrawer() {
        getStyleClass().add("navigation-drawer");
        setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
        VBox panel = new VBox(header, items);
        panel.setStyle("-fx-background-color: white;");
        panel.setPrefWidth(280);
        panel.setMaxWidth(280);
        StackPane.setAlignment(panel, Pos.CENTER_LEFT);
        getChildren().add(panel);
        setVisible(false);
        setOnMouseClicked(e -> {
            if (e.getTarget() == this) {
                close();
            }
        });
    }

    /**
     * Opening only makes the drawer visible and brings it to the front at once, whereas Glisten's
     * own drawer slides in with an animation.
     */
    public void open() {
        setVisible(true);
        toFront();
    }

    public void close() {
        setVisible(false);
    }

    public void setHeader(Node node) {
        header.getChildren().setAll(node);
    }

    public ObservableList<Node> getItems() {
        return items.getChildren();
    }

    public static class ViewItem extends Button {

        public ViewItem(String title, Node graphic, String viewName) {
            super(title, graphic);
            setMaxWidth(Double.MAX_VALUE);
            setAlignment(Pos.CENTER_LEFT);
            setOnAction(e -> {
                MobileApplication.getInstance().getDrawer().close();
                MobileApplication.getInstance().switchView(viewName);
            });
        }
    }
}
