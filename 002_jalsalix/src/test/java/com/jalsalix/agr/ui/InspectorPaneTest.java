/*
 * Drives an InspectorModel over a live script environment, first through an InspectorPane tree on
 * the FX thread, then directly on the test thread. The script binds a list, a map and an extern
 * object. The host then puts the map into the list and the list into the object, so the tree has
 * to mark the loop instead of expanding it forever. The pane part runs inside Platform.runLater
 * and reports back through a CompletableFuture, because JavaFX nodes must be built on the FX
 * thread. The model part checks deletes of members, list items and roots, and checks that the
 * engine's extern class is listed only with stdlib and cannot be deleted.
 */
package com.jalsalix.agr.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.jalsalix.agr.session.InspectorModel;
import com.jalsalix.agr.session.InspectorModel.Entry;
import com.jalsalix.agr.session.InspectorModel.Slot;
import com.jalsalix.aussom.stdlib.AussomJavaObject;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import org.junit.jupiter.api.Test;

class InspectorPaneTest {

    @Test
    void showsScopeMarksCyclesDeletesAndListsClasses() throws Exception {
        // A script binds a list, a map and an object; the host then links them into a cycle.
        Engine eng = new Engine();
        // The script's last line refers to this class by name, so it is registered before the
        // script is evaluated.
        eng.addExternClass("AussomJavaObject", AussomJavaObject.class);
        eng.evalParsedScript(eng.parseScriptLine(
                "xs = [1, \"a\"];\nm = {\"k\": xs};\no = AussomJavaObject;\n", 1));
        Environment env = eng.getScriptEnvironment();
        AussomList xs = (AussomList) env.getLocals().get("xs");
        AussomMap m = (AussomMap) env.getLocals().get("m");
        AussomObject o = (AussomObject) env.getLocals().get("o");
        // m already holds xs under key k, so adding m to xs closes the loop xs to m to xs, and xs
        // now has three items.
        xs.add(m);
        o.addMember("name", new AussomString("p"));
        o.addMember("xs", xs);
        InspectorModel model = new InspectorModel(eng, env);

        KeyBindingsDialogTest.startFx();
        CompletableFuture<List<String>> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                InspectorPane pane = new InspectorPane();
                pane.setModel(model);
                // Roots come out as m, o, xs, so index 2 is xs, and its third child is the map the
                // host added.
                TreeItem<Entry> xsItem = pane.getTreeRootForTest().getChildren().get(2);
                TreeItem<Entry> mItem = xsItem.getChildren().get(2);
                shown.complete(List.of(
                        String.join(",", pane.getTreeRootForTest().getChildren().stream().map(t -> t.getValue().getText()).toList()),
                        String.join(",", xsItem.getChildren().stream().map(t -> t.getValue().getLabel()).toList()),
                        mItem.getChildren().get(0).getValue().getSlot().name(),
                        String.valueOf(mItem.getChildren().get(0).isLeaf())));
            } catch (Throwable t) {
                shown.completeExceptionally(t);
            }
        });
        // Root texts show the kind and size: m has one key and xs three items. The map's only
        // child is xs again, reported as a CYCLE leaf instead of being expanded.
        assertEquals(List.of("m = map (1),o = AussomJavaObject,xs = list (3)", "[0],[1],[2]", "CYCLE", "true"),
                shown.get(20, TimeUnit.SECONDS));

        List<Entry> members = list(model.childrenOf(o, List.of(o)));
        assertEquals(Slot.MEMBER, members.get(0).getSlot());
        // Deleting a member leaves the key in place with a null value rather than removing it, as
        // the next assertion checks.
        assertTrue(model.delete(members.get(0)));
        assertTrue(o.getMembers().get("name").isNull());

        Entry first = list(model.childrenOf(xs, List.of(xs))).get(0);
        assertTrue(model.delete(first));
        assertEquals(2, xs.getValue().size());
        assertFalse(model.delete(first));   // already gone
        // Roots are m, o, xs in that order, so deleting index 0 takes m out of the scope and
        // leaves o and xs.
        assertTrue(model.delete(model.roots().get(0)));
        assertEquals(List.of("o", "xs"), model.roots().stream().map(Entry::getLabel).toList());

        // The extern class is the engine's own: listed only with stdlib, and not deletable.
        assertTrue(model.classes(false, "").isEmpty());
        InspectorModel.ClassRow row = model.classes(true, "javaobj").get(0);
        assertEquals("AussomJavaObject", row.getName());
        assertFalse(row.isDeletable());
        // A class that is not deletable yields an empty delete plan.
        assertTrue(model.planDelete("AussomJavaObject").isEmpty());
    }

    /**
     * Copies any Iterable into a list so its entries can be picked by index.
     */
    private static List<Entry> list(Iterable<Entry> it) {
        List<Entry> out = new java.util.ArrayList<>();
        it.forEach(out::add);
        return out;
    }
}
