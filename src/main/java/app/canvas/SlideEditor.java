package app.canvas;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.slide.SlidePane;
import anchors.AnchorPosition;
import shape.ChangeType;

import java.io.File;
import java.util.Set;

/**
 * Operations a canvas object can call on the editor hosting it. NoOpSlideEditor implements every
 * one as a no-op, for objects used outside a slide such as the crop outline.
 */
public interface SlideEditor {

    void notifyChange(String shapeId, ChangeType changeType);

    void bindAnchor(String fromShapeId, AnchorPosition anchorFromPosition, String toShapeId, AnchorPosition anchorToPosition);

    /**
     * May return null; NoOpSlideEditor does.
     */
    Set<AnchorBindDto> getAnchorBindings();

    SlidePane addSlide();

    void deleteCurrentSlide();

    void deleteSlide(SlidePane slide);

    void setDuration(double duration);

    void setDeleteDuration(double deleteDuration);

    void setView(double vvalue, double hvalue);

    double getDuration();

    double getDeleteDuration();

    /**
     * load a slide into editor
     * 加载一个Slide到编辑器
     */
    void loadSlide(SlidePane slide, boolean reload);

    void play(boolean first, boolean autoPlay, boolean screenCapture);

    /**
     * redo the last undone change of the current slide
     * 重做当前幻灯片撤销的修改
     */
    void redo();

    void onTransitionFinished(boolean first);

    /**
     * stop playback, screen capture and sound
     * 停止播放
     */
    void stopPlaying();

    void startVoiceRecording();

    void stopVoiceRecording();

    void undo();

    void restoreObject(String id);

    /**
     * May return null; NoOpSlideEditor always does.
     */
    SlidePane getSlideBefore(SlidePane slide);

    /**
     * Use the audio file as the voice of the current slide
     * 用音频文件作当前幻灯片的配音
     */
    void loadVoice(File file);

    /**
     * Use the audio file as the background music
     * 用音频文件作背景音乐
     */
    void setBackgroundMusic(File file);

    void setRepeatCount(int repeatCount);

    int getRepeatCount();

    void setTransform(double scaleX, double scaleY, double translateX, double translateY);
}
