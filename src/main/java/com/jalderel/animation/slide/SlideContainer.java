/*
 * Manages an ordered list of SlidePane objects, shown side by side in an HBox strip, and makes one
 * of them the current slide that is drawn into a shared canvas and scroll pane. Most SlideEditor
 * editing calls are passed on to the current slide. Playback starts with play(true, ...); each
 * finished transition reaches onTransitionFinished, which moves the current slide forward and
 * calls play(false, ...) again, with checkPlaybackLimit deciding when the loop ends. Saving and
 * loading go through Jackson-serialised MicroPaintDto files and AnimationApi uploads. setCanvas
 * and setSlideBox must be called before any method that creates slides.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.AudioRecordingService;
import com.gluonhq.charm.down.plugins.AudioService;
import com.gluonhq.charm.down.plugins.BackgroundMusicService;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.Toast;

import anchors.AnchorPosition;

import app.animation.AnimationApi;

import app.canvas.SlideEditor;

import locale.AnimationLoader;
import locale.AppResources;

import result.Callback;
import result.ResponseStatus;

import shape.ChangeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.SequentialTransition;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class SlideContainer extends BorderPane implements SlideEditor {

	/**
	 * Shared drawing surface; a slide draws into it only when applyToCanvas marks it active.
	 */
	private AnchorPane canvas;

	private ScrollPane scrollPane;

	/**
	 * Play order of the slides; next and previous are found by index in this list.
	 */
	private final List<SlidePane> slides = new ArrayList<>();

	/**
	 * Set only through loadSlide; stays null until the first slide is created or loaded.
	 */
	private SlidePane currentSlide;

	private HBox slideBox;

	/**
	 * Non-null only between creation in play and stopCapture, which keeps its output path in
	 * exportPath.
	 */
	private ScreenCapture screenRecorder = null;

	private final ResourceBundle resources = AppResources.getBundle();

	/**
	 * started stops a second first-call to play from starting a parallel session; both flags are
	 * cleared whenever playback ends.
	 */
	private boolean started = false, paused = false;

	/**
	 * When false, checkPlaybackLimit ends playback at the first non-first step.
	 */
	private boolean autoPlay = false;

	/**
	 * Counts steps approved by checkPlaybackLimit across loops, not whole loops; once it exceeds
	 * 30, playback stops.
	 */
	private int retryCount = 0;

	/**
	 * Anchor links between shapes, saved with the animation and replaced wholesale by
	 * loadAnimation.
	 */
	private Set<AnchorBindDto> bindings = new HashSet<>();

	/**
	 * fileName drives the window title and the export base name; exportPath is the last screen
	 * capture; backgroundMusic is a file name resolved against the application root directory.
	 */
	private String fileName = null, exportPath = null, backgroundMusic = null;

	/**
	 * Animation from the latest play step, kept so stopPlaying can halt it.
	 */
	private Animation playback = null;

	/**
	 * Kept so that a new recording can detach the previous listener first, leaving only one
	 * listener on the chunk list.
	 */
	private ListChangeListener<String> voiceListener = null;

	public final void setCanvas(final AnchorPane theCanvas, final ScrollPane scrollPane) {
		this.canvas = theCanvas;
		this.scrollPane = scrollPane;
		// Turns on debug output for the Charm Down services through a system property.
		System.setProperty("com.gluonhq.charm.down.debug", "true");
	}

	public final void setSlideBox(final HBox hbox) {
		// Its children are kept in the same order as the slides list.
		this.slideBox = hbox;
	}

	@Override
	public final void notifyChange(final String changeId, final ChangeType type) {
		currentSlide.refresh();
	}

	@Override
	public final void bindAnchor(
			final String sourceId, final AnchorPosition sourceType, final String targetId, final AnchorPosition targetType) {
		// Enum names are stored as strings so the bindings serialise as plain text.
		bindings.add(new AnchorBindDto(sourceId, sourceType.name(), targetId, targetType.name()));
	}

	@Override
	public final Set<AnchorBindDto> getAnchorBindings() {
		return bindings;
	}

	@Override
	public final SlidePane addSlide() {
		final SlidePane slide = new SlidePane(this, canvas, scrollPane);
		slide.setView(scrollPane.getVvalue(), scrollPane.getHvalue());
		if (currentSlide != null) {
			slide.setBackgroundColor(currentSlide.getBackgroundColor());
			XYDto scale = currentSlide.getScale();
			XYDto trans = currentSlide.getTranslate();
			slide.setTransform(scale.getX(), scale.getY(), trans.getX(), trans.getY());
		} else {
			slide.setTransform(1, 1, 0, 0);
		}
		slideBox.getChildren().add(slide);
		slides.add(slide);
		loadSlide(slide, false);
		slide.refresh();
		return slide;
	}

	@Override
	public final void deleteCurrentSlide() {
		if (currentSlide != null) {
			deleteSlide(currentSlide);
		}
	}

	@Override
	public final void deleteSlide(final SlidePane slide) {
		if (slides.size() <= 1) {
			return;
		}
		SlidePane nextSlide = null;
		int pos;
		if ((pos = slides.indexOf(slide)) != -1 && pos < slides.size() - 1) { // 当前幻灯片删除后选择后
			nextSlide = slides.get(pos + 1);
		} else if (pos == slides.size() - 1) { // 当前幻灯片时最后后，选择前
			nextSlide = slides.get(pos - 1);
		}
		slides.remove(slide);
		slideBox.getChildren().remove(slide);
		loadSlide(nextSlide, true);
	}

	public final void appendSlide() {
		addSlide();
	}

	@Override
	public final void loadSlide(final SlidePane slide, final boolean reload) {
		currentSlide = slide;
		for (SlidePane s : slides) {
			s.applyToCanvas(s == slide, reload);
		}
	}

	@Override
	public final void play(final boolean first, final boolean autoPlay, final boolean screenCapture) {
		final AudioService audioService = Services.get(AudioService.class).isPresent() ? Services.get(AudioService.class).get() : null;
		// Every call with autoPlay true first jumps to slide 0. Internal calls pass false, so the
		// loop is not reset on each step.
		if (autoPlay && slides.size() > 0) {
			loadSlide(slides.get(0), true);
		} // 自动播放应该从第一张幻灯片开始
		if (audioService != null) {
			// Stops the previous slide's voice before the next one may start.
			audioService.stopPlay();
		}
		if (first) {
			if (started) {
				return;
			}
			this.autoPlay = autoPlay;
			started = true; // 标记已启动
			// 如果是自动播放，则需要进行截屏
			if (autoPlay && screenCapture) {
				// The recorder is created whenever capture is requested, but recording starts only
				// when the animation has a file name, because the capture is named after it.
				screenRecorder = new ScreenCapture();
				if (fileName != null && !fileName.trim().equals("")) {
					screenRecorder.startCapture(getExportBaseName(), canvas, scrollPane);
				}
			}
			// Background music plays only in auto-play. A file missing from the root directory is
			// downloaded first and started only after it has been written.
			if (autoPlay && backgroundMusic != null && !backgroundMusic.trim().equals("")) {
				final File dest = new File(AnimationApplication.getRootDir(), backgroundMusic);
				if (!dest.exists()) { // 下载背景音乐
					AnimationApi.getInstance().downloadAnimation(dest.getName(), response -> {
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
						try (final FileOutputStream fos = new FileOutputStream(dest)) {
							fos.write(response.getData());
							Services.get(BackgroundMusicService.class).ifPresent(s -> s.startPlay(dest));
						} catch (Exception ex) {
							ex.printStackTrace();
							new Toast(ex.getMessage()).show();
						}
					});
				} else { // 播放预先定义的背景音乐
					Services.get(BackgroundMusicService.class).ifPresent(s -> s.startPlay(dest));
				}
			}
		}
		SlidePane nextSlide = null;
		if (first) {
			// On the first step the current slide itself is played; on later steps the following
			// slide is played, and nextSlide is null at the end of the list.
			nextSlide = currentSlide; // 下一个幻灯片就是当前幻灯片
		} else {
			int pos;
			if ((pos = slides.indexOf(currentSlide)) != -1 && pos < slides.size() - 1) {
				nextSlide = slides.get(pos + 1);
			}
		}
		String voiceFileName;
		// 首先播放声音
		if (nextSlide != null && audioService != null
				&& nextSlide.getVoiceFile(false) != null
					&& (voiceFileName = nextSlide.getVoiceFile(true)) != null) {
			final File dest = new File(AnimationApplication.getRootDir(), voiceFileName);
			audioService.startPlay(dest);
		}
		// 执行动画操作
		if (first) {
			playback = currentSlide.restoreView(scrollPane, true);
		} else {
			if (nextSlide != null) {
				playback = currentSlide.animateTo(nextSlide, scrollPane, true);
			} else {
				// End of the list: the capture is stopped, so later loops are not recorded. If the
				// limit allows, slide 0 becomes current and play(false) animates from slide 0 to
				// slide 1. Passing autoPlay false leaves the stored autoPlay field unchanged.
				stopCapture();
				// 检查播放限制和是否重复次数
				if (!checkPlaybackLimit(first)) {
					return;
				}
				started = false;
				loadSlide(slides.get(0), true); // 恢复为第一幅画
				play(false, false, screenCapture);
			}
		}
	}

	@Override
	public final void onTransitionFinished(final boolean first) {
		int pos;
		if ((pos = slides.indexOf(currentSlide)) != -1 && pos < slides.size() - 1) {
			final SlidePane nextSlide = slides.get(pos + 1);
			if (!first) {
				loadSlide(nextSlide, true);
			}
			// 检查播放限制和是否重复次数
			if (checkPlaybackLimit(first)) {
				play(false, false, false);
			}
		} else {
			// Reached when the current slide is last or not in the list; restarts from slide 0 if
			// the limit allows.
			stopCapture();
			// 检查播放限制和是否重复次数
			if (checkPlaybackLimit(first)) {
				started = false;
				loadSlide(slides.get(0), true); 
				play(false, false, false);
			}
		}
	}

	/**
	 * Returns false, ending playback, for a non-first step when auto-play is off, after more than
	 * 30 approved steps, or with fewer than 2 slides. Without auto-play this means one restore
	 * plus one transition. Every true result counts one more step.
	 */
	private boolean checkPlaybackLimit(final boolean first) {
		// 检查播放限制和是否重复次数
		if ((!first && !autoPlay) || retryCount > 30 || slides.size() < 2) { // 最多循环30遍或者自动播放标记为false
			started = false; // 标记播放结束
			paused = false;
			autoPlay = false;
			retryCount = 0;
			stopCapture();
			// Stopping resets every playback flag and the counter, so the next play starts fresh.
			return false;
		} else {
			retryCount++;
			return true;
		}
	}

	private void stopCapture() {
		// Calling this again has no effect; exportPath keeps the last capture for exportAnimation.
		if (screenRecorder != null) {
			screenRecorder.stopCapture();
			exportPath = screenRecorder.getCapturePath();
			screenRecorder = null;
		}
	}

	/**
	 * Writes the animation as UTF-8 JSON to dest, then uploads the written bytes with the current
	 * slide's thumbnail. It returns true once the file is written, whatever the outcome of the
	 * asynchronous upload, which is reported only by Toast. An IOException returns false.
	 */
	public final boolean saveAnimation(final String name, final File dest) {
		try {
			fileName = dest.getName();
			((Stage) this.getScene().getWindow()).setTitle(dest.getName() + " - " + resources.getString("drawer.head.title"));
			List<SlideDto> slideDtos = new ArrayList<>();
			// Slides without children are left out of the saved file.
			for (SlidePane slide : slides) {
				if (slide.hasChildren()) {
					slideDtos.add(slide.getSlideDto());
				}
			}
			MicroPaintDto dto = new MicroPaintDto(slideDtos);
			dto.setBindings(bindings);
			dto.setBackgroundMusic(backgroundMusic);
			// calculateStartVH runs before serialisation and deStandardize after the file is
			// written, so the DTO is written in the state produced by calculateStartVH.
			dto.calculateStartVH();
			final ObjectMapper mapper = new ObjectMapper();
			String content = mapper.writeValueAsString(dto);
			// 将string注入到文件中
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8")) {
				writer.write(content);
			}
			dto.deStandardize();

			byte[] screenShot = currentSlide.getThumbnailBytes();
			// The upload is skipped when no thumbnail is available; the local file is still saved.
			if (screenShot != null && screenShot.length > 0) {
				byte[] ffxml = SlidePane.readAllBytes(new FileInputStream(dest));
				AnimationApi.getInstance().addAnimation(name, ffxml, screenShot, r -> {
					if (r == null) {
						new Toast(resources.getString("response.fail.null")).show();
						return;
					}
					if (r.getStatus() == ResponseStatus.FAIL) {
						new Toast(r.getMessage()).show();
						return;
					} else if (r.getStatus() == ResponseStatus.NOTLOGIN) {
						MobileApplication.getInstance().switchView("home");
						new Toast(resources.getString("response.fail.notlogin")).show();
						return;
					} else {
						new Toast(resources.getString("response.success.saveanimation")).show();
					}
				});
			}
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public final void loadAnimation(final File dest) {
		// fileName and the title change before the file is read, so a failed load still renames
		// the window but keeps the old slides.
		fileName = dest.getName();
		((Stage) this.getScene().getWindow()).setTitle(dest.getName() + " - " + resources.getString("drawer.head.title"));
		final MicroPaintDto dto = AnimationLoader.load(dest);
		if (dto == null) {
			new Toast("打开文件出错").show();
			return;
		}
		slideBox.getChildren().clear();
		slides.clear();
		// The old set is emptied, then replaced by the set from the file.
		bindings.clear();
		bindings = dto.getBindings();

		SlidePane firstSlide = null;
		for (SlideDto slideDto : dto.getSlides()) {
			final SlidePane slide = new SlidePane(this, canvas, scrollPane);
			slide.setChildren(slideDto.getChildren());
			slide.setDuration(slideDto.getDuration());
			slide.setDeleteDuration(slideDto.getDeleteDuration());
			slide.setVoiceFileName(slideDto.getVoiceFileName());
			slide.setView(slideDto.getVvalue(), slideDto.getHvalue());
			slide.setSubAnimationTimes(slideDto.getSubAnimationTimes());
			slide.setBackgroundColor(slideDto.getBackgroundColor());
			slide.setTransform(slideDto.getScaleX(), slideDto.getScaleY(), slideDto.getTranslateX(), slideDto.getTranslateY());
			slideBox.getChildren().add(slide);
			slides.add(slide);
			// Each slide is made current as it is built, so it is applied to the canvas; the first
			// slide is selected again at the end.
			loadSlide(slide, true);
			if (firstSlide == null) {
				firstSlide = slide;
			}
		}
		if (firstSlide != null) {
			loadSlide(firstSlide, true);
		}
		backgroundMusic = dto.getBackgroundMusic();
	}

	/**
	 * Rebuilds slides like loadAnimation but leaves the bindings empty and keeps fileName and
	 * backgroundMusic unchanged.
	 */
	public final void loadDto(final DraggableAnimationDto dto) {
		if (dto == null) {
			new Toast("打开文件出错").show();
			return;
		}
		slideBox.getChildren().clear();
		slides.clear();
		bindings.clear();

		SlidePane firstSlide = null;
		for (SlideDto slideDto : dto.getSlides()) {
			final SlidePane slide = new SlidePane(this, canvas, scrollPane);
			slide.setChildren(slideDto.getChildren());
			slide.setDuration(slideDto.getDuration());
			slide.setDeleteDuration(slideDto.getDeleteDuration());
			slide.setVoiceFileName(slideDto.getVoiceFileName());
			slide.setView(slideDto.getVvalue(), slideDto.getHvalue());
			slide.setSubAnimationTimes(slideDto.getSubAnimationTimes());
			slide.setBackgroundColor(slideDto.getBackgroundColor());
			slide.setTransform(slideDto.getScaleX(), slideDto.getScaleY(), slideDto.getTranslateX(), slideDto.getTranslateY());
			slideBox.getChildren().add(slide);
			slides.add(slide);
			loadSlide(slide, true);
			if (firstSlide == null) {
				firstSlide = slide;
			}
		}
		if (firstSlide != null) {
			loadSlide(firstSlide, true);
		}
	}

	/**
	 * Resets to one blank slide with the current scroll position and the identity transform.
	 */
	public final void newAnimation() {
		fileName = null;
		exportPath = null;
		backgroundMusic = null;
		((Stage) this.getScene().getWindow()).setTitle(resources.getString("drawer.head.title"));
		slideBox.getChildren().clear();
		slides.clear();
		bindings.clear();
		final SlidePane slide = new SlidePane(this, canvas, scrollPane);
		slide.setView(scrollPane.getVvalue(), scrollPane.getHvalue());
		slide.setTransform(1, 1, 0, 0);
		slideBox.getChildren().add(slide);
		slides.add(slide);
		loadSlide(slide, true);
	}

	public final boolean exportAnimation() {
		// Export needs a capture recorded by an earlier auto-play with screen capture and a saved
		// file name.
		if (exportPath == null || exportPath.trim().equals("") || fileName == null || fileName.trim().equals("")) {
			new Alert(javafx.scene.control.Alert.AlertType.ERROR, resources.getString("dialog.export.noimages")).showAndWait();
			return false;
		}
		ArrayList<String> audios = new ArrayList<>();
		boolean nosound = true;
		// Builds one audio entry per slide in play order: the voice file name, or the slide
		// duration in milliseconds with ".zero" appended. For example, a silent 2000 ms slide
		// followed by a slide with a.wav gives ["2000.zero", "a.wav"].
		for (SlidePane slide : slides) {
			if (slide.getVoiceFile(false) != null) {
				final String voiceFileName = slide.getVoiceFile(true);
				if (voiceFileName == null || voiceFileName.trim().equals("")) {
					audios.add(slide.getDurationMillis() + ".zero");
				} else {
					audios.add(voiceFileName);
					nosound = false;
				}
			} else {
				audios.add(slide.getDurationMillis() + ".zero");
			}
		}
		// 如果都是静音同时没有背景音乐，则不传音频
		if (nosound && (backgroundMusic == null || backgroundMusic.trim().equals(""))) {
			audios.clear();
		}
		try {
			// 生成视频
			final Callback<String> callback = r -> {
				if (r == null) {
					new Toast(resources.getString("response.fail.null")).show();
					return;
				}
				if (r.getStatus() == ResponseStatus.FAIL) {
					new Toast(r.getMessage()).show();
					return;
				}
				if (r.getStatus() == ResponseStatus.NOTLOGIN) {
					MobileApplication.getInstance().switchView("home");
					new Toast(resources.getString("response.fail.notlogin")).show();
					return;
				}
				if (r.getData() == null) {
					new Toast(resources.getString("response.fail.null")).show();
					return;
				}
				// The server answers with a code string: "1" means success and "-1" means the
				// animation belongs to someone else; anything else is shown as a generic failure.
				if (r.getData().equals("1")) {
					new Toast("导出成功，请到首页下载视频").show();
				} else if (r.getData().equals("-1")) {
					new Toast("导出失败，您不能导出别人的动画").show();
				} else {
					new Toast("导出失败，请重试").show();
				}
			};
			String background = (backgroundMusic == null ? "" : backgroundMusic);
			byte[] cap = SlidePane.readAllBytes(new FileInputStream(exportPath));
			// Captures larger than 4194304 bytes are sent as a file through exportMp4Big; smaller
			// ones are sent as the bytes already read. The method returns true once the request is
			// sent.
			if (cap.length > 4*1024*1024) { // 4M以上文件上传
				System.out.println("cap file size: " + cap.length);
				AnimationApi.getInstance().exportMp4Big(new File(exportPath), getExportBaseName(), audios, background, callback);
			} else {
				AnimationApi.getInstance().exportMp4(getExportBaseName(), cap, audios, background, callback);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			new Toast("导出失败" + ex.getMessage()).show();
			return false;
		}
		return true;
	}

	@Override
	public final void setDuration(final double duration) {
		if (currentSlide != null) {
			currentSlide.setDuration(duration);
		}
	}

	@Override
	public final void setDeleteDuration(final double deleteDuration) {
		if (currentSlide != null) {
			currentSlide.setDeleteDuration(deleteDuration);
		}
	}

	@Override
	public final double getDuration() {
		// A missing slide or a zero duration falls back to 2.0.
		if (currentSlide != null && currentSlide.getDuration() != 0.0d) {
			return currentSlide.getDuration();
		} else {
			return 2.0;
		}
	}

	@Override
	public final double getDeleteDuration() {
		// Same fallback of 2.0 as getDuration.
		if (currentSlide != null && currentSlide.getDeleteDuration() != 0.0d) {
			return currentSlide.getDeleteDuration();
		} else {
			return 2.0;
		}
	}

	@Override
	public final void setView(final double vvalue, final double hvalue) {
		if (currentSlide != null) {
			currentSlide.setView(vvalue, hvalue);
		}
	}

	@Override
	public final void startVoiceRecording() {
		System.out.println("start to record voice");
		if (currentSlide != null) {
			// Android and desktop record through AudioService to a time-stamped .wav file in the
			// root directory. The slide's voice name is set before recording starts. Any other
			// platform uses AudioRecordingService.
			if (Platform.isAndroid() || Platform.isDesktop()) { // 安卓Native录音
				final AudioService audioService = Services.get(AudioService.class).isPresent()
						? Services.get(AudioService.class).get() : null;
				if (audioService == null) {
					return;
				}
				final String fileName = System.currentTimeMillis() + ".wav";
				currentSlide.setVoiceFileName(fileName);
				final File dest = new File(AnimationApplication.getRootDir(), fileName);
				audioService.startRecord(dest);
				// 如果是PC版本，还需要监听录音事件
				if (Platform.isDesktop()) {
					if (voiceListener != null) {
						audioService.getAudioChunkFiles().removeListener(voiceListener);
					}
					// On desktop each new chunk file is loaded into the current slide, and half
					// its length goes to each of the two durations: a 6-second clip gives 3 and 3.
					// The Toast is posted with runLater so it is built on the JavaFX thread.
					voiceListener = (ListChangeListener.Change<? extends String> change) -> {
						while (change.next()) {
							if (change.wasAdded()) {
								for (String file : change.getAddedSubList()) {
									final File audioFile = new File(AnimationApplication.getRootDir(), file);
									currentSlide.loadVoice(file, duration -> {
										currentSlide.setDuration(duration / 2.0);
										currentSlide.setDeleteDuration(duration / 2.0);
										javafx.application.Platform.runLater(() -> {
											new Toast(resources.getString("dialog.recordDuration.text") 
														+ duration 
														+ resources.getString("dialog.recordDuration.second")).show();
										});
									});
								}
							}
						}
					};
					audioService.getAudioChunkFiles().addListener(voiceListener);
				}
			} else {
				Services.get(AudioRecordingService.class).ifPresent(s -> {
					// Each chunk is moved from the service's folder into the root directory; a
					// chunk is loaded only if the rename succeeds.
					s.clearAudioFolder();
					if (voiceListener != null) {
						s.getAudioChunkFiles().removeListener(voiceListener);
					}
					voiceListener = (ListChangeListener.Change<? extends String> change) -> {
						while (change.next()) {
							if (change.wasAdded()) {
								for (String fileName : change.getAddedSubList()) {
									final File audioFile = new File(s.getAudioFolder(), fileName);
			                        final File dest = new File(AnimationApplication.getRootDir(), fileName);
			                        if (audioFile.renameTo(dest)) {
			                        	currentSlide.loadVoice(fileName, duration -> {
		                                    currentSlide.setDuration(duration / 2.0);
											currentSlide.setDeleteDuration(duration / 2.0);
											javafx.application.Platform.runLater(() -> {
												new Toast(resources.getString("dialog.recordDuration.text") 
														+ duration 
														+ resources.getString("dialog.recordDuration.second")).show();
											});
			                        	});
			                        }
								}
							}
						}
					};
					s.getAudioChunkFiles().addListener(voiceListener);
					s.startRecording(8000, 8, 1, 60);
				});
			}
		}
	}

	@Override
	public final void stopVoiceRecording() {
		System.out.println("end to record voice");
		if (Platform.isAndroid() || Platform.isDesktop()) {
			final AudioService audioService = Services.get(AudioService.class).isPresent()
					? Services.get(AudioService.class).get() : null;
			if (audioService == null) {
				return;
			}
			audioService.endRecord();
			// Only Android loads the recorded file here. Desktop and the other platforms get their
			// result through the chunk listener set up by startVoiceRecording.
			if (Platform.isAndroid()) {
				File file = new File(AnimationApplication.getRootDir(), currentSlide.getVoiceFile(false));
				if (file.exists()) {
					currentSlide.loadVoice(currentSlide.getVoiceFile(false), duration -> {
						currentSlide.setDuration(duration / 2.0);
						currentSlide.setDeleteDuration(duration / 2.0);
						javafx.application.Platform.runLater(() -> {
							new Toast(resources.getString("dialog.recordDuration.text") 
									+ duration 
									+ resources.getString("dialog.recordDuration.second")).show();
						});
					});
				}
			}
		} else {
			Services.get(AudioRecordingService.class).ifPresent(recordingService -> {
	            if (recordingService.recordingProperty().get()) {
	                recordingService.stopRecording();
	            }
	        });
		}
	}

	@Override
	public final void undo() {
		if (currentSlide != null) {
			currentSlide.undo();
		}
	}

	@Override
	public final void redo() {
		if (currentSlide != null) {
			currentSlide.redo();
		}
	}

	@Override
	public final void restoreObject(final String id) {
		if (currentSlide != null) {
			currentSlide.restoreObject(id);
		}
	}

	@Override
	public final SlidePane getSlideBefore(final SlidePane baseSlide) {
		int pos;
		// Returns null for the first slide or a slide not in the list.
		if ((pos = slides.indexOf(baseSlide)) > 0) {
			return slides.get(pos - 1);
		}
		return null;
	}

	@Override
	public final void stopPlaying() { // 停止播放
		started = false; // 标记播放结束
		paused = false;
		autoPlay = false;
		retryCount = 0;
		stopCapture();
		if (playback != null) {
			playback.stop();
			playback = null;
		}
		Services.get(AudioService.class).ifPresent(AudioService::stopPlay);
		Services.get(BackgroundMusicService.class).ifPresent(BackgroundMusicService::stopPlay);
	}

	@Override
	public final void loadVoice(final File file) {
		// Splits the clip length equally between duration and delete duration, like recording
		// does, but shows no Toast.
		currentSlide.loadVoice(file.getName(), duration -> {
			currentSlide.setDuration(duration / 2.0);
			currentSlide.setDeleteDuration(duration / 2.0);
		});
	}

	@Override
	public final void setBackgroundMusic(final File file) {
		// The name is stored even when the file does not exist; the upload then does not happen.
		this.backgroundMusic = file.getName();
		try {
			if (!file.exists()) {
				return;
			}
			AnimationApi.getInstance().uploadAudio(this.backgroundMusic, Files.readAllBytes(file.toPath()), response -> {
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
		} catch (Exception e) {
			new Toast(e.getMessage()).show();
		}
	}

	public final String getFileName() {
		return this.fileName;
	}

	@Override
	public final void setRepeatCount(final int times) {
		if (currentSlide != null) {
			currentSlide.setSubAnimationTimes(times);
		}
	}

	@Override
	public final int getRepeatCount() {
		// A missing slide or a zero count falls back to 1.
		if (currentSlide != null && currentSlide.getSubAnimationTimes() != 0) {
			return currentSlide.getSubAnimationTimes();
		} else {
			return 1;
		}
	}

	@Override
	public final void setTransform(double scaleX, double scaleY, double translateX, double translateY) {
		if (currentSlide != null) {
			currentSlide.setTransform(scaleX, scaleY, translateX, translateY);
		}
	}

	private String getExportBaseName() {
		// Removes every ".ffxml" from the name, so "demo.ffxml" gives "demo". It returns null when
		// there is no name, and play then skips starting the capture.
		if (fileName == null || fileName.trim().equals("")) {
			return null;
		} else {
			return fileName.replace(".ffxml", "");
		}
	}

	/**
	 * Chains the whole show without changing the current slide: the first slide's restored view,
	 * then each transition from a slide to the one after it. An empty slide list gives an empty
	 * transition.
	 */
	public final Animation buildPlayback() {
		SequentialTransition st = new SequentialTransition();
		for (int i=0; i<slides.size(); i++) {
			if (i == 0) {
				st.getChildren().add(slides.get(i).restoreView(scrollPane, false));
			} else {
				st.getChildren().add(slides.get(i-1).animateTo(slides.get(i), scrollPane, false));
			}
		}
		return st;
	}

	public final void setBackgroundColor(String backgroundColor) {
		if (currentSlide != null) {
			currentSlide.setBackgroundColor(backgroundColor);
		}
	}



}
