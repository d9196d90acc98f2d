/*
 * Exercises AussomGLib's script-facing methods directly against the system GLib, GObject and GIO
 * libraries, passing script values built with the NativeTestHost helpers. Native callbacks are
 * upcall stubs that live in a shared arena wrapped as a script value. When a test needs to call
 * GLib itself, raw functions are bound through the platform linker. Tests release what they
 * create: variants with variantUnref, objects with unrefOwned, and sources with sourceRemove.
 * Error paths are checked by the exact text of the thrown aussomException.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import org.junit.jupiter.api.Test;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.util.ArrayList;
import java.util.List;

import static com.jalsalix.aussom.stdlib.NativeTestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The glib module against the system's libglib-2.0 / libgobject-2.0 / libgio-2.0.
 */
class AussomGLibTest {
    /**
     * The platform's native linker, used both to parse function types and to make downcall
     * handles.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * JUnit creates a new instance for each test method, so each test gets its own Environment and
     * AussomGLib.
     */
    private final Environment env = NativeTestHost.env();
    private final AussomGLib glib = new AussomGLib();

    private AussomType nativeArena() throws aussomException {
        // A shared arena, usable from any thread, wrapped as a script value; callback stubs
        // allocated in it live as long as it does.
        return PanamaNativeArena.wrap(env, Arena.ofShared(), true);
    }

    /**
     * Builds the callback signature from type names, then wraps the Java function as an upcall
     * tied to the given arena.
     */
    private AussomType nativeCallback(AussomType arena, String ret, List<String> argTypes, java.util.function.Function<List<AussomType>, AussomType> fn) throws aussomException {
        List<AussomType> types = new ArrayList<>();
        argTypes.forEach(t -> types.add(str(t)));
        return PanamaNativeCallback.wrap(env, PanamaFunctionType.parse(LINKER, str(ret), types, false, "test"), callback(fn), ext(arena));
    }

    /** A GLib function wrapped as a NativeFunction, as a host would. */
    private PanamaNativeFunction glibFunction(String symbol, String ret, String... args) throws aussomException {
        List<AussomType> types = new ArrayList<>();
        for (String a : args) {
            types.add(str(a));
        }
        PanamaFunctionType type = PanamaFunctionType.parse(LINKER, str(ret), types, false, "test");
        // The global arena keeps the library loaded for the JVM's lifetime, and orElseThrow fails
        // the test if the symbol is missing.
        SymbolLookup lib = SymbolLookup.libraryLookup("libglib-2.0.so.0", Arena.global());
        return ext(PanamaNativeFunction.wrap(env, symbol, type, LINKER.downcallHandle(lib.find(symbol).orElseThrow(), type.toFunctionDescriptor())));
    }

    private static long intOf(AussomType v) {
        // Each reader casts to the expected script type; a wrong type fails the test with
        // ClassCastException.
        return ((AussomInt) v).getValue();
    }

    private static String strOf(AussomType v) {
        return ((AussomString) v).getValue();
    }

    private static boolean boolOf(AussomType v) {
        return ((AussomBool) v).getValue();
    }

    @Test
    void variantsAreBuiltParsedAndReadBack() throws Exception {
        // An int32, a string and a string array make up the tuple, so its type string is (isas).
        AussomType i = glib.variantNewInt32(env, args(num(42)));
        AussomType s = glib.variantNewString(env, args(str("hi")));
        AussomType strv = glib.variantNewStringArray(env, args(list(str("a"), str("b"))));
        AussomType tuple = glib.variantNewTuple(env, args(list(i, s, strv)));
        assertEquals("(isas)", strOf(glib.variantGetType(env, args(tuple))));
        assertEquals(3, intOf(glib.variantNChildren(env, args(tuple))));
        // Children are numbered from 0, so index 1 is the string.
        AussomType child = glib.variantGetChildValue(env, args(tuple, num(1)));
        assertEquals("hi", strOf(glib.variantGetString(env, args(child))));
        // A null type lets variantParse infer the type from the text; the first child of (7, 'x')
        // reads back as an int32.
        AussomType parsed = glib.variantParse(env, args(new AussomNull(), str("(7, 'x')")));
        assertEquals(7, intOf(glib.variantGetInt32(env, args(glib.variantGetChildValue(env, args(parsed, num(0)))))));
        // Under type i the quoted text cannot parse, and the failure carries the method prefix.
        aussomException e = assertThrows(aussomException.class, () -> glib.variantParse(env, args(str("i"), str("'text'"))));
        assertTrue(e.getMessage().startsWith("glib.variantParse(): "), e.getMessage());
        // Reading a variant as the wrong type is refused, naming both type strings.
        e = assertThrows(aussomException.class, () -> glib.variantGetInt32(env, args(s)));
        assertEquals("glib.variantGetInt32(): GVariant is of type 's', not 'i'.", e.getMessage());
        // ref followed by unref leaves the count unchanged; then every variant made above,
        // including the child and the parsed one, is released once.
        glib.variantUnref(env, args(glib.variantRef(env, args(i))));
        for (AussomType v : List.of(child, tuple, i, s, strv, parsed)) {
            glib.variantUnref(env, args(v));
        }
    }

    @Test
    void fileRoundTripsItsPath() throws Exception {
        // A GFile only names a path, so the path need not exist.
        AussomType file = glib.fileNewForPath(env, args(str("/tmp/aussom/a.txt")));
        assertEquals("/tmp/aussom/a.txt", strOf(glib.filePath(env, args(file))));
        // Both path getters return the same text; a local path's runtime type is GLocalFile.
        assertEquals("/tmp/aussom/a.txt", strOf(glib.fileOwnedPath(env, args(file))));
        assertEquals("GLocalFile", strOf(glib.typeName(env, args(file))));
        glib.unrefOwned(env, args(file));
    }

    @Test
    void cancellableRunsItsCancelledHandler() throws Exception {
        AussomType arena = nativeArena();
        // A one-element array lets the lambda count its calls.
        int[] calls = { 0 };
        // A GObject signal handler receives the instance and the user data, hence two pointers.
        AussomType handler = nativeCallback(arena, "void", List.of("pointer", "pointer"), a -> {
            calls[0]++;
            return new AussomNull();
        });
        AussomType cancellable = glib.cancellableNew(env, args());
        long id = intOf(glib.signalConnect(env, args(cancellable, str("cancelled"), handler)));
        assertFalse(boolOf(glib.cancellableIsCancelled(env, args(cancellable))));
        // The handler runs during cancellableCancel, so it has run exactly once by the time the
        // call returns.
        glib.cancellableCancel(env, args(cancellable));
        assertTrue(boolOf(glib.cancellableIsCancelled(env, args(cancellable))));
        assertEquals(1, calls[0]);
        glib.signalDisconnect(env, args(cancellable, num(id)));
        // An unknown signal name is refused, naming both the signal and the type.
        aussomException e = assertThrows(aussomException.class, () -> glib.signalConnect(env, args(cancellable, str("no-such"), handler)));
        assertEquals("glib.signalConnect(): Cannot connect to signal 'no-such' of type 'GCancellable'.", e.getMessage());
        glib.unrefOwned(env, args(cancellable));
    }

    @Test
    void propertiesAreReadWrittenAndBound() throws Exception {
        AussomMap props = new AussomMap();
        // Each property maps to a [type, value] pair; both actions get the name save.
        props.put("name", list(str("string"), str("save")));
        AussomType a = glib.objectNewWithProperties(env, args(str("GSimpleAction"), props));
        AussomType b = glib.objectNewWithProperties(env, args(str("GSimpleAction"), props));
        assertEquals("save", strOf(glib.getProperty(env, args(a, str("name"), str("string")))));
        // Binding a's enabled to b's lets the later set on a reach b.
        glib.bindProperty(env, args(a, str("enabled"), b, str("enabled")));
        glib.setProperty(env, args(a, str("enabled"), new AussomBool(false), str("bool")));
        // The default type "pointer" reads the property as its own type.
        assertFalse(boolOf(glib.getProperty(env, args(b, str("enabled")))));
        aussomException e = assertThrows(aussomException.class, () -> glib.getProperty(env, args(a, str("nope"))));
        assertEquals("glib.getProperty(): Unknown property 'nope' on type 'GSimpleAction'.", e.getMessage());
        glib.unrefOwned(env, args(b));
        glib.unrefOwned(env, args(a));
    }

    @Test
    void timeoutAndIdleSourcesRunOnIterate() throws Exception {
        AussomType arena = nativeArena();
        int[] runs = { 0, 0 };
        AussomType once = nativeCallback(arena, "int", List.of("pointer"), a -> {
            runs[0]++;
            return new AussomBool(false);
        });
        AussomType again = nativeCallback(arena, "int", List.of("pointer"), a -> {
            runs[1]++;
            return new AussomBool(true);
        });
        // The one-shot callback returns false, so its timeout runs once; the idle callback returns
        // true and keeps running until it is removed.
        AussomType timeoutId = glib.timeoutAdd(env, args(num(1), once));
        AussomType idleId = glib.idleAdd(env, args(again));
        // Each source holds its callback until it is removed, so two are retained.
        assertEquals(2, intOf(glib.retainedSourceCount(env, args())));
        long end = System.currentTimeMillis() + 5000;
        // Iterates in blocking mode until the timeout has fired and the idle has run at least
        // three times, giving up after five seconds.
        while ((runs[0] == 0 || runs[1] < 3) && System.currentTimeMillis() < end) {
            glib.iterate(env, args(new AussomBool(true)));
        }
        assertEquals(1, runs[0]);
        assertTrue(runs[1] >= 3);
        // The idle source is still attached, so removing it returns true.
        assertTrue(boolOf(glib.sourceRemove(env, args(idleId))));
        // The one-shot timeout removed itself; removing it again only releases its callback.
        assertFalse(boolOf(glib.sourceRemove(env, args(timeoutId))));
        // After both removals, no callback is retained.
        assertEquals(0, intOf(glib.retainedSourceCount(env, args())));
    }

    @Test
    void gerrorIsThrownAndCleared() throws Exception {
        AussomType arena = nativeArena();
        AussomType error = glib.errorNew(env, args(str("my-domain"), num(7), str("bad thing")));
        // gerror allocates a GError* slot in the arena for a function to fill.
        AussomType slot = glib.gerror(env, args(arena));
        // g_propagate_error moves the error into the slot, as a failing GLib call would.
        glibFunction("g_propagate_error", "void", "pointer", "pointer").call(env, args(list(slot, error)));
        // A filled slot becomes an exception formatted as "prefix: message [domain=...,
        // code=...]".
        aussomException e = assertThrows(aussomException.class, () -> glib.throwIfGError(env, args(slot, str("load"))));
        assertEquals("load: bad thing [domain=my-domain, code=7]", e.getMessage());
        // The throw cleared the slot, so a second check without a prefix returns null.
        assertInstanceOf(AussomNull.class, glib.throwIfGError(env, args(slot)));
    }

    @Test
    void hashTableAndListAreRead() throws Exception {
        // A hash table keyed by C strings, built from GLib's own string hash and equality
        // functions, which are found by symbol.
        AussomType table = glibFunction("g_hash_table_new", "pointer", "pointer", "pointer").call(env, args(list(
                PanamaNativeHandle.wrap(env, SymbolLookup.libraryLookup("libglib-2.0.so.0", Arena.global()).find("g_str_hash").orElseThrow(), "GHashFunc"),
                PanamaNativeHandle.wrap(env, SymbolLookup.libraryLookup("libglib-2.0.so.0", Arena.global()).find("g_str_equal").orElseThrow(), "GEqualFunc"))));
        PanamaNativeFunction insert = glibFunction("g_hash_table_insert", "int", "pointer", "pointer", "pointer");
        // strdup copies into GLib-allocated memory, so the table holds native strings.
        AussomType key = glib.strdup(env, args(str("one")));
        AussomType value = glib.strdup(env, args(str("uno")));
        insert.call(env, args(list(table, key, value)));
        insert.call(env, args(list(table, glib.strdup(env, args(str("two"))), glib.strdup(env, args(str("dos"))))));
        assertEquals(2, intOf(glib.hashTableSize(env, args(table))));
        // Looking up the same key pointer returns a handle that equals the stored value pointer.
        PanamaNativeHandle found = ext(glib.hashTableLookup(env, args(table, key, str("gchar*"))));
        assertTrue(boolOf(found.equals(env, args(value))));
        assertEquals(2, ((AussomList) glib.hashTableKeys(env, args(table))).size());
        // listFromHandles builds a GList of the two pointers; listNth counts from 0, so index 1 is
        // value.
        AussomType glist = glib.listFromHandles(env, args(list(key, value)));
        assertEquals(2, intOf(glib.listLength(env, args(glist))));
        assertTrue(boolOf(((PanamaNativeHandle) ext(glib.listNth(env, args(glist, num(1))))).equals(env, args(value))));
        glib.listFree(env, args(glist));
        glib.hashTableUnref(env, args(table));
    }

    @Test
    void utf8StrlenCountsCharacters() throws Exception {
        // é takes two bytes in UTF-8, so héllo has six bytes but five characters; with a limit of
        // 2 bytes, h fills byte 0 and é (bytes 1 and 2) is cut, which leaves a count of 1.
        assertEquals(5, intOf(glib.utf8Strlen(env, args(str("héllo")))));
        // A byte limit inside the string counts only the characters that end before it.
        assertEquals(1, intOf(glib.utf8Strlen(env, args(str("héllo"), num(2)))));
    }
}
