/*
 * Calls C library functions through the script-facing native wrappers. type builds a
 * PanamaFunctionType from type-name strings. libc looks the symbol up in the linker's default
 * lookup and wraps it as a fixed or variadic function. call passes the script values as a single
 * list argument. Tests that need native memory take it from a confined arena and close that arena
 * at the end. The cases cover scalar and string conversion, null results, variadic promotion,
 * callback comparators and their failures, structs returned by value, union sizing, handle
 * ownership and argument checks.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import org.junit.jupiter.api.Test;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;

import static com.jalsalix.aussom.stdlib.NativeTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Calls into libc through NativeFunction, as a host does: the symbol is looked up with the
 * Linker and wrapped with PanamaNativeFunction.wrap / wrapVariadic.
 */
class PanamaNativeFunctionTest {
    /**
     * The host platform's linker, shared by every test for symbol lookup, function descriptors and
     * downcall handles.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    private final Environment env = NativeTestHost.env();

    private PanamaFunctionType type(String ret, boolean variadic, String... args) throws aussomException {
        List<AussomType> argTypes = new ArrayList<>();
        for (String a : args) {
            argTypes.add(new AussomString(a));
        }
        // Return and argument types are given as script strings, the same way a script would name
        // them.
        return PanamaFunctionType.parse(LINKER, new AussomString(ret), argTypes, variadic, "test");
    }

    private PanamaNativeFunction libc(String symbol, PanamaFunctionType type) throws aussomException {
        // orElseThrow makes a symbol that is missing from the default lookup fail the test at once
        // with NoSuchElementException.
        MemorySegment sym = LINKER.defaultLookup().find(symbol).orElseThrow();
        // Variadic functions are handed the raw symbol and the linker rather than a prebuilt
        // handle. A variadic downcall's shape depends on the tail arguments of each call.
        if (type.isVariadic()) {
            return ext(PanamaNativeFunction.wrapVariadic(env, symbol, type, LINKER, sym));
        }
        return ext(PanamaNativeFunction.wrap(env, symbol, type, LINKER.downcallHandle(sym, type.toFunctionDescriptor())));
    }

    private AussomType call(PanamaNativeFunction fn, AussomType... args) throws aussomException {
        // All arguments are packed into one list, placed inside the outer argument list; this is
        // the shape fn.call reads.
        return fn.call(env, args(list(args)));
    }

    private PanamaNativeArena arena() throws aussomException {
        // Only the thread that creates a confined arena may use or close it, which suits these
        // single-threaded tests.
        return ext(PanamaNativeArena.wrap(env, Arena.ofConfined(), true));
    }

    @Test
    void strlenCountsTheUtf8Bytes() throws Exception {
        PanamaNativeFunction strlen = libc("strlen", type("size_t", false, "cstring"));
        // "héllo" has five characters, but é takes two bytes in UTF-8, so strlen answers 6. This
        // shows the cstring conversion encodes as UTF-8.
        assertEquals(6, ((AussomInt) call(strlen, str("héllo"))).getValue());
        assertEquals("strlen", ((AussomString) strlen.symbol(env, args())).getValue());
    }

    @Test
    void aNullCStringResultIsNull() throws Exception {
        // getenv of a variable expected to be unset returns a C NULL. That comes back as
        // AussomNull, not as an empty string.
        assertInstanceOf(AussomNull.class, call(libc("getenv", type("cstring", false, "cstring")), str("AUSSOM_UNSET_VAR")));
    }

    @Test
    void absAndLabsTakeAndReturnScalars() throws Exception {
        assertEquals(5, ((AussomInt) call(libc("abs", type("int", false, "int")), num(-5))).getValue());
        // Five billion is outside the int range. The result checks that a long is carried at full
        // width on platforms where C long is 64-bit.
        assertEquals(5_000_000_000L, ((AussomInt) call(libc("labs", type("long", false, "long")), num(-5_000_000_000L))).getValue());
    }

    @Test
    void variadicSnprintfWritesIntoANativeOut() throws Exception {
        PanamaNativeArena arena = arena();
        // A 32-byte out buffer from the arena. The size passed to snprintf below is also 32, so
        // the call stays inside the segment.
        AussomType out = PanamaNativeOut.wrap(env, arena.getArena().allocate(32), 32, arena, null);
        PanamaNativeFunction snprintf = libc("snprintf", type("int", true, "pointer", "size_t", "cstring"));
        // float and char tail arguments are promoted to double and int, as C requires.
        AussomType n = call(snprintf, out, num(32), str("%s=%d %.1f%c"),
                list(str("cstring"), str("x")), list(str("int"), num(42)),
                list(str("float"), new AussomDouble(2.5)), list(str("char"), num('!')));
        // snprintf returns the number of characters written, not counting the terminator: "x=42
        // 2.5!" is 9.
        assertEquals(9, ((AussomInt) n).getValue());
        PanamaNativeBuffer buffer = ext(((PanamaNativeOut) ext(out)).buffer(env, args()));
        assertEquals("x=42 2.5!", ((AussomString) buffer.getString(env, args())).getValue());
        arena.close(env, args());
    }

    @Test
    void qsortCallsANativeCallbackComparator() throws Exception {
        PanamaNativeArena arena = arena();
        // Five 4-byte ints make 20 bytes, which is why qsort below is given count 5 and element
        // size 4.
        MemorySegment ints = arena.getArena().allocateFrom(ValueLayout.JAVA_INT, 5, 3, 9, 1, 7);
        AussomType array = PanamaNativeBuffer.wrap(env, ints, ints.byteSize(), arena, false);
        // The comparator gets its int* arguments as NativeBuffers and reads them.
        AussomCallback compare = callback(a -> num(Long.compare(intAt(a.get(0)), intAt(a.get(1)))));
        // The callback type int(int*, int*) matches qsort's comparator, and the arena is passed
        // along with it.
        AussomType cb = PanamaNativeCallback.wrap(env, type("int", false, "int*", "int*"), compare, arena);
        call(libc("qsort", type("void", false, "pointer", "size_t", "size_t", "pointer")), array, num(5), num(4), cb);
        // Reads the original segment back, showing that qsort sorted the native memory itself.
        assertArrayEquals(new int[] { 1, 3, 5, 7, 9 }, ints.toArray(ValueLayout.JAVA_INT));
        arena.close(env, args());
    }

    private long intAt(AussomType buffer) {
        try {
            // Reads the buffer's value as type "int". The checked script exception is rethrown
            // unchecked because the comparator lambda cannot throw it.
            return ((AussomInt) ((PanamaNativeBuffer) ext(buffer)).get(env, args(str("int")))).getValue();
        } catch (aussomException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aThrowingCallbackIsReportedAfterTheCall() throws Exception {
        PanamaNativeArena arena = arena();
        MemorySegment ints = arena.getArena().allocateFrom(ValueLayout.JAVA_INT, 2, 1);
        AussomType array = PanamaNativeBuffer.wrap(env, ints, ints.byteSize(), arena, false);
        // This comparator throws during the upcall. The asserts below show that the failure
        // surfaces as an aussomException from the qsort call, with the Java exception as its
        // cause.
        AussomType cb = PanamaNativeCallback.wrap(env, type("int", false, "pointer", "pointer"),
                callback(a -> { throw new IllegalStateException("comparator failed"); }), arena);
        PanamaNativeFunction qsort = libc("qsort", type("void", false, "pointer", "size_t", "size_t", "pointer"));
        // With two elements qsort must compare at least once, so the throwing comparator is
        // certain to run.
        aussomException e = assertThrows(aussomException.class, () -> call(qsort, array, num(2), num(4), cb));
        assertTrue(e.getMessage().endsWith("Native callback invocation failed. comparator failed"), e.getMessage());
        assertInstanceOf(IllegalStateException.class, e.getCause());
        // A script error value returned by the callback is reported the same way.
        AussomType scriptError = PanamaNativeCallback.wrap(env, type("int", false, "pointer", "pointer"),
                callback(a -> new AussomException("bad compare")), arena);
        e = assertThrows(aussomException.class, () -> call(qsort, array, num(2), num(4), scriptError));
        assertTrue(e.getMessage().endsWith("bad compare"), e.getMessage());
        arena.close(env, args());
    }

    @Test
    void divReturnsAStructByValue() throws Exception {
        AussomType divT = PanamaNativeStructLayout.define(env, LINKER, "div_t",
                list(list(str("quot"), str("int")), list(str("rem"), str("int"))), false, "test");
        // The struct layout itself serves as the return type, so div returns div_t by value.
        PanamaFunctionType type = PanamaFunctionType.parse(LINKER, divT, List.of(str("int"), str("int")), false, "test");
        // 17 divided by 5 gives quotient 3 and remainder 2. Fields are read through get with the
        // field name.
        PanamaNativeStruct result = ext(call(libc("div", type), num(17), num(5)));
        assertEquals(3, ((AussomInt) result.get(env, args(str("quot")))).getValue());
        assertEquals(2, ((AussomInt) result.get(env, args(str("rem")))).getValue());
        // An unknown field name raises a script error rather than answering null.
        assertThrows(aussomException.class, () -> result.get(env, args(str("nope"))));
        // As in C, a union's size is rounded up to its alignment: 3 bytes beside an int16 take 4.
        AussomType three = PanamaNativeStructLayout.define(env, LINKER, "three",
                list(list(str("a"), str("int8")), list(str("b"), str("int8")), list(str("c"), str("int8"))), false, "test");
        // The true flag makes u a union. three has byte alignment and int16 has alignment 2, so
        // the union is aligned to 2.
        AussomType u = PanamaNativeStructLayout.define(env, LINKER, "u", list(list(str("s"), str("int16")), list(str("t"), three)), true, "test");
        assertEquals(4, ((PanamaNativeStructLayout) ext(u)).getLayout().byteSize());
    }

    @Test
    void nativeHandleOwnershipAndNull() throws Exception {
        PanamaNativeFunction strdup = libc("strdup", type("pointer", false, "cstring"));
        // strdup's pointer result comes back as a NativeBuffer; its segment is the heap copy of
        // "abc".
        MemorySegment copy = ((PanamaNativeBuffer) ext(call(strdup, str("abc")))).getSegment();
        // Owned with free kind "free": the cleaner g_free()s the copy once the handle is unreachable.
        PanamaNativeHandle owned = ext(PanamaNativeHandle.wrap(env, copy, "char*", "owned", false, "free"));
        assertTrue(((AussomBool) owned.isOwned(env, args())).getValue());
        assertFalse(((AussomBool) owned.isBorrowed(env, args())).getValue());
        assertFalse(((AussomBool) owned.isNull(env, args())).getValue());
        // A second, borrowed handle over the same segment. It answers equals true against a
        // separate plain wrap, so equality does not depend on ownership.
        PanamaNativeHandle borrowed = ext(PanamaNativeHandle.wrap(env, copy, "char*", "borrowed", true));
        assertTrue(((AussomBool) borrowed.equals(env, args(wrapOf(owned)))).getValue());
        // Both the segment and the type name are null; the asserts below show the defaults used in
        // their place.
        PanamaNativeHandle nul = ext(PanamaNativeHandle.wrap(env, null, null));
        assertTrue(((AussomBool) nul.isNull(env, args())).getValue());
        assertTrue(((AussomBool) nul.equals(env, args(new AussomNull()))).getValue());
        assertEquals("pointer", ((AussomString) nul.typeName(env, args())).getValue());
        assertInstanceOf(AussomNull.class, nul.ownership(env, args()));
    }

    private AussomType wrapOf(PanamaNativeHandle h) throws aussomException {
        // Wraps the same segment and type name without any ownership arguments, so there is a
        // plain handle to compare against.
        return PanamaNativeHandle.wrap(env, h.getSegment(), h.getTypeName());
    }

    @Test
    void argumentCountAndVariadicPairsAreChecked() throws Exception {
        PanamaNativeFunction abs = libc("abs", type("int", false, "int"));
        // abs takes one argument. A second one is rejected before any native call, with the exact
        // message checked below.
        aussomException e = assertThrows(aussomException.class, () -> call(abs, num(1), num(2)));
        assertEquals("NativeFunction.call(): Expected 1 argument but found 2.", e.getMessage());
        PanamaNativeArena arena = arena();
        AussomType out = PanamaNativeOut.wrap(env, arena.getArena().allocate(8), 8, arena, null);
        PanamaNativeFunction snprintf = libc("snprintf", type("int", true, "pointer", "size_t", "cstring"));
        // Each variadic tail argument must be a [type, value] list, as in the snprintf test. A
        // bare num(1) is rejected, and tail arguments are counted from 1.
        e = assertThrows(aussomException.class, () -> call(snprintf, out, num(8), str("%d"), num(1)));
        assertEquals("NativeFunction.call(): Variadic argument 1 must be a [type, value] list.", e.getMessage());
        arena.close(env, args());
    }
}
