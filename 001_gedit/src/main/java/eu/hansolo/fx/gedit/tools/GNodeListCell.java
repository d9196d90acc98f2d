/*
 * Check-box list cell for path nodes. The given callback supplies each node's selected state and
 * is passed both to the superclass constructor and to setSelectedStateCallback.
 */
package eu.hansolo.fx.gedit.tools;

import eu.hansolo.fx.gedit.geometry.Path;
import eu.hansolo.fx.gedit.tree.GNode;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.util.Callback;

public class GNodeListCell extends CheckBoxListCell<GNode<Path>> {

    public GNodeListCell(final Callback<GNode<Path>, ObservableValue<Boolean>> SELECTED_PROPERTY) {
        super(SELECTED_PROPERTY);
        super.setSelectedStateCallback(SELECTED_PROPERTY);
    }
}
