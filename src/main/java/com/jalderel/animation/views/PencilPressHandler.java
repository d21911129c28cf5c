/*
 * Tells a short press of the pencil tool apart from a long one. It records the time on mouse
 * press, and on release it passes the result to setFreeDesign: true when more than 1000 ms passed.
 */
package com.jalderel.animation.views;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class PencilPressHandler implements EventHandler<MouseEvent> {

    /**
     * Stays 0 until the first press, so a release with no earlier press counts as a long press.
     */
    private long pressTime;
    private PrimaryPresenter p;

    PencilPressHandler(PrimaryPresenter p) {
        this.p = p;
    }

    @Override
    public void handle(MouseEvent event) {
        if (event.getEventType().equals(MouseEvent.MOUSE_PRESSED)) {
            this.pressTime = System.currentTimeMillis();
        } else if (event.getEventType().equals(MouseEvent.MOUSE_RELEASED)) {
            // long press: held for more than one second
            if ((System.currentTimeMillis() - pressTime) > 1000) {
                p.setFreeDesign(true);
            } else {
                p.setFreeDesign(false);
            }
            // Only the release is consumed; presses and other mouse event types keep propagating.
            event.consume();
        }

    }
}
