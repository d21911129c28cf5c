package shape;

/**
 * The kind of edit passed to SlideEditor.notifyChange
 */
public enum ChangeType {
    INIT, DELETE, FILL, STROKE, FLIP, PATH_MOVE, ROTATE, SIZE, TEXT
}
