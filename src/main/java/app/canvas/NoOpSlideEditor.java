/*
 * Provides a SlideEditor that ignores every call. Each void method has an empty body, and each
 * query returns null or 0. CropDialog hands it to a FreeDrawObject, so the outline drawn there can
 * exist outside a real slide without any change or binding reaching an editor. The class and all
 * of its methods are final.
 */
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
    /**
     * Change notifications are dropped, so shapes that report edits here trigger no undo history
     * or refresh.
     */
    @Override
    public final void notifyChange(String id, ChangeType type) {
    }

    @Override
    public final void bindAnchor(String fromShapeId, AnchorPosition anchorFromPosition, String toShapeId, AnchorPosition anchorToPosition) {

    }

    @Override
    public final Set<AnchorBindDto> getAnchorBindings() {
        // Returns null rather than an empty set, so any caller that iterates the result must check
        // for null first.
        return null;
    }

    @Override
    public final SlidePane addSlide() {
        // No slide is created, and null is returned in place of a SlidePane.
        return null;
    }

    @Override
    public final void deleteCurrentSlide() {

    }

    @Override
    public final void deleteSlide(SlidePane slide) {

    }

    @Override
    public final void setDuration(double duration) {

    }

    @Override
    public final void setDeleteDuration(double deleteDuration) {

    }

    @Override
    public final void setView(double vvalue, double hvalue) {

    }

    /**
     * A duration of zero is returned whatever setDuration received earlier, because nothing is
     * stored.
     */
    @Override
    public final double getDuration() {
        return 0;
    }

    @Override
    public final double getDeleteDuration() {
        return 0;
    }

    @Override
    public final void loadSlide(SlidePane slide, boolean reload) {

    }

    @Override
    public final void play(boolean first, boolean autoPlay, boolean screenCapture) {

    }

    @Override
    public final void redo() {

    }

    @Override
    public final void onTransitionFinished(boolean first) {

    }

    @Override
    public final void stopPlaying() {

    }

    @Override
    public final void startVoiceRecording() {

    }

    @Override
    public final void stopVoiceRecording() {

    }

    @Override
    public final void undo() {

    }

    @Override
    public final void restoreObject(String id) {

    }

    /**
     * There is never a previous slide, so callers always receive null.
     */
    @Override
    public final SlidePane getSlideBefore(SlidePane slide) {
        return null;
    }

    @Override
    public final void loadVoice(File file) {

    }

    @Override
    public final void setBackgroundMusic(File file) {

    }

    @Override
    public final void setRepeatCount(int repeatCount) {

    }

    /**
     * Always zero, even after setRepeatCount, since this editor keeps no state.
     */
    @Override
    public final int getRepeatCount() {
        return 0;
    }

    /**
     * The scale and translation values are discarded.
     */
    @Override
    public final void setTransform(double scaleX, double scaleY, double translateX, double translateY) {

    }
}
