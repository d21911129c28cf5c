// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.PicturesServiceFactory (no registry serves it).
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

public class PicturesServiceFactory extends DefaultServiceFactory<PicturesService> {

    public PicturesServiceFactory() {
        super(PicturesService.class);
    }
}
