package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;

import javafx.scene.control.TableCell;

/**
 * A raw TableCell, so it accepts any item type; items are converted for Aussom through
 * AussomJavaObject.
 */
public class AussomTableCell extends TableCell {
    private final Environment env;
    private final AussomCallback renderer;
    private final AussomJavaObject converter = new AussomJavaObject();

    /**
     * Creates a cell that renders values with the given callback.
     */
    public AussomTableCell(Environment env, AussomCallback renderer) {
        this.env = env;
        this.renderer = renderer;
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        // The super call must come first, as TableCell requires, so the cell's empty and item
        // state are updated before rendering.
        super.updateItem(item, empty);
        renderValue(item, empty);
    }

    /**
     * Renders the cell's value as text for display.
     *
     * @param item The item from the table cell.
     * @param empty Whether the cell is empty or not.
     */
    public void renderValue(Object item, boolean empty) {
        if (empty || item == null) {
            // Cleared on empty because cells are reused; otherwise stale text or graphics from an
            // earlier row would show.
            setText(null);
            setGraphic(null);
        } else {
            // Text
            setText(item.toString());
            // Reset the graphic
            setGraphic(null);

            // Renderer may be null; skip the callback invocation in that case.
            if (renderer == null) return;

            // Give Aussom a chance to render with a renderer.
            try {
                AussomList args = new AussomList();
                // The renderer gets two arguments, in this order: the converted item value, then
                // the wrapped cell.
                args.add(converter.mapResultObject(this.env, item));
                // Pass our cell into the renderer so it can set the value.
                args.add(wrapCell());
                renderer.call(env, args);
            } catch (aussomException ex) {
                // Rethrown unchecked because updateItem cannot throw a checked exception; it
                // surfaces on the FX thread.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Constructs an aussom object for this object.
     *
     * @return AussomObject.
     * @throws aussomException If the wrapper object cannot be instantiated.
     */
    private AussomObject wrapCell() throws aussomException {
        // Creates a new wrapper on every render that points at this cell, so the renderer can call
        // the cell's setters.
        AussomObject ao = env.getEngine().instantiateObject("AussomJavaObject");
        AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
        ajo.setObj(this);
        ajo.setName(this.getClass().getName());
        return ao;
    }
}
