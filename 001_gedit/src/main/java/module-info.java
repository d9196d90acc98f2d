/**
 * Declares the gedit module. It reads the JavaFX base, controls, graphics and swing modules
 * transitively, so modules requiring this one get JavaFX types from its exported API without
 * declaring them. Ikonli, JSilhouette and json-simple are read non-transitively, so they stay
 * internal dependencies.
 */
module eu.hansolo.fx.gedit {
    requires transitive javafx.base;
    requires transitive javafx.controls;
    requires transitive javafx.graphics;
    requires transitive javafx.swing;
    requires org.kordamp.ikonli.core;
    requires org.kordamp.ikonli.javafx;
    requires org.kordamp.ikonli.materialdesign;
    requires org.kordamp.jsilhouette.javafx;
    requires json.simple;

    exports eu.hansolo.fx.gedit;
    exports eu.hansolo.fx.gedit.color;
    exports eu.hansolo.fx.gedit.event;
    exports eu.hansolo.fx.gedit.font;
    exports eu.hansolo.fx.gedit.geometry;
    exports eu.hansolo.fx.gedit.geometry.tools;
    exports eu.hansolo.fx.gedit.geometry.transform;
    exports eu.hansolo.fx.gedit.icon;
    exports eu.hansolo.fx.gedit.location;
    exports eu.hansolo.fx.gedit.tools;
    exports eu.hansolo.fx.gedit.tools.anchor;
    exports eu.hansolo.fx.gedit.tools.anglepicker;
    exports eu.hansolo.fx.gedit.tools.colorchooser;
    exports eu.hansolo.fx.gedit.tools.cornerradii;
    exports eu.hansolo.fx.gedit.tools.gradientpicker;
    exports eu.hansolo.fx.gedit.tools.gradientpicker.event;
    exports eu.hansolo.fx.gedit.tools.observablematrix;
    exports eu.hansolo.fx.gedit.tools.simplify;
    exports eu.hansolo.fx.gedit.tree;
}
