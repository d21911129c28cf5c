package shape;

/**
 * Editing mode: what dragging or releasing the centre handle does
 */
public enum Decoration {
    MOVE, ROTATE_COCKWISE, ROTATE_UNCOCKWISE, SHEER, FLIP_UPDOWN, FLIP_LEFTRIGHT
}
