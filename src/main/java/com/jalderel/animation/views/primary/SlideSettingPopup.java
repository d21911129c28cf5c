/*
 * Builds a side panel of slide settings: a scrolling column of buttons and number rows whose
 * actions call the current SlideEditor, the presenter's scroll pane and the shared slide
 * container. setPresenter must run before any slide action, since it supplies the editor and
 * presenter those actions use. refresh copies the slide's duration, exit duration and repeat count
 * into the fields after setPresenter, after a slide is added or deleted, and when the panel is
 * attached to a scene. Chosen audio is copied into the working folder before use, and save asks
 * for a name and writes an .ffxml file there.
 */
package com.jalderel.animation.views.primary;

import app.canvas.Draggable;
import app.canvas.SlideEditor;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;

import locale.AppResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class SlideSettingPopup {

	/** 语系 */
	private final ResourceBundle resourceBundle = AppResources.getBundle();

	/** 时长、退场时长、重复次数输入框 */
	private final TextField durationField = new TextField();
	private final TextField delayField = new TextField();
	private final TextField repeatField = new TextField();

	/** 弹出层 */
	private final Layer popupView;

	/** 画板控制 */
	private SlideEditor slideHandler;

	/** 页面控制 */
	private PrimaryPresenter p;

	public SlideSettingPopup() {
		final VBox content = new VBox(8,
				button("addSlide", "添加幻灯片", () -> {
							PrimaryPresenter.SLIDE_CONTAINER.appendSlide();
							refresh();
						}),
				button("deleteSlide", "删除当前幻灯片", () -> {
							// The fields are reloaded after deletion so they stop showing the
							// removed slide's values.
							this.slideHandler.deleteCurrentSlide();
							refresh();
						}),
				numberRow("duration", "时长(秒)", this.durationField,
						text -> this.slideHandler.setDuration(Double.parseDouble(text))),
				numberRow("delay", "退场时长(秒)", this.delayField,
						text -> this.slideHandler.setDeleteDuration(Double.parseDouble(text))),
				numberRow("repeat", "重复次数", this.repeatField,
						text -> this.slideHandler.setRepeatCount(Integer.parseInt(text))),
				button("saveView", "保存当前视角", () -> this.slideHandler.setView(
						this.p.getScrollPane().getVvalue(), this.p.getScrollPane().getHvalue())),
				new HBox(8, button("recordStart", "开始录音", () -> this.slideHandler.startVoiceRecording()),
						button("recordStop", "停止录音", () -> this.slideHandler.stopVoiceRecording())),
				button("voiceFile", "导入配音", () -> chooseAudio("选择配音", this.slideHandler::loadVoice)),
				button("backgroundMusic", "背景音乐", () -> chooseAudio("选择背景音乐", this.slideHandler::setBackgroundMusic)),
				new HBox(8, button("play", "播放", () -> {
							// Hides the layer registered as SlideSetting first; this button passes
							// play(true, false, false), while auto-play below passes true for all
							// three flags.
							this.p.getPPApp().hideLayer("SlideSetting");
							this.slideHandler.play(true, false, false);
						}),
						button("stop", "停止", () -> this.slideHandler.stopPlaying())),
				button("autoPlay", "自动播放并录制", () -> {
					this.p.getPPApp().hideLayer("SlideSetting");
					this.slideHandler.play(true, true, true);
				}),
				button("exportVideo", "导出视频", () -> PrimaryPresenter.SLIDE_CONTAINER.exportAnimation()),
				button("save", "保存", this::save),
				button("restoreObject", "恢复到上一页状态", this::restoreObject));
		content.setPadding(new Insets(10));
		// 每次显示时读取当前幻灯片的设置
		content.sceneProperty().addListener((obs, oldValue, newValue) -> {
			// The listener also fires when the panel is removed, so only attaching with an editor
			// already set reloads the fields.
			if (newValue != null && this.slideHandler != null) {
				refresh();
			}
		});
		// Wrapped in a ScrollPane so the long column stays reachable on small screens.
		this.popupView = new SidePopupView(new ScrollPane(content));
	}

	/**
	 * 设置页面控制器
	 * @param p PrimaryPresenter
	 */
	public final void setPresenter(final PrimaryPresenter p) {
		this.p = p;
		// The editor is fetched once here, so later actions keep using the object getSlideHandler
		// returned at this point.
		this.slideHandler = p.getSlideHandler();
		refresh();
	}

	public final Layer getPopupView() {
		return this.popupView;
	}

	private void refresh() {
		// Concatenation turns each value into the text that the matching number row later parses.
		this.durationField.setText(this.slideHandler.getDuration() + "");
		this.delayField.setText(this.slideHandler.getDeleteDuration() + "");
		this.repeatField.setText(this.slideHandler.getRepeatCount() + "");
	}

	private Button button(final String id, final String text, final Runnable action) {
		final Button button = new Button(text);
		button.setId(id);
		// The event is dropped; each action is a Runnable that ignores what triggered it.
		button.setOnAction(event -> action.run());
		return button;
	}

	/**
	 * 输入框 + 设置按钮，输入的不是数字时提示错误
	 */
	private HBox numberRow(final String id, final String text, final TextField field, final Consumer<String> action) {
		// The field's id is the row id plus "Field" (durationField, delayField, repeatField),
		// while the set button keeps the bare row id.
		field.setId(id + "Field");
		field.setPrefColumnCount(4);
		final Label label = new Label(text);
		label.setMinWidth(80);
		return new HBox(8, label, field, button(id, "设置", () -> {
			try {
				// Trimmed text goes to the setter lambda. Text such as "abc" or "" makes the parse
				// throw NumberFormatException before the setter runs, so it only shows an error
				// toast.
				action.accept(field.getText().trim());
			} catch (final NumberFormatException e) {
				new Toast(this.resourceBundle.getString("button.changeDuration.error")).show();
			}
		}));
	}

	/**
	 * 选择音频文件，复制到工作目录后交给 action
	 */
	private void chooseAudio(final String title, final Consumer<File> action) {
		final FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		chooser.setInitialDirectory(AnimationApplication.getRootDir());
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Audio Files", "*.wav", "*.mp3", "*.m4a"));
		// The chooser has no owner window; a null result means it was cancelled and nothing
		// happens.
		final File selected = chooser.showOpenDialog(null);
		if (selected == null) {
			return;
		}
		// The copy keeps the chosen file's name, so a file of that name already in the working
		// folder is overwritten.
		final File dest = new File(AnimationApplication.getRootDir(), selected.getName());
		try {
			// When the chosen file already is that path, copying onto itself is skipped.
			if (!dest.equals(selected)) {
				Files.copy(selected.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// action receives the copy inside the working folder, not the chosen original.
			action.accept(dest);
		} catch (final IOException e) {
			// A failed copy shows the exception message as a toast, and action is not called.
			new Toast(e.getMessage()).show();
		}
	}

	/**
	 * 输入名称，保存动画到工作目录
	 */
	private void save() {
		final Dialog<String> dialog = new Dialog<>();
		final Label title = new Label("请输入动画名称");
		title.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
		dialog.setTitle(title);
		final TextField nameField = new TextField();
		nameField.setId("saveName");
		dialog.setContent(nameField);
		final Button okBtn = new Button(this.resourceBundle.getString("dialog.open.okbutton"));
		okBtn.setOnAction(evt -> {
			// A blank or spaces-only name keeps the dialog open and turns the title into an error
			// message.
			if (nameField.getText().trim().equals("")) {
				title.setText("名称不能为空！");
				return;
			}
			// The trimmed name becomes the dialog's result; the cancel button only hides the
			// dialog.
			dialog.setResult(nameField.getText().trim());
			dialog.hide();
		});
		final Button cancelBtn = new Button(this.resourceBundle.getString("dialog.save.cancelbutton"));
		cancelBtn.setOnAction(evt -> dialog.hide());
		dialog.getButtons().addAll(okBtn, cancelBtn);
		// Focus goes to the name field once the dialog is shown, so typing can start at once.
		dialog.setOnShown(evt -> nameField.requestFocus());
		final Optional<String> name = dialog.showAndWait();
		if (name.isPresent()) {
			// The name serves both as the animation name and as the file name; for example,
			// "intro" writes intro.ffxml in the working folder.
			PrimaryPresenter.SLIDE_CONTAINER.saveAnimation(name.get(),
					new File(AnimationApplication.getRootDir(), name.get() + ".ffxml"));
		}
	}

	/**
	 * 选中对象恢复到上一页的状态
	 */
	private void restoreObject() {
		final Draggable lastOne = this.p.getLastOneSelected();
		// Works on the most recently selected object; with none, a toast asks the user to select
		// one first.
		if (lastOne == null) {
			new Toast("请先选择一个对象").show();
			return;
		}
		// Only the id is passed on, and the editor finds the object by it.
		this.slideHandler.restoreObject(lastOne.getId());
	}
}
