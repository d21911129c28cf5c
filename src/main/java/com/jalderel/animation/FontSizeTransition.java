/*
 * A JavaFX Transition that, on every frame, replaces the text's font with one of the given family,
 * using a size interpolated between the start and end sizes over the set duration.
 */
package com.jalderel.animation;

import javafx.animation.Transition;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Changes the font size of a text over time
 */
public class FontSizeTransition extends Transition {
    private final String fontName;
    private final Text text;
    private final int fromSize;
    private final int toSize;

    public FontSizeTransition(String fontName, Text text, int fromSize, int toSize, Duration duration) {
        this.fontName = fontName;
        this.text = text;
        this.fromSize = fromSize;
        this.toSize = toSize;
        setCycleDuration(duration);
    }

    @Override
    protected void interpolate(double frac) {
        // The size is linear in frac and is not rounded. For example, 10 to 20 at frac 0.5 gives
        // 10 + 10 * 0.5 = 15.0, and a toSize below fromSize shrinks the text.
        text.setFont(Font.font(fontName, fromSize + (toSize - fromSize) * frac));
    }
}
