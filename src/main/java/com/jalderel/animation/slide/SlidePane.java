/*
 * A thumbnail tile standing for one slide of a shared canvas. It holds the slide's state in a
 * SlideDto (scroll values, scale and translation, background, child objects, durations, voice
 * file) and shows a one-tenth-size snapshot of the canvas viewport. Clicks on the tile ask the
 * SlideEditor to load, play or delete the slide. refresh re-snapshots the canvas and records its
 * children in an undo history, and undo/redo swap whole child lists and rebuild the canvas through
 * applyToCanvas. animateTo and restoreView start transitions with refreshEnabled cleared until
 * activate or deactivate sets it again. Voice files move through AnimationApi, with outcomes shown
 * as toasts.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.ImageEncoder;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;

import app.animation.AnimationApi;
import app.canvas.Draggable;
import app.canvas.SlideEditor;
import app.crop.DraggableShape;
import locale.AppResources;
import locale.DurationSetter;
import result.ResponseStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

public final class SlidePane extends AnchorPane {

	private final AnchorPane canvas;
	private final ScrollPane scrollPane;
	private final SlideEditor handler;
	private final SlideDto slideDto;
	private ImageView thumbnail;

	/**
	 * When false, updateThumbnail(false) does nothing; updateThumbnail(true) runs regardless.
	 */
	private boolean refreshEnabled = true;

	/**
	 * Set while undo or redo reapplies a snapshot, so pushHistory does not push onto the undo
	 * stack or clear the redo stack meanwhile.
	 */
	private boolean undoing = false;

	private boolean redoing = false;

	private final ResourceBundle bundle;

	/**
	 * Each entry is a whole list of child DTOs from one moment; the top is the state before the
	 * latest recorded change.
	 */
	private final Stack<List<DraggableObjectDto>> undoStack;

	private final Stack<List<DraggableObjectDto>> redoStack;

	public SlidePane(SlideEditor handler, AnchorPane TheCanvas, ScrollPane scrollPane) {
		slideDto = new SlideDto();
		bundle = AppResources.getBundle();
		undoStack = new Stack<>();
		redoStack = new Stack<>();
		this.handler = handler;
		canvas = TheCanvas;
		this.scrollPane = scrollPane;
		// Only Draggable children are refreshed.
		for (Node node : TheCanvas.getChildren()) {
			if (node instanceof Draggable)
				((Draggable) node).refresh();
		}
		// Placeholder image shown until the first real snapshot.
		Image imageLapiz = new Image(getClass().getResourceAsStream("/img/slide.png"));
		thumbnail = new ImageView(imageLapiz);
		showThumbnail();

	}

	public final void refresh() {
		updateThumbnail(true);
	}

	/**
	 * changed=false only re-snapshots; changed=true also records the current children in the
	 * history.
	 */
	private void updateThumbnail(boolean changed) {
		if (!refreshEnabled && !changed)
			return;
		thumbnail = createThumbnail();
		showThumbnail();
		if (changed) {
			pushHistory();
		}
	}

	/**
	 * Collects the DTO of every Draggable on the canvas; outside undo/redo the previous list (or
	 * an empty list when none) is pushed and redo is cleared, since a new edit invalidates the
	 * redo states.
	 */
	private void pushHistory() {
		List<DraggableObjectDto> children = new ArrayList<DraggableObjectDto>();
		for (Node node : canvas.getChildren()) {
			if (node instanceof Draggable) {
				children.add(((Draggable) node).getDto());
			}
		}
		if (!undoing && !redoing) {
			if (slideDto.getChildren() != null) {
				undoStack.push(slideDto.getChildren());
			} else {
				undoStack.push(new ArrayList<DraggableObjectDto>());
			}
			redoStack.clear();
		}
		slideDto.setChildren(children);
	}

	public final void undo() {
		// With an empty stack nothing happens; otherwise the current children move to the redo
		// stack and the popped list is rebuilt on the canvas.
		if (this.undoStack.size() > 0) {
			undoing = true;
			redoStack.push(slideDto.getChildren());
			List<DraggableObjectDto> children = undoStack.pop();
			slideDto.setChildren(children);
			applyToCanvas(true, true);
			undoing = false;
		}
	}

	public final void redo() {
		if (redoStack.size() > 0) {
			redoing = true;
			undoStack.push(slideDto.getChildren());
			List<DraggableObjectDto> children = redoStack.pop();
			slideDto.setChildren(children);
			applyToCanvas(true, true);
			redoing = false;
		}
	}

	private void showThumbnail() {
		// The thumbnail may be a new ImageView each time, so the pane's content and click handler
		// are set again.
		this.getChildren().clear();
		this.getChildren().add(thumbnail);
		thumbnail.setOnMouseClicked(event -> {
			// A secondary double click deletes the slide and a single secondary click is ignored;
			// a primary click loads the slide and a double click also plays it. Only handled
			// clicks are consumed.
			if (event.getButton().equals(MouseButton.SECONDARY)) {
				if (event.getClickCount() < 2)
					return;
				handler.deleteSlide(SlidePane.this);
			}
			else if (event.getButton().equals(MouseButton.PRIMARY)) {
				handler.loadSlide(SlidePane.this, true);
				if (event.getClickCount() >= 2) {
					handler.play(true, false, false);
				}

			}
			else {
				return;
			}
			event.consume();
		});
	}

	private ImageView createThumbnail() {
		Bounds bounds = canvas.getLayoutBounds();
		// A zero width or height means there is nothing to snapshot, so the placeholder image is
		// used.
		if (bounds.getWidth() == 0 | bounds.getHeight() == 0) {
			Image imageLapiz = new Image(getClass().getResourceAsStream("/img/slide.png"));
			return new ImageView(imageLapiz);
		}
		SnapshotParameters spa = new SnapshotParameters();
		BoundingBox viewBounds = computeViewport();
		spa.setViewport(
				new Rectangle2D(viewBounds.getMinX(), viewBounds.getMinY(), viewBounds.getWidth(), viewBounds.getHeight()));
		ImageView iv = new ImageView(canvas.snapshot(spa, null));
		// Displayed at one tenth: an 800 x 600 viewport gives an 80 x 60 tile.
		iv.setFitWidth(viewBounds.getWidth() * 0.1);
		iv.setFitHeight(viewBounds.getHeight() * 0.1);
		return iv;
	}

	/**
	 * selected=false only clears the tile border. selected=true applies the stored view, transform
	 * and background and marks the tile with a green border; with reload the nodes are rebuilt
	 * from the DTOs while refresh is off, then one snapshot is taken without a history entry.
	 */
	public final void applyToCanvas(boolean selected, boolean reload) {
		if (selected) {
			scrollPane.setVvalue(slideDto.getVvalue());
			scrollPane.setHvalue(slideDto.getHvalue());

			canvas.setTranslateX(slideDto.getTranslateX());
			canvas.setTranslateY(slideDto.getTranslateY());
			canvas.setScaleX(slideDto.getScaleX());
			canvas.setScaleY(slideDto.getScaleY());
			canvas.setStyle("-fx-background-color: " + slideDto.getBackgroundColor() + ";");
			setStyle("-fx-border-color: green; -fx-border-width: 1px 1px 1px 0px");

			if (reload && slideDto.getChildren() != null) {
				refreshEnabled = false;
				DraggableShape.restoreNodes(handler, canvas, slideDto);
				refreshEnabled = true;
				updateThumbnail(false);
			}
		} else {
			setStyle("");
		}
	}

	/**
	 * The background changes at once. When the view and transform already match the next slide
	 * exactly, only object transitions run (no timeline is passed); otherwise a 0.5 s timeline
	 * moves the scroll values, translation and scale. refreshEnabled stays false until activate or
	 * deactivate.
	 */
	public final Animation animateTo(SlidePane next, ScrollPane scrollPane, boolean playnow) {
		refreshEnabled = false;
		canvas.setStyle("-fx-background-color: " + next.slideDto.getBackgroundColor() + ";");
		final Timeline animation;
		if (scrollPane.getVvalue() == next.slideDto.getVvalue() && scrollPane.getHvalue() == next.slideDto.getHvalue() &&
				canvas.getTranslateX() == next.slideDto.getTranslateX() && canvas.getTranslateY() == next.slideDto.getTranslateY() &&
				canvas.getScaleX() == next.slideDto.getScaleX() && canvas.getScaleY() == next.slideDto.getScaleY()) {
			return DraggableShape.animateTransition(this, canvas, slideDto, next.slideDto, null, next.slideDto.getSubAnimationTimes(), playnow);
		}

		animation = new Timeline(
				new KeyFrame(Duration.seconds(0.5),
						new KeyValue(scrollPane.vvalueProperty(), next.slideDto.getVvalue()),
						new KeyValue(scrollPane.hvalueProperty(), next.slideDto.getHvalue()),
						new KeyValue(canvas.translateXProperty(), next.slideDto.getTranslateX()),
						new KeyValue(canvas.translateYProperty(), next.slideDto.getTranslateY()),
						new KeyValue(canvas.scaleXProperty(), next.slideDto.getScaleX()),
						new KeyValue(canvas.scaleYProperty(), next.slideDto.getScaleY())
						));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.setOnFinished(event -> {
		});
		return DraggableShape.animateTransition(this, canvas, slideDto, next.slideDto, animation, next.slideDto.getSubAnimationTimes(), playnow);
	}

	/**
	 * Jumps to this slide's stored view without animation before handing the objects to
	 * animateReplace.
	 */
	public final Animation restoreView(ScrollPane scrollPane, boolean playnow) {
		refreshEnabled = false;
		scrollPane.setHvalue(slideDto.getHvalue());
		scrollPane.setVvalue(slideDto.getVvalue());
		canvas.setTranslateX(slideDto.getTranslateX());
		canvas.setTranslateY(slideDto.getTranslateY());
		canvas.setScaleX(slideDto.getScaleX());
		canvas.setScaleY(slideDto.getScaleY());
		canvas.setStyle("-fx-background-color: " + slideDto.getBackgroundColor() + ";");
		return DraggableShape.animateReplace(this, canvas, slideDto, playnow);
	}

	/**
	 * activate and deactivate both re-enable refresh and differ only in the flag passed to
	 * onTransitionFinished.
	 */
	public final void activate() {
		refreshEnabled = true;
		handler.onTransitionFinished(true);
	}

	public final void deactivate() {
		refreshEnabled = true;
		handler.onTransitionFinished(false);
	}

	/**
	 * Finds the object with this id on the previous slide and, if present, copies its state into
	 * this slide's matching object; the matching object's own animations are then cleared and the
	 * canvas reloaded. If this slide has no object with the id, nothing changes.
	 */
	public final void restoreObject(String id) {
		SlidePane preSlide = handler.getSlideBefore(this);
		DraggableObjectDto preDgDto = null;
		if (preSlide != null && preSlide.slideDto.getChildren() != null) {
			for (DraggableObjectDto child : preSlide.slideDto.getChildren()) {
				if (id.equals(child.getId())) {
					preDgDto = child;
					break;
				}
			}
		}
		for (DraggableObjectDto child : slideDto.getChildren()) {
			if (id.equals(child.getId())) {
				if (preDgDto != null) {
					child.recovery(preDgDto);
				}
				child.setThisAnimations(null);
				applyToCanvas(true, true);
				break;
			}
		}
	}

	public final SlideEditor getHandler() {
		return handler;
	}

	public final SlideDto getSlideDto() {
		return slideDto;
	}

	public final void setChildren(List<DraggableObjectDto> children) {
		slideDto.setChildren(children);
	}

	public final boolean hasChildren() {
		return (slideDto.getChildren() != null && slideDto.getChildren().size() != 0);
	}

	public final int getSubAnimationTimes() {
		return slideDto.getSubAnimationTimes();
	}

	public final void setSubAnimationTimes(int subAnimationTimes) {
		slideDto.setSubAnimationTimes(subAnimationTimes);
	}

	public final double getDuration() {
		return slideDto.getDuration();
	}

	public final double getDeleteDuration() {
		return slideDto.getDeleteDuration();
	}

	public final int getDurationMillis() {
		// A duration of 0 means the 2000 ms default; otherwise seconds are converted, so 1.5 gives
		// 1500.
		if (slideDto.getDuration() == 0) {
			return 2000;
		}
		return (int) (slideDto.getDuration() * 1000);
	}

	public final void setDuration(double duration) {
		slideDto.setDuration(duration);
	}

	public final void setDeleteDuration(double deleteDuration) {
		slideDto.setDeleteDuration(deleteDuration);
	}

	/**
	 * Without canDownload the stored name is returned without checking the disk.
	 */
	public final String getVoiceFile(boolean canDownload) {
		if (!canDownload) {
			return slideDto.getVoiceFileName();
		}
		final File file = new File(AnimationApplication.getRootDir(), slideDto.getVoiceFileName());
		// A missing file starts an asynchronous download and null is returned at once; the
		// callback later writes the bytes under the same name, and callers must ask again to get
		// the name.
		if (!file.exists()) {
			AnimationApi.getInstance().downloadAnimation(file.getName(), (response) -> {
				if (response == null) {
					new Toast(bundle.getString("response.fail.null")).show();
					return;
				}
				// FAIL is checked before NOTLOGIN; NOTLOGIN also switches to the home view.
				if (response.getStatus() == ResponseStatus.FAIL) {
					new Toast(response.getMessage()).show();
					return;
				}
				if (response.getStatus() == ResponseStatus.NOTLOGIN) {
					MobileApplication.getInstance().switchView("home");
					new Toast(bundle.getString("response.fail.notlogin")).show();
					return;
				}
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(response.getData());
				} catch (Exception e1) {
					e1.printStackTrace();
					new Toast(e1.getMessage()).show();
				}
			});
			return null;
		} else {
			return slideDto.getVoiceFileName();
		}
	}

	public final void setVoiceFileName(String voiceFileName) {
		slideDto.setVoiceFileName(voiceFileName);
	}

	public final void loadVoice(String file, DurationSetter handler) {
		// The name is stored even when the file does not exist; the upload is skipped then.
		slideDto.setVoiceFileName(file);
		try {
		final File audioFile = new File(AnimationApplication.getRootDir(), file);
		if (!audioFile.exists()) {
			return;
		}
		AnimationApi.getInstance().uploadAudio(file, Files.readAllBytes(audioFile.toPath()),
				(response) -> {
					if (response == null) {
						new Toast(bundle.getString("response.fail.null")).show();
						return;
					}
					if (response.getStatus() == ResponseStatus.FAIL) {
						new Toast(response.getMessage()).show();
						return;
					}
					if (response.getStatus() == ResponseStatus.NOTLOGIN) {
						MobileApplication.getInstance().switchView("home");
						new Toast(bundle.getString("response.fail.notlogin")).show();
						return;
					}
					// The response data is shown, then parsed as a double for the DurationSetter;
					// a parse error is only printed.
					new Toast(response.getData()).show();
					try {
						handler.setDuration(Double.parseDouble(response.getData()));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				});
		} catch (Exception e) {
			new Toast(e.getMessage()).show();
		}

	}

	/**
	 * Updates both the DTO and the live scroll pane; note the argument order is vvalue, then
	 * hvalue.
	 */
	public final void setView(double vvalue, double hvalue) {
		slideDto.setHvalue(hvalue);
		slideDto.setVvalue(vvalue);
		scrollPane.setHvalue(hvalue);
		scrollPane.setVvalue(vvalue);
	}

	/**
	 * Snapshots the current viewport, scales it to 180 px high keeping its ratio and encodes it;
	 * an encoding error yields an empty array and a null snapshot yields the bundled placeholder
	 * bytes.
	 */
	public final byte[] getThumbnailBytes() {
		SnapshotParameters spa = new SnapshotParameters();
		BoundingBox viewBounds = computeViewport();
		spa.setViewport(
				new Rectangle2D(viewBounds.getMinX(), viewBounds.getMinY(), viewBounds.getWidth(), viewBounds.getHeight()));
		WritableImage snapshotImg = canvas.snapshot(spa, null);
		if (snapshotImg != null) {
			try {
				ImageView imageView = new ImageView(snapshotImg);
				imageView.setPreserveRatio(true);
				imageView.setFitHeight(180);
				WritableImage image = imageView.snapshot(null, null);
				ImageEncoder enc = new ImageEncoder(image, true);
				return enc.encode();
			} catch (Exception e) {
				return new byte[0];
			}
		}
		return readAllBytes(getClass().getResourceAsStream("/img/slide.png"));
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; any exception yields an empty
	 * array.
	 */
	public static byte[] readAllBytes(InputStream in) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1){
			 	os.write(buffer, 0, len);
			}
			return os.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private BoundingBox computeViewport() {
		double hmin = scrollPane.getHmin();
		double hmax = scrollPane.getHmax();
		double hvalue = scrollPane.getHvalue();
		double contentWidth = canvas.getLayoutBounds().getWidth();
		double viewportWidth = scrollPane.getViewportBounds().getWidth();
		// Same offset rule as the capture code: the scroll fraction times the hidden width, at
		// least 0.
		double hoffset = Math.max(0, contentWidth - viewportWidth) * (hvalue - hmin) / (hmax - hmin);

		double vmin = scrollPane.getVmin();
		double vmax = scrollPane.getVmax();
		double vvalue = scrollPane.getVvalue();
		double contentHeight = canvas.getLayoutBounds().getHeight();
		double viewportHeight = scrollPane.getViewportBounds().getHeight();
		double voffset = Math.max(0, contentHeight - viewportHeight) * (vvalue - vmin) / (vmax - vmin);
		return new BoundingBox(hoffset, voffset, viewportWidth, viewportHeight);
	}

	public final String getBackgroundColor() {
		return slideDto.getBackgroundColor();
	}

	public final void setBackgroundColor(String backgroundColor) {
		slideDto.setBackgroundColor(backgroundColor);
	}

	public final XYDto getScale() {
		return new XYDto(slideDto.getScaleX(), slideDto.getScaleY());
	}

	public final XYDto getTranslate() {
		return new XYDto(slideDto.getTranslateX(), slideDto.getTranslateY());
	}

	/**
	 * Changes only the DTO; the canvas picks it up on the next applyToCanvas, restoreView or
	 * animateTo.
	 */
	public final void setTransform(double scaleX, double scaleY, double translateX, double translateY) {
		slideDto.setScaleX(scaleX);
		slideDto.setScaleY(scaleY);
		slideDto.setTranslateX(translateX);
		slideDto.setTranslateY(translateY);
	}
}
