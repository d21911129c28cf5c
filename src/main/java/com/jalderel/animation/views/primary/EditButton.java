/*
 * Builds a drop-down edit menu for the drawing canvas with colour, stroke or fill, font and
 * brush-size settings, plus undo/redo, copy/paste, delete and send-to-back. Changes from the
 * picker, the radios, the font dialog and the size dialog all go through applyStyle. It restyles
 * every selected DraggableShape among the canvas's direct children, or recolours the background
 * when no attached selection exists. setPresenter must run before any menu action, because the
 * presenter and its slide editor are only set there. Copy stores one DTO in a single-slot
 * clipboard, and paste uses it up.
 */
package com.jalderel.animation.views.primary;

import app.canvas.Draggable;
import app.canvas.SlideEditor;
import app.crop.DraggableComposition;
import app.crop.DraggableShape;
import app.crop.DraggableText;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import locale.AppResources;

import shape.ChangeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class EditButton extends MenuButton {

	/** 画笔大小 */
	private double brushSize = 5;

	/** 字体 */
	private String fontName = "Microsoft YaHei";

	/** 画笔、字体颜色 */
	private Color color = Color.BLUE;

	/** 填充 or 线条 */
	private boolean filled = false;

	/** 语系 */
	private ResourceBundle resourceBundle = AppResources.getBundle();

	/** 颜色选择器 */
	private ColorPicker colorPicker;

	/** 线条/填充切换按钮 */
	private RadioButton strokeRadio, fillRadio;

	/** 字体编辑项 */
	private CustomMenuItem fontMenuItem;

	/** 画笔大小标签、字体标签 */
	private Label sizeLabel, fontLabel;

	/** 画板控制 */
	private SlideEditor slideHandler;

	/** 页面控制 */
	private PrimaryPresenter p;

	/** 剪切板 */
	private DraggableObjectDto clipboard;

	public EditButton() {
		initUI();
		// All three controls share applyStyle, so a new colour or a stroke/fill toggle restyles
		// the selection at once. The controls exist only after initUI, so these listeners must be
		// attached after it.
		this.colorPicker.setOnAction(event -> this.applyStyle());
		this.strokeRadio.setOnAction(event -> this.applyStyle());
		this.fillRadio.setOnAction(event -> this.applyStyle());
	}

	/**
	 * 初始化编辑按钮
	 */
	private void initUI() {
		
		this.colorPicker = new ColorPicker();
		this.colorPicker.setPrefSize(160, 35);

		// The shared group makes stroke and fill mutually exclusive; stroke starts selected, which
		// matches filled starting as false.
		final ToggleGroup fillStyle = new ToggleGroup();
		this.strokeRadio = new RadioButton(this.resourceBundle.getString("button.strokeRB.text"));
		this.strokeRadio.setSelected(true);
		this.strokeRadio.setToggleGroup(fillStyle);
		this.fillRadio = new RadioButton(this.resourceBundle.getString("button.fillRB.text"));
		this.fillRadio.setToggleGroup(fillStyle);

		final Label fontNameTitle = new Label("字体:");

		// Starts with the same text as fontName; applyStyle reads this label, not the field, when
		// it sets a text font.
		this.fontLabel = new Label("Microsoft YaHei");
		final Button fontButton = MaterialDesignIcon.FONT_DOWNLOAD.button();
		fontButton.setOnAction(event -> {
			// 打开对话框，选择字体
			this.hide();
			final Dialog<String> dialog = new Dialog<>();
			final Label title = new Label("选择字体");
			title.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
			dialog.setTitle(title);
			// Lists every installed font name; the always-true predicate shows them all until the
			// user types.
			final ObservableList<String> data = FXCollections.observableList(Font.getFontNames());
			final FilteredList<String> filteredData = new FilteredList<>(data, p -> true);
			final TextField searchField = new TextField();
			searchField.setPromptText("模糊搜索，如：'SC'显示中文字体");
			searchField.setStyle("-fx-background-color: LIGHTYELLOW");
			searchField.textProperty().addListener((observable, oldValue, newValue) -> {
				// The predicate update runs later on the FX thread, after the text listener
				// returns.
				javafx.application.Platform.runLater(() -> {
					filteredData.setPredicate(font -> {
						// Matching is a case-insensitive substring test, so typing "yah" keeps
						// "Microsoft YaHei".
						if (font.toUpperCase().contains(newValue.toUpperCase())) {
							return true;
						}
						return false;
					});
				});
			});
			final ListView<String> inListView = new ListView<>(filteredData);
			inListView.setPrefHeight(200);
			inListView.setPrefWidth(80);
			inListView.setPadding(new Insets(20, 20, 20, 20));
			// Preselects the current font, or nothing if the label text is not in the list; this
			// runs before the listener below is added, so it does not call applyStyle.
			inListView.getSelectionModel().select(this.fontLabel.getText());
			inListView.getSelectionModel().selectedItemProperty().addListener((ov, oldvalue, newvalue) -> {
				// Each selection applies the font at once, before OK is pressed. A null value,
				// which can occur when the filter drops the selected name, only changes the title.
				if (newvalue == null) {
					title.setText("请在下拉框中选择一个字体！");
					dialog.setResult(null);
					return;
				}
				this.fontName = newvalue;
				this.fontLabel.setText(this.fontName);
				this.applyStyle();
			});
			dialog.setContent(new VBox(searchField, inListView));
			final Button okBtn = new Button("确定");
			// OK only closes the dialog; the font is already applied, and the dialog result is
			// never read.
			okBtn.setOnAction(evt -> {
				dialog.setResult(this.fontName);
				dialog.hide();
			});
			dialog.getButtons().addAll(okBtn);
			dialog.showAndWait();
			event.consume();
		});

		// hideOnClick is false, so clicking inside this row keeps the menu open.
		this.fontMenuItem = new CustomMenuItem(
				new HBox(fontNameTitle, this.fontLabel, fontButton), false);

		final Label sizeTitle = new Label("大小:");

		// Shows the size as an int, so the initial 5.0 displays as 5.
		this.sizeLabel = new Label(Double.valueOf(this.brushSize).intValue() + "");
		this.sizeLabel.setPadding(new Insets(0, 10, 0, 10));
		final Button sizeButton = MaterialDesignIcon.EDIT.button();
		sizeButton.setOnAction(event -> {
			// 展开修改对话框，设置画笔大小
			this.hide();
			final TextField brushSizeField = new TextField();
			final Dialog<Double> dialog = new Dialog<>();
			final Label title = new Label("请在输入框内输入数字");
			title.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
			dialog.setTitle(title);
			dialog.setContent(brushSizeField);
			final Button okBtn = new Button("确定");
			okBtn.setOnAction(evt -> {
				// Null or blank input keeps the dialog open with a message and no result.
				if (brushSizeField.getText() == null || brushSizeField.getText().trim().equals("")) {
					title.setText("输入值不能为空！");
					dialog.setResult(null);
					return;
				}
				try {
					final double size = Double.parseDouble(brushSizeField.getText());
					// Zero and negatives go to the same handler as unparsable text, so "0", "-2"
					// and "abc" all keep the dialog open; decimals such as "2.5" are accepted.
					if (size <= 0) {
						throw new NumberFormatException();
					}
					dialog.setResult(size);
					dialog.hide();
				} catch (final NumberFormatException e) {
					title.setText("请输入合法的正整数");
					dialog.setResult(null);
				}
			});
			final Button cancelBtn = new Button(
					this.resourceBundle.getString("dialog.export.cancelbutton"));
			// A null result makes showAndWait return an empty Optional, so the brush size stays
			// unchanged.
			cancelBtn.setOnAction(evt -> {
				dialog.setResult(null);
				dialog.hide();
			});
			dialog.getButtons().addAll(okBtn, cancelBtn);
			// 默认焦点在输入框
			dialog.setOnShown(evt -> {
				// The field can only take focus once the dialog is showing.
				brushSizeField.requestFocus();
			});
			// Only a parsed positive value arrives here; the label then shows the full double, for
			// example "2.5", unlike the int form used by setBrushSize.
			final Optional<Double> bSize = dialog.showAndWait();
			if (bSize.isPresent()) {
				this.brushSize = bSize.get();
				if (this.brushSize > 0) {
					this.sizeLabel.setText(bSize.get() + "");
					this.applyStyle();
				}
			}
			event.consume();
		});

		// Unlike the style rows, this row closes the menu when clicked.
		final CustomMenuItem brushMenuItem = new CustomMenuItem(
				new HBox(sizeTitle, this.sizeLabel, sizeButton), true);

		// 撤消
		final HBox undoItem = new HBox(MaterialDesignIcon.UNDO.graphic(), new Label("撤销"));
		undoItem.setOnMouseClicked(event -> {
			// Undo and redo are done by the slide editor; this menu only forwards the click.
			this.slideHandler.undo();
		});
		undoItem.setStyle("-fx-cursor: hand;");
		// The shortcut hints are only installed on desktop platforms.
		if (Platform.isDesktop()) {
			Tooltip.install(undoItem, new Tooltip("快捷键：CTRL + Z"));
		}
		// 还原
		final HBox redoItem = new HBox(MaterialDesignIcon.REDO.graphic(), new Label("还原"));
		redoItem.setOnMouseClicked(event -> {
			this.slideHandler.redo();
		});
		redoItem.setPadding(new Insets(0, 10, 0, 10));
		redoItem.setStyle("-fx-cursor: hand;");
		if (Platform.isDesktop()) {
			Tooltip.install(redoItem, new Tooltip("快捷键：CTRL + Y"));
		}

		final CustomMenuItem undo_redoMenuItem = new CustomMenuItem(
				new HBox(undoItem, redoItem), true);

		// 复制粘贴
		final HBox copyItem = new HBox(MaterialDesignIcon.CONTENT_COPY.graphic(), new Label("复制"));
		copyItem.setOnMouseClicked(event -> {
			this.copy();
		});
		copyItem.setStyle("-fx-cursor: hand;");
		if (Platform.isDesktop()) {
			Tooltip.install(copyItem, new Tooltip("快捷键：CTRL + C"));
		}
		final HBox pasteItem = new HBox(MaterialDesignIcon.CONTENT_PASTE.graphic(), new Label("粘贴"));
		pasteItem.setOnMouseClicked(event -> {
			this.paste();
		});
		pasteItem.setStyle("-fx-cursor: hand;");
		pasteItem.setPadding(new Insets(0, 10, 0, 10));
		if (Platform.isDesktop()) {
			Tooltip.install(pasteItem, new Tooltip("快捷键：CTRL + V"));
		}

		final CustomMenuItem copy2clipboardMenuItem = new CustomMenuItem(
				new HBox(copyItem, pasteItem), true);

		// 放置底层
		final CustomMenuItem bottomMenuItem = new CustomMenuItem(new HBox(
				MaterialDesignIcon.BORDER_BOTTOM.graphic(), new Label("放置底层")), true);
		// Acts only on the last selected item, which must be a DraggableShape for the cast. A
		// composition also sends its own selected members to the back. After the reorder, INIT is
		// sent to the slide editor for the item's id.
		bottomMenuItem.setOnAction(event -> {
			final Draggable lastOne = this.p.getLastOneSelected();
			if (lastOne != null) {
				final DraggableShape dgoSelected = (DraggableShape) lastOne;
				dgoSelected.toBack();
				if (dgoSelected instanceof DraggableComposition) {
					DraggableComposition composition = (DraggableComposition) dgoSelected;
					composition.sendSelectedToBack();
				}
				this.slideHandler.notifyChange(lastOne.getId(), ChangeType.INIT);
			}
		});

		// 删除
		final HBox deleteLabel = new HBox(MaterialDesignIcon.DELETE.graphic(), new Label("删除"));
		// The tooltip goes on the label node, because a CustomMenuItem cannot hold a tooltip
		// itself.
		final CustomMenuItem delMenuItem = new CustomMenuItem(deleteLabel, true);
		delMenuItem.setOnAction(event -> {
			this.delete();
		});
		if (Platform.isDesktop()) {
			Tooltip.install(deleteLabel, new Tooltip("快捷键：CTRL + D"));
		}

		// The order in this list is the top-to-bottom order of the menu.
		this.getItems().addAll(new CustomMenuItem(this.colorPicker, false),
				new CustomMenuItem(this.strokeRadio, false),
				new CustomMenuItem(this.fillRadio, false), this.fontMenuItem,
				brushMenuItem, undo_redoMenuItem, copy2clipboardMenuItem, delMenuItem,
				bottomMenuItem);
	}

	/**
	 * 设置页面控制器
	 * @param p PrimaryPresenter
	 */
	public final void setPresenter(final PrimaryPresenter p) {
		this.p = p;
		// Caches the editor; undo, redo, paste, delete, send-to-back and the change notices all
		// use this reference.
		this.slideHandler = p.getSlideHandler();
	}

	/**
	 * 从剪切板内粘贴对象
	 */
	public final void paste() {
		// Rebuilds a node on the canvas from the stored DTO and calls onPivotChanged(true) on it.
		// The clipboard is then cleared, so a second paste needs a new copy.
		if (this.clipboard != null) {
			((DraggableShape) DraggableShape.buildNode(this.slideHandler, this.p.getTheCanvas(), this.clipboard)).onPivotChanged(true);
			this.clipboard = null;
			new Toast(this.resourceBundle.getString("button.pasteButton.success")).show();
		} else {
			new Toast(this.resourceBundle.getString("button.pasteButton.failed")).show();
		}
	}

	/**
	 * 复制选中的对象
	 */
	public final void copy() {
		// With nothing selected, nothing is copied and no toast appears; a new copy replaces any
		// earlier clipboard content.
		final Draggable lastOne = this.p.getLastOneSelected();
		if (lastOne == null) {
			return;
		}
		this.clipboard = lastOne.getDto();
		new Toast(this.resourceBundle.getString("button.copyButton.success")).show();
	}

	/**
	 * 删除选中对象
	 */
	public final void delete() {
		// Loops over a copy of the children, because removing a shape changes the live list.
		final List<Node> nodes = new ArrayList<>(this.p.getTheCanvas().getChildren());

		for (final Node node : nodes) {
			if (!(node instanceof DraggableShape)) {
				continue;
			}
			final DraggableShape dgo = (DraggableShape) node;
			if (dgo.isSelected()) {
				// A composition removes only its selected parts and stays on the canvas; other
				// shapes are removed only when their parent is an AnchorPane. DELETE is sent for
				// every selected shape either way.
				if (dgo instanceof DraggableComposition) {
					((DraggableComposition) dgo).removeSelected();
				} else if (dgo.getParent() instanceof AnchorPane) {
					final AnchorPane pane = (AnchorPane) dgo.getParent();
					pane.getChildren().remove(dgo);
				}
				this.slideHandler.notifyChange(dgo.getId(), ChangeType.DELETE);
			}
		}
	}

	/**
	 * 应用编辑模块内的参数（画笔大小、颜色、字体、填充/线条），无选中对象时改变背景色
	 */
	private void applyStyle() {
		final Draggable lastOne = this.p.getLastOneSelected();
		// If nothing is selected, the last item is no longer selected, or it has left the scene
		// graph, only the background changes; color, size, fill and font are not applied.
		if ((lastOne == null) || !lastOne.isSelected() || (((Node) lastOne).getParent() == null)) {
			this.p.changeBackGround(this.colorPicker.getValue());
			return;
		}
		// The color field is only updated on this path, not when the background changes.
		this.color = this.colorPicker.getValue();
		final List<Node> nodes = new ArrayList<>(this.p.getTheCanvas().getChildren());
		for (final Node node : nodes) {
			if (!(node instanceof DraggableShape)) {
				continue;
			}
			final DraggableShape dgo = (DraggableShape) node;
			if (dgo.isSelected()) {
				// A font is applied only while setFontName keeps the font row visible, and only to
				// text shapes.
				if (this.fontMenuItem.isVisible()) {
					if (dgo instanceof DraggableText) {
						((DraggableText) dgo).setFontName(this.fontLabel.getText());
					}
				}
				// filled follows the fill radio; the brush size is passed in both cases.
				if (this.fillRadio.isSelected()) {
					this.filled = true;
					dgo.setFill(this.color, this.brushSize, true);
				} else {
					this.filled = false;
					dgo.setStroke(this.color, this.brushSize, true);
				}
			}
		}
	}

	public final Color getColor() {
		return this.color;
	}

	public final void setColor(Color color) {
		this.color = color;
		// Keeps the field and the picker in step.
		this.colorPicker.setValue(color);
	}

	public final void setStroke(final boolean stroke) {
		// Selecting stroke clears fill through the toggle group; passing false clears both radios.
		// In neither case does it update filled.
		this.strokeRadio.setSelected(stroke);
	}

	public final boolean isFilled() {
		return this.filled;
	}

	public final void setFill(final boolean fill) {
		// true also clears stroke through the toggle group; filled is set directly here rather
		// than by applyStyle.
		this.filled = fill;
		this.fillRadio.setSelected(fill);
	}

	public final double getBrushSize() {
		return this.brushSize;
	}

	public final void setBrushSize(double brushSize) {
		this.brushSize = brushSize;
		// The label shows only the int part, so 7.8 displays as 7.
		this.sizeLabel.setText(Double.valueOf(brushSize).intValue() + "");
	}

	public final void setFontName(final String fontName) {
		// fontName must not be null. An empty name hides the font row, which also stops applyStyle
		// from setting fonts, and keeps the previous name.
		if (fontName.equals("")) {
			this.fontMenuItem.setVisible(false);
			return;
		}
		this.fontName = fontName;
		this.fontMenuItem.setVisible(true);
		this.fontLabel.setText(fontName);
	}
}
