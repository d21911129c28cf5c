/*
 * Starts the mobile application shell. init registers two views built from FXML and fills the
 * navigation drawer with items that switch to them. postInit then titles the window and, on
 * desktop only, binds Ctrl shortcuts to the editor's undo, redo, copy, paste and delete.
 * getRootDir and getPrivateDir give the working folders and create them on each call.
 */
package com.jalderel.animation;

import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import locale.AppResources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

public class AnimationApplication extends MobileApplication {

	private final ResourceBundle resources = AppResources.getBundle();

	@Override
	public void init() {
		// Each view name registered here is the same string the matching drawer item below uses to
		// switch to it.
		addViewFactory(HOME_VIEW, () -> loadView("gallery.fxml"));
		addViewFactory("create", () -> loadView("primary.fxml"));

		final NavigationDrawer drawer = getDrawer();
		drawer.setHeader(new Label(this.resources.getString("drawer.head.title")));
		drawer.getItems().addAll(
				new NavigationDrawer.ViewItem(this.resources.getString("drawer.homeItem.title"),
						MaterialDesignIcon.VIDEO_LIBRARY.graphic(), HOME_VIEW),
				new NavigationDrawer.ViewItem(this.resources.getString("appbar.text"),
						MaterialDesignIcon.EDIT.graphic(), "create"));
	}

	@Override
	public void postInit(final Scene scene) {
		((Stage) scene.getWindow()).setTitle(this.resources.getString("drawer.head.title"));
		if (Platform.isDesktop()) {
			// Every shortcut goes through addShortcut, which runs its action only while the
			// editor's slide container sits in this scene.
			addShortcut(scene, KeyCode.Z, () -> PrimaryPresenter.SLIDE_CONTAINER.undo());
			addShortcut(scene, KeyCode.Y, () -> PrimaryPresenter.SLIDE_CONTAINER.redo());
			addShortcut(scene, KeyCode.C, () -> PrimaryPresenter.PRIMARY_PRESENTER.copy());
			addShortcut(scene, KeyCode.V, () -> PrimaryPresenter.PRIMARY_PRESENTER.paste());
			addShortcut(scene, KeyCode.D, () -> PrimaryPresenter.PRIMARY_PRESENTER.delete());
		}
	}

	/**
	 * 编辑画面显示时，CTRL + 键执行操作
	 */
	private void addShortcut(final Scene scene, final KeyCode key, final Runnable action) {
		scene.getAccelerators().put(new KeyCodeCombination(key, KeyCombination.CONTROL_DOWN), () -> {
			// The null check covers a key press before the editor exists; the scene check skips
			// the action whenever the slide container is not attached to this scene.
			if (PrimaryPresenter.SLIDE_CONTAINER != null && PrimaryPresenter.SLIDE_CONTAINER.getScene() == scene) {
				action.run();
			}
		});
	}

	private static View loadView(final String fxml) {
		try {
			// Resolves the file against the views folder beside this class and loads it with the
			// app's resource bundle, so %key strings in the FXML are translated.
			return new FXMLLoader(AnimationApplication.class.getResource("views/" + fxml),
					AppResources.getBundle()).load();
		} catch (final IOException e) {
			// View factories cannot throw checked exceptions, so the IOException is rethrown
			// unchecked.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 程序的工作目录（动画、图片、录音、录屏文件）
	 */
	public static File getRootDir() {
		// The animation.root system property overrides the default hidden folder under the user's
		// home; the test fixture sets it to a temporary folder.
		final File dir = new File(System.getProperty("animation.root",
				System.getProperty("user.home") + File.separator + ".animation"));
		// The mkdirs result is ignored, so an existing folder passes and a failure to create one
		// is not reported here.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 私有目录（帮助、视频）
	 */
	public static File getPrivateDir() {
		final File dir = new File(getRootDir(), "private");
		dir.mkdirs();
		return dir;
	}

	public static void main(final String[] args) {
		launch(args);
	}
}
