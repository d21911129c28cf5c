// Stands in for Gluon Glisten-Afterburner's com.gluonhq.charm.glisten.afterburner.GluonPresenter (no registry serves it).
package com.gluonhq.charm.glisten.afterburner;

import com.gluonhq.charm.glisten.application.MobileApplication;

public abstract class GluonPresenter<T extends MobileApplication> {

    @SuppressWarnings("unchecked")
    public T getApp() {
        return (T) MobileApplication.getInstance();
    }
}
