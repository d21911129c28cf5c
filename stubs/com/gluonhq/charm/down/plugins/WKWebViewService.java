// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.WKWebViewService (no registry serves it).
package com.gluonhq.charm.down.plugins;

import javafx.scene.Parent;

public interface WKWebViewService {

    Parent openWebview(String url);

    String getContent();
}
