// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.control.Dialog (no registry serves it).
package com.gluonhq.charm.glisten.control;

import java.util.Optional;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class Dialog<T> {

    private static boolean pointerDown;

    private final BorderPane root = new BorderPane();
    private final ObservableList<ButtonBase> buttons = FXCollections.observableArrayList();
    private final boolean fullscreen;
    private Stage stage;
    private T result;
    private EventHandler<Event> onShown;
    private EventHandler<Event> onHidden;
    private Scene blocked;

    public Dialog() {
        this(false);
    }

    public Dialog(boolean fullscreen) {
        this.fullscreen = fullscreen;
        root.getStyleClass().add("dialog");
        root.setPadding(new Insets(10));
        HBox buttonBar = new HBox(8);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(10, 0, 0, 0));
        Bindings.bindContent(buttonBar.getChildren(), buttons);
        root.setBottom(buttonBar);
    }

    public void setTitle(Node title) {
        root.setTop(title);
    }

    public void setTitleText(String text) {
        setTitle(new Label(text));
    }

    public void setContent(Node content) {
        root.setCenter(content);
    }

    public ObservableList<ButtonBase> getButtons() {
        return buttons;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setOnShown(EventHandler<Event> handler) {
        onShown = handler;
    }

    public void setOnHidden(EventHandler<Event> handler) {
        onHidden = handler;
    }

    public void hide() {
        if (stage != null) {
            stage.hide();
        }
    }

    /** Follows the mouse buttons in the app's window (MobileApplication installs it), see showAndWait. */
    public static void trackPointer(Scene scene) {
        scene.addEventFilter(MouseEvent.ANY, e -> pointerDown = e.isPrimaryButtonDown() || e.isSecondaryButtonDown() || e.isMiddleButtonDown());
    }

    public Optional<T> showAndWait() {
        if (stage == null) {
            stage = new Stage();
            Scene main = MobileApplication.getInstance() == null ? null : MobileApplication.getInstance().getGlassPane().getScene();
            // Gluon shows a dialog as a layer of the app's own scene. A window of its own, shown during a
            // drag, must not disable the app's window: that window holds the pointer until the button's
            // release reaches it. Its other input is held back while the dialog shows.
            blocked = pointerDown ? main : null;
            stage.initModality(blocked != null ? Modality.NONE : Modality.APPLICATION_MODAL);
            Window owner = main == null ? null : main.getWindow();
            if (owner != null) {
                stage.initOwner(owner);
                if (fullscreen) {
                    stage.setX(owner.getX());
                    stage.setY(owner.getY());
                    stage.setWidth(owner.getWidth());
                    stage.setHeight(owner.getHeight());
                }
            }
            stage.setScene(new Scene(root));
            stage.setOnShown(e -> {
                if (onShown != null) {
                    onShown.handle(e);
                }
            });
            stage.setOnHidden(e -> {
                if (onHidden != null) {
                    onHidden.handle(e);
                }
            });
        }
        EventHandler<InputEvent> block = e -> {
            if (e.getEventType() != MouseEvent.MOUSE_RELEASED) {
                e.consume();
            }
        };
        if (blocked != null) {
            blocked.addEventFilter(InputEvent.ANY, block);
        }
        stage.showAndWait();
        if (blocked != null) {
            blocked.removeEventFilter(InputEvent.ANY, block);
        }
        return Optional.ofNullable(result);
    }
}
