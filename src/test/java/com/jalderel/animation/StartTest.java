/*
 * Checks that the app opens on the gallery, and that the drawer then leads to the editor with one
 * slide and a working slide settings layer.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

class StartTest extends AppFixture {

    @Test
    void galleryFirstThenDrawerOpensEditorAndSlideSettings() {
        assertTrue(lookup("#galleryPane").tryQuery().isPresent());
        assertTrue(lookup("动画广场").tryQuery().isPresent());
        openEditor();
        assertTrue(node("#rectButton").isVisible());
        assertTrue(node("#TheCanvas").isVisible());
        HBox thumbnails = node("#slideContainer");
        // A new animation starts with exactly one slide thumbnail.
        assertEquals(1, thumbnails.getChildren().size());
        clickOn("▶");
        // ▶ opens the settings layer; the wait passes once #addSlide is present.
        waitFor(() -> lookup("#addSlide").tryQuery().isPresent());
    }
}
