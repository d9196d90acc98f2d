package com.jalsalix.aussom.stdlib;

import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * A native function signature: return type, fixed argument types, and whether a variadic tail
 * follows the fixed arguments.
 */
public class PanamaFunctionType {
    private final PanamaSupport.TypeSpec returnType;
    private final List<PanamaSupport.TypeSpec> argTypes;
    private final boolean variadic;

    public PanamaFunctionType(PanamaSupport.TypeSpec returnType, List<PanamaSupport.TypeSpec> argTypes, boolean variadic) {
        this.returnType = returnType;
        // List.copyOf keeps an unmodifiable copy, so getArgTypes can return it without the
        // caller's list changing the signature. It also rejects null elements.
        this.argTypes = List.copyOf(argTypes);
        this.variadic = variadic;
    }

    /**
     * Build a signature from script type values (names or NativeStructLayout objects).
     */
    public static PanamaFunctionType parse(Linker linker, AussomType returnType, List<AussomType> argTypes, boolean variadic, String prefix) throws aussomException {
        PanamaSupport.TypeSpec ret = PanamaSupport.parseTypeSpec(linker, returnType, prefix);
        List<PanamaSupport.TypeSpec> args = new ArrayList<>();
        for (AussomType t : argTypes) {
            PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(linker, t, prefix);
            // void is accepted by parseTypeSpec as a return type, so it is turned away here for
            // arguments only.
            if (spec.kind == PanamaSupport.TypeSpec.Kind.VOID) {
                throw new aussomException(prefix + ": 'void' is not an argument type.");
            }
            args.add(spec);
        }
        return new PanamaFunctionType(ret, args, variadic);
    }

    public boolean isVariadic() {
        return variadic;
    }

    public int getFixedArgCount() {
        return argTypes.size();
    }

    public List<PanamaSupport.TypeSpec> getArgTypes() {
        return argTypes;
    }

    public PanamaSupport.TypeSpec getReturnType() {
        return returnType;
    }

    /**
     * Descriptor of the fixed arguments, for a downcall handle or an upcall stub.
     */
    public FunctionDescriptor toFunctionDescriptor() {
        // An empty tail gives the descriptor of the fixed arguments alone; upcall stubs and
        // non-variadic downcalls use this one.
        return toVariadicFunctionDescriptor(List.of());
    }

    /**
     * Descriptor of the fixed arguments followed by the (already promoted) tail types of one call.
     */
    public FunctionDescriptor toVariadicFunctionDescriptor(List<PanamaSupport.TypeSpec> tailTypes) {
        // Fixed arguments come first, then the tail, in the order C receives them.
        List<MemoryLayout> layouts = new ArrayList<>();
        for (PanamaSupport.TypeSpec spec : argTypes) {
            layouts.add(spec.layout);
        }
        for (PanamaSupport.TypeSpec spec : tailTypes) {
            layouts.add(spec.layout);
        }
        MemoryLayout[] arr = layouts.toArray(new MemoryLayout[0]);
        // FunctionDescriptor.of needs a return layout, and void has none, so ofVoid is used
        // instead.
        if (returnType.kind == PanamaSupport.TypeSpec.Kind.VOID) {
            return FunctionDescriptor.ofVoid(arr);
        }
        return FunctionDescriptor.of(returnType.layout, arr);
    }
}
