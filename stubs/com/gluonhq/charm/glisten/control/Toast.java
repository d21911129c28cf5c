// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.control.Toast (no registry serves it).
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class Toast {

    private final String message;

    public Toast(String message) {
        this.message = message;
    }

    public void show() {
        // Prints every message to standard output, which Gluon's Toast does not do.
        System.out.println("Toast: " + message);
        Platform.runLater(() -> {
            MobileApplication app = MobileApplication.getInstance();
            if (app == null) {
                return;
            }
            Label label = new Label(message);
            label.getStyleClass().add("toast");
            label.setStyle("-fx-background-color: rgba(0, 0, 0, 0.75); -fx-text-fill: white; -fx-padding: 8 16; -fx-background-radius: 16;");
            label.setMouseTransparent(true);
            StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
            StackPane.setMargin(label, new Insets(0, 0, 60, 0));
            app.getGlassPane().getChildren().add(label);
            PauseTransition pause = new PauseTransition(Duration.seconds(2));
            pause.setOnFinished(e -> app.getGlassPane().getChildren().remove(label));
            pause.play();
        });
    }
}
