// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.control.Alert (no registry serves it).
package com.gluonhq.charm.glisten.control;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

public class Alert extends Dialog<ButtonType> {

    public Alert(AlertType type, String content) {
        setContent(new Label(content));
        Button ok = new Button("确定");
        ok.setOnAction(e -> {
            setResult(ButtonType.OK);
            hide();
        });
        getButtons().add(ok);
        if (type == AlertType.CONFIRMATION) {
            Button cancel = new Button("取消");
            cancel.setOnAction(e -> {
                setResult(ButtonType.CANCEL);
                hide();
            });
            getButtons().add(cancel);
        }
    }

    @Override
    public Optional<ButtonType> showAndWait() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(super::showAndWait);
            return Optional.empty();
        }
        return super.showAndWait();
    }
}
