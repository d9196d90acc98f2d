/*
 * Static helpers that build the parts of an FXGL serializable dialogue graph by passing their
 * arguments straight to the matching constructors. Scripts use them to assemble options, edges,
 * points, text nodes and function nodes, then combine them into a graph with newGraph. Nothing is
 * validated or copied here.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.cutscene.dialogue.DialogueNodeType;
import com.almasb.fxgl.cutscene.dialogue.SerializableEdge;
import com.almasb.fxgl.cutscene.dialogue.SerializableFunctionNode;
import com.almasb.fxgl.cutscene.dialogue.SerializableGraph;
import com.almasb.fxgl.cutscene.dialogue.SerializableOption;
import com.almasb.fxgl.cutscene.dialogue.SerializablePoint2D;
import com.almasb.fxgl.cutscene.dialogue.SerializableTextNode;

import java.util.List;
import java.util.Map;

/**
 * Thin factory around the serializable dialogue graph types.
 */
public class AussomSerializableDialogueFactory {

    /**
     * The constructor is private because the class only offers static methods and is never
     * instantiated.
     */
    private AussomSerializableDialogueFactory() {}

    /**
     * Build a SerializableOption.  {@code condition} is a dialogue
     * condition string.
     */
    public static SerializableOption newOption(int id, String text, String condition) {
        return new SerializableOption(id, text, condition);
    }

    public static SerializableEdge newEdge(int sourceID, int optionID, int targetID) {
        // The IDs are passed in this order: source node, then option, then target node.
        return new SerializableEdge(sourceID, optionID, targetID);
    }

    public static SerializablePoint2D newPoint(double x, double y) {
        return new SerializablePoint2D(x, y);
    }

    public static SerializableTextNode newTextNode(DialogueNodeType type, String text, List<SerializableOption> options) {
        // The options list is passed on exactly as given.
        return new SerializableTextNode(type, text, options);
    }

    public static SerializableFunctionNode newFunctionNode(DialogueNodeType type, String text, int numTimes) {
        return new SerializableFunctionNode(type, text, numTimes);
    }

    /**
     * Build a full dialogue graph.  textNodes/functionNodes are keyed
     * by node ID.
     */
    public static SerializableGraph newGraph(int uniqueID, int startNodeID,
                                             Map<Integer, SerializableTextNode> textNodes,
                                             Map<Integer, SerializableFunctionNode> functionNodes,
                                             List<SerializableEdge> edges) {
        // The start node ID and the IDs in the edges are not checked here against the keys of the
        // node maps.
        return new SerializableGraph(uniqueID, startNodeID, textNodes, functionNodes, edges);
    }
}
