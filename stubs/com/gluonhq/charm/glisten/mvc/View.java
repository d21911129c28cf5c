// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.mvc.View (no registry serves it).
package com.gluonhq.charm.glisten.mvc;

import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.layout.BorderPane;

public class View extends BorderPane {

    private final ReadOnlyBooleanWrapper showing = new ReadOnlyBooleanWrapper(this, "showing");
    private final ObjectProperty<EventHandler<Event>> onShown = new SimpleObjectProperty<>(this, "onShown");
    private Function<View, ? extends Transition> showTransitionFactory;

    public ReadOnlyBooleanProperty showingProperty() {
        return showing.getReadOnlyProperty();
    }

    /** Called by MobileApplication on a view switch: when shown, plays the show transition, then fires onShown. */
    public void setShowing(boolean value) {
        showing.set(value);
        if (value) {
            if (showTransitionFactory != null) {
                showTransitionFactory.apply(this).play();
            }
            if (onShown.get() != null) {
                onShown.get().handle(new Event(this, this, Event.ANY));
            }
        }
    }

    public void setShowTransitionFactory(Function<View, ? extends Transition> factory) {
        showTransitionFactory = factory;
    }

    public ObjectProperty<EventHandler<Event>> onShownProperty() {
        return onShown;
    }
}
