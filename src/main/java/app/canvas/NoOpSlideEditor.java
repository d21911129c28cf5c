package app.canvas;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.slide.SlidePane;
import anchors.AnchorPosition;
import shape.ChangeType;

import java.io.File;
import java.util.Set;

/**
 * An editor that does nothing
 * “什么也不做”的Editor
 */
public final class NoOpSlideEditor implements SlideEditor {
    @Override
    public final void notifyChange(String id, ChangeType type) {
    }

    @Override
    public final void bindAnchor(String fromShapeId, AnchorPosition anchorPosition, String shapeId, AnchorPosition anchorPosition1) {

    }

    @Override
    public final Set<AnchorBindDto> getAnchorBindings() {
        return null;
    }

    @Override
    public final SlidePane getSlide() {
        return null;
    }

    @Override
    public final void reset() {

    }

    @Override
    public final void setSlide(SlidePane slide) {

    }

    @Override
    public final void setDuration(double duration) {

    }

    @Override
    public final void setDelay(double duration) {

    }

    @Override
    public final void scrollTo(double x, double y) {

    }

    @Override
    public final double getVValue() {
        return 0;
    }

    @Override
    public final double getHValue() {
        return 0;
    }

    @Override
    public final void loadSlide(SlidePane slide, boolean isUndo) {

    }

    @Override
    public final void exportPages(boolean allMode, boolean atOnce, boolean recordMode) {

    }

    @Override
    public final void nextPage() {

    }

    @Override
    public final void setFullscreen(boolean fullscreen) {

    }

    @Override
    public final void previousPage() {

    }

    @Override
    public final void zoomIn() {

    }

    @Override
    public final void zoomOut() {

    }

    @Override
    public final void resetView() {

    }

    @Override
    public final void selectById(String changeId) {

    }

    @Override
    public final SlidePane getSlideAfter(SlidePane fromPane) {
        return null;
    }

    @Override
    public final void loadFile(File file) {

    }

    @Override
    public final void saveFile(File file) {

    }

    @Override
    public final void setRepeatCount(int repeatCount) {

    }

    @Override
    public final int getPageCount() {
        return 0;
    }

    @Override
    public final void setViewport(double hValue, double vValue, double zoom, double zoom2) {

    }
}
