package anchors;

/**
 * The corner or vertex a BindableAnchor marks
 */
public enum AnchorPosition {
    UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT, PATH
}
