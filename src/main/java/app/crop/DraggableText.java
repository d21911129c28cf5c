/*
 * A text shape for the slide editor: a JavaFX Text whose x and y are bound to the two supplied
 * coordinate properties, paired with a hidden single-line TextField. A double-click opens the
 * field; Enter, or a click that misses the shape, closes it and tells the SlideEditor of a TEXT
 * change. setStroke sets the font size to four times the stroke width. DTO-driven move animations
 * combine layout, position, fill, font-size and custom animations. The scribe animation replays
 * outline points in dots, fetched on demand from AnimationApi, and dots is cleared whenever the
 * text changes so the next scribe request fetches it again.
 */
package app.crop;

import com.jalderel.animation.FontSizeTransition;
import anchors.AnchorCircle;
import anchors.BindableAnchor;
import app.animation.AnimationApi;
import app.animation.PathPoint;
import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.AnimationDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;
import result.ResponseStatus;
import shape.ChangeType;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.connect.GluonObservableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * A draggable text node
 */
public final class DraggableText extends DraggableShape {

  /**
   * The visible node; getNode returns it, and its x and y follow xProperty and yProperty through
   * bindings.
   */
  private final Text textNode;
  /**
   * Held as given, so in fromDto these are the DTO's own properties; key values on them animate
   * the text, and listeners keep the editor aligned.
   */
  private final DoubleProperty xProperty;
  private final DoubleProperty yProperty;

  /**
   * Editor component - a single line text editor
   */
  private final TextField editor;

  /**
   * The last paint and width are kept so the font listener can rebuild the font without new
   * values.
   */
  private Paint paint = Color.BLUE;
  private double strokeWidth = 5;
  /**
   * Every Font built here, in setStroke and in FontSizeTransition, uses this family; fromDto
   * replaces it with the saved name.
   */
  private String fontName = "Microsoft YaHei";
  /**
   * Outline points for the scribe animation; null or empty means they still have to be requested
   * from AnimationApi.
   */
  List<PathPoint> dots = new ArrayList<>();

  /**
   * Constructor for a text node
   *
   * @param x     the initial position x
   * @param y     the initial position y
   */
  public DraggableText(SlideEditor handler, DoubleProperty x, DoubleProperty y) {
    this.changeHandler = handler;
    this.xProperty = x;
    this.yProperty = y;
    this.textNode = new Text();
    this.textNode.setX(xProperty.get());
    this.textNode.setY(yProperty.get());

    // The default text is set before the listener below is attached, so the text node is filled in
    // by hand after it.
    editor = new TextField("");
    editor.setText(bundle.getString("draggableText.text.defaultString"));
    editor.textProperty().addListener(((observable, oldValue, newValue) -> {
      textNode.setText(editor.getText());
      // Any edit makes the stored outline stale, so it is dropped and fetched again at the next
      // scribe request.
      this.dots = null;
    }));
    textNode.setText(editor.getText());
    textNode.fontProperty().addListener((observable, oldValue, newValue) -> {
      // A font of another family is replaced by one built from fontName, reusing the stored paint
      // and width; change is false so dots survive.
      if (!newValue.getName().equals(fontName)) {
        setStroke(paint, strokeWidth, false);
      }
    });
    xProperty.addListener(((observable, oldValue, newValue) -> {
      // The editor shares the text's x and sits 50 pixels below its y, both here and in the
      // initial layout.
      editor.setLayoutX(xProperty.get());
    }));
    yProperty.addListener(((observable, oldValue, newValue) -> {
      editor.setLayoutY(yProperty.get() + 50);
    }));
    editor.setLayoutX(xProperty.get());
    editor.setLayoutY(yProperty.get() + 50);
    editor.setOnKeyPressed(ke -> {
      // Enter commits the edit: the field hides, the handler is told of the TEXT change, and the
      // event is consumed.
      if (ke.getCode().equals(KeyCode.ENTER)) {
        editor.setVisible(false);
        handler.notifyChange(getId(), ChangeType.TEXT);
        ke.consume();
      }
    });
    editor.setVisible(false);

    textNode.xProperty().bind(this.xProperty);
    textNode.yProperty().bind(this.yProperty);
    textNode.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
      // The origin is the centre of the local bounds, for example minX 100 and width 40 give
      // originX 120; the anchor circle adds the node's translation to it.
      originX.set(textNode.getBoundsInLocal().getMinX() + textNode.getBoundsInLocal().getWidth() / 2);
      originY.set(textNode.getBoundsInLocal().getMinY() + textNode.getBoundsInLocal().getHeight() / 2);
      anchorCircle.setCenterX(originX.get() + textNode.getTranslateX());
      anchorCircle.setCenterY(originY.get() + textNode.getTranslateY());
    });

    // keep the editor's transforms in step with the text node's
    textNode.getTransforms().addListener((ListChangeListener.Change<? extends Transform> ob) -> {
      while (ob.next()) {
        if (ob.wasAdded()) {
          // Transforms added to or removed from the text are mirrored on the editor so it stays
          // over the text.
          editor.getTransforms().addAll(ob.getAddedSubList());
        }
        if (ob.wasRemoved()) {
          editor.getTransforms().removeAll(ob.getRemoved());
        }
      }
    });
    // The bounds listener only fires on later changes, so the starting origin is computed once
    // here.
    originX.set(textNode.getBoundsInLocal().getMinX() + textNode.getBoundsInLocal().getWidth() / 2);
    originY.set(textNode.getBoundsInLocal().getMinY() + textNode.getBoundsInLocal().getHeight() / 2);
    // The bounds listener above dereferences anchorCircle; it is assigned here, before any later
    // bounds change can fire that listener.
    anchorCircle = new AnchorCircle(this, Color.LIGHTYELLOW, this.xProperty.get(), this.yProperty.get());
    // The anchor circle shows only while the shape is selected.
    anchorCircle.visibleProperty().bind(selected);

    getChildren().addAll(textNode, anchorCircle, editor);
    setupCanvas();

    this.linkedShape = this;
    this.setId(UUID.randomUUID().toString());
  }

  @Override
  final protected void setupCanvas() {
    super.setupCanvas();
    textNode.setOnMouseClicked(event -> {
      // A primary-button double-click opens the editor with all text selected; consuming the event
      // keeps it from the parent's handlers.
      if (event.getButton().equals(MouseButton.PRIMARY)) {
        if (event.getClickCount() >= 2) {
          editor.setVisible(true);
          editor.requestFocus();
          editor.selectAll();
          event.consume();
        }
      }
    });
  }

  @Override
  final public boolean hitTest(MouseEvent event, Point2D localCoords) {
    boolean isMe;
    // A press that misses this shape while the editor is open commits the edit, the same way Enter
    // does.
    if ((isMe = super.hitTest(event, localCoords)) == false) {
      if (editor.isVisible()) {
        editor.setVisible(false);
        changeHandler.notifyChange(getId(), ChangeType.TEXT);
      }
    }
    return isMe;
  }

  @Override
  final public void setStroke(Paint p, double width, boolean change) {
    // Only an explicit change drops the outline; the font listener and the animation end-frame
    // call this with false.
    if(change) {
      dots = null;
    }

    this.paint = p;
    this.strokeWidth = width;
    textNode.setFill(p);
    // The stroke width sets the font size, for example width 5 gives a 20-point font.
    textNode.setFont(new Font(fontName, width * 4));
    super.setStroke(p, width, change);
  }
  @Override
  final public BindableAnchor getAnchor(String propName) {
    return null;
  }
  @Override
  final public void bindTo(String propName, BindableAnchor anchor) {

  }


  @Override
  final public void setFill(Paint p, double width, boolean change) {
    // Text draws fill and stroke the same way, so both go through setStroke.
    setStroke(p, width, change);
  }

  @Override
  final public Node getNode() {
    return this.textNode;
  }

  @Override
  final public DraggableObjectDto getDto() {
    // Saves the start position, current text, font family and outline points, then saveTo adds the
    // inherited state.
    DraggableTextDto dto = new DraggableTextDto(this.xProperty.get(), this.yProperty.get(),
      textNode.getText(), textNode.getFont().getName());
    dto.setDots(dots);
    saveTo(dto);
    return dto;
  }

  @Override
  final public List<Animation> createMoveAnimations(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time, int subTimes) {
    // A DTO that is not a DraggableTextDto yields an empty list.
    List<Animation> tls = new ArrayList<>();

    if(dto instanceof DraggableTextDto) {
      Pair<Pair<List<KeyValue>, List<Transition>>, Animation> base = genBaseAnimation(preDod, dto, time);
      List<KeyValue> keyValueList = base.getKey().getKey();
      if (base.getKey().getValue() != null) {
        tls.addAll(base.getKey().getValue());
      }
      DraggableTextDto tdto = (DraggableTextDto) dto;
      List<KeyValue> keyValuePosList = new ArrayList<>();
      // Start-position key values are added only when the target start point differs from the
      // current one.
      if (xProperty.get() != tdto.getStartX() || yProperty.get() != tdto.getStartY()) {
        keyValuePosList.add(new KeyValue(xProperty, tdto.getStartX()));
        keyValuePosList.add(new KeyValue(yProperty, tdto.getStartY()));
      }

      Animation special;
      // When genBaseAnimation returns a custom animation, it drives the movement and the
      // start-position key values are dropped.
      if ((special = base.getValue()) != null) {
        tls.add(special);
      } else {
        keyValueList.addAll(keyValuePosList);
      }
      if (keyValueList.size() > 0) {
        // The frame ends at the scaled duration; its handler then applies the target paint, width
        // and text. In this class stroke mode 1 and the fill branch both reach setStroke.
        Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), e1 -> {
          if (dto.getStroke() == 1) {
            setStroke(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
          } else {
            setFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
          }
          editor.setText(tdto.getTxt());
        }, keyValueList.toArray(new KeyValue[0])));
        animation.setCycleCount(scaleCount(subTimes));
        tls.add(animation);
      }
      // When the target size differs, the font grows or shrinks over the full time, for example
      // size 20 and width 6 give a 20-to-24 transition; both sizes are truncated to int.
      if (textNode.getFont().getSize() != dto.getWidth() * 4) {
        FontSizeTransition trans = new FontSizeTransition(fontName, textNode, (int) textNode.getFont().getSize(),
          (int) (dto.getWidth() * 4), time);
        tls.add(trans);
      }
    }

    return tls;
  }

  @Override
  final protected Pair<Pair<List<KeyValue>, List<Transition>>, Animation> genBaseAnimation(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time) {
    List<KeyValue> keyValueList = new ArrayList<>();
    List<Transition> transitionList = new ArrayList<>();
    Animation animation = null;
    // A layout change is animated only when the target panel position differs from the current
    // layout.
    if (dto.getPanelX() != getLayoutX() || dto.getPanelY() != getLayoutY()) {
      keyValueList.add(new KeyValue(layoutXProperty(), dto.getPanelX()));
      keyValueList.add(new KeyValue(layoutYProperty(), dto.getPanelY()));
    }

    if (textNode instanceof Shape) {
      Shape shape = textNode;
      if (shape.getFill() != null) {
        // The fill is animated only when the current fill is a Color whose string form differs
        // from the DTO's paint string.
        if (!shape.getFill().toString().equals(dto.getPaint())) {
          if (shape.getFill() instanceof Color) {
            FillTransition fillTransition =
              new FillTransition(time, shape);
            fillTransition.setFromValue((Color) shape.getFill());
            fillTransition.setToValue(Color.valueOf(dto.getPaint()));
            fillTransition.setCycleCount(1);
            transitionList.add(fillTransition);
          }
        }
      }
      // The custom animations start from the point that createMoveTo derives from the previous
      // DTO.
      MoveTo moveTo = createMoveTo(preDod);
      animation = AnimationDto.genAnimation(textNode, dto.getThisAnimations(),
        time, moveTo.getX(), moveTo.getY());
    }
    return new Pair<>(new Pair<>(keyValueList, transitionList), animation);
  }

  public static DraggableText fromDto(SlideEditor handler, DraggableTextDto dto) {
    // The DTO's own position properties are passed in, so the new node and the DTO share them.
    DraggableText text = new DraggableText(handler, dto.getStartXProperty(), dto.getStartYProperty());
    text.editor.setText(dto.getTxt());
    // Assigned after setText, whose listener sets dots to null; the reverse order would lose the
    // saved outline.
    text.dots = dto.getDots();
    // Set before restoreFrom, so a font rebuilt from here on uses the saved family.
    text.fontName = dto.getFontName();
    text.restoreFrom(dto);
    return text;
  }
  @Override
  final public void moveTo(int changeX, int changeY) {
    // Moves add to the node's translation; the bounds listener places the anchor circle using that
    // translation.
    textNode.setTranslateX(textNode.getTranslateX() + changeX);
    textNode.setTranslateY(textNode.getTranslateY() + changeY);
  }

  @Override
  final public boolean resizeTo(int x, int y, int originalX, int originalY, boolean composite) {
    // No real resize happens; the move is refused only when it would push x or y below zero, for
    // example x 10 with change -15 gives false.
    if ((textNode.getX() + x < 0) || (textNode.getY() + y < 0))
      return false;
    return true;
  }

  @Override
  final Pair<XYDto, BindableAnchor> findAnchorAt(double x, double y) {
    XYDto xy;
    // Snaps against the text's origin in scene coordinates; text offers no anchor object, so the
    // pair's anchor is null.
    if ((xy = alignPoint(textNode.localToScene(textNode.getX(), textNode.getY()), x, y)) != null) {
      return new Pair<>(xy, null);
    }
    return null;
  }

  @Override
  final protected void hideCanvasForScribe(XYDto translate) {
    // The helper canvas covers the text's parent bounds, shifted down by a fifth of its height,
    // and is cleared and brought to the front. The hand is shown and the text hidden until
    // resetCanvas runs when the scribe animation finishes.
    helperCanvas.setLayoutX(textNode.getBoundsInParent().getMinX());
    helperCanvas.setLayoutY(textNode.getBoundsInParent().getMinY() + textNode.getBoundsInParent().getHeight() / 5);
    helperCanvas.setWidth(textNode.getBoundsInParent().getWidth());
    helperCanvas.setHeight(textNode.getBoundsInParent().getHeight());
    helperCanvas.getGraphicsContext2D().clearRect(0, 0, helperCanvas.getWidth(), helperCanvas.getHeight());
    helperCanvas.setVisible(true);
    helperCanvas.toFront();

    handImage.setVisible(true);

    textNode.setVisible(false);
  }

  public final String getFontName() {
    return fontName;
  }

  public final void setFontName(String fontName) {
    this.fontName = fontName;
  }

  @Override
  final protected boolean hasCustomOptions() {
    return true;
  }

  @Override
  final protected Animation createScribeAnimation(Duration time, XYDto translate) {
    // Empty text has nothing to draw, so there is no animation.
    if (textNode.getText().length() == 0) return null;

    if (dots != null && dots.size() != 0) {
      hideCanvasForScribe(translate);
      Path scribePath = new Path();
      // The hand's path is built in parent coordinates by offsetting each point from the text's
      // bounds, while the listener draws the same points unshifted on the helper canvas.
      final double x = textNode.getBoundsInParent().getMinX() + 64;
      final double y = textNode.getBoundsInParent().getMinY() + 51;
      for (PathPoint p : dots) {
        if (p.getType() == 0) {
          scribePath.getElements().add(new MoveTo(p.getX() + x, p.getY() + y));
        } else if (p.getType() == 1) {
          scribePath.getElements().add(new LineTo(p.getX() + x, p.getY() + y));
        } else if (p.getType() == 2) {
          scribePath.getElements().add(new QuadCurveTo(p.getX() + x, p.getY() + y, p.getX2() + x, p.getY2() + y));
        } else if (p.getType() == 3) {
          scribePath.getElements().add(new CubicCurveTo(p.getX() + x, p.getY() + y, p.getX2() + x, p.getY2() + y, p.getX3() + x, p.getY3() + y));
        } else if (p.getType() == 4) {
          scribePath.getElements().add(new ClosePath());
        }
      }

      PathTransition pathTransition = new PathTransition(time, scribePath, handImage);
      // Each point gets an equal share of the time, for example 2000 ms over 100 points gives 20
      // ms per point.
      double perTS = time.toMillis() / dots.size();
      GraphicsContext gc = helperCanvas.getGraphicsContext2D();
      pathTransition.currentTimeProperty().addListener(new TextScribeListener(this, gc, perTS));
      pathTransition.setOnFinished(event -> {
        resetCanvas();
      });
      return pathTransition;
    } else {
      // no path data yet: request it and notify the handler once it arrives
      AnimationApi.getInstance().textToPath((int) textNode.getFont().getSize(), textNode.getText(), response -> {
        // A null response, a failure or a missing login only shows a message; on success the
        // points are stored and the handler is told of a TEXT change. This call itself returns
        // null.
        if (response == null) {
          Toast toast = new Toast(bundle.getString("response.fail.null"));
          toast.show();
        } else if (response.getStatus() == ResponseStatus.FAIL) {
          Toast toast = new Toast(response.getMessage());
          toast.show();
        } else if (response.getStatus() == ResponseStatus.NOTLOGIN) {
          MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
          Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
          toast.show();
        } else {
          dots = new ArrayList<>();
          GluonObservableList<PathPoint> allLines = response.getData();
          dots.addAll(allLines);
          changeHandler.notifyChange(getId(), ChangeType.TEXT);
        }
      });
      return null;
    }
  }

  /**
   * Follows the hand's PathTransition and adds to the canvas path the points whose share of time
   * has passed since the last tick.
   */
  private static final class TextScribeListener implements ChangeListener<Duration> {
    private GraphicsContext gc;
    private int drawnCount;
    private double perT;

    private DraggableText outer;

    TextScribeListener(DraggableText outer, GraphicsContext gc, double perT) {
      this.outer = outer;
      this.gc = gc;
      this.perT = perT;
      this.drawnCount = 0;
    }

    @Override
    public final void changed(ObservableValue<? extends Duration> value, Duration oldValue, Duration newValue) {
      // A tick that starts from time zero opens a new canvas path instead of drawing.
      if (oldValue == Duration.ZERO) {
        gc.beginPath();
      } else {
        // The number of points due so far, for example 250 ms at 20 ms per point gives 12; only
        // points from drawnCount up to that count are added.
        int targetTo = (int) (newValue.toMillis() / perT);
        if (targetTo != drawnCount) {
          gc.setStroke(outer.getColor());
          // The path keeps growing from tick to tick, so the canvas is cleared and the whole path
          // is stroked again to avoid overdrawing.
          gc.clearRect(0, 0, outer.helperCanvas.getWidth(), outer.helperCanvas.getHeight());
          for (int i = drawnCount; i < targetTo; i++) {
            PathPoint p = outer.dots.get(i);
            if (p.getType() == 0) {
              gc.moveTo(p.getX(), p.getY());
            } else if (p.getType() == 1) {
              gc.lineTo(p.getX(), p.getY());
            } else if (p.getType() == 2) {
              gc.quadraticCurveTo(p.getX(), p.getY(), p.getX2(), p.getY2());
            } else if (p.getType() == 3) {
              gc.bezierCurveTo(p.getX(), p.getY(), p.getX2(), p.getY2(), p.getX3(), p.getY3());
            } else if (p.getType() == 4) {
              gc.closePath();
            }
          }
          gc.stroke();
          drawnCount = targetTo;
        }
      }
    }
  }
}
