/*
 * Declares what an owner of a shape's anchors must offer: an id, dragging to a scene point,
 * reacting to pivot changes, aligning and selecting anchors, an options dialog, and binding two
 * anchors.
 */
package app.canvas;

import anchors.AnchorPosition;
import anchors.BindableAnchor;

/**
 * The owner of the anchors of a shape
 */
public interface AnchorEditor {

    String getId();

    boolean dragTo(double sceneX, double sceneY);

    void onPivotChanged(boolean pivot);

    BindableAnchor alignAnchor(Object source, double newCenterX, double newCenterY, double sceneX, double sceneY);

    void showOptionsDialog();

    void onAnchorSelected(BindableAnchor anchor);

    /**
     * The four arguments match the fields of AnchorBindDto, which stores the positions as enum
     * names.
     */
    void bindAnchors(String sourceId, AnchorPosition sourceType, String targetId, AnchorPosition targetType);
}
