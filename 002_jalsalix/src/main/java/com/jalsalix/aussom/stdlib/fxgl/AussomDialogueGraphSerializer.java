package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.cutscene.dialogue.DialogueGraph;
import com.almasb.fxgl.cutscene.dialogue.DialogueGraphSerializer;
import com.almasb.fxgl.cutscene.dialogue.SerializableGraph;

/**
 * Static stub for {@link DialogueGraphSerializer#INSTANCE}.
 */
public class AussomDialogueGraphSerializer {
    /**
     * Only static delegating methods; never instantiated.
     */
    private AussomDialogueGraphSerializer() {}

    /**
     * Delegates to {@link DialogueGraphSerializer#toSerializable(DialogueGraph)}.
     *
     * @param graph Graph to serialize.
     * @return Serializable form of the graph.
     */
    public static SerializableGraph toSerializable(DialogueGraph graph) {
        return DialogueGraphSerializer.INSTANCE.toSerializable(graph);
    }

    /**
     * Delegates to {@link DialogueGraphSerializer#fromSerializable(SerializableGraph)}.
     *
     * @param graph Serializable graph to reconstruct.
     * @return Live {@link DialogueGraph}.
     */
    public static DialogueGraph fromSerializable(SerializableGraph graph) {
        return DialogueGraphSerializer.INSTANCE.fromSerializable(graph);
    }
}
