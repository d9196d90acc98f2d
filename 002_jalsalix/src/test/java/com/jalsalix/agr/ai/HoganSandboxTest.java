/*
 * Checks how a program's sandbox result becomes a LoopResult. Each program runs in a fresh Engine
 * through Sandbox.run with a limit of 2000, and LoopResult.from wraps the result with fixed prompt
 * settings. Only a clean run may execute; a blocked, unparsable or throwing program reports the
 * stage where it failed.
 */
package com.jalsalix.agr.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Engine;
import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.sandbox.SandboxResult;

import org.junit.jupiter.api.Test;

/** A Hogan program's check in the sandbox, and the sentence the chat shows for it. */
class HoganSandboxTest {

    private static LoopResult check(String program) {
        SandboxResult r = Sandbox.run(new Engine(), program, 2000);
        return LoopResult.from(r, program, "", HoganPrompts.Flavour.PLAIN, HoganPrompts.Destination.ENGINE, 0);
    }

    @Test
    void onlyAProgramThatRunsCleanUnderThePolicyMayExecute() {
        assertTrue(check("x = [1, 2];\nprint x;\n").mayExecute());

        // os.run is refused under the sandbox policy, so the failure is DENIED rather than a
        // runtime error.
        LoopResult denied = check("r = os.run(\"echo hi\", null);\n");
        assertEquals(SandboxResult.Stage.DENIED, denied.getFailedStage());
        assertTrue(denied.getCheckMessage().startsWith("This was blocked by the sandbox"));

        assertEquals(SandboxResult.Stage.PARSE, check("x = ;\n").getFailedStage());
        LoopResult thrown = check("throw \"boom\";\n");
        assertEquals(SandboxResult.Stage.RUNTIME, thrown.getFailedStage());
        assertTrue(thrown.getErrorText().contains("boom"));
    }
}
