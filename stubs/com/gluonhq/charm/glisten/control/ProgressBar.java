// Stands in for Gluon Glisten's com.gluonhq.charm.glisten.control.ProgressBar (no registry serves it).
package com.gluonhq.charm.glisten.control;

public class ProgressBar extends javafx.scene.control.ProgressBar {
}
