package com.jalsalix.agr.ui;

import com.jalsalix.aussom.stdlib.FxTitleBar;
import com.jalsalix.aussom.stdlib.FxTitleBarButton;
import com.jalsalix.aussom.stdlib.FxWindowDecorations;

import java.util.List;

import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * agr's custom window frame: the fx module's {@link FxTitleBar} and {@link FxWindowDecorations}
 * on an undecorated stage.
 */
public final class AgrWindowDecorations {

    /**
     * Not instantiable; the only use is the static decorate method.
     */
    private AgrWindowDecorations() {
    }

    /**
     * Drops the system frame of {@code stage} (call before it is shown) and wraps {@code content}
     * under a title bar with {@code buttons}.
     * @return The scene root.
     */
    public static Parent decorate(Stage stage, String title, Parent content, boolean resizable,
                                  List<FxTitleBarButton> buttons, Runnable closeAction) {
        // JavaFX accepts a stage style only before the stage is first shown, so this must run
        // before show(). The title bar then replaces the system frame.
        stage.initStyle(StageStyle.UNDECORATED);
        return FxWindowDecorations.wrap(stage, new FxTitleBar(stage, title, buttons, closeAction),
                content, resizable);
    }
}
