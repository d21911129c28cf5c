// Stands in for Gluon Charm Down's com.gluonhq.charm.down.plugins.ClipboardService (no registry serves it).
package com.gluonhq.charm.down.plugins;

public interface ClipboardService {

    void setContent(String content);
}
