package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.crop.DraggableShape;
import com.jalderel.animation.slide.SlidePane;
import com.jalderel.animation.views.PrimaryPresenter;
import java.util.List;
import java.util.stream.Collectors;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import org.junit.jupiter.api.Test;

class SlidesTest extends AppFixture {

    private List<DraggableShape> shapes() {
        return fx(() -> PrimaryPresenter.THE_CANVAS.getChildren().stream()
                .filter(n -> n instanceof DraggableShape).map(n -> (DraggableShape) n).collect(Collectors.toList()));
    }

    private List<String> ids(SlidePane slide) {
        return fx(() -> slide.getSlideDto().getChildren().stream().map(c -> c.getId()).collect(Collectors.toList()));
    }

    /** Draws with a tool button, from and to points of the visible canvas. */
    private DraggableShape draw(String tool, double x1, double y1, double x2, double y2) {
        int before = shapes().size();
        clickOn(tool);
        Bounds b = node("#scrollPane").localToScreen(node("#scrollPane").getBoundsInLocal());
        drag(b.getMinX() + x1, b.getMinY() + y1).dropTo(new Point2D(b.getMinX() + x2, b.getMinY() + y2));
        waitFor(() -> shapes().size() == before + 1);
        return shapes().get(before);
    }

    private SlidePane slide(int i) {
        HBox box = node("#slideContainer");
        return fx(() -> (SlidePane) box.getChildren().get(i));
    }

    private int slideCount() {
        return fx(() -> ((HBox) node("#slideContainer")).getChildren().size());
    }

    private void openSlideSettings() {
        clickOn("▶");
        waitFor(() -> lookup("#addSlide").tryQuery().isPresent());
    }

    private void closeSlideSettings() {
        Bounds b = node("#scrollPane").localToScreen(node("#scrollPane").getBoundsInLocal());
        clickOn(b.getMinX() + 10, b.getMinY() + 10);
        waitFor(() -> !lookup("#addSlide").tryQuery().isPresent());
    }

    private void set(String id, String text) {
        fx(() -> { ((TextField) node("#" + id + "Field")).setText(text); return null; });
        clickOn("#" + id);
    }

    @Test
    void slidesAreAddedSelectedSetAndDeleted() {
        openEditor();
        DraggableShape rect = draw("#rectButton", 100, 100, 200, 160);
        openSlideSettings();
        clickOn("#addSlide");
        assertEquals(2, slideCount());
        SlidePane second = slide(1);
        assertEquals(List.of(rect.getId()), ids(second));
        assertTrue(fx(() -> ((ImageView) second.getChildren().get(0)).getImage().getWidth() > 100));

        set("duration", "3");
        set("delay", "1.5");
        set("repeat", "2");
        set("repeat", "两次");
        waitForToast("请输入有效的数字");
        fx(() -> { ((ScrollPane) node("#scrollPane")).setVvalue(0.3); return null; });
        clickOn("#saveView");
        assertEquals(List.of(3.0, 1.5, 2.0, 0.3), fx(() -> List.of(second.getSlideDto().getDuration(),
                second.getSlideDto().getDeleteDuration(), (double) second.getSlideDto().getSubAnimationTimes(),
                second.getSlideDto().getVvalue())));
        closeSlideSettings();

        DraggableShape oval = draw("#ovlButton", 300, 100, 380, 160);
        assertEquals(List.of(rect.getId(), oval.getId()), ids(second));
        clickOn(slide(0));
        waitFor(() -> shapes().size() == 1);
        assertEquals(0.5, ((ScrollPane) node("#scrollPane")).getVvalue(), 1e-9);
        clickOn(second);
        waitFor(() -> shapes().size() == 2);

        doubleClickOn(second, MouseButton.SECONDARY);
        waitFor(() -> slideCount() == 1);
        assertEquals(List.of(rect.getId()), shapes().stream().map(DraggableShape::getId).collect(Collectors.toList()));
        openSlideSettings();
        clickOn("#addSlide");
        clickOn("#deleteSlide");
        assertEquals(1, slideCount());
    }
}
