/*
 * Holds two ColorPickers, one for fill and one for stroke, and passes user changes to registered
 * observers as ColorChooserEvents that name which picker changed. Observers then read the colour
 * through getFill or getStroke. Both action handlers check the silent flag. That flag is raised
 * around setValue calls made from code, so those changes reach no observer.
 */
package eu.hansolo.fx.gedit.tools.colorchooser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * Edits a fill and a stroke colour, one ColorPicker each. Observers hear only colours the user
 * picks; setFill and setStroke change the pickers silently.
 */
public class ColorChooser extends Region {
    private final ColorPicker                fillPicker;
    private final ColorPicker                strokePicker;
    private final List<ColorChooserObserver> observers;
    private       boolean                    silent;


    public ColorChooser() {
        fillPicker   = new ColorPicker(Color.BLACK);
        strokePicker = new ColorPicker(Color.BLACK);
        // The copy-on-write list lets an observer register another observer while an event is
        // being fired, without a ConcurrentModificationException. The newly added observer misses
        // that event.
        observers    = new CopyOnWriteArrayList<>();
        // ColorPicker fires its action on every value change, also on setValue, hence the flag.
        fillPicker.setOnAction(e -> { if (!silent) { fireColorChooserEvent(ColorChooserEventType.FILL); } });
        strokePicker.setOnAction(e -> { if (!silent) { fireColorChooserEvent(ColorChooserEventType.STROKE); } });

        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        grid.addRow(0, new Label("Fill"), fillPicker);
        grid.addRow(1, new Label("Stroke"), strokePicker);
        getChildren().setAll(grid);
    }


    public Paint getFill() { return fillPicker.getValue(); }
    public void setFill(final Color fill) { setSilently(fillPicker, fill); }

    public Paint getStroke() { return strokePicker.getValue(); }
    public void setStroke(final Color stroke) { setSilently(strokePicker, stroke); }

    /**
     * The flag is raised, the value is set, and the flag is lowered. The action handler runs
     * synchronously inside setValue, so it still sees the flag raised.
     */
    private void setSilently(final ColorPicker picker, final Color color) {
        silent = true;
        picker.setValue(color);
        silent = false;
    }

    @Override protected void layoutChildren() {
        // The single child fills the region inside its padding.
        layoutInArea(getChildren().get(0), snappedLeftInset(), snappedTopInset(),
                     getWidth() - snappedLeftInset() - snappedRightInset(), getHeight() - snappedTopInset() - snappedBottomInset(),
                     0, javafx.geometry.HPos.LEFT, javafx.geometry.VPos.TOP);
    }


    // ******************** Event handling ************************************
    public void addColorChooserObserver(final ColorChooserObserver observer) {
        // Duplicates are detected by equals, so an observer added twice is still called once per
        // event.
        if (!observers.contains(observer)) { observers.add(observer); }
    }

    private void fireColorChooserEvent(final ColorChooserEventType type) {
        final ColorChooserEvent event = new ColorChooserEvent(type);
        // Observers are called in registration order, on the thread that fired the event.
        observers.forEach(observer -> observer.onColorChooserEvent(event));
    }
}
