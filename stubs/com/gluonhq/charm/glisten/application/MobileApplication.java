// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.application.MobileApplication (no registry serves it).
package com.gluonhq.charm.glisten.application;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class MobileApplication extends Application {

    public static final String HOME_VIEW = "home";

    private static MobileApplication instance;

    private final Map<String, Supplier<View>> viewFactories = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, Supplier<Layer>> layerFactories = new HashMap<>();
    private final Map<String, Layer> layers = new HashMap<>();
    private final StackPane glassPane = new StackPane();
    private final BorderPane main = new BorderPane();
    private final AppBar appBar = new AppBar();
    private final NavigationDrawer drawer = new NavigationDrawer();
    private View currentView;

    public MobileApplication() {
        instance = this;
    }

    public static MobileApplication getInstance() {
        return instance;
    }

    public void addViewFactory(String name, Supplier<View> factory) {
        viewFactories.put(name, factory);
    }

    public void addLayerFactory(String name, Supplier<Layer> factory) {
        layerFactories.put(name, factory);
    }

    public void postInit(Scene scene) {
    }

    @Override
    public final void start(Stage stage) {
        main.setTop(appBar);
        glassPane.getChildren().addAll(main, drawer);
        Scene scene = new Scene(glassPane, 1280, 800);
        stage.setScene(scene);
        Dialog.trackPointer(scene);
        postInit(scene);
        switchView(HOME_VIEW);
        stage.show();
    }

    public Optional<View> switchView(String name) {
        Optional<View> view = retrieveView(name);
        if (view.isEmpty() || view.get() == currentView) {
            return view;
        }
        appBar.setNavIcon(null);
        appBar.setTitleText("");
        appBar.getActionItems().clear();
        if (currentView != null) {
            currentView.setShowing(false);
        }
        currentView = view.get();
        main.setCenter(currentView);
        currentView.setShowing(true);
        return view;
    }

    public Optional<View> retrieveView(String name) {
        View view = views.get(name);
        if (view == null && viewFactories.containsKey(name)) {
            view = viewFactories.get(name).get();
            views.put(name, view);
        }
        return Optional.ofNullable(view);
    }

    public AppBar getAppBar() {
        return appBar;
    }

    public NavigationDrawer getDrawer() {
        return drawer;
    }

    /** The window's root: layers and toasts are shown on it. */
    public StackPane getGlassPane() {
        return glassPane;
    }

    public void showLayer(String name) {
        layer(name).show();
    }

    public void hideLayer(String name) {
        layer(name).hide();
    }

    private Layer layer(String name) {
        Layer layer = layers.get(name);
        if (layer == null) {
            layer = layerFactories.get(name).get();
            layers.put(name, layer);
        }
        return layer;
    }
}
