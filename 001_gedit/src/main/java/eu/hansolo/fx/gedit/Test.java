/*
 * Builds a small JavaFX window with an Editor in the center of a BorderPane and a vertical tool
 * bar of icon buttons on the left. JavaFX calls init on the launcher thread before start, so the
 * editor and tool bar are built and wired there. Start then only places those finished nodes into
 * a scene and shows the stage.
 */
package eu.hansolo.fx.gedit;

import eu.hansolo.fx.gedit.icon.Icons;

import javafx.application.Application;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;

public class Test extends Application {
    /**
     * Both fields are set in init and read in start, which relies on JavaFX calling init first.
     */
    private Editor  editor;
    private ToolBar toolBar;


    @Override public void init() {
        editor = new Editor(600, 400);
        editor.setContinuesAdd(false);

        // Only the cursor image is scaled, to 14 by 14 pixels; the other buttons show their images
        // at natural size.
        ImageView cursorImage = new ImageView(Icons.CURSOR_IMG);
        cursorImage.setFitWidth(14);
        cursorImage.setFitHeight(14);
        Button select        = new Button("", cursorImage);
        Button addRectangle  = new Button("", new ImageView(Icons.ADD_RECTANGLE_IMG));
        Button addEllipse    = new Button("", new ImageView(Icons.ADD_ELLIPSE_IMG));
        Button addLine       = new Button("", new ImageView((Icons.ADD_LINE_IMG)));
        Button trash         = new Button("", new FontIcon(Icons.REMOVE_ICON));

        // Each handler makes a single editor call per press; the buttons hold no state themselves.
        addRectangle.setOnAction(e -> editor.setAddRectangle(true));
        addEllipse.setOnAction(e -> editor.setAddEllipse(true));
        addLine.setOnAction(e -> editor.setAddLine(true));
        trash.setOnAction(e -> editor.removeSelection());


        toolBar = new ToolBar();
        toolBar.setOrientation(Orientation.VERTICAL);
        toolBar.getItems().addAll(select, addRectangle, addEllipse, addLine, trash);
    }

    @Override public void start(Stage stage) {
        BorderPane pane = new BorderPane();
        pane.setCenter(editor);
        pane.setLeft(toolBar);

        Scene scene = new Scene(pane);
        stage.setTitle("Editor Test");
        stage.setScene(scene);
        stage.show();
    }

    @Override public void stop() {
        // System.exit ends the whole JVM, including any non-daemon threads still running after the
        // window closes.
        System.exit(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
