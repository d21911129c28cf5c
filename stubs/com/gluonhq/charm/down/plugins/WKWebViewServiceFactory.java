// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.WKWebViewServiceFactory (no registry serves it).
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

public class WKWebViewServiceFactory extends DefaultServiceFactory<WKWebViewService> {

    public WKWebViewServiceFactory() {
        super(WKWebViewService.class);
    }
}
