// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.ClipboardServiceFactory (no registry serves it).
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

public class ClipboardServiceFactory extends DefaultServiceFactory<ClipboardService> {

    public ClipboardServiceFactory() {
        super(ClipboardService.class);
    }
}
