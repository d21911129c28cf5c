package app.canvas;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.slide.SlidePane;
import anchors.AnchorPosition;
import shape.ChangeType;

import java.io.File;
import java.util.Set;

public interface SlideEditor {

    void notifyChange(String shapeId, ChangeType changeType);

    void bindAnchor(String fromShapeId, AnchorPosition anchorFromPosition, String toShapeId, AnchorPosition anchorToPosition);

    Set<AnchorBindDto> getAnchorBindings();

    SlidePane getSlide();

    void reset();

    void setSlide(SlidePane slide);

    void setDuration(double duration);

    void setDelay(double duration);

    void scrollTo(double v, double h);

    double getVValue();

    double getHValue();

    /**
     * load a slide into editor
     * 加载一个Slide到编辑器
     */
    void loadSlide(SlidePane slide, boolean showAllContents);

    void exportPages(boolean verticalMode, boolean gifMode, boolean recordMode);

    /**
     * switch to next slide
     * 切换到下一页
     */
    void nextPage();

    void setFullscreen(boolean fullscreen);

    /**
     * switch to previous slide
     * 切换到上一页
     */
    void previousPage();

    void zoomIn();

    void zoomOut();

    void resetView();

    void selectById(String changeId);

    SlidePane getSlideAfter(SlidePane fromPane);

    /**
     * Load graphical contents from specified file
     * 从文件加载完整的slideshow
     */
    void loadFile(File file);

    /**
     * Record slideshow into specified file.
     * 保存完整的slideshow到文件
     */
    void saveFile(File file);

    void setRepeatCount(int repeatCount);

    int getPageCount();

    void setViewport(double hValue, double vValue, double zoom, double zoom2);
}
