// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/** The parameters of a function; each entry's getName() is the parameter name. */
public class astFunctDefArgsList extends astNode {
    private final List<astNode> args = new ArrayList<>();

    public List<astNode> getArgs() {
        return args;
    }
}
