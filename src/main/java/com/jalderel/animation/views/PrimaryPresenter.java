/*
 * Runs the main drawing screen: a mouse press, drag and release preview a shape on the overlay
 * Canvas through its GraphicsContext, and on release add a matching Draggable node to the
 * AnchorPane that holds the slide content. Boolean tool flags, set through the
 * setXxxAsCurrentShape(boolean) methods, decide which shape the three mouse handlers build, and
 * switch2Draw decides which of the two layers is stacked on top. Pictures picked from a web page,
 * a file chooser or the gallery are either saved and placed as an image or sent to AnimationApi to
 * be traced into strokes, and saved animations can be inserted as nodes. Zoom, selection cycling,
 * alignment guides and move-mode changes all work over the Draggable children of that same pane,
 * and initialize must run first because it wires the handlers, the graphics context and the static
 * references.
 */
package com.jalderel.animation.views;

import app.animation.AnimationInfo;
import app.animation.AnimationApi;
import app.animation.DotPoint;
import app.canvas.Draggable;
import app.canvas.SlideEditor;
import app.crop.DraggableAnimationNode;
import app.crop.DraggableComposition;
import app.crop.DraggableImage;
import app.crop.DraggableLine;
import app.crop.DraggableRectangle;
import app.crop.DraggableShape;
import app.crop.DraggableText;
import app.crop.EllipseShape;
import app.crop.FreeDrawObject;
import exception.DocumentNotReadyException;
import locale.AnimationLoader;
import locale.AppResources;
import locale.ImageHelper;
import result.ResponseStatus;
import shape.ChangeType;
import shape.Decoration;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.slide.SlidePane;
import com.jalderel.animation.views.primary.EditButton;
import com.jalderel.animation.views.primary.SlideSettingPopup;
import com.jalderel.animation.views.primary.ToolButton;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.PicturesService;
import com.gluonhq.charm.down.plugins.WKWebViewService;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.GluonObservableList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Blend;
import javafx.scene.effect.ImageInput;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

/**
 * Presenter for the primary View; it holds the mouse, tool and zoom state that the FXML handlers
 * and the public methods below share.
 */
public class PrimaryPresenter extends GluonPresenter<AnimationApplication> {

    /**
     * Set only at the end of initialize, so they stay null until the view has been built; they
     * give other classes access to the slide container, the node pane and this presenter.
     */
    public static SlideContainer SLIDE_CONTAINER;
    public static AnchorPane THE_CANVAS;
    public static PrimaryPresenter PRIMARY_PRESENTER;
    /**
     * Drawing context of canvasGo, obtained in initialize; it is used only for live previews and
     * is cleared once the finished shape has become a node.
     */
    private GraphicsContext gcF;
    /**
     * Tool flags: setButtonAsCurrentShape clears all five and the calling setter then raises one,
     * so along that path at most one of them is true when the release handler runs.
     */
    private boolean drawText = false;
    private boolean drawline = false;

    private boolean drawoval = false;

    private boolean drawrectangle = false;

    private boolean freedesign = false;

    /**
     * startX/startY hold the press point, lastX/lastY the latest drag point, and oldX/oldY the
     * previous pencil point, all in the event source's local coordinates before any scroll offset
     * is added.
     */
    double startX, startY, lastX, lastY, oldX, oldY;

    /**
     * Pencil points of the stroke in progress; the press and each drag append to it, and
     * freeDawing and setFreeDesign empty it.
     */
    private final List<Point2D> points = new ArrayList<>();

    /**
     * Localized labels shown in moveModel; onMoveModelChanged maps a choice back to a Decoration
     * by comparing strings, so the six labels must all differ.
     */
    private String moveText;
    private String rotateClockwiseText;
    private String rotateAntiClockwiseText;
    private String sheerText;
    private String flipUpDownText;
    private String flipLeftRightText;

    @FXML
    private View primary;
    @FXML
    private Canvas canvasGo;
    @FXML
    private AnchorPane TheCanvas;
    @FXML
    private Button textButton;
    @FXML
    private Button rectButton;
    @FXML
    private Button lineButton;
    @FXML
    private Button ovlButton;
    @FXML
    private Button pencButton;
    @FXML
    private Button animationButton;
    @FXML
    private Button picButton;
	@FXML
	private SlideContainer animationFrame;
    @FXML
    private HBox slideContainer;
    @FXML
    private VBox toolVbox;

	@FXML
	private ComboBox<String> moveModel;
    @FXML
    private AnchorPane parentPane;
    @FXML
    private EditButton editButton;
    @FXML
    private ToolButton toolButton;
    
    @FXML
    private ScrollPane scrollPane;

    /**
     * Dashed guide lines that alignDraw positions and shows when two coordinates match, and
     * hideAlign hides.
     */
    private Line alignH;
    private Line alignV;
    
    ResourceBundle resources = AppResources.getBundle();



    /**
     * Scene bounds of TheCanvas recorded on the first zoom and never updated afterwards; its width
     * and height size the clip that zoom sets on parentPane.
     */
    Bounds TheCanvasbounds = null;
    
    /**
     * The effect that marks a tool button as being in continuous drawing mode; drawingModel is
     * true while that mode is on, which keeps the overlay in front after each shape is committed.
     */
    Blend drawModeBlend = null;
    boolean drawingModel = false;
    
    /**
     * Scene position of the last click on TheCanvas; zoomIn and zoomOut zoom around it, and both
     * stay 0 until the first click.
     */
    private double lastClickSceneX;
    private double lastClickSceneY;
    
	@FXML
	private void onMousePressedListener(MouseEvent e) {

		// oldX/oldY start at the press point so the first pencil segment drawn in
		// freeDrawingEffect begins where the press happened.
		startX = e.getX();
		startY = e.getY();
		oldX = e.getX();
		oldY = e.getY();
		if (freedesign) {
		    // The press point opens the stroke; without it the finished FreeDrawObject would begin
		    // at the first drag position.
		    points.add(new Point2D(startX, startY));
		}
	}

	@FXML
	private void onMouseDraggedListener(MouseEvent e) {

		// Each drag stores the new pointer position and repaints the preview for whichever tool
		// flag is set; text has no preview.
		lastX = e.getX();
		lastY = e.getY();
		if (drawrectangle)
			drawRectEffect();

		if (drawoval) {
			drawOvalEffect();

		}
		if (drawline) {
			drawLineEffect();

		}
		if (freedesign) {
			freeDrawingEffect();

		}

	}
	/**
	 * Draggables hit by earlier selections, most recent first; selectDraggableObject uses this
	 * history to step through objects stacked at the same spot.
	 */
	List<Draggable> latestSeleted = new ArrayList<>();
	Draggable lastOneSelected = null;
    
    

	@FXML
	private void onMouseReleaseListener(MouseEvent e) {

		// Builds the final node from the same press and drag positions the preview used; with no
		// tool flag set dgo stays null and the release does nothing.
		DraggableShape dgo = null;
		if (drawrectangle) {
			dgo = drawRect();
		}
		if (drawoval) {
			dgo = drawOval();

		}
		if (drawline) {
			dgo = drawLine();

		}
		if (freedesign) {
			dgo = freeDawing();

		}
		if (drawText) {
			dgo = drawText();

		}
		if (dgo != null) {
		    // The new node joins the pane, and the preview is cleared so it does not stay drawn
		    // over the node.
		    TheCanvas.getChildren().add(dgo);
		    gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
            // set the current status
            if(editButton.isFilled()){
                dgo.setFill(editButton.getColor(),editButton.getBrushSize(),true);
            }else{
                dgo.setStroke(editButton.getColor(),editButton.getBrushSize(),true);
            }
            
            // Outside continuous mode the node pane is brought back to the front and the new node
            // is selected by its id, so it can be edited at once; in continuous mode the overlay
            // stays in front and the next drag draws another shape.
            if(!drawingModel){
                switch2Draw(false);

                selectDraggableObject(null, null, dgo.getId(), false);
            }

		}
	}
	@FXML
	private void onMouseExitedListener(MouseEvent e) {
	}





	/**
	 * Places a text node at the press point. The viewport's negative origin is flipped into a
	 * scroll offset: with the content scrolled 200 px right, minX is -200, hXPS is 200, and a
	 * press at x 50 becomes 250 in content space; the int cast drops any fraction.
	 */
	private DraggableShape drawText() {
	        
	         DoubleProperty startX = new SimpleDoubleProperty(this.startX);
	         DoubleProperty startY = new SimpleDoubleProperty(this.startY);
                Bounds bounds = scrollPane.getViewportBounds();
                
                int hXPS = -1*(int)bounds.getMinX();
                int hYPS = -1*(int)bounds.getMinY();
                
                startX.set(startX.doubleValue()+hXPS);
                startY.set(startY.doubleValue()+hYPS);
                
	         return new DraggableText(animationFrame,startX,startY);//Default text properties.
	            

	    }
	
	/**
	 * Turns the drag box into a center and radii: a press at (10,20) and release at (110,80) give
	 * radii 50 and 30 and a center at (60,50) before the scroll offset is added. Dragging up or
	 * left makes the radii negative while the center is still the box midpoint.
	 */
	private DraggableShape drawOval() {

		    double wh = (lastX - startX);
		    double hg = (lastY - startY);
		    
		    double radiusX = wh/2;
            double radiusY = hg/2;
		    
                Bounds bounds = scrollPane.getViewportBounds();
                
                int hXPS = -1*(int)bounds.getMinX();
                int hYPS = -1*(int)bounds.getMinY();
                
                
		    return new EllipseShape(animationFrame, hXPS + startX + radiusX, hYPS + startY + radiusY, radiusX, radiusY);
	}

	/**
	 * Both rectangle corners get the same scroll offset, so the node lands where the preview was
	 * drawn even when the content is scrolled.
	 */
	private DraggableShape drawRect() {
	        
	         DoubleProperty startX = new SimpleDoubleProperty(this.startX);
	         DoubleProperty startY = new SimpleDoubleProperty(this.startY);
	         DoubleProperty endX = new SimpleDoubleProperty(this.lastX);
	         DoubleProperty endY = new SimpleDoubleProperty(this.lastY);
	         
                Bounds bounds = scrollPane.getViewportBounds();
                
                int hXPS = -1*(int)bounds.getMinX();
                int hYPS = -1*(int)bounds.getMinY();
                
                startX.set(startX.doubleValue()+hXPS);
                startY.set(startY.doubleValue()+hYPS);
                
                endX.set(endX.doubleValue()+hXPS);
                endY.set(endY.doubleValue()+hYPS);
	         return new DraggableRectangle(animationFrame,startX,startY,endX,endY);
	}

	/**
	 * The line endpoints are the press and release points, each shifted by the scroll offset into
	 * content coordinates.
	 */
	private DraggableShape drawLine() {

         DoubleProperty startX = new SimpleDoubleProperty(this.startX);
         DoubleProperty startY = new SimpleDoubleProperty(this.startY);
         DoubleProperty endX = new SimpleDoubleProperty(this.lastX);
         DoubleProperty endY = new SimpleDoubleProperty(this.lastY);
         
                Bounds bounds = scrollPane.getViewportBounds();
                
                int hXPS = -1*(int)bounds.getMinX();
                int hYPS = -1*(int)bounds.getMinY();
                
                startX.set(startX.doubleValue()+hXPS);
                startY.set(startY.doubleValue()+hYPS);
                
                endX.set(endX.doubleValue()+hXPS);
                endY.set(endY.doubleValue()+hYPS);
                
                return new DraggableLine(animationFrame,startX,startY,endX,endY);
	}

	
	/**
	 * Copies every buffered point shifted by the scroll offset and empties the buffer before
	 * building the node; if anything throws, null is returned and the release adds nothing.
	 */
	private DraggableShape freeDawing() {
	    try{
	        Bounds bounds = scrollPane.getViewportBounds();
	        int hXPS = -1*(int)bounds.getMinX();
	        int hYPS = -1*(int)bounds.getMinY();

	        List<Point2D> pointList = new ArrayList<>();
	        for (Point2D point : points) {
	            pointList.add(point.add(hXPS, hYPS));
	        }
	        points.clear();
	        return new FreeDrawObject(animationFrame,pointList, false);
	    }catch(Exception e){
	        e.printStackTrace();
	        return null;
	    }
	}

	/**
	 * Draws only the newest segment without clearing, so the preview builds up the whole stroke,
	 * then moves the pen origin forward and records the point for the final node.
	 */
	private void freeDrawingEffect() {

		gcF.setLineWidth(editButton.getBrushSize());
		gcF.setStroke(editButton.getColor());
		gcF.strokeLine(oldX, oldY, lastX, lastY);

		oldX = lastX;
		oldY = lastY;
		points.add(new Point2D(lastX,lastY));
	}

	/**
	 * The whole overlay is cleared on every drag so only the current ellipse shows; the ellipse
	 * fits the box from the press point to the pointer.
	 */
	private void drawOvalEffect() {


		double wh = (lastX - startX);
		double hg = (lastY - startY);

		gcF.setLineWidth(editButton.getBrushSize());

		if (editButton.isFilled()) {

			gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
			gcF.setFill(editButton.getColor());
			gcF.fillOval(startX, startY, wh, hg);
		} else {
			gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
			gcF.setStroke(editButton.getColor());
			gcF.strokeOval(startX, startY, wh, hg);
		}

	}

	/**
	 * Same clear-then-draw pattern as the oval preview, using the press point as one corner and
	 * the pointer as the other.
	 */
	private void drawRectEffect() {

		double wh = lastX - startX;
		double hg = lastY - startY;

		gcF.setLineWidth(editButton.getBrushSize());
		if (editButton.isFilled()) {

			gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
			gcF.setFill(editButton.getColor());
			gcF.fillRect(startX, startY, wh, hg);

		} else {

			gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
			gcF.setStroke(editButton.getColor());
			gcF.strokeRect(startX, startY, wh, hg);

		}

	}

	/**
	 * Redraws a single segment from the press point to the pointer after clearing the overlay.
	 */
	private void drawLineEffect() {

		gcF.setLineWidth(editButton.getBrushSize());
		gcF.setStroke(editButton.getColor());
		gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
		gcF.strokeLine(startX, startY, lastX, lastY);

	}

	/**
	 * Resets every tool flag and continuous mode. If the chosen button already carries the
	 * continuous-mode effect, tapping it again removes the mark, puts the node pane in front and
	 * returns. Otherwise every tool icon is unmarked and the overlay moves to the front; when
	 * longPress is true, continuous mode starts and this button is marked with drawModeBlend.
	 */
	private void setButtonAsCurrentShape(Button button,boolean longPress) {
        drawText = false;
        drawline = false;
        drawoval = false;
        drawrectangle = false;
        freedesign = false;
        
        drawingModel = false;
        
        if (button == textButton && textButton.getGraphic().getEffect() != null) {            
            button.getGraphic().setEffect(null);
            switch2Draw(false);
            return;
        } else if (button == rectButton && rectButton.getGraphic().getEffect() != null) {
            button.getGraphic().setEffect(null);
            switch2Draw(false);
            return;
        } else if (button == lineButton && lineButton.getGraphic().getEffect() != null) {
            button.getGraphic().setEffect(null);
            switch2Draw(false);
            return;
        } else if (button == ovlButton && ovlButton.getGraphic().getEffect() != null) {
            button.getGraphic().setEffect(null);
            switch2Draw(false);
            return;
        } else if (button == pencButton && pencButton.getGraphic().getEffect() != null) {
            button.getGraphic().setEffect(null);
            switch2Draw(false);
            return;
        }

        textButton.getGraphic().setEffect(null);
        rectButton.getGraphic().setEffect(null);
        lineButton.getGraphic().setEffect(null);
        ovlButton.getGraphic().setEffect(null);
        pencButton.getGraphic().setEffect(null);
        
        switch2Draw(true);
        
        if(longPress){
            drawingModel = true;
            button.getGraphic().setEffect(drawModeBlend);
            new Toast("进入连续作画模式，再点一次进入正常模式").show();
        }
    
    }
    
    /**
     * Empty FXML action; the tool is switched by the boolean overload below.
     */
    @FXML
    private void setTextAsCurrentShape(ActionEvent e) {

    }
    
      /**
       * The flag has to be raised after setButtonAsCurrentShape returns, because that call clears
       * every tool flag.
       */
      void setTextAsCurrentShape(boolean longPress) {
         
        setButtonAsCurrentShape(textButton,longPress);
        drawText = true;
    
    }
      
	@FXML
	private void setOvalAsCurrentShape(ActionEvent e) {

	}
	

    /**
     * Selects the ellipse tool; the flag is set after the shared reset for the same ordering
     * reason as the text tool.
     */
    void setOvalAsCurrentShape(boolean longPress) {
        
        setButtonAsCurrentShape(ovlButton,longPress);
        drawoval = true;
    
    }

	
	@FXML
	private void setLineAsCurrentShape(ActionEvent e) {
	}

    /**
     * Selects the line tool, with drawline raised after the shared reset.
     */
    void setLineAsCurrentShape(boolean longPress) {
        
        setButtonAsCurrentShape(lineButton,longPress);
        drawline = true;
    
    }
    
	@FXML
	private void setRectangleAsCurrentShape(ActionEvent e) {

	}
	
    /**
     * Selects the rectangle tool, with drawrectangle raised after the shared reset.
     */
    void setRectangleAsCurrentShape(boolean longPress) {
        
        setButtonAsCurrentShape(rectButton, longPress);
        drawrectangle = true;
    
    }
	
	@FXML
	private void setFreeDesign(ActionEvent e) {

	}
	

    /**
     * The point buffer is emptied first so points left from an earlier stroke cannot merge into
     * the next one.
     */
    void setFreeDesign(boolean longPress) {
        
        points.clear();
        
        setButtonAsCurrentShape(pencButton,longPress);
        freedesign = true;
    
    }

	/**
	 * Opens a picker whose result is a list of image URLs. A web page comes from the
	 * animation.imagesearch system property or a built-in default, and the web button scrapes
	 * image sources from it; the local button adds a single file URI. The call blocks in
	 * showAndWait, and drawPic runs only if a result was set.
	 */
	@FXML
	private void setSelectPic(ActionEvent evnt) {
	    Dialog<List<String>> dialog = new Dialog<>(true);

	    Button webChoose = new Button(resources.getString("dialog.imageselect.fromweb"));
	    
	    StackPane root = new StackPane();
        if(Platform.isIOS()){
            // On iOS a native web view service shows the page and its HTML text is scanned for
            // image sources; if the service is absent, the dialog has no content and the web
            // button has no action.
            Optional<WKWebViewService> wkwebviewOpt = Services.get(WKWebViewService.class);
            if (wkwebviewOpt.isPresent()) {
                
               WKWebViewService wkwebview;
               Parent parent = (wkwebview = wkwebviewOpt.get()).openWebview(System.getProperty("animation.imagesearch", "https://image.baidu.com/"));
               root.getChildren().add(parent);
               dialog.setContent(root);
               webChoose.setOnAction(event -> {
                   try {
                       String content = wkwebview.getContent();
                       ArrayList<String> imgsrcs = null;
                       if ((imgsrcs = ImageHelper.extractImageSourcesFromText(content)).size() > 0) {
                           dialog.setResult(imgsrcs);
                           dialog.hide();
                       } else {
                           new Toast(resources.getString("dialog.imageselect.notfound")).show();
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
   
                   }
               });
            }else{
               System.out.println("No WKWebViewService available");
            }
        }else{
            // Elsewhere a JavaFX WebView loads the page, with a progress bar stacked over it that
            // tracks the load worker and is hidden once the load succeeds.
            ProgressBar progress = new ProgressBar();
            WebView webView = new WebView();
            webView.getEngine().load(System.getProperty("animation.imagesearch", "https://image.baidu.com/"));
            root.getChildren().addAll(webView,progress);
            dialog.setContent(root);
            
           progress.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());

           webView.getEngine().getLoadWorker().stateProperty().addListener(
                 (ov, oldState, newState) -> {
                 if (newState == Worker.State.SUCCEEDED) {
                       progress.setVisible(false);
                 }
           });
            
            webChoose.setOnAction(event -> {
                try {
                    // The original stream is put back in the finally block whatever happens. When
                    // the engine has a document, sources come from its DOM; otherwise the text
                    // written to the redirected stream during this attempt is parsed instead.
                    PrintStream old = System.err;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // capture System.err so its output can be parsed when no document is available
                    System.setErr(new PrintStream(baos));
                    ArrayList<String> imgsrcs = null;
                    try {
                        if (webView.getEngine().getDocument() == null) {
                            throw new DocumentNotReadyException();
                        }
                        imgsrcs = ImageHelper.extractImageSources(webView.getEngine().getDocument());
                    } catch (DocumentNotReadyException notReady) {
                        System.err.flush();
                        imgsrcs = ImageHelper.extractImageSourcesFromText(baos.toString());
                    } finally {
                        try {
                            baos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        System.setErr(old);
                    }
                    // With no sources found, a toast is shown and the dialog stays open so the
                    // user can browse further.
                    if (imgsrcs.size() > 0) {
                        dialog.setResult(imgsrcs);
                        dialog.hide();
                    } else {
                        new Toast(resources.getString("dialog.imageselect.notfound")).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

	    
	    Button close = new Button(resources.getString("dialog.close"));
	    close.setOnAction(event -> dialog.hide());
	    
	    Button fileChoose = new Button(resources.getString("dialog.imageselect.fromlocal"));
	    fileChoose.setOnAction(event -> {

	        // On desktop a FileChooser opens in the app root directory, limited to png, jpg and
	        // gif; cancelling returns null and nothing happens. On other platforms the pictures
	        // service, the gallery image and its file must all be present before a result is set.
	        if (Platform.isDesktop()) {
	            final FileChooser chooser = new FileChooser();
	            chooser.setTitle(resources.getString("dialog.imageselect.title"));
	            File defaultDirectory = new File(AnimationApplication.getRootDir().getAbsolutePath());
	            chooser.setInitialDirectory(defaultDirectory);
	            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));
	            final File selectedDirectory = chooser.showOpenDialog(null);
	            if (selectedDirectory == null) {
	                return;
	            }
	            dialog.setResult(Collections.singletonList(selectedDirectory.toURI().toString()));
	            dialog.hide();
	        } else {
	            Services.get(PicturesService.class).ifPresent(service -> {
	                service.loadImageFromGallery().ifPresent(image -> {
	                    service.getImageFile().ifPresent(file -> {
	                        dialog.setResult(Collections.singletonList(file.toURI().toString()));
	                        dialog.hide();
	                    });
	                });
	            });
	        }

	    });
	    
	    dialog.getButtons().addAll(webChoose,fileChoose,close);
	    
	    Optional<List<String>> rs = dialog.showAndWait();
	    if(rs.isPresent()){
	        drawPic(rs.get());
	    }
	}

	/**
	 * Shows the candidate URLs with 100 px high thumbnails loaded in the background and offers two
	 * uses: the first button filters and places the picture as an image, the second traces it into
	 * strokes. A null or empty list returns at once.
	 */
	private void drawPic(List<String> imageUrls){
	    if(imageUrls==null||imageUrls.size()==0)return;
	    try{
	        Dialog dialog = new Dialog();
	        
            ListView<String> listView = new ListView<>();
            ObservableList<String> items = FXCollections.observableArrayList(imageUrls);
            listView.setItems(items);
            listView.setCellFactory(param -> new ListCell<String>() {
                private ImageView imageView = new ImageView();
                @Override
                public void updateItem(String url, boolean empty) {
                    super.updateItem(url, empty);
                    if (empty) {
                        setText(null);
                        setGraphic(null);
                    } else {
                        imageView.setImage(new Image(url,0,100,true,true,true));
                        setText("");
                        setGraphic(imageView);
                    }
                }
            });
            dialog.setContent(listView);

            Button orginButton = new Button(resources.getString("dialog.imageselect.orginButton"));
            orginButton.setOnAction(event -> {
                // Uses the selected URL; with no selection it falls back to the only item when the
                // list holds exactly one, and otherwise shows a toast and returns.
                String selected = listView.getSelectionModel().getSelectedItem();
                if(selected==null||selected.trim().equals("")){
                    if(listView.getItems().size()==1){
                        selected = listView.getItems().get(0);
                    }else{
                        new Toast("请先选择一张图片").show();
                        return;
                    } 
                }
                ImageView imageview = new ImageView();
                // The picture loads in the background at 300 px wide with its aspect kept;
                // originPic waits for progress to reach 1.0 so the snapshot contains the whole
                // picture.
                Image image = new Image(selected,300,0,true,true,true);
                image.progressProperty().addListener((obs, oldValue, newValue) -> {
                    if (newValue.doubleValue() == 1.0) {
                        originPic(dialog, imageview);
                    }
                });
                imageview.setImage(image);
            });
            
            Button drawButton = new Button(resources.getString("dialog.imageselect.drawButton"));
            drawButton.setOnAction(event -> {
                // Same selection rule as the first button; here the fully loaded image is passed
                // to manMadePic for tracing.
                String selected = listView.getSelectionModel().getSelectedItem();
                if(selected==null||selected.trim().equals("")){
                    if(listView.getItems().size()==1){
                        selected = listView.getItems().get(0);
                    }else{
                        new Toast("请先选择一张图片").show();
                        return;
                    } 
                }
                ImageView imageview = new ImageView();
                Image image = new Image(selected,300,0,true,true,true);
                imageview.setImage(image);
                image.progressProperty().addListener((obs, oldValue, newValue) -> {
                    if (newValue.doubleValue() == 1.0) {
                        manMadePic(dialog, imageview);
                    }
                });

            });
            
            Button cancelButton = new Button(resources.getString("dialog.register.cancelbutton"));
            cancelButton.setOnAction(event -> dialog.hide());
            
            dialog.getButtons().addAll(orginButton,drawButton,cancelButton);
            
            // begin to display
            dialog.showAndWait();
	        
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Renders the view to a new image with a transparent fill, so pixels the picture does not
	 * cover stay transparent.
	 */
	private WritableImage canvasImg(ImageView imageview) {
	    SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
	    return imageview.snapshot(params, null);
	}
	/**
	 * Copies only pixels with brightness below 0.9 into a blank image, so white or near-white
	 * background is left out: a pure white pixel (1.0) is dropped and a mid grey (0.5) is kept.
	 * The result is saved as a timestamped png, placed as a 50 by 50 image at the last press point
	 * plus scroll offset, selected, then uploaded; the dialog closes in finally even on error.
	 */
	private void originPic(Dialog dialog, ImageView imageview) {
        try {
            Image is = canvasImg(imageview);

            PixelReader rd = is.getPixelReader();
            
            int iw = (int) is.getWidth();
            int ih = (int) is.getHeight();
            final WritableImage dst = new WritableImage(iw, ih);
            
            final PixelWriter writer = dst.getPixelWriter();
            for (int y = 0; y < ih; y++) {
                for (int x = 0; x < iw; x++) {
                    Color color = rd.getColor(x, y);
                    if(color.getBrightness()<0.9)
                        writer.setColor(x, y, color);
                }
            }
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
            ImageHelper.saveImage(dst,file);
            
             DoubleProperty startX = new SimpleDoubleProperty(this.startX);
             DoubleProperty startY = new SimpleDoubleProperty(this.startY);
             DoubleProperty endX = new SimpleDoubleProperty(this.startX + 50);
             DoubleProperty endY = new SimpleDoubleProperty(this.startY + 50);
             
                Bounds bounds = scrollPane.getViewportBounds();
                
                int hXPS = -1*(int)bounds.getMinX();
                int hYPS = -1*(int)bounds.getMinY();
                
                startX.set(startX.doubleValue()+hXPS);
                startY.set(startY.doubleValue()+hYPS);
             
                endX.set(endX.doubleValue()+hXPS);
                endY.set(endY.doubleValue()+hYPS);
                
            DraggableImage imageNode = new DraggableImage(animationFrame, startX, startY, endX, endY,file.getName());
            TheCanvas.getChildren().add(imageNode);
            gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());

            selectDraggableObject(null, null, imageNode.getId(), false);
            // The image node is already on the canvas before the upload, so a failed response only
            // shows a toast: null and FAIL report a message, NOTLOGIN switches to the home view,
            // and success shows the returned data.
            AnimationApi.getInstance().uploadAnimation(file.getName(), SlidePane.readAllBytes(new FileInputStream(file)), response -> {
                if (response == null) {
                    new Toast(resources.getString("response.fail.null")).show();
                    return;
                }
                if (response.getStatus() == ResponseStatus.FAIL) {
                    new Toast(response.getMessage()).show();
                    return;
                }
                if (response.getStatus() == ResponseStatus.NOTLOGIN) {
                    MobileApplication.getInstance().switchView("home");
                    new Toast(resources.getString("response.fail.notlogin")).show();
                    return;
                }
                new Toast(response.getData()).show();
            });
        }catch(Exception e){
           new Toast(e.getMessage()).show();
        }finally{
            dialog.hide();
        }
	}
	/**
	 * Saves a snapshot of the picture and sends its bytes to imageToPath. The dialog closes in
	 * finally right after the request starts, and the nodes are built later in the callback.
	 */
	private void manMadePic(Dialog dialog, ImageView imageview) {
	    try{
    	    WritableImage fliped = canvasImg(imageview);
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
	        
            ImageHelper.saveImage(fliped,file);
            
    	    AnimationApi.getInstance().imageToPath(SlidePane.readAllBytes(new FileInputStream(file)), response -> {
    	        if (response == null) {
    	            new Toast(resources.getString("response.fail.null")).show();
    	            return;
    	        }
    	        if (response.getStatus() == ResponseStatus.FAIL) {
    	            new Toast(response.getMessage()).show();
    	            return;
    	        }
    	        if (response.getStatus() == ResponseStatus.NOTLOGIN) {
    	            MobileApplication.getInstance().switchView("home");
    	            new Toast(resources.getString("response.fail.notlogin")).show();
    	            return;
    	        }      
    	        // The scroll offset is read inside the callback, so it reflects the scroll
    	        // position when the response arrives rather than when the request was sent.
    	        Bounds bounds = scrollPane.getViewportBounds();

    	        int hXPS = -1*(int)bounds.getMinX();
    	        int hYPS = -1*(int)bounds.getMinY();
    	        List<List<Point2D>> pathLists = new ArrayList<List<Point2D>>();
    	        List<Point2D> pathList = null;
    	        GluonObservableList<DotPoint> allLines =  response.getData();            
    	        // A point with type 0, or the first point, starts a new path: types 0,1,1,0,1 give
    	        // two paths of three and two points, and each point is shifted by the scroll
    	        // offset.
    	        for (int i = 0; i < allLines.size(); i++) {
                    DotPoint coord = allLines.get(i);
                    if(i==0||coord.getType()==0){
                        pathList = new ArrayList<Point2D>();
                        pathLists.add(pathList);
                    }
                    if(pathList!=null)pathList.add(new Point2D(hXPS + coord.getX(), hYPS + coord.getY()));
                }
    	        List<Node> nodeList = new ArrayList<>();
                for (List<Point2D> paths : pathLists) {
                    // Paths with fewer than two points are dropped; each kept path becomes a
                    // FreeDrawObject stroked in the current color at width 1, and all of them are
                    // then grouped in a DraggableComposition.
                    if (paths.size() >= 2){
                        
                        FreeDrawObject freeDraw = new FreeDrawObject(animationFrame,paths, true);
                        TheCanvas.getChildren().add(freeDraw);
                        freeDraw.setStroke(editButton.getColor(),1,true);
                        nodeList.add(freeDraw);
                    }
                }
                try {
                    DraggableComposition compose = new DraggableComposition(animationFrame, nodeList, 0, 0);
                    TheCanvas.getChildren().add(compose);
                    compose.setStroke(editButton.getColor(),1,true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
    	    });
    	}catch(Exception e){
    	    new Toast(e.getMessage()).show();
    	}finally{
    	    dialog.hide();
    	}
	}
	
	/**
	 * Switches to the create view and requests the saved animations; the response is checked in
	 * the same order as the uploads, null, FAIL, then NOTLOGIN, before a list dialog of animation
	 * names is shown.
	 */
	@FXML
	private void setSubAnimation(ActionEvent e){ 
	    MobileApplication.getInstance().switchView("create");
	    AnimationApi.getInstance().getAnimations(response -> {
	        if (response == null) {
	            new Toast(resources.getString("response.fail.null")).show();
	            return;
	        }
	        if (response.getStatus() == ResponseStatus.FAIL) {
	            new Toast(response.getMessage()).show();
	            return;
	        }
	        if (response.getStatus() == ResponseStatus.NOTLOGIN) {
	            MobileApplication.getInstance().switchView("home");
	            new Toast(resources.getString("response.fail.notlogin")).show();
	            return;
	        }            
	        GluonObservableList<AnimationInfo> data = response.getData();
	        ListView<AnimationInfo> fileListView = new ListView<>(data);
	        fileListView.setCellFactory(param -> new ListCell<AnimationInfo>() {

	            private ImageView imageView = new ImageView();
	            @Override
	            public void updateItem(AnimationInfo animation, boolean empty) {
	                super.updateItem(animation, empty);

	                if (empty) {
	                    setText(null);
	                } else {
	                    setText(animation.getName());
	                }
	            }
	        });

	        Dialog dialog = new Dialog();
	        Label message = new Label("选择要插入的动画");
	        message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
	        dialog.setTitle(message);
	        dialog.setContent(fileListView);
	        Button okButton = new Button(resources.getString("dialog.open.okbutton"));
	        // With nothing selected, the dialog title changes to an error text and the dialog
	        // stays open; otherwise each selected animation is loaded into the root directory and
	        // the dialog closes without waiting for the loads.
	        okButton.setOnAction(event -> {
	            ObservableList<Integer> selectedIndices = fileListView.getSelectionModel().getSelectedIndices();
	            if (selectedIndices.size() == 0) {
	                message.setText(resources.getString("dialog.open.invalidFileName"));
	            } else {
	                for (Integer indx : selectedIndices) {
	                    final AnimationInfo o = data.get(indx);
	                    File file = new File(AnimationApplication.getRootDir(), o.getName() + ".ffxml");
	                    AnimationLoader.loadFfxml(file, o.getFfxml(), dto -> {
	                        if (dto != null) {
	                            // Inside the lambda, this is still the presenter, so the node is
	                            // anchored at the last press point with a 50 by 50 box shifted by
	                            // the scroll offset.
	                            DoubleProperty startX = new SimpleDoubleProperty(this.startX);
	                            DoubleProperty startY = new SimpleDoubleProperty(this.startY);
	                            DoubleProperty endX = new SimpleDoubleProperty(this.startX + 50);
	                            DoubleProperty endY = new SimpleDoubleProperty(this.startY + 50);

	                            Bounds bounds = scrollPane.getViewportBounds();

	                            int hXPS = -1 * (int) bounds.getMinX();
	                            int hYPS = -1 * (int) bounds.getMinY();

	                            startX.set(startX.doubleValue() + hXPS);
	                            startY.set(startY.doubleValue() + hYPS);

	                            endX.set(endX.doubleValue() + hXPS);
	                            endY.set(endY.doubleValue() + hYPS);
	                            
	                            String[] ss = o.getScreenshot().split("/");
	                            if(ss.length<=0){
	                                new Toast("该动画下载有误，请重试。").show();
	                            }
	                            // The node is built from a DTO carrying the box and the loaded
	                            // content, the slide container is told about it with INIT, and it
	                            // is selected by id like a drawn shape.
	                            DraggableAnimationDto animationDto = DraggableAnimationDto.gen(startX.get(), startY.get(),endX.get(),endY.get(),dto);
	                            DraggableAnimationNode animationNode = new DraggableAnimationNode(animationFrame, animationDto);
	                            TheCanvas.getChildren().add(animationNode);
	                            animationFrame.notifyChange(animationNode.getId(), ChangeType.INIT);
	                            gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
	                            selectDraggableObject(null, null, animationNode.getId(), false);
	                        }
	                    });
	                }
	                dialog.hide();
	            }
	        });
	        Button cancelButton = new Button(resources.getString("dialog.save.cancelbutton"));
	        cancelButton.setOnAction(event -> dialog.hide());

	        dialog.getButtons().addAll(okButton, cancelButton);
	        dialog.showAndWait();
	    });
	}
	/**
	 * Sets the stacking of the overlay and the node pane: true while a drawing tool is active puts
	 * the overlay above, false puts the node pane above so its nodes can be clicked and dragged.
	 */
	private void switch2Draw(boolean isDraw){
	    if(isDraw){

	        canvasGo.toFront();

	        TheCanvas.toBack();

	    }else{

	        canvasGo.toBack();

	        TheCanvas.toFront();
	    }
	}
	/**
	 * Fits the drawing area to the view, keeping 170 px of height for the tool and slide rows: a
	 * view of 800 by 900 gives 800 by 730. Before layout the sizes are zero and it returns. If the
	 * old pane is larger than that, a new AnchorPane holding the scroll pane and overlay replaces
	 * it in the centre.
	 */
	private void changeSize() {
	    int width = (int) primary.getWidth();
	    int height = (int) primary.getHeight()-170;
	    if(width<=0||height<=0)return;
	    
        if(parentPane!=null&&(parentPane.getWidth()>width||parentPane.getHeight()>height)){
            primary.getChildren().remove(parentPane);
            primary.getChildren().remove(toolVbox);
            primary.getChildren().remove(animationFrame);
            parentPane = new AnchorPane();
            parentPane.getChildren().addAll(scrollPane,canvasGo);
            parentPane.setLayoutX(0);
            parentPane.setLayoutY(100);
            parentPane.setPrefWidth(width);
            parentPane.setPrefHeight(height);
            primary.setCenter(parentPane);
            primary.setTop(toolVbox);
            primary.setBottom(animationFrame);
        }
        
        // The overlay canvas and scroll pane take the new size, and the node pane goes back to the
        // front, so a resize always leaves drawing mode.
        canvasGo.setWidth(width);
        canvasGo.setHeight(height);   
        
        scrollPane.setPrefWidth(width);  
        scrollPane.setPrefHeight(height);
        
        switch2Draw(false);
    }
    
	/**
	 * Wires the view; it must complete before any mouse or tool handler runs, since it creates
	 * gcF, the guide lines and the static references those handlers use.
	 */
	public void initialize() {
	    
	    // The menu icon and slide-setting action are added to the app bar each time the view is
	    // shown.
	    primary.showingProperty().addListener((obs,oldValue,newValue)->{
		    if(newValue){
		        AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("appbar.text"));
                appBar.getActionItems().add(MaterialDesignIcon.VIDEO_LIBRARY.button(e ->
                        getApp().showLayer("SlideSetting")));
		    }
		});
	    
	    // Scroll position starts at the centre; scroll bars and panning are disabled so the view
	    // moves only through zoom translation.
	    scrollPane.setVvalue(0.5);
	    scrollPane.setHvalue(0.5);
	    
	    scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
	    scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
	    scrollPane.setPannable(false);
	    
	    TheCanvas.setOnScroll(e->{
	        e.consume();
	    });
	    TheCanvas.setOnMouseDragged(e->{
	        e.consume();
        });
	    // The filter consumes every scroll event before the scroll pane sees it. With Shift held,
	    // it zooms by 5 percent in or out: a deltaY of -40 or any negative deltaX gives 0.95,
	    // otherwise 1.05.
	    scrollPane.addEventFilter(ScrollEvent.ANY,e->{
            if(e.isShiftDown()){
                double zoomFactor = 1.05;
                double deltaY = e.getDeltaY();
                double deltaX = e.getDeltaX();
                if (deltaY < 0||deltaX<0){
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor,e.getSceneX(),e.getSceneY()); 
            }
            e.consume();
        });
	    
        // Any size change of the pane or the view refits the drawing area through changeSize.
        parentPane.widthProperty().addListener((obs,oldValue,newValue)->{
            changeSize();
        });
        
        parentPane.heightProperty().addListener((obs,oldValue,newValue)->{
            changeSize();
        });
	    
        primary.widthProperty().addListener((obs,oldValue,newValue)->{
            changeSize();
        });
        
        primary.heightProperty().addListener((obs,oldValue,newValue)->{
            changeSize();
        });
        
		// The graphics context is taken before the first changeSize and before any mouse handler
		// can run, since every preview depends on it.
		gcF = canvasGo.getGraphicsContext2D();

		changeSize();
		
		toolButton.bindPresenter(this);
        editButton.setPresenter(this);
		
		// Builds the continuous-mode marker: a white glyph rendered to an image and laid over the
		// button icon at offset (8,8).
		drawModeBlend = new Blend();
		Text lockIcon = new Text("锁");
		lockIcon.setFont(Font.font("Microsoft YaHei"));
		lockIcon.setFill(Color.WHITE);
		
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		WritableImage image = lockIcon.snapshot(parameters, null);
		
		ImageInput imageInput = new ImageInput();
		imageInput.setX(8);
		imageInput.setY(8);
		imageInput.setSource(image);
		drawModeBlend.setTopInput(imageInput);
		
		// Each tool icon is loaded from the classpath and scaled to 32 px; the press handlers are
		// installed as filters for every mouse event on the button.
		Image imageRect = new Image(this.getClass().getResourceAsStream("/img/Restangle.png"));
		ImageView icR = new ImageView(imageRect); 
		icR.setFitWidth(32); 
		icR.setFitHeight(32); 
		rectButton.setGraphic(icR); 
		rectButton.setTooltip(new Tooltip(resources.getString("button.rectButton.tooltip")));
		rectButton.addEventFilter(MouseEvent.ANY, new RectanglePressHandler(this));
        

		Image imageLinea = new Image(this.getClass().getResourceAsStream("/img/Line.png"));
		ImageView icLin = new ImageView(imageLinea); 
		icLin.setFitWidth(32); 
		icLin.setFitHeight(32); 
		lineButton.setGraphic(icLin); 
		lineButton.setTooltip(new Tooltip(resources.getString("button.lineButton.tooltip")));
		lineButton.addEventFilter(MouseEvent.ANY, new LinePressHandler(this));
		
		Image imageOvalo = new Image(this.getClass().getResourceAsStream("/img/Circle.png"));
		ImageView icOval = new ImageView(imageOvalo); 
		icOval.setFitWidth(32); 
		icOval.setFitHeight(32); 
		ovlButton.setGraphic(icOval); 
		ovlButton.setTooltip(new Tooltip(resources.getString("button.ovlButton.tooltip")));
        ovlButton.addEventFilter(MouseEvent.ANY, new OvalPressHandler(this));
		
		Image imageLapiz = new Image(this.getClass().getResourceAsStream("/img/Pencil-32.png"));
		ImageView icLapiz = new ImageView(imageLapiz); 
		icLapiz.setFitWidth(32);
		icLapiz.setFitHeight(32); 
		pencButton.setGraphic(icLapiz); 
		pencButton.setTooltip(new Tooltip(resources.getString("button.pencButton.tooltip")));
		pencButton.addEventFilter(MouseEvent.ANY, new PencilPressHandler(this));
		
		
		Image textLapiz = new Image(this.getClass().getResourceAsStream("/img/Edit_text.png"));
		ImageView ttLapiz = new ImageView(textLapiz); 
		ttLapiz.setFitWidth(32);
		ttLapiz.setFitHeight(32); 
		textButton.setGraphic(ttLapiz); 
		textButton.setTooltip(new Tooltip(resources.getString("button.textButton.tooltip")));
        textButton.addEventFilter(MouseEvent.ANY, new TextPressHandler(this));
        
		Image animationLapiz = new Image(this.getClass().getResourceAsStream("/img/animation.png"));
		ImageView amLapiz = new ImageView(animationLapiz); 
		amLapiz.setFitWidth(32);
		amLapiz.setFitHeight(32); 
		animationButton.setGraphic(amLapiz); 
		animationButton.setTooltip(new Tooltip("插入动画"));

        Image picLapiz = new Image(this.getClass().getResourceAsStream("/img/Picture.png"));
		ImageView picvLapiz = new ImageView(picLapiz); 
		picvLapiz.setFitWidth(32);
		picvLapiz.setFitHeight(32); 
		picButton.setGraphic(picvLapiz); 
		picButton.setTooltip(new Tooltip(resources.getString("button.picButton.tooltip")));

		editButton.setColor(Color.BLUE);
		// Every click records its scene position for zoomIn and zoomOut. A secondary double click
		// resets the zoom; any other click selects, adding to the selection when Shift is held or
		// multi-select is on in the tool button, and hit tests use screen coordinates.
		TheCanvas.setOnMouseClicked(event -> {
		    lastClickSceneX = event.getSceneX();
            lastClickSceneY = event.getSceneY();
		    
		    if(event.getButton().equals(MouseButton.SECONDARY)){
		        if(event.getClickCount() >= 2){
                    resetZoom();
		            event.consume();
		            return;
		        }
		    }else{

                boolean isSelectMultiple = false;
                if(event.isShiftDown()){
                    isSelectMultiple = true;
                }
                if(toolButton.isMultiSelected()){
                    isSelectMultiple = true;
                }
                
                Point2D p = new Point2D(event.getX(), event.getY());
                Point2D localCoords = TheCanvas.localToScreen(p);
                
                selectDraggableObject(event, localCoords, null,isSelectMultiple);
                event.consume();
		        
		    }
		});

        // A pinch gesture's factor goes straight to zoom, centred on the gesture position.
        TheCanvas.setOnZoom(e->{
            double zoomFactor = e.getZoomFactor();
            zoom(zoomFactor,e.getSceneX(),e.getSceneY());
        });
        
        // Shift plus scroll on the pane itself zooms with the same 1.05 or 0.95 rule as the scroll
        // pane filter.
        TheCanvas.setOnScroll(e->{
            if(e.isShiftDown()){
                double zoomFactor = 1.05;
                double deltaY = e.getDeltaY();
                double deltaX = e.getDeltaX();
                if (deltaY < 0||deltaX<0){
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor,e.getSceneX(),e.getSceneY()); 
            }
        });

		// The slide container gets the node pane, scroll pane and slide row and creates the first
		// slide before the static references are published.
		animationFrame.setCanvas(TheCanvas,scrollPane);
		animationFrame.setSlideBox(slideContainer);
		animationFrame.appendSlide();
		
		SLIDE_CONTAINER = animationFrame;
		THE_CANVAS = TheCanvas;
        PRIMARY_PRESENTER = this;
        
        moveText = resources.getString("button.moveModel.text");
        rotateClockwiseText = resources.getString("button.rotateModel.clockwise");
        rotateAntiClockwiseText = resources.getString("button.rotateModel.anticlockwise");
        sheerText = resources.getString("button.sheerModel.text");
        flipUpDownText = resources.getString("button.flipModel.updown.text");
        flipLeftRightText = resources.getString("button.flipModel.leftright.text");
        
        // The order of these labels matches the Decoration cases in echoBackWhenSelectDG and
        // onMoveModelChanged; the combo starts on the move mode.
        moveModel.setItems(FXCollections.observableList(Arrays.asList(
                moveText,
                rotateClockwiseText,
                rotateAntiClockwiseText,
                sheerText,
                flipUpDownText,
                flipLeftRightText
        )));
        moveModel.setValue(moveText);
        moveModel.setPrefWidth(140);
        

        // Both guides share a dashed, light style and start as children of the node pane;
        // alignDraw adds them back if they were removed.
        alignH = new Line();
        alignH.setStroke(Color.rgb(233, 200, 191));
        alignH.setStrokeWidth(2);
        alignH.getStrokeDashArray().addAll(4d,3d);

        alignV = new Line();
        alignV.setStroke(Color.rgb(233, 200, 191));
        alignV.setStrokeWidth(2);
        alignV.getStrokeDashArray().addAll(4d,3d);

        TheCanvas.getChildren().addAll(alignH,alignV);
        // Registers the slide-setting layer opened by the app bar action; each time it is built,
        // it gets a new popup linked to this presenter.
        getApp().addLayerFactory("SlideSetting", () -> {
            SlideSettingPopup pv = new SlideSettingPopup();
            pv.setPresenter(this);
            return pv.getPopupView();
        });
	}
	
    /**
     * Clears translation and scale, and returns each Draggable's own scale to 1.0 so handles
     * regain their normal size; the recorded bounds and the clip are left as they are.
     */
    private void resetZoom(){
        TheCanvas.setTranslateX(0);
        TheCanvas.setTranslateY(0);
        
        TheCanvas.setScaleX(1);
        TheCanvas.setScaleY(1);
        
        for (Node node : TheCanvas.getChildren()) {
            if(node instanceof Draggable){
                Draggable draggable = (Draggable)node;
                draggable.setScale(1.0);
            }
        }
    
    }
        
            /**
             * Zooms around a scene point. f is the relative scale change, and the pane moves
             * against the pointer's distance from its centre: at factor 1.05 with the pointer 100
             * px right of centre, f is 0.05 and translateX drops by 5, cancelling the 5 px that
             * scaling about the centre pushes that point outward.
             */
            private void zoom(double zoomFactor,double sceneX,double sceneY) {
            
              double oldScale = TheCanvas.getScaleX();
              double scale = TheCanvas.getScaleX() * zoomFactor;
              double f = (scale / oldScale) - 1;

              Bounds bounds = TheCanvas.localToScene(TheCanvas.getBoundsInLocal());
 
              if(TheCanvasbounds == null){
                 TheCanvasbounds = new BoundingBox(bounds.getMinX(),bounds.getMinY(),bounds.getWidth(),bounds.getHeight());
              }
              
              double dx = (sceneX - (bounds.getWidth() / 2 + bounds.getMinX()));
              double dy = (sceneY - (bounds.getHeight() / 2 + bounds.getMinY()));
                
              TheCanvas.setTranslateX(TheCanvas.getTranslateX() - f * dx);
              TheCanvas.setTranslateY(TheCanvas.getTranslateY() - f * dy);
    
              TheCanvas.setScaleX(TheCanvas.getScaleX() * zoomFactor);
              TheCanvas.setScaleY(TheCanvas.getScaleY() * zoomFactor);
              
              
              // Each Draggable gets the inverse of the pane scale, 0.5 at a pane scale of 2.0, so
              // its own scaled parts keep their on-screen size.
              for (Node node : TheCanvas.getChildren()) {
                    
                  if(node instanceof Draggable){
                      
                     Draggable draggable = (Draggable) node;
                     draggable.setScale(1.0/scale);
                  }
              }

              // The clip keeps the scaled content within the size recorded on the first zoom, and
              // the slide container receives the new scale and translation.
              if (TheCanvasbounds != null) {
                 parentPane.setClip(new Rectangle(0, 0, TheCanvasbounds.getWidth(), TheCanvasbounds.getHeight()));
              }
              
              animationFrame.setTransform(TheCanvas.getScaleX(),TheCanvas.getScaleY(), TheCanvas.getTranslateX(), TheCanvas.getTranslateY());
        }
        
        /**
         * Selects by a hit test at a screen point or by node id; hit tests count only visible
         * nodes. A hit not yet in the history wins, the last such in child order, which is the
         * topmost. When every hit is already in the history, the one that appears latest in it
         * wins. For stacked A, B, C with C on top, repeated clicks pick C, B, A, then C again.
         */
        private void selectDraggableObject(MouseEvent event, Point2D p,String id,boolean isSelectMultiple){
		    List<Draggable> selectedList = new ArrayList<Draggable>();
		    List<Draggable> unSelectedList = new ArrayList<Draggable>();
            for (Node node : TheCanvas.getChildren()) {
                if(node instanceof Draggable){
                    Draggable dragObj = (Draggable)node;
                    if((p!=null&&dragObj.hitTest(event, p)&&node.isVisible())||(id!=null&&dragObj.getId().equals(id))){
                        selectedList.add(dragObj);
                    }else{
                        unSelectedList.add(dragObj);
                    }
                }
            }
            Draggable lastOneSelectedTemp = null;
            // 避免叠加成员反复被选中
            for(Draggable latest : latestSeleted){
                 for(Draggable selected : selectedList){
                      if(latest.equals(selected)){
                           lastOneSelectedTemp = selected;
                      }
                 }
            }
            // 避免顶层重影无法选中，而被迫选最底层的那个成员。
            // ex, 3个成员重叠在一起，顶层的那个应该首先能够被选中
            for(Draggable selected : selectedList){
                 if(!latestSeleted.contains(selected))
                     lastOneSelectedTemp = selected;
            }
            // The chosen node is moved to the front of the history and its style is copied back
            // into the edit controls; when nothing is hit, the selection is left as it was.
            if(lastOneSelectedTemp!=null){
                lastOneSelected = lastOneSelectedTemp;
                lastOneSelectedTemp.setSelected(true);
                latestSeleted.remove(lastOneSelectedTemp);
                latestSeleted.add(0,lastOneSelectedTemp);
                echoBackWhenSelectDG(lastOneSelectedTemp);
            }
            // Single selection with at least one hit clears every other node, including the other
            // hits at the same spot; multi-selection leaves earlier selections in place.
            if((!isSelectMultiple)&&selectedList.size()>0){
                for(Draggable draggable : unSelectedList){
                    draggable.setSelected(false);
                }
                for(Draggable draggable : selectedList){
                     if(draggable!=lastOneSelectedTemp)
                        draggable.setSelected(false);
                }
            }
        }
        
       /**
        * Null until something has been selected.
        */
       public Draggable getLastOneSelected(){
           return lastOneSelected;
       }
        /**
         * Copies the selected node's color, stroke-or-fill state, font and brush size into the
         * edit button, so the next shape drawn matches it; non-text nodes clear the font name.
         */
        private void echoBackWhenSelectDG(Draggable lastOne) {
            editButton.setColor(lastOne.getColor());
            if(lastOne.isStroked()){
                editButton.setStroke(true);
                editButton.setFill(false);
            }else {
                editButton.setStroke(false);
                editButton.setFill(true);
            }

             if(lastOne instanceof DraggableText){
                 DraggableText draggableText = (DraggableText)lastOne;
                 editButton.setFontName(draggableText.getFontName());
             }else{
                 editButton.setFontName("");
             }
            editButton.setBrushSize(lastOne.getStrokeWidth());
            
            // Shows the node's Decoration as its label in the combo; a value not listed here
            // leaves the combo unchanged.
            Decoration movemod = lastOne.getDecoration();
            switch (movemod){
                case MOVE:
                    moveModel.setValue(moveText);
                    break;
                case ROTATE_COCKWISE:
                    moveModel.setValue(rotateClockwiseText);
                    break;
                case ROTATE_UNCOCKWISE:
                    moveModel.setValue(rotateAntiClockwiseText);
                    break;
                case SHEER:
                    moveModel.setValue(sheerText);
                    break;
                case FLIP_UPDOWN:
                    moveModel.setValue(flipUpDownText);
                    break;
                case FLIP_LEFTRIGHT:
                    moveModel.setValue(flipLeftRightText);
                    break;
                default:
                    break;
            }
        }

        /**
         * Maps the chosen label back to a Decoration and shows its tip; a value matching no label
         * falls back to MOVE with no toast. The mode is applied to every Draggable on the pane,
         * not just the selected ones.
         */
        public void onMoveModelChanged(ActionEvent actionEvent) {
		final Decoration move;
            if(moveModel.getValue().equals(moveText)){
                move = Decoration.MOVE;
                new Toast(resources.getString("button.moveModel.tip")).show();
            }else if(moveModel.getValue().equals(rotateClockwiseText)) {
                move = Decoration.ROTATE_COCKWISE;
                new Toast(resources.getString("button.rotateModel.tip")).show();
            }else if(moveModel.getValue().equals(rotateAntiClockwiseText)) {
                move = Decoration.ROTATE_UNCOCKWISE;
                new Toast(resources.getString("button.rotateModel.tip")).show();
            }else if(moveModel.getValue().equals(sheerText)) {
                move = Decoration.SHEER;
                new Toast(resources.getString("button.sheerModel.tip")).show();
            }else if(moveModel.getValue().equals(flipUpDownText)) {
                move = Decoration.FLIP_UPDOWN;
                new Toast(resources.getString("button.flipModel.updown.tip")).show();
            }else if(moveModel.getValue().equals(flipLeftRightText)) {
                move = Decoration.FLIP_LEFTRIGHT;
                new Toast(resources.getString("button.flipModel.leftright.tip")).show();
            }else{
                move = Decoration.MOVE;
            }
            for(Node node : TheCanvas.getChildren()){
                if(node instanceof Draggable){
                    ((Draggable)node).setDecoration(move);
                }
            }
        }

        public void alignDraw(double startX,double startY, double endX, double endY) {
            if(aligned(startX,endX)){
                double tStartY,tEndY;
                if(startY<endY){
                    tStartY = 20;
                    tEndY = TheCanvas.getPrefHeight() - 20;
                }else{
                    tStartY = TheCanvas.getPrefHeight() - 20;
                    tEndY = 20;
                }
                Point2D startL = alignH.sceneToLocal(startX, tStartY);
                Point2D start = alignH.localToParent(startL);
                alignH.setStartX(start.getX());
                alignH.setStartY(tStartY);
                Point2D endL = alignH.sceneToLocal(endX, tEndY);
                Point2D end = alignH.localToParent(endL);
                alignH.setEndX(end.getX());
                alignH.setEndY(tEndY);
                
                if(alignH.getParent()==null){
                    TheCanvas.getChildren().add(alignH);
                }
                
                alignH.setVisible(true);
                alignH.toFront();
            }else{
                alignH.setVisible(false);
            }
            if(aligned(startY,endY)){
                double tStartX,tEndX;
                if(startX<endX){
                    tStartX = 20;
                    tEndX = TheCanvas.getPrefWidth() - 20;
                }else{
                    tStartX = TheCanvas.getPrefWidth() - 20;
                    tEndX = 20;
                }
                Point2D startL = alignV.sceneToLocal(tStartX, startY);
                Point2D start = alignV.localToParent(startL);
                alignV.setStartX(tStartX);
                alignV.setStartY(start.getY());
                Point2D endL = alignV.sceneToLocal(tEndX, endY);
                Point2D end = alignV.localToParent(endL);
                alignV.setEndX(tEndX);
                alignV.setEndY(end.getY());
                
                if(alignV.getParent()==null){
                    TheCanvas.getChildren().add(alignV);
                }
                alignV.setVisible(true);
                alignV.toFront();
            }else{
                alignV.setVisible(false);
            }
        }
        /**
         * Hides both guides without removing them, so alignDraw can show them again.
         */
        public void hideAlign(){
            alignH.setVisible(false);
            alignV.setVisible(false);
            return;
        }

        /**
         * Strictly less than one pixel apart: 0.99 counts as aligned, 1.0 does not.
         */
        protected boolean aligned(double source,double target) {
            if(Math.abs(source-target)<1){
                return true;
            }else{
                return false;
            }
        }

        /**
         * Reads the anchor checkbox on the tool button at each call, so the result follows its
         * current state.
         */
        public boolean getStickOption() {
           return toolButton.getAnchorCheckBox().isSelected();
        }


   
        public AnchorPane getTheCanvas() {
           return TheCanvas;
        }
        
        public SlideEditor getSlideHandler() {
            return animationFrame;
        }
        
        public ScrollPane getScrollPane() {
            return scrollPane;
        }
        public MobileApplication getPPApp() {
            return getApp();
        }

        /**
         * Always true; path recording cannot be turned off from here.
         */
        public boolean isRecordPath() {
            return true;
        }

        /**
         * Always true, as with path recording.
         */
        public boolean isRecordRotate() {
            return true;
        }

        /**
         * Converts to #rrggbb by truncating each channel times 255, so a red of 0.5 gives 127, or
         * 7f, and alpha is dropped. The style string replaces any earlier inline style of the
         * pane, and the slide container gets the same value.
         */
        public void changeBackGround(Color c1) {
            final String webFormat = String.format("#%02x%02x%02x",
                    (int) (255 * c1.getRed()),
                    (int) (255 * c1.getGreen()),
                    (int) (255 * c1.getBlue()));
            TheCanvas.setStyle("-fx-background-color: "+webFormat+";");
            animationFrame.setBackgroundColor(webFormat);
            
            
        }

        /**
         * Copy, paste and delete are passed on to the edit button.
         */
        public void copy() {
            editButton.copy();
        
        }

        public void paste() {
            editButton.paste();
        }
        
        public void delete() {
            editButton.delete();
        
        }

        /**
         * Selection of all nodes is passed on to the tool button.
         */
        public void selectAll() {
            toolButton.selectAll();        
        }
        /**
         * Time of the last zoomIn or zoomOut call; the explanatory toast appears only when more
         * than 10 seconds have passed since then, including the very first call when it is 0.
         */
        long lastZoomTime = 0;
        /**
         * Needs a recorded click: if either stored coordinate is 0, an error alert is shown and
         * nothing zooms. Otherwise it shrinks by 5 percent around the last click.
         */
        public void zoomOut() {
            if(lastClickSceneX==0||lastClickSceneY==0){
                new Alert(javafx.scene.control.Alert.AlertType.ERROR,"请在画布上点击以确定一个位置，\n然后以该位置为中心缩小画布。").showAndWait();
                return;
            }
            if(System.currentTimeMillis()-lastZoomTime>10000){
                new Toast("以画布上最后一次点击的位置为中心，缩小画布。").show();
            }
            lastZoomTime = System.currentTimeMillis();
            zoom(0.95,lastClickSceneX,lastClickSceneY);
        }

        /**
         * Same click requirement and toast throttling as zoomOut, enlarging by 5 percent around
         * the last click.
         */
        public void zoomIn() {
            if(lastClickSceneX==0||lastClickSceneY==0){
                new Alert(javafx.scene.control.Alert.AlertType.ERROR,"请在画布上点击以确定一个位置，\n然后以该位置为中心放大画布。").showAndWait();
                return;
            }
            if(System.currentTimeMillis()-lastZoomTime>10000){
                new Toast("以画布上最后一次点击的位置为中心，放大画布。").show();
            }
            lastZoomTime = System.currentTimeMillis();
            zoom(1.05,lastClickSceneX,lastClickSceneY);
        }

}
