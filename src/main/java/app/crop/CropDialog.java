/*
 * Shows an image in a dialog and lets the user trace a freehand outline over it, then crops the
 * image to that outline. Mouse drags on an overlay canvas collect points and draw a yellow preview
 * line. On release, the points become a FreeDrawObject placed on the image pane. The OK button
 * takes the outline's dots and computes their bounding box. It copies every source pixel inside
 * the polygon into a new image, saves that image as a PNG under the application root, uploads it,
 * and sets the result to the file name and crop size. Separate buttons zoom the image pane about
 * the last clicked point or reset the zoom.
 */
package app.crop;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlidePane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import app.animation.AnimationApi;
import app.canvas.Draggable;
import app.canvas.NoOpSlideEditor;
import locale.AppResources;
import locale.ImageHelper;
import result.ResponseStatus;

import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.util.Pair;

public final class CropDialog extends Dialog<Pair<String, XYDto>> {

    /**
     * Supplies the localized messages for the upload response toasts.
     */
    private ResourceBundle bundle = AppResources.getBundle();

    /**
     * Drag position, written on each drag event before being copied into prevX and prevY.
     */
    private double mouseX;
    private double mouseY;
    /**
     * End of the last drawn segment, so each drag event strokes only the piece since the previous
     * event.
     */
    private double prevX;
    private double prevY;
    /**
     * Stroke points in canvas coordinates, handed to the FreeDrawObject on mouse release.
     */
    private List<Point2D> points = new ArrayList<>();

    /**
     * Time of the last zoom step; the hint toast reappears only when more than 10 seconds have
     * passed since it.
     */
    private long lastZoomMillis = 0L;
    /**
     * Scene coordinates of the last click on the image pane, used as the zoom centre; both start
     * at zero.
     */
    private double clickSceneX;
    private double clickSceneY;

    /**
     * Scene bounds of the image pane at its first zoom, used to size the clip on its parent.
     */
    private javafx.geometry.Bounds baseBounds = null;
    /**
     * Stays null until the first stroke is released, and OK then only hides the dialog.
     */
    private FreeDrawObject outline;

    public CropDialog(Image sourceImage) {
        points.clear();
        Label l = new Label("在图上画出需要保留的部分");
        l.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
        setTitle(l);

        ImageView imageView = new ImageView(sourceImage);
        AnchorPane imagePane = new AnchorPane(imageView);
        imagePane.setOnMouseClicked(event -> {
            clickSceneX = event.getSceneX();
            clickSceneY = event.getSceneY();
        });

        Canvas customizeCanvas = new Canvas();
        GraphicsContext gcF = customizeCanvas.getGraphicsContext2D();
        // A press starts a stroke, and its point is recorded as the first vertex.
        customizeCanvas.setOnMousePressed(event -> {
            prevX = event.getX();
            prevY = event.getY();

            points.add(new Point2D(event.getX(), event.getY()));
        });
        customizeCanvas.setOnMouseDragged(event -> {
            mouseX = event.getX();
            mouseY = event.getY();
            gcF.setLineWidth(2);
            gcF.setStroke(javafx.scene.paint.Color.YELLOW);
            gcF.strokeLine(prevX, prevY, mouseX, mouseY);
            prevX = mouseX;
            prevY = mouseY;

            points.add(new Point2D(mouseX, mouseY));
        });
        // On release, the temporary canvas drawing is replaced by a selectable outline object, and
        // the image pane is raised above the canvas so the outline shows on top.
        customizeCanvas.setOnMouseReleased(event -> {
            outline = new FreeDrawObject(new NoOpSlideEditor(), points, false);
            imagePane.getChildren().add(outline);
            gcF.clearRect(0, 0, customizeCanvas.getWidth(), customizeCanvas.getHeight());
            imagePane.toFront();
            outline.setSelected(true);
        });

        setContent(new VBox(new AnchorPane(customizeCanvas, imagePane)));
        // The canvas is sized once the dialog is shown, when the image view's bounds are known.
        // Both sit at the origin of the same AnchorPane, so canvas coordinates match image pixel
        // coordinates at scale 1.
        setOnShown(event -> {
            javafx.geometry.Bounds bound = imageView.getBoundsInLocal();
            customizeCanvas.setHeight(bound.getHeight());
            customizeCanvas.setWidth(bound.getWidth());
            customizeCanvas.toFront();
        });

        ButtonBase okButton = new Button("确定");
        okButton.setOnAction(evt -> {
            // Without an outline the dialog closes with no result set.
            if (outline == null) {
                hide();
                return;
            }
            List<XYDto> dots = outline.getDots();
            // An outline with no dots skips cropping and just closes the dialog.
            if(dots.size() > 0) {
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                // The maxima start at zero and the minima are clamped to zero below, so a box that
                // spills off the top or left edge is cut at the image edge.
                int maxX = 0;
                int maxY = 0;
                Polygon polygon = new Polygon();

                for (XYDto p : dots) {
                    polygon.getPoints().add(p.getX());
                    polygon.getPoints().add(p.getY());
                    if (p.getX() < minX) {
                        minX = (int) p.getX();
                    }
                    if (p.getX() > maxX) {
                        maxX = (int) p.getX();
                    }
                    if (p.getY() < minY) {
                        minY = (int) p.getY();
                    }
                    if (p.getY() > maxY) {
                        maxY = (int) p.getY();
                    }
                }
                if (minX < 0) {
                    minX = 0;
                }
                if(minY < 0){
                    minY = 0;
                }

                // Dots that all lie on one line, for example all with x equal to 50, give a width
                // of zero. The user sees a toast, and the dialog stays open so they can draw
                // again.
                if(maxX - minX <= 0 || maxY - minY <= 0) {
                    Toast toast = new Toast("所选区域太小，请重新选择");
                    toast.show();
                    return;
                }

                PixelReader pixelReader = sourceImage.getPixelReader();
                // For dots spanning x 10 to 110 and y 20 to 70, the new image is 100 by 50 and
                // source pixel (10,20) lands at (0,0). The maximum row and column are excluded.
                WritableImage newImage = new WritableImage(maxX-minX, maxY-minY);
                PixelWriter pixelWriter = newImage.getPixelWriter();
                for (int y = minY; y < maxY; y++) {
                    for (int x = minX; x < maxX; x++) {
                        // Determine if this point is inside the clip region...
                        Circle p = new Circle(x, y, 0.001);
                        Shape inter = Shape.intersect(polygon, p);
                        if(inter.getLayoutBounds().getHeight() > 0 && inter.getLayoutBounds().getWidth() > 0
                                && x<sourceImage.getWidth() && y < sourceImage.getHeight()) {
                            // Yes it is, so copy the pixel from the source image
                            javafx.scene.paint.Color color = pixelReader.getColor(x, y);
                            pixelWriter.setColor(x - minX, y - minY, color);
                        }
                    }
                }

                imageView.setImage(newImage);
                // The file is named after the current time in milliseconds.
                File imgFile = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
                ImageHelper.saveImage(newImage, imgFile);
                try {
                    //上传文件
                    AnimationApi.getInstance().uploadAnimation(imgFile.getName(), SlidePane.readAllBytes(new FileInputStream(imgFile)), response -> {
                        if (response == null) {
                            Toast toast = new Toast(bundle.getString("response.fail.null"));
                            toast.show();
                        } else if (response.getStatus() == ResponseStatus.FAIL) {
                            Toast toast = new Toast(response.getMessage());
                            toast.show();
                        } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                            // A not-logged-in response sends the application to the "home" view
                            // before the toast is shown.
                            MobileApplication.getInstance().switchView("home");
                            Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
                            toast.show();
                        } else {
                            Toast toast = new Toast(response.getData());
                            toast.show();
                        }
                    });
                    // The result pairs the saved file's name with the crop width and height.
                    setResult(new Pair<>(imgFile.getName(), new XYDto(maxX-minX, maxY-minY)));
                } catch (Exception e) {
                    // Any exception while reading or uploading the file clears the result, and the
                    // dialog still closes.
                    e.printStackTrace();
                    setResult(null);
                }
            }
            hide();
        });
        ButtonBase cancelButton = new Button("取消");
        cancelButton.setOnAction(evt -> {
            setResult(null);
            hide();
        });

        ButtonBase zoomInButton = new Button("放大");
        zoomInButton.setOnAction(evt -> {
            // A click coordinate of zero counts as no click yet, so zoom stays refused until the
            // pane has been clicked away from the scene's zero lines.
            if(clickSceneX != 0 && clickSceneY != 0) {
                if(System.currentTimeMillis() - lastZoomMillis > 10000){
                    Toast toast = new Toast("以画布上最后一次点击的位置为中心，放大画布。");
                    toast.show();
                }
                lastZoomMillis = System.currentTimeMillis();
                // Each press enlarges the pane by 5 percent about the last click.
                zoomAt(imagePane, 1.05, clickSceneX, clickSceneY);
            } else {
                Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, "请在画布上点击以确定一个位置，\n然后以该位置为中心放大画布。");
                alert.showAndWait();
            }
        });

        ButtonBase initZoomButton = new Button("还原");
        // Translation, scale and each Draggable child's scale return to their starting values.
        // baseBounds and the parent clip are left as they are.
        initZoomButton.setOnAction(evt -> {
            imagePane.setTranslateX(0);
            imagePane.setTranslateY(0);
            imagePane.setScaleX(1);
            imagePane.setScaleY(1);
            for (javafx.scene.Node node : imagePane.getChildren()) {
                if (node instanceof Draggable) {
                    Draggable draggable = (Draggable)node;
                    draggable.setScale(1.0);
                }
            }
        });

        getButtons().addAll(zoomInButton, initZoomButton, okButton, cancelButton);
    }

    /**
     * Scales the pane by zoomFactor while shifting it so the point (cx, cy) stays fixed on screen.
     * JavaFX scales about the node's centre, so a point at offset d from the centre moves by f
     * times d. Shifting the translation back by that amount cancels the move. For example, a
     * centre at (200,150), a click at (300,150) and a factor of 1.05 give f = 0.05 and dx = 100,
     * so translateX drops by 5.
     */
    private void zoomAt(final AnchorPane node, final double zoomFactor, final double cx, final double cy) {
        double oldScale = node.getScaleX();
        double scale = node.getScaleX() * zoomFactor;
        double f = (scale / oldScale) - 1;

        javafx.geometry.Bounds bounds = node.localToScene(node.getBoundsInLocal());

        // Captured only on the first call, so the clip keeps the pane's size as it was before that
        // first zoom.
        if(baseBounds == null) {
            baseBounds = new javafx.geometry.BoundingBox(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
        }

        double dx = (cx - (bounds.getWidth() / 2 + bounds.getMinX()));
        double dy = (cy - (bounds.getHeight() / 2 + bounds.getMinY()));

        node.setTranslateX(node.getTranslateX() - f * dx);
        node.setTranslateY(node.getTranslateY() - f * dy);
        node.setScaleX(node.getScaleX() * zoomFactor);
        node.setScaleY(node.getScaleY() * zoomFactor);
        // Draggable children get the inverse of the total scale, which offsets the pane's
        // magnification for them.
        for (javafx.scene.Node n : node.getChildren()) {
            if (n instanceof Draggable) {
                Draggable draggable = (Draggable)n;
                draggable.setScale(1.0/scale);
            }
        }
        if(baseBounds != null) {
            // Clipping the parent to the base size keeps the enlarged pane inside the dialog's
            // original area.
            node.getParent().setClip(new javafx.scene.shape.Rectangle(0, 0, baseBounds.getWidth(), baseBounds.getHeight()));
        }
    }
}
