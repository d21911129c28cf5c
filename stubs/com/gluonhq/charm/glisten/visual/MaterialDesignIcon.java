// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.visual.MaterialDesignIcon (no registry serves it); icons are Unicode glyphs.
package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public enum MaterialDesignIcon {

    MENU("☰"), ADD("+"), SEARCH("⌕"), VIDEO_LIBRARY("▶"), FONT_DOWNLOAD("A"), EDIT("✎"),
    ACCOUNT_CIRCLE("☺"), MORE_VERT("⋮"), UNDO("↶"), REDO("↷"), CONTENT_COPY("❐"),
    CONTENT_PASTE("▤"), BORDER_BOTTOM("▁"), DELETE("✖");

    private final String glyph;

    MaterialDesignIcon(String glyph) {
        this.glyph = glyph;
    }

    public Node graphic() {
        Label label = new Label(glyph);
        label.getStyleClass().add("icon");
        return label;
    }

    public Button button() {
        return new Button(null, graphic());
    }

    public Button button(EventHandler<ActionEvent> handler) {
        Button button = button();
        button.setOnAction(handler);
        return button;
    }
}
