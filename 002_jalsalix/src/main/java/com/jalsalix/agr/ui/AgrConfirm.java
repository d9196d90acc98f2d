package com.jalsalix.agr.ui;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * An OK/Cancel confirmation styled by the stylesheets of the asking scene.
 */
public final class AgrConfirm {

    /**
     * Not instantiable; the only use is the static ask method.
     */
    private AgrConfirm() {
    }

    /**
     * @param owner Owning window, or null.
     * @param scene Scene whose stylesheets style the dialog, or null.
     * @return True when the user pressed OK.
     */
    public static boolean ask(Window owner, Scene scene, String title, String message) {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
        if (owner != null) a.initOwner(owner);
        // Copies the asking scene's stylesheets as they are now, so the dialog matches the current
        // theme.
        if (scene != null) a.getDialogPane().getStylesheets().setAll(scene.getStylesheets());
        a.setTitle(title);
        a.setHeaderText(null);
        // Escape, the close button and Cancel all give false; only an explicit OK gives true.
        return a.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
    }
}
