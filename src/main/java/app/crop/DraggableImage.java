/*
 * Shows an image on a slide as a draggable, resizable rectangle whose corners come from four
 * coordinate properties that the caller supplies and the shape keeps. The image view and four
 * corner anchors are bound to those properties, so moving a corner reshapes the picture.
 * alignAnchor keeps the rectangle's corners in line and snaps it to a square when the sides are
 * nearly equal. The image file is read from the application root directory and fetched from the
 * server first when it is missing. The shape also converts to and from a DTO, builds move
 * animations, offers a crop action that adds a second image beside this one, and animates a hand
 * tracing server-computed path points.
 */
package app.crop;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.AnimationDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlidePane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.connect.GluonObservableList;

import app.animation.AnimationApi;
import app.animation.DotPoint;
import app.canvas.SlideEditor;
import anchors.AnchorCircle;
import anchors.AnchorPosition;
import anchors.BindableAnchor;
import result.ResponseStatus;
import shape.ChangeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * 可拖动图像
 */
public final class DraggableImage extends DraggableShape {
    /**
     * Path of the image relative to the root directory; stored in the DTO and used to locate the
     * file for loading and for the path request.
     */
    private final String url;
    /**
     * Path points for the scribe animation, where type 0 starts a new stroke and any other type
     * continues it; null or empty makes createScribeAnimation request them from the server first.
     */
    List<DotPoint> dots = new ArrayList<>();
    private ImageView imageView;
    /**
     * Each corner anchor receives two of the shared coordinate properties, so adjacent corners
     * share one property (both left corners get startX, both upper corners get startY).
     */
    private final BindableAnchor upperLeftAnchor;
    private final BindableAnchor upperRightAnchor;
    private final BindableAnchor lowerLeftAnchor;
    private final BindableAnchor lowerRightAnchor;
    /**
     * The rectangle's bounds; these are the caller's own property objects, so other holders of
     * them, such as the DTO in fromDto, see every change.
     */
    private final DoubleProperty startX;
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;

    public DraggableImage(SlideEditor handler, DoubleProperty startX, DoubleProperty startY, DoubleProperty endX, DoubleProperty endY, String url) {
        this.changeHandler = handler;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.url = url;

        // Width follows both X properties, e.g. startX 100 and endX 300 give 200; it is negative
        // when endX is left of startX, and it drives the image's fit width.
        DoubleBinding rectWidth = new DoubleBinding() {
            {
                super.bind(startX, endX);
            }

            @Override
            protected final double computeValue() {
                return (endX.get() - startX.get());
            }
        };

        // Height follows both Y properties the same way and drives the image's fit height.
        DoubleBinding rectHeight = new DoubleBinding() {
            {
                super.bind(startY, endY);
            }

            @Override
            protected final double computeValue() {
                return (endY.get() - startY.get());
            }
        };

        // Centre X is startX plus half the width, e.g. 100 + (300 - 100) / 2 = 200; together with
        // centre Y it keeps the inherited origin at the rectangle's middle.
        DoubleBinding rectCenterX = new DoubleBinding() {
            {
                super.bind(startX, endX);
            }

            @Override
            protected final double computeValue() {
                return (startX.get() + (endX.get() - startX.get()) / 2);
            }
        };

        DoubleBinding rectCenterY = new DoubleBinding() {
            {
                super.bind(startY, endY);
            }

            @Override
            protected final double computeValue() {
                return (startY.get() + (endY.get() - startY.get()) / 2);
            }
        };

        // Binding the origin makes it follow every later move or resize without further updates.
        originX.bind(rectCenterX);
        originY.bind(rectCenterY);

        // When the file is absent, the download runs asynchronously by file name while the
        // constructor goes on to build the view from the still-missing path.
        File file = new File(AnimationApplication.getRootDir(), url);
        if (!file.exists()) {
            // Each response case shows its own toast; a not-logged-in reply also switches to the
            // home view.
            AnimationApi.getInstance().downloadAnimation(file.getName(), response -> {
                if (response == null) {
                    Toast toast = new Toast(bundle.getString("response.fail.null"));
                    toast.show();
                } else if (response.getStatus() == ResponseStatus.FAIL) {
                    Toast toast = new Toast(response.getMessage());
                    toast.show();
                } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                    MobileApplication.getInstance().switchView("home");
                    Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
                    toast.show();
                } else {
                    // Writes the returned bytes over the local file; any write error is printed
                    // and shown as a toast rather than rethrown.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(response.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast toast = new Toast(e.getMessage());
                        toast.show();
                    }
                }

                // After every response, failures included, the image is reloaded from the file
                // when the view has already been created.
                if (imageView != null) {
                    try {
                        imageView.setImage(new Image(file.toURI().toURL().toString()));
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException(bundle.getString("draggable.image.exception.notfound"), e);
                    }
                }
            });
        }

        // 加载图像文件
        try {
            // The view's position is bound to the start corner and its fit size to the width and
            // height bindings, so it always fills the rectangle.
            String imagePath = file.toURI().toURL().toString();
            this.imageView = new ImageView(imagePath);
            imageView.xProperty().bind(startX);
            imageView.yProperty().bind(startY);
            imageView.fitWidthProperty().bind(rectWidth);
            imageView.fitHeightProperty().bind(rectHeight);

            // Add anchors to the specified nodes, which are proxies for the corners of the rectangle
            this.upperLeftAnchor = new BindableAnchor(AnchorPosition.UPPER_LEFT, this, Color.PALEGREEN, startX, startY);
            // Corner anchors are visible only while the shape is selected.
            upperLeftAnchor.visibleProperty().bind(selected);

            this.upperRightAnchor = new BindableAnchor(AnchorPosition.UPPER_RIGHT, this, Color.TOMATO, endX, startY);
            upperRightAnchor.visibleProperty().bind(selected);

            this.lowerLeftAnchor = new BindableAnchor(AnchorPosition.LOWER_LEFT, this, Color.PALEGREEN, startX, endY);
            lowerLeftAnchor.visibleProperty().bind(selected);

            this.lowerRightAnchor = new BindableAnchor(AnchorPosition.LOWER_RIGHT, this, Color.TOMATO, endX, endY);
            lowerRightAnchor.visibleProperty().bind(selected);

            // 在中心初始化anchor
            this.anchorCircle = new AnchorCircle(this, Color.LIGHTYELLOW, startX.get() + (endX.get() - startX.get()) / 2, startY.get() + (endY.get() - startY.get()) / 2);
            // The centre circle built just above gets its position once from the current
            // coordinates; it is not bound to them, and like the corners it shows only while
            // selected.
            anchorCircle.visibleProperty().bind(selected);

            // 向组类添加几何部件
            getChildren().addAll(imageView, upperLeftAnchor, upperRightAnchor, lowerLeftAnchor, lowerRightAnchor, anchorCircle);

            setupCanvas();
            this.linkedShape = this;
            // A random UUID gives the shape the id that change notifications refer to.
            this.setId(UUID.randomUUID().toString());

        } catch (MalformedURLException e) {
            // A malformed file URL is rethrown as an IllegalArgumentException with a localized
            // message, so construction fails.
            throw new IllegalArgumentException(bundle.getString("draggable.image.exception.notfound"), e);
        }
    }

    /**
     * Matches the type string against the AnchorPosition names; an unknown name returns null, and
     * a null type throws NullPointerException from equals.
     */
    @Override
    public final BindableAnchor getAnchor(String type) {
        if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
            return upperLeftAnchor;
        } else if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
            return upperRightAnchor;
        } else if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
            return lowerLeftAnchor;
        } else if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
            return lowerRightAnchor;
        }

        return null;
    }

    /**
     * Binds the named corner's centre to another shape's anchor; an unrecognised name is ignored.
     */
    @Override
    public final void bindTo(String type, BindableAnchor anchor) {
        if (type.equals(AnchorPosition.UPPER_LEFT.name())) {
            upperLeftAnchor.bindCenter(anchor);
        } else if (type.equals(AnchorPosition.UPPER_RIGHT.name())) {
            upperRightAnchor.bindCenter(anchor);
        } else if (type.equals(AnchorPosition.LOWER_LEFT.name())) {
            lowerLeftAnchor.bindCenter(anchor);
        } else if (type.equals(AnchorPosition.LOWER_RIGHT.name())) {
            lowerRightAnchor.bindCenter(anchor);
        }
    }

    /**
     * Keeps the rectangle aligned: dragging one corner copies its new X to the corner above or
     * below and its new Y to the corner beside it, e.g. dragging lower-left to (50, 400) sets
     * upper-left X to 50 and lower-right Y to 400.
     */
    @Override
    public final BindableAnchor alignAnchor(Object source, double newCenterX, double newCenterY, double sceneX, double sceneY) {
        // 根据来源作用在其他对应点
        if (source == lowerLeftAnchor) {
            // 修改左上X
            upperLeftAnchor.setCenterX(newCenterX);
            // 修改右下Y
            lowerRightAnchor.setCenterY(newCenterY);
        } else if (source == lowerRightAnchor) {
            // 修改右上X
            upperRightAnchor.setCenterX(newCenterX);
            // 修改左下Y
            lowerLeftAnchor.setCenterY(newCenterY);
        } else if (source == upperLeftAnchor) {
            // 修改右上Y
            upperRightAnchor.setCenterY(newCenterY);
            // 修改左下X
            lowerLeftAnchor.setCenterX(newCenterX);
        } else if (source == upperRightAnchor) {
            // 修改左上Y
            upperLeftAnchor.setCenterY(newCenterY);
            // 修改右下X
            lowerRightAnchor.setCenterX(newCenterX);
        }

        // 检测是否实现了正方形
        if (imageView.getFitWidth() == imageView.getFitHeight()) {
            // Exactly equal fit width and height mark the shape as a square with a yellow circle
            // stroke.
            anchorCircle.setStroke(Color.YELLOW);
        } else if (isNear(imageView.getFitWidth(), imageView.getFitHeight())) {
            // When the sides are only near equal, both lower corners move down by width minus
            // height, e.g. width 200 and height 195 shift them by 5, snapping the shape to a
            // square.
            double forPutHeight = imageView.getFitWidth() - imageView.getFitHeight();

            anchorCircle.setStroke(Color.YELLOW);
            lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + forPutHeight);
            lowerLeftAnchor.setCenterY(lowerLeftAnchor.getCenterY() + forPutHeight);
        } else {
            anchorCircle.setStroke(Color.LIGHTYELLOW);
        }

        // After the local adjustments, the base class finishes the drag and supplies the returned
        // anchor.
        return super.alignAnchor(source, newCenterX, newCenterY, sceneX, sceneY);
    }

    @Override
    public final void onPivotChanged(boolean isPivot) {
        super.onPivotChanged(isPivot);
        if (!isPivot) {
            anchorCircle.setStroke(Color.LIGHTYELLOW);
        }
    }

    /**
     * Returns the image view rather than this group, so callers get the picture without its
     * anchors.
     */
    @Override
    public final Node getNode() {
        return imageView;
    }

    /**
     * Snapshots the current coordinates, url and path points, then lets the base class add its
     * shared fields.
     */
    @Override
    public final DraggableObjectDto getDto() {
        DraggableImageDto objectDto = new DraggableImageDto(startX.get(), startY.get(), endX.get(), endY.get(), this.url);
        objectDto.setDots(this.dots);
        super.saveTo(objectDto);

        return objectDto;
    }

    /**
     * Returns an empty list when the target DTO is not an image; otherwise it combines the base
     * animation's key values, any transitions and an optional special animation with corner
     * movement.
     */
    @Override
    public final List<Animation> createMoveAnimations(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time, int subTimes) {
        List<Animation> tls = new ArrayList<>();
        if (dto instanceof DraggableImageDto) {

            Pair<Pair<List<KeyValue>, List<Transition>>, Animation> rs = genBaseAnimation(preDod, dto, time);
            List<KeyValue> keyValueList = rs.getKey().getKey();
            if (rs.getKey().getValue() != null) {
                tls.addAll(rs.getKey().getValue());
            }

            DraggableImageDto rdto = (DraggableImageDto) dto;

            List<KeyValue> keyValuePosList = new ArrayList<>();
            // Corner key values are built only when at least one target coordinate differs from
            // the current one.
            if (startX.get() != rdto.getStartX() || startY.get() != rdto.getStartY() ||
                    endX.get() != rdto.getEndX() || endY.get() != rdto.getEndY()) {
                keyValuePosList.add(new KeyValue(upperLeftAnchor.centerXProperty(), rdto.getStartX()));
                keyValuePosList.add(new KeyValue(upperLeftAnchor.centerYProperty(), rdto.getStartY()));
                keyValuePosList.add(new KeyValue(upperRightAnchor.centerXProperty(), rdto.getEndX()));
                keyValuePosList.add(new KeyValue(upperRightAnchor.centerYProperty(), rdto.getStartY()));
                keyValuePosList.add(new KeyValue(lowerLeftAnchor.centerXProperty(), rdto.getStartX()));
                keyValuePosList.add(new KeyValue(lowerLeftAnchor.centerYProperty(), rdto.getEndY()));
                keyValuePosList.add(new KeyValue(lowerRightAnchor.centerXProperty(), rdto.getEndX()));
                keyValuePosList.add(new KeyValue(lowerRightAnchor.centerYProperty(), rdto.getEndY()));
            }

            // With a special animation, only that animation is added and the corner key values are
            // left out; without one, they join the base key values.
            Animation special = rs.getValue();
            // 有特殊要求
            if (special != null) {
                // 如果是路径动画，则放在单存的动画中
                tls.add(special);
            } else {
                keyValueList.addAll(keyValuePosList);
            }

            // A single key frame at the scaled duration carries every key value; on finishing, it
            // applies the target paint and width as stroke when getStroke is 1 and as fill
            // otherwise.
            if (keyValueList.size() > 0) {
                Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), event -> {
                    // 动画结束后改变样式
                    if (dto.getStroke() == 1) {
                        super.setStroke(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    } else {
                        super.setFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    }
                }, keyValueList.toArray(new KeyValue[0])));

                // The scaled cycle count repeats the timeline according to subTimes.
                animation.setCycleCount(scaleCount(subTimes));
                tls.add(animation);
            }
        }

        return tls;
    }

    /**
     * Passes the DTO's own coordinate properties to the constructor, so the shape and the DTO
     * share them; base state is restored only after construction.
     */
    public static DraggableImage fromDto(SlideEditor handler, DraggableImageDto dto) {
        DraggableImage image = new DraggableImage(handler, dto.getStartXProperty(), dto.getStartYProperty(), dto.getEndXProperty(),
                dto.getEndYProperty(), dto.getUrl());
        image.dots = dto.getDots();
        image.restoreFrom(dto);

        return image;
    }

    /**
     * Moves only the image view's translation; the coordinate properties and corner anchors stay
     * where they are.
     */
    @Override
    public final void moveTo(int changeX, int changeY) {
        // 先随节点一起移动
        imageView.setTranslateX(imageView.getTranslateX() + changeX);
        imageView.setTranslateY(imageView.getTranslateY() + changeY);
    }

    /**
     * Only checks whether a resize is allowed and never resizes itself; true means the change may
     * go ahead.
     */
    @Override
    public final boolean resizeTo(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        // For a composite move, the upper-left corner shifted by the change must stay at or above
        // zero on both axes.
        if (composite) {
            // 先根据原始点判断能否移动
            // 移动新坐标计算起始点
            if (upperLeftAnchor.getCenterX() + changeX < 0 || upperLeftAnchor.getCenterY() + changeY < 0) {
                return false;
            }
        } else {
            // 无位移时，根据半径和新坐标做计算
            double radiusX = imageView.getFitWidth() / 2;
            double radiusY = imageView.getFitHeight() / 2;

            if (newCenterX - radiusX - upperLeftAnchor.getRadius() <= 0 || newCenterY - radiusY - upperLeftAnchor.getRadius() <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Corner anchor radius scales from a base of 10, e.g. scale 1.5 gives 15; the centre circle is
     * not resized here.
     */
    @Override
    public final void setScale(double scale) {
        super.setScale(scale);

        upperLeftAnchor.setRadius(scale * 10);
        upperRightAnchor.setRadius(scale * 10);
        lowerLeftAnchor.setRadius(scale * 10);
        lowerRightAnchor.setRadius(scale * 10);
    }

    /**
     * Tests the image centre first, then the corners in the order upper-left, upper-right,
     * lower-left, lower-right, and returns the first hit; a centre hit has a null anchor, and a
     * miss everywhere returns null.
     */
    @Override
    final Pair<XYDto, BindableAnchor> findAnchorAt(double sceneX, double sceneY) {
        XYDto realXy;

        // 判断点是否属于矩形中间
        if ((realXy = alignPoint(this.imageView.localToScene(this.imageView.getX() + this.imageView.getFitWidth() / 2,
                this.imageView.getY() + this.imageView.getFitHeight() / 2), sceneX, sceneY)) != null) {
            return new Pair<>(realXy, null);
        }

        // 判断点是否属于左上角
        if ((realXy = alignPoint(upperLeftAnchor.localToScene(upperLeftAnchor.getCenterX(), upperLeftAnchor.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<>(realXy, upperLeftAnchor);
        }
        // 判断右上角
        if ((realXy = alignPoint(upperRightAnchor.localToScene(upperRightAnchor.getCenterX(), upperRightAnchor.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<>(realXy, upperRightAnchor);
        }
        // 判断左下角
        if ((realXy = alignPoint(lowerLeftAnchor.localToScene(lowerLeftAnchor.getCenterX(), lowerLeftAnchor.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<>(realXy, lowerLeftAnchor);
        }
        // 判断右下角
        if ((realXy = alignPoint(lowerRightAnchor.localToScene(lowerRightAnchor.getCenterX(), lowerRightAnchor.getCenterY()), sceneX, sceneY)) != null) {
            return new Pair<>(realXy, lowerRightAnchor);
        }

        return null;
    }

    /**
     * Cleared each time the options pane is built and set only by the crop button; onOptionsClosed
     * reads it to decide whether to open the crop dialog.
     */
    private boolean cropped = false;

    @Override
    protected final Pane createCustomPane(Dialog<Object> dialog) {
        cropped = false;

        Button customize = new Button("裁剪图片");
        // Hiding the dialog leads to onOptionsClosed, which then sees cropped as true.
        customize.setOnAction(event -> {
            cropped = true;
            dialog.hide();
        });
        return new VBox(customize);
    }

    @Override
    protected final void onOptionsClosed() {
        // The dialog result pairs the cropped file's url with its size; the new image starts 10 px
        // past this image's lower-right corner plus its translation, e.g. end (300, 200), no
        // translation and size 80x60 give (310, 210) to (390, 270).
        if (cropped) {
            CropDialog cropDialog = new CropDialog(imageView.getImage());
            Optional<Pair<String, XYDto>> rs = cropDialog.showAndWait();
            if (rs.isPresent()) {
                // The new image is added only when this shape sits in an AnchorPane; otherwise the
                // crop result is dropped.
                if (linkedShape.getParent() instanceof AnchorPane) {
                    XYDto translate = AnimationDto.findTranslateDto(imageView.getTransforms());

                    DoubleProperty newStartX = new SimpleDoubleProperty(endX.get() + 10 + translate.getX());
                    DoubleProperty newStartY = new SimpleDoubleProperty(endY.get() + 10 + translate.getY());
                    DoubleProperty newEndX = new SimpleDoubleProperty(endX.get() + 10 + translate.getX() +
                            rs.get().getValue().getX());
                    DoubleProperty newEndY = new SimpleDoubleProperty(endY.get() + 10 + translate.getY() +
                            rs.get().getValue().getY());
                    DraggableImage imageNode = new DraggableImage(changeHandler, newStartX, newStartY, newEndX,
                            newEndY, rs.get().getKey());
                    ((AnchorPane) linkedShape.getParent()).getChildren().add(imageNode);
                    // An INIT change with the new image's id informs the editor of the added
                    // shape.
                    changeHandler.notifyChange(imageNode.getId(), ChangeType.INIT);
                }
            }
        }
    }

    @Override
    protected final boolean hasCustomOptions() {
        return true;
    }

    /**
     * Covers the image's translated rectangle with the cleared helper canvas, then shows the hand
     * and hides the image so that the drawing replaces it.
     */
    @Override
    protected final void hideCanvasForScribe(XYDto translate) {
        // 设置图像矩形
        helperCanvas.setLayoutX(imageView.getX() + translate.getX());
        helperCanvas.setLayoutY(imageView.getY() + translate.getY());
        helperCanvas.setWidth(imageView.getFitWidth());
        helperCanvas.setHeight(imageView.getFitHeight());
        helperCanvas.getGraphicsContext2D().clearRect(
                0, 0, helperCanvas.getWidth(), helperCanvas.getHeight());

        helperCanvas.setVisible(true);
        handImage.setVisible(true);
        this.imageView.setVisible(false);
    }

    @Override
    protected final Animation createScribeAnimation(Duration time, XYDto translate) {
        // A null or blank url yields no scribe animation.
        if (url == null || url.trim().equals("")) {
            // 无动画文件则直接返回
            return null;
        }

        // 尚未解析出路径点时，先请求解析，本次不返回动画
        if (dots == null || dots.size() == 0) {

            // Sends the file's bytes for conversion and returns null at once; when points arrive,
            // they replace dots, and an INIT change lets the editor rebuild the animation.
            try {
                File file = new File(AnimationApplication.getRootDir(), url);
                AnimationApi.getInstance().imageToPath(SlidePane.readAllBytes(new FileInputStream(file)), response -> {
                    if (response == null) {
                        Toast toast = new Toast(bundle.getString("response.fail.null"));
                        toast.show();
                    } else if (response.getStatus() == ResponseStatus.FAIL) {
                        Toast toast = new Toast(response.getMessage());
                        toast.show();
                    } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                        MobileApplication.getInstance().switchView("home");
                        Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
                        toast.show();
                    } else {
                        dots = new ArrayList<>();
                        GluonObservableList<DotPoint> allLines = response.getData();
                        dots.addAll(allLines);

                        this.changeHandler.notifyChange(this.getId(), ChangeType.INIT);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Toast toast = new Toast(e.getMessage());
                toast.show();
            }

            return null;
        }

        hideCanvasForScribe(translate);

        Path scribePath = new Path();
        // Points are offset by the image's position, its translation and a fixed 64 on each axis.
        double x = this.imageView.getX() + 64 + translate.getX();
        double y = this.imageView.getY() + 64 + translate.getY();

        for (int i = 0; i < dots.size(); i++) {
            DotPoint point = dots.get(i);
            // Type 0 starts a new sub-path with MoveTo; any other type draws a LineTo from the
            // previous point.
            if (point.getType() == 0) {
                scribePath.getElements().add(new MoveTo(point.getX() + x, point.getY() + y));
            } else {
                scribePath.getElements().add(new LineTo(point.getX() + x, point.getY() + y));
            }
        }

        // Time per point, e.g. 2000 ms over 400 points gives 5 ms; dots is non-empty here, so the
        // division is never by zero.
        double perT = time.toMillis() / dots.size();
        GraphicsContext gc = helperCanvas.getGraphicsContext2D();
        PathTransition pathTransition = new PathTransition(time, scribePath, this.handImage);
        // The listener draws strokes on the helper canvas as the hand moves, and finishing the
        // transition resets the canvas.
        pathTransition.currentTimeProperty().addListener(new StrokeProgressListener(this, gc, perT));
        pathTransition.setOnFinished(event -> resetCanvas());

        return pathTransition;
    }
}
