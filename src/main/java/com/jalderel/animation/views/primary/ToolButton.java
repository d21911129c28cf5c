/*
 * Builds a dropdown of five items. A multi-select check item and an anchor checkbox keep state
 * that callers read through the getters, and select-all and two zoom items forward to the bound
 * PrimaryPresenter. The presenter field is read only when an item fires, so bindPresenter may come
 * after construction but must precede the first click.
 */
package com.jalderel.animation.views.primary;

import app.canvas.Draggable;

import com.jalderel.animation.views.PrimaryPresenter;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

public class ToolButton extends MenuButton {

	/** 多选 */
	private CheckMenuItem multiSelectItem;

	/** 吸附锚点 */
	private CheckBox anchorCheckBox;

	/** 页面控制 */
	private PrimaryPresenter p;

	public ToolButton() {
		initUI();
	}

	/**
	 * 初始化工具按钮
	 */
	private void initUI() {
		this.multiSelectItem = new CheckMenuItem("多选");
		this.multiSelectItem.setId("multiSelect");

		this.anchorCheckBox = new CheckBox("吸附锚点");
		// The false flag keeps the menu open when the checkbox is toggled.
		final CustomMenuItem anchorMenuItem = new CustomMenuItem(this.anchorCheckBox, false);
		anchorMenuItem.setId("stickAnchor");

		final MenuItem selectAllItem = new MenuItem("全选");
		selectAllItem.setId("selectAll");
		selectAllItem.setOnAction(event -> this.p.selectAll());

		final MenuItem zoomInItem = new MenuItem("放大画布");
		zoomInItem.setId("zoomIn");
		zoomInItem.setOnAction(event -> this.p.zoomIn());

		final MenuItem zoomOutItem = new MenuItem("缩小画布");
		zoomOutItem.setId("zoomOut");
		zoomOutItem.setOnAction(event -> this.p.zoomOut());

		this.getItems().addAll(this.multiSelectItem, anchorMenuItem, selectAllItem, zoomInItem, zoomOutItem);
	}

	/**
	 * 设置页面控制器
	 * @param p PrimaryPresenter
	 */
	public final void bindPresenter(final PrimaryPresenter p) {
		this.p = p;
	}

	public final boolean isMultiSelected() {
		return this.multiSelectItem.isSelected();
	}

	public final CheckBox getAnchorCheckBox() {
		return this.anchorCheckBox;
	}

	/**
	 * 选中画布上所有对象
	 */
	public final void selectAll() {
		// Iterates a copy of the canvas children, so the loop does not depend on the live list
		// staying unchanged; non-Draggable nodes are skipped.
		for (final Node node : new ArrayList<>(this.p.getTheCanvas().getChildren())) {
			if (node instanceof Draggable) {
				((Draggable) node).setSelected(true);
			}
		}
	}
}
