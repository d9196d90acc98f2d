/*
 * Exposes GLib, GObject and GIO operations to Aussom scripts through public methods that each take
 * the interpreter Environment and a positional argument list and return an Aussom value. Each
 * method checks and unpacks its arguments, turning handle objects into MemorySegments through
 * GLibSupport and PanamaSupport, hands the native work to GLibSupport, and wraps results as
 * PanamaNativeHandle, GLibNativeValue or plain Aussom scalars. Failures surface as
 * aussomException, with messages that start with the script-facing name such as "glib.ref()".
 * Timeout and idle callbacks are recorded by source id through GLibSupport until sourceRemove
 * releases them, and short-lived confined arenas hold temporary native strings and arrays for the
 * length of a single call. gerror creates the out-slot that throwIfGError later reads and clears.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GLib native bridge class.
 */
public class AussomGLib {

    /**
     * Allocates a pointer-sized out-slot from the arena passed as the first argument, so the slot
     * lives exactly as long as that arena and becomes unusable once the arena is closed.
     */
    public AussomType gerror(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeArena arena = PanamaSupport.expectArena(args.get(0), "glib.gerror()");
        // Checks the arena before allocating, so a closed arena is reported under this method's
        // prefix.
        arena.ensureOpen("glib.gerror()");

        MemorySegment segment = arena.getArena().allocate(ValueLayout.ADDRESS);
        // GLib expects a GError out-parameter to start as NULL; a leftover non-NULL value would be
        // read as an error that was already set.
        segment.set(ValueLayout.ADDRESS, 0L, MemorySegment.NULL);
        return GLibNativeGErrorOut.wrap(env, segment, arena);
    }

    /**
     * Takes a new reference and wraps the pointer that refObject returns as a fresh handle; the
     * type name defaults to "GObject*" when argument 1 is absent.
     */
    public AussomType ref(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment segment = GLibSupport.requireHandleSegment(args.get(0), "glib.ref()");
        String typeName = PanamaSupport.optionalStringArg(args, 1, "GObject*", "glib.ref()");
        MemorySegment retained = GLibSupport.refObject(segment, "glib.ref()");
        // The new handle is wrapped without an ownership flag, unlike the "owned" handles that the
        // constructors further down produce.
        return PanamaNativeHandle.wrap(env, retained, typeName);
    }

    /**
     * Copies a script string into natively allocated memory; a missing or null argument returns
     * Aussom null and makes no native call.
     */
    public AussomType strdup(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (args.isEmpty() || args.get(0) instanceof AussomNull) {
            return new AussomNull();
        }

        String text = ((AussomString) args.get(0)).getValue();
        MemorySegment copy = GLibSupport.strdup(text, "glib.strdup()");
        // The copy is typed "gchar*" and is not marked owned, so the script has to release it
        // itself, for example with free.
        return PanamaNativeHandle.wrap(env, copy, "gchar*");
    }

    /**
     * Builds a GError from an optional domain (default "aussom-callback-error"), a required int
     * code at index 1 and an optional message.
     */
    public AussomType errorNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        String domain = PanamaSupport.optionalStringArg(args, 0, "aussom-callback-error", "glib.errorNew()");
        int code = expectIntArg(args.get(1), "glib.errorNew()");
        // A missing or null message becomes "", so errorNew("d", 3) passes code 3 with an empty
        // message.
        String message = args.size() > 2 && !(args.get(2) instanceof AussomNull) ?
                ((AussomString) args.get(2)).getValue() : "";
        MemorySegment seg = GLibSupport.errorNew(domain, code, message, "glib.errorNew()");
        return PanamaNativeHandle.wrap(env, seg, "GError*");
    }

    /**
     * Copies the elements of a native GArray into an AussomList, reading the array header directly
     * instead of calling into GLib.
     */
    public AussomType arrayToList(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomList ret = new AussomList();
        // A null Aussom argument and a NULL native pointer both give an empty list, so callers
        // need not special-case an absent array.
        if (args.get(0) instanceof AussomNull) {
            return ret;
        }

        MemorySegment garray = GLibSupport.requireHandleSegment(args.get(0), "glib.arrayToList()");
        if (garray == null || garray.equals(MemorySegment.NULL)) {
            return ret;
        }

        // Argument 1 is a type spec, for example a scalar name, and it sets both the element size
        // and the conversion applied to each element.
        PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(Linker.nativeLinker(), args.get(1), "glib.arrayToList()");
        // Only scalar specs are accepted, because each element is converted by its layout alone,
        // with no nested struct or pointer decoding.
        if (spec.kind != PanamaSupport.TypeSpec.Kind.SCALAR) {
            throw new aussomException("glib.arrayToList(): Only scalar element types are supported.");
        }

        // The GArray header is a data pointer followed by a 32-bit length, so the length sits at
        // offset ptrSize, which is 8 on a 64-bit platform.
        long ptrSize = ValueLayout.ADDRESS.byteSize();
        // The handle segment may have no usable size, so it is reinterpreted to just the header
        // span before its two fields are read.
        MemorySegment header = garray.reinterpret(ptrSize + ValueLayout.JAVA_INT.byteSize());
        MemorySegment data = header.get(ValueLayout.ADDRESS, 0L);
        // The length is read as a signed int, and the check below treats zero or a negative value
        // as an empty array.
        int len = header.get(ValueLayout.JAVA_INT, ptrSize);
        if (data == null || data.equals(MemorySegment.NULL) || len <= 0) {
            return ret;
        }

        // For example, len 3 with a 4-byte int element gives a 12-byte data view, and elements are
        // read at offsets 0, 4 and 8.
        long elemSize = spec.layout.byteSize();
        // The data pointer has no size of its own, so it is widened to exactly elemSize * len
        // bytes, which bounds every element read.
        MemorySegment dataView = data.reinterpret(elemSize * len);
        for (long i = 0; i < len; i++) {
            // Each element is read through a FieldInfo whose offset is i * elemSize against a base
            // of 0, reusing the struct-field conversion for array slots.
            ret.add(PanamaSupport.toAussomFieldValue(env,
                    new PanamaSupport.FieldInfo("value", spec, spec.layout, i * elemSize),
                    dataView, 0L));
        }
        return ret;
    }

    /**
     * Counts UTF-8 characters in Java, with no native call; a missing or null string counts as 0,
     * and a missing or null limit becomes -1, meaning the whole string.
     */
    public AussomType utf8Strlen(Environment env, ArrayList<AussomType> args) throws aussomException {
        String text = args.isEmpty() || args.get(0) instanceof AussomNull ? "" : ((AussomString) args.get(0)).getValue();
        long maxBytes = args.size() > 1 && !(args.get(1) instanceof AussomNull) ?
                expectIntArg(args.get(1), "glib.utf8Strlen()") : -1;
        // Characters are counted over the UTF-8 encoding, so byte limits refer to that encoding
        // and not to Java's UTF-16 units.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A negative, omitted or too-large byte limit counts the whole string. A limit inside the
        // string counts only the characters that end at or before it, as g_utf8_strlen does.
        long limit = maxBytes >= 0 && maxBytes <= bytes.length ? maxBytes : bytes.length;
        // Trace for "hé" (bytes 68 C3 A9) with limit 2: 'h' moves i to 1 and counts 1; C3 is a
        // 2-byte lead, so i becomes 3, which is past 2, and is not counted; the result is 1.
        long count = 0;
        long i = 0;
        while (i < limit) {
            // The bytes come from a Java UTF-8 encoder, so stepping by each lead byte's length
            // always lands i on the next lead byte.
            int lead = bytes[(int) i] & 0xFF;
            // Lead bytes below 0x80 are ASCII (1 byte), below 0xE0 start a 2-byte sequence, below
            // 0xF0 a 3-byte one, and higher ones a 4-byte one.
            long len = lead < 0x80 ? 1 : (lead < 0xE0 ? 2 : (lead < 0xF0 ? 3 : 4));
            i += len;
            // A character that starts before the limit but ends after it is skipped, though i
            // still advances and ends the loop.
            if (i <= limit) count += 1;
        }
        return new AussomInt(count);
    }

    /**
     * Drops a reference with no ownership check, so it works on borrowed handles as well; the
     * handle object keeps its pointer afterwards.
     */
    public AussomType unref(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment segment = GLibSupport.requireHandleSegment(args.get(0), "glib.unref()");
        GLibSupport.unrefObject(segment, "glib.unref()");
        return new AussomNull();
    }

    /**
     * The ownership check runs before the segment is resolved or unref'd, so a handle that is not
     * owned throws and no reference is dropped.
     */
    public AussomType unrefOwned(Environment env, ArrayList<AussomType> args) throws aussomException {
        GLibSupport.requireOwnedHandle(args.get(0), "glib.unrefOwned()");
        MemorySegment segment = GLibSupport.requireHandleSegment(args.get(0), "glib.unrefOwned()");
        GLibSupport.unrefObject(segment, "glib.unrefOwned()");
        return new AussomNull();
    }

    /**
     * Forwards to unrefOwned only for owned handles; for any other value it returns null with no
     * native call and no error.
     */
    public AussomType unrefIfOwned(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (GLibSupport.isOwnedHandle(args.get(0))) {
            return unrefOwned(env, args);
        }
        return new AussomNull();
    }

    /**
     * Drops the owned reference and returns a replacement handle holding NULL with the same type
     * name and ownership; the handle passed in is not changed here, so a caller keeps using the
     * returned one.
     */
    public AussomType clearOwnedHandle(Environment env, ArrayList<AussomType> args) throws aussomException {
        GLibSupport.requireOwnedHandle(args.get(0), "glib.clearOwnedHandle()");
        AussomObject handleObj = (AussomObject) args.get(0);
        PanamaNativeHandle handle = (PanamaNativeHandle) handleObj.getExternObject();
        GLibSupport.unrefObject(handle.getSegment(), "glib.clearOwnedHandle()");
        return PanamaNativeHandle.wrap(env, MemorySegment.NULL, handle.getTypeName(),
                handle.getOwnership(), true);
    }

    /**
     * Turns a set GError out-slot into an Aussom exception and returns null when no error is set,
     * so it can follow every call that takes a GError out-slot.
     */
    public AussomType throwIfGError(Environment env, ArrayList<AussomType> args) throws aussomException {
        GLibNativeGErrorOut errorOut = expectGErrorOut(args.get(0), "glib.throwIfGError()");
        // The prefix is read only when argument 1 exists and is not null; otherwise it stays null
        // and the message has no leading label.
        String prefix = args.size() > 1 && !(args.get(1) instanceof AussomNull) ?
                PanamaSupport.optionalStringArg(args, 1, null, "glib.throwIfGError()") : null;

        if (!GLibSupport.hasError(errorOut)) {
            return new AussomNull();
        }

        // Domain, code and message are copied into Java before the slot is cleared, because
        // clearing releases the native GError that holds those strings.
        GLibSupport.ErrorSnapshot snapshot = GLibSupport.snapshotError(errorOut, "glib.throwIfGError()");
        // Clearing before throwing leaves the out-slot empty again, so the same NativeGErrorOut
        // can serve the next native call.
        GLibSupport.clear(errorOut, "glib.throwIfGError()");

        // With prefix "open", the message is "open: <message> [domain=<domain>, code=<code>]"; an
        // empty prefix adds nothing.
        StringBuilder message = new StringBuilder();
        if (prefix != null && !prefix.isEmpty()) {
            message.append(prefix).append(": ");
        }
        message.append(snapshot.message)
                .append(" [domain=").append(snapshot.domain)
                .append(", code=").append(snapshot.code).append("]");
        throw new aussomException(message.toString());
    }

    /**
     * Connects a native callback handle to a named signal and returns the handler id as an int;
     * userData defaults to NULL and flags to 0.
     */
    public AussomType signalConnect(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment instance = GLibSupport.requireHandleSegment(args.get(0), "glib.signalConnect()");
        String signalName = PanamaSupport.optionalStringArg(args, 1, null, "glib.signalConnect()");
        if (signalName == null || signalName.isEmpty()) {
            throw new aussomException("glib.signalConnect(): Signal name must not be empty.");
        }

        MemorySegment callback = GLibSupport.requireHandleSegment(args.get(2), "glib.signalConnect()");
        // The true flag passed to requirePointerSegment allows an absent user-data pointer; when
        // fewer than 4 arguments are given, NULL is used without any check.
        MemorySegment userData = args.size() > 3 ?
                GLibSupport.requirePointerSegment(args.get(3), "glib.signalConnect()", true) : MemorySegment.NULL;
        int flags = args.size() > 4 ? expectIntArg(args.get(4), "glib.signalConnect()") : 0;

        long handlerId = GLibSupport.connectSignal(instance, signalName, callback, userData, flags, "glib.signalConnect()");
        return new AussomInt(handlerId);
    }

    /**
     * Disconnects a handler by the id that signalConnect returned; the id goes through
     * expectIntArg and so must be an Aussom int.
     */
    public AussomType signalDisconnect(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment instance = GLibSupport.requireHandleSegment(args.get(0), "glib.signalDisconnect()");
        long handlerId = expectIntArg(args.get(1), "glib.signalDisconnect()");
        GLibSupport.disconnectSignal(instance, handlerId, "glib.signalDisconnect()");
        return new AussomNull();
    }

    /**
     * Reads a property; argument 2 selects how the native value is read (default "pointer") and
     * argument 3 is the type name used if the result is wrapped as a handle (default "GObject*").
     */
    public AussomType getProperty(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment instance = GLibSupport.requireHandleSegment(args.get(0), "glib.getProperty()");
        String propertyName = PanamaSupport.optionalStringArg(args, 1, null, "glib.getProperty()");
        if (propertyName == null || propertyName.isEmpty()) {
            throw new aussomException("glib.getProperty(): Property name must not be empty.");
        }

        String typeName = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.getProperty()");
        String wrapTypeName = PanamaSupport.optionalStringArg(args, 3, "GObject*", "glib.getProperty()");
        // The work and the Aussom conversion both happen in GLibSupport.getProperty, which
        // receives both type strings.
        return GLibSupport.getProperty(env, instance, propertyName, typeName, wrapTypeName, "glib.getProperty()");
    }

    /**
     * Writes a property from a raw Aussom value at index 2, with argument 3 naming the value type
     * (default "pointer").
     */
    public AussomType setProperty(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment instance = GLibSupport.requireHandleSegment(args.get(0), "glib.setProperty()");
        String propertyName = PanamaSupport.optionalStringArg(args, 1, null, "glib.setProperty()");
        if (propertyName == null || propertyName.isEmpty()) {
            throw new aussomException("glib.setProperty(): Property name must not be empty.");
        }

        AussomType value = args.get(2);
        String typeName = PanamaSupport.optionalStringArg(args, 3, "pointer", "glib.setProperty()");
        GLibSupport.setProperty(instance, propertyName, value, typeName, "glib.setProperty()");
        return new AussomNull();
    }

    /**
     * Binds a source property to a target property; flags default to 0 and the result is a
     * GBinding* handle that is not marked owned.
     */
    public AussomType bindProperty(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment source = GLibSupport.requireHandleSegment(args.get(0), "glib.bindProperty()");
        String sourceProperty = PanamaSupport.optionalStringArg(args, 1, null, "glib.bindProperty()");
        MemorySegment target = GLibSupport.requireHandleSegment(args.get(2), "glib.bindProperty()");
        String targetProperty = PanamaSupport.optionalStringArg(args, 3, null, "glib.bindProperty()");
        int flags = args.size() > 4 ? expectIntArg(args.get(4), "glib.bindProperty()") : 0;

        // Names are checked only after both handles and the flags have been read, so a bad handle
        // or flag argument is reported before an empty name.
        if (sourceProperty == null || sourceProperty.isEmpty() || targetProperty == null || targetProperty.isEmpty()) {
            throw new aussomException("glib.bindProperty(): Property names must not be empty.");
        }

        MemorySegment binding = GLibSupport.bindProperty(source, sourceProperty, target, targetProperty, flags, "glib.bindProperty()");
        return PanamaNativeHandle.wrap(env, binding, "GBinding*");
    }

    /**
     * Runs one main-context iteration; a missing or null argument means non-blocking, and any
     * value other than a bool throws.
     */
    public AussomType iterate(Environment env, ArrayList<AussomType> args) throws aussomException {
        boolean mayBlock = false;
        if (!args.isEmpty() && !(args.get(0) instanceof AussomNull)) {
            if (!(args.get(0) instanceof AussomBool)) {
                throw new aussomException("glib.iterate(): Expected bool or null argument.");
            }
            mayBlock = ((AussomBool) args.get(0)).getValue();
        }

        int dispatched = GLibSupport.mainContextIterate(mayBlock, "glib.iterate()");
        // The native iterate result is an int, and any non-zero value, meaning something was
        // dispatched, maps to true.
        return new AussomBool(dispatched != 0);
    }

    /**
     * Reports whether the main context has events waiting, without dispatching any.
     */
    public AussomType pending(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomBool(GLibSupport.mainContextPending("glib.pending()"));
    }

    /**
     * Returns the runtime type name of an instance, or null when GLibSupport yields no name.
     */
    public AussomType typeName(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment instance = GLibSupport.requireHandleSegment(args.get(0), "glib.typeName()");
        String name = GLibSupport.typeNameFromInstance(instance, "glib.typeName()");
        if (name == null) {
            return new AussomNull();
        }
        return new AussomString(name);
    }

    /**
     * Schedules a repeating native callback every interval milliseconds; the interval is narrowed
     * from Aussom's long to an int.
     */
    public AussomType timeoutAdd(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomInt)) {
            throw new aussomException("glib.timeoutAdd(): Expected int interval in milliseconds.");
        }
        int interval = (int) ((AussomInt) args.get(0)).getValue();
        PanamaNativeCallback cb = requireCallback(args.get(1), "glib.timeoutAdd()");
        // Priority defaults to 0, which is GLib's G_PRIORITY_DEFAULT; a null argument also keeps
        // the default.
        int priority = 0;
        if (args.size() > 2 && !(args.get(2) instanceof AussomNull)) {
            if (!(args.get(2) instanceof AussomInt)) {
                throw new aussomException("glib.timeoutAdd(): Priority must be an int or null.");
            }
            priority = (int) ((AussomInt) args.get(2)).getValue();
        }

        int sourceId = GLibSupport.timeoutAddFull(priority, interval,
                cb.getSegment("glib.timeoutAdd()"),
                "glib.timeoutAdd()");
        // The callback object is recorded under its source id after scheduling; sourceRemove
        // releases that record, and retainedSourceCount reports how many records remain.
        GLibSupport.retainSource(sourceId, cb);
        return new AussomInt(sourceId);
    }

    /**
     * Schedules a native callback to run when the main loop is idle, recording it by source id the
     * same way as timeoutAdd.
     */
    public AussomType idleAdd(Environment env, ArrayList<AussomType> args) throws aussomException {
        PanamaNativeCallback cb = requireCallback(args.get(0), "glib.idleAdd()");
        // 200 is GLib's G_PRIORITY_DEFAULT_IDLE, so idle callbacks run after default-priority
        // sources unless a priority is given.
        int priority = 200;
        if (args.size() > 1 && !(args.get(1) instanceof AussomNull)) {
            if (!(args.get(1) instanceof AussomInt)) {
                throw new aussomException("glib.idleAdd(): Priority must be an int or null.");
            }
            priority = (int) ((AussomInt) args.get(1)).getValue();
        }

        int sourceId = GLibSupport.idleAddFull(priority,
                cb.getSegment("glib.idleAdd()"),
                "glib.idleAdd()");
        GLibSupport.retainSource(sourceId, cb);
        return new AussomInt(sourceId);
    }

    /**
     * Removes a scheduled source and returns whether GLib found it.
     */
    public AussomType sourceRemove(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomInt)) {
            throw new aussomException("glib.sourceRemove(): Expected int source id.");
        }
        int sourceId = (int) ((AussomInt) args.get(0)).getValue();
        boolean removed = GLibSupport.sourceRemove(sourceId, "glib.sourceRemove()");
        // The retained callback record is released whether or not removal succeeded, so a source
        // that already ended still has its record dropped.
        GLibSupport.releaseSource(sourceId);
        return new AussomBool(removed);
    }

    /**
     * Returns the number of callback records currently held by source id, which grows with each
     * timeoutAdd or idleAdd and shrinks with each sourceRemove.
     */
    public AussomType retainedSourceCount(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(GLibSupport.sourceRetentionSize());
    }

    /**
     * Every variantNew* method wraps its result through wrapVariant, so every new GVariant comes
     * back as an owned "GVariant*" handle.
     */
    public AussomType variantNewBool(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomBool)) {
            throw new aussomException("glib.variantNewBool(): Expected bool.");
        }
        return wrapVariant(env, GLibSupport.variantNewBool(((AussomBool) args.get(0)).getValue()));
    }

    public AussomType variantNewInt32(Environment env, ArrayList<AussomType> args) throws aussomException {
        // requireIntArg narrows the Aussom long to an int, so values outside the int32 range wrap
        // around instead of raising an error.
        return wrapVariant(env, GLibSupport.variantNewInt32(requireIntArg(args.get(0), "glib.variantNewInt32()")));
    }

    public AussomType variantNewInt64(Environment env, ArrayList<AussomType> args) throws aussomException {
        return wrapVariant(env, GLibSupport.variantNewInt64(requireLongArg(args.get(0), "glib.variantNewInt64()")));
    }

    public AussomType variantNewUint32(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The value is range-checked as a long before narrowing, so only 0 to 4294967295 are
        // accepted.
        long raw = requireLongArg(args.get(0), "glib.variantNewUint32()");
        if (raw < 0 || raw > 0xFFFFFFFFL) {
            throw new aussomException("glib.variantNewUint32(): Value " + raw + " out of range.");
        }
        // The cast keeps the 32 bits unchanged: 4294967295 becomes the Java int -1 but still
        // reaches GLib as the all-ones uint32.
        return wrapVariant(env, GLibSupport.variantNewUint32((int) raw));
    }

    public AussomType variantNewUint64(Environment env, ArrayList<AussomType> args) throws aussomException {
        // No range check is done, so a negative Aussom int is passed through with its
        // two's-complement bits, and -1 arrives as the largest uint64.
        return wrapVariant(env, GLibSupport.variantNewUint64(requireLongArg(args.get(0), "glib.variantNewUint64()")));
    }

    public AussomType variantNewDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
        double v;
        // An int argument is widened to double, so variantNewDouble(3) produces 3.0.
        if (args.get(0) instanceof AussomDouble) {
            v = ((AussomDouble) args.get(0)).getValue();
        } else if (args.get(0) instanceof AussomInt) {
            v = ((AussomInt) args.get(0)).getValue();
        } else {
            throw new aussomException("glib.variantNewDouble(): Expected numeric.");
        }
        return wrapVariant(env, GLibSupport.variantNewDouble(v));
    }

    public AussomType variantNewString(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomString)) {
            throw new aussomException("glib.variantNewString(): Expected string.");
        }
        String text = ((AussomString) args.get(0)).getValue();
        // The confined arena holds the temporary native copy of the text only until the try block
        // ends, after the variant has been built.
        try (Arena arena = Arena.ofConfined()) {
            return wrapVariant(env, GLibSupport.variantNewString(text, arena));
        }
    }

    public AussomType variantNewTuple(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("glib.variantNewTuple(): Expected list.");
        }
        List<AussomType> items = ((AussomList) args.get(0)).getValue();
        // Every element is checked to be a non-NULL variant handle before any arena is opened, so
        // a bad element fails without native allocation.
        MemorySegment[] children = new MemorySegment[items.size()];
        for (int i = 0; i < items.size(); i++) {
            children[i] = requireVariantSegment(items.get(i), "glib.variantNewTuple()");
        }
        // An empty list gives a zero-length children array, which is passed on as is.
        try (Arena arena = Arena.ofConfined()) {
            return wrapVariant(env, GLibSupport.variantNewTuple(children, arena));
        }
    }

    public AussomType variantNewStringArray(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("glib.variantNewStringArray(): Expected list.");
        }
        List<AussomType> items = ((AussomList) args.get(0)).getValue();
        // Each item must be an Aussom string; the first non-string item aborts the call before any
        // native work.
        String[] strs = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof AussomString)) {
                throw new aussomException("glib.variantNewStringArray(): Items must be strings.");
            }
            strs[i] = ((AussomString) items.get(i)).getValue();
        }
        try (Arena arena = Arena.ofConfined()) {
            return wrapVariant(env, GLibSupport.variantNewStrv(strs, arena));
        }
    }

    public AussomType variantParse(Environment env, ArrayList<AussomType> args) throws aussomException {
        // A null type string means no expected type; any other kind of value is rejected by the
        // check just below.
        String type = args.get(0) instanceof AussomNull ? null :
                (args.get(0) instanceof AussomString ? ((AussomString) args.get(0)).getValue() : null);
        if (!(args.get(0) instanceof AussomNull) && !(args.get(0) instanceof AussomString)) {
            throw new aussomException("glib.variantParse(): TypeString must be a string or null.");
        }
        if (!(args.get(1) instanceof AussomString)) {
            throw new aussomException("glib.variantParse(): Text must be a string.");
        }
        String text = ((AussomString) args.get(1)).getValue();
        // Parse errors are reported by GLibSupport.variantParse under this method's prefix.
        try (Arena arena = Arena.ofConfined()) {
            return wrapVariant(env, GLibSupport.variantParse(type, text, arena, "glib.variantParse()"));
        }
    }

    public AussomType variantGetType(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Returns the variant's type string, such as "i" or "(si)".
        MemorySegment v = requireVariantSegment(args.get(0), "glib.variantGetType()");
        return new AussomString(GLibSupport.variantGetTypeString(v));
    }

    /**
     * The getters accept any non-NULL native handle; requireVariantSegment does not check that the
     * handle's type name is "GVariant*".
     */
    public AussomType variantGetBool(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomBool(GLibSupport.variantGetBool(requireVariantSegment(args.get(0), "glib.variantGetBool()")));
    }

    public AussomType variantGetInt32(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(GLibSupport.variantGetInt32(requireVariantSegment(args.get(0), "glib.variantGetInt32()")));
    }

    public AussomType variantGetInt64(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(GLibSupport.variantGetInt64(requireVariantSegment(args.get(0), "glib.variantGetInt64()")));
    }

    /**
     * The unsigned value is returned as an Aussom int, whose Java long can represent every uint32.
     */
    public AussomType variantGetUint32(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(GLibSupport.variantGetUint32(requireVariantSegment(args.get(0), "glib.variantGetUint32()")));
    }

    /**
     * A uint64 above Long.MAX_VALUE can only appear as a negative Aussom int, since the result is
     * held in a Java long.
     */
    public AussomType variantGetUint64(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(GLibSupport.variantGetUint64(requireVariantSegment(args.get(0), "glib.variantGetUint64()")));
    }

    public AussomType variantGetDouble(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomDouble(GLibSupport.variantGetDouble(requireVariantSegment(args.get(0), "glib.variantGetDouble()")));
    }

    public AussomType variantGetString(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment v = requireVariantSegment(args.get(0), "glib.variantGetString()");
        // The confined arena is passed so that GLibSupport can use temporary native memory while
        // copying the string out; it is released once the Java string exists.
        try (Arena arena = Arena.ofConfined()) {
            return new AussomString(GLibSupport.variantGetString(v, arena));
        }
    }

    /**
     * Gives the number of children of a container variant, the upper bound for
     * variantGetChildValue indices.
     */
    public AussomType variantNChildren(Environment env, ArrayList<AussomType> args) throws aussomException {
        return new AussomInt(GLibSupport.variantNChildren(requireVariantSegment(args.get(0), "glib.variantNChildren()")));
    }

    public AussomType variantGetChildValue(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The child is wrapped as an owned GVariant handle through wrapVariant.
        MemorySegment parent = requireVariantSegment(args.get(0), "glib.variantGetChildValue()");
        long idx = ((AussomInt) args.get(1)).getValue();
        return wrapVariant(env, GLibSupport.variantGetChildValue(parent, idx));
    }

    /**
     * Takes an extra reference and returns it as a separate owned handle; each handle then needs
     * its own variantUnref.
     */
    public AussomType variantRef(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment v = requireVariantSegment(args.get(0), "glib.variantRef()");
        return wrapVariant(env, GLibSupport.variantRef(v));
    }

    /**
     * Drops one reference; the handle object passed in still holds the same pointer afterwards.
     */
    public AussomType variantUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment v = requireVariantSegment(args.get(0), "glib.variantUnref()");
        GLibSupport.variantUnref(v);
        return new AussomNull();
    }

    /**
     * Emits a signal with GValue arguments: slot 0 of a contiguous GValue array holds the
     * instance, slots 1..n hold copies of the NativeGValue arguments, and an optional return token
     * sets up a typed return GValue.
     */
    public AussomType signalEmitv(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment instance = GLibSupport.requireHandleSegment(args.get(0), "glib.signalEmitv()");
        String name = ((AussomString) args.get(1)).getValue();
        if (name == null || name.isEmpty()) {
            throw new aussomException("glib.signalEmitv(): Signal name must not be empty.");
        }
        if (!(args.get(2) instanceof AussomList)) {
            throw new aussomException("glib.signalEmitv(): Expected list of NativeGValue args.");
        }
        AussomList argValues = (AussomList) args.get(2);

        // With no return token, no return GValue is allocated, NULL is passed, and the method
        // returns Aussom null.
        String returnToken = null;
        if (args.size() > 3 && !(args.get(3) instanceof AussomNull)) {
            if (!(args.get(3) instanceof AussomString)) {
                throw new aussomException("glib.signalEmitv(): Return token must be a string or null.");
            }
            returnToken = ((AussomString) args.get(3)).getValue();
        }

        // Every native buffer in this call, including the GValue array, the quark string and the
        // return slot, lives in this confined arena and is released when the emit returns.
        try (Arena arena = Arena.ofConfined()) {
            // Handle "signal::detail" syntax.
            String signalName = name;
            int detailQuark = 0;
            // For "notify::label", the signal name becomes "notify" and "label" is turned into a
            // detail quark; with no "::" the detail quark stays 0.
            int sep = name.indexOf("::");
            if (sep >= 0) {
                signalName = name.substring(0, sep);
                String detail = name.substring(sep + 2);
                detailQuark = GLibSupport.quarkFromString(detail, arena, "glib.signalEmitv()");
            }

            // The signal id is looked up against the instance's runtime type, so signals declared
            // on parent types are found through that type.
            long gType = GLibSupport.typeFromInstance(instance, "glib.signalEmitv()");
            int signalId = GLibSupport.signalLookup(signalName, gType, arena, "glib.signalEmitv()");

            int argCount = argValues.size();
            // One more slot than the user arguments, because signal emission takes the instance as
            // the first GValue.
            int total = argCount + 1;
            long elementSize = GLibSupport.gvalueLayout().byteSize();
            MemorySegment arr = arena.allocate(elementSize * total);

            // First slot: instance value.
            MemorySegment instanceSlot = arr.asSlice(0, elementSize);
            // The instance slot is initialized as an "object" GValue before the handle is written
            // into it; the finally block below unsets it.
            GLibSupport.initGValueExt(instanceSlot, "object", arena, "glib.signalEmitv()");
            GLibSupport.writeGValue(instanceSlot, "object",
                    PanamaNativeHandle.wrap(env, instance, "GObject*"),
                    arena, "glib.signalEmitv()");

            // Remaining slots: user arguments from NativeGValue list.
            for (int i = 0; i < argCount; i++) {
                // Each argument must be an Aussom object wrapping a GLibNativeValue; the first one
                // that is not aborts the call before emission.
                AussomType v = argValues.getValue().get(i);
                if (!(v instanceof AussomObject) ||
                        !(((AussomObject) v).getExternObject() instanceof GLibNativeValue)) {
                    throw new aussomException("glib.signalEmitv(): Args must be NativeGValue objects.");
                }
                GLibNativeValue gv = (GLibNativeValue) ((AussomObject) v).getExternObject();
                // The argument GValue's bytes are copied into the slot without any reference
                // handling, so the NativeGValue keeps ownership and this method does not unset
                // those slots.
                MemorySegment src = gv.getSegment();
                // Copy the GValue contents into the slot.
                arr.asSlice((i + 1) * elementSize, elementSize).copyFrom(src);
            }

            MemorySegment returnSlot = MemorySegment.NULL;
            if (returnToken != null) {
                // The return GValue gets its own allocation and is initialized from the return
                // token so the signal has a typed place to write its result.
                returnSlot = arena.allocate(GLibSupport.gvalueLayout());
                GLibSupport.initGValueExt(returnSlot, returnToken, arena, "glib.signalEmitv()");
            }

            try {
                GLibSupport.signalEmitv(instance, signalId, detailQuark, arr, returnSlot,
                        "glib.signalEmitv()");

                if (returnToken != null) {
                    // The return value is converted to Aussom first and then unset, so the Aussom
                    // value is complete before the native GValue is released.
                    AussomType ret = GLibSupport.readGValue(env, returnSlot, returnToken,
                            "GObject*", "glib.signalEmitv()");
                    GLibSupport.unsetGValueExt(returnSlot, "glib.signalEmitv()");
                    return ret;
                }
                return new AussomNull();
            } finally {
                // Only the instance slot is unset here, and any Throwable from that is swallowed
                // so that it does not replace the emit's result or its exception.
                try { GLibSupport.unsetGValueExt(instanceSlot, "glib.signalEmitv()"); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Emits a signal from [token, value] pairs by building one temporary NativeGValue per pair and
     * delegating to signalEmitv; the handle and name are resolved first and discarded, so a bad
     * handle fails before any GValue is created.
     */
    public AussomType signalEmitByName(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Convenience wrapper: converts raw values to NativeGValue wrappers around signalEmitv.
        GLibSupport.requireHandleSegment(args.get(0), "glib.signalEmitByName()");
        ((AussomString) args.get(1)).getValue();
        if (!(args.get(2) instanceof AussomList)) {
            throw new aussomException("glib.signalEmitByName(): Expected list of [token, value] args.");
        }
        AussomList argPairs = (AussomList) args.get(2);
        String returnToken = null;
        if (args.size() > 3 && !(args.get(3) instanceof AussomNull)) {
            // Unlike signalEmitv, the return token is read here with no type check and then
            // forwarded as a new AussomString.
            returnToken = ((AussomString) args.get(3)).getValue();
        }

        // Build NativeGValue wrappers for each pair.
        AussomList gvalues = new AussomList();
        try {
            // A pair is valid only as a 2-element list whose first element is a string token, for
            // example ["string", "hi"].
            for (AussomType pair : argPairs.getValue()) {
                if (!(pair instanceof AussomList) || ((AussomList) pair).size() != 2) {
                    throw new aussomException("glib.signalEmitByName(): Each arg must be a [token, value] pair.");
                }
                AussomType tokenAt = ((AussomList) pair).getValue().get(0);
                AussomType valueAt = ((AussomList) pair).getValue().get(1);
                if (!(tokenAt instanceof AussomString)) {
                    throw new aussomException("glib.signalEmitByName(): First element of each pair must be a token string.");
                }
                String token = ((AussomString) tokenAt).getValue();
                // A GValue wrapper is created from the token and then filled through its own
                // setValue, the same path a script takes when it uses NativeGValue directly.
                AussomType gv = GLibNativeValue.wrap(env, token);
                // Set the value through the NativeGValue class.
                GLibNativeValue gvExt = (GLibNativeValue) ((AussomObject) gv).getExternObject();
                ArrayList<AussomType> setArgs = new ArrayList<>();
                setArgs.add(valueAt);
                gvExt.setValue(env, setArgs);
                // The wrapper is added only after setValue succeeds, so the finally block closes
                // only wrappers that were fully built.
                gvalues.add(gv);
            }
            ArrayList<AussomType> emitArgs = new ArrayList<>();
            emitArgs.add(args.get(0));
            emitArgs.add(args.get(1));
            emitArgs.add(gvalues);
            if (returnToken != null) {
                emitArgs.add(new AussomString(returnToken));
            }
            // signalEmitv copies the bytes of these GValues, so the wrappers must stay open until
            // it returns, which the finally block ensures.
            return signalEmitv(env, emitArgs);
        } finally {
            // Close the wrapper GValues.
            for (AussomType v : gvalues.getValue()) {
                // Every wrapper built so far is closed even when a later pair or the emit itself
                // failed.
                GLibNativeValue gvExt = (GLibNativeValue) ((AussomObject) v).getExternObject();
                gvExt.close(env, new ArrayList<>());
            }
        }
    }

    /**
     * Creates a GObject of the named type with initial properties taken from a map of name to
     * [token, value] pairs, and returns it as an owned handle typed as the name plus "*".
     */
    public AussomType objectNewWithProperties(Environment env, ArrayList<AussomType> args) throws aussomException {
        String typeName = ((AussomString) args.get(0)).getValue();
        AussomMap props = null;
        if (args.size() > 1 && !(args.get(1) instanceof AussomNull)) {
            if (!(args.get(1) instanceof AussomMap)) {
                throw new aussomException("glib.objectNewWithProperties(): Properties must be a map or null.");
            }
            props = (AussomMap) args.get(1);
        }

        try (Arena arena = Arena.ofConfined()) {
            // The type name is resolved to a GType before any GValue is built, so an unknown type
            // fails first.
            long gType = GLibSupport.resolveGTypeByNameExt(typeName, arena,
                    "glib.objectNewWithProperties()");

            // With a null or empty map, count is 0 and both arrays stay NULL, giving a plain
            // construction with no properties.
            int count = props == null ? 0 : props.getValue().size();
            MemorySegment names = MemorySegment.NULL;
            MemorySegment values = MemorySegment.NULL;
            // Track allocated GValues so we can close them.
            ArrayList<GLibNativeValue> owned = new ArrayList<>();
            try {
                if (count > 0) {
                    long ptrSize = ValueLayout.ADDRESS.byteSize();
                    long gvSize = GLibSupport.gvalueLayout().byteSize();
                    // names holds count C-string pointers and values holds count GValues laid end
                    // to end; slot i of each array describes the same property.
                    names = arena.allocate(ptrSize * count);
                    values = arena.allocate(gvSize * count);
                    int i = 0;
                    // The map's iteration order decides the slot order; for {"label": ["string",
                    // "Hi"]}, slot 0 gets the name "label" and a string GValue holding "Hi".
                    for (Map.Entry<String, AussomType> e : props.getValue().entrySet()) {
                        String propName = e.getKey();
                        AussomType pairAt = e.getValue();
                        // A value that is not a 2-element list aborts construction; wrappers
                        // already made are still closed by the finally block.
                        if (!(pairAt instanceof AussomList) || ((AussomList) pairAt).size() != 2) {
                            throw new aussomException("glib.objectNewWithProperties(): Each property value must be a [token, value] pair.");
                        }
                        String token = ((AussomString) ((AussomList) pairAt).getValue().get(0)).getValue();
                        AussomType propValue = ((AussomList) pairAt).getValue().get(1);

                        // Set the property name (null-terminated C string).
                        names.set(ValueLayout.ADDRESS, ptrSize * i, arena.allocateFrom(propName));

                        // Wrap the value in a NativeGValue, set it, and copy into the slot.
                        AussomType gv = GLibNativeValue.wrap(env, token);
                        // The property name's C string is allocated from the arena, so it stays
                        // valid until the native constructor has returned.
                        GLibNativeValue gvExt = (GLibNativeValue) ((AussomObject) gv).getExternObject();
                        owned.add(gvExt);
                        ArrayList<AussomType> setArgs = new ArrayList<>();
                        setArgs.add(propValue);
                        gvExt.setValue(env, setArgs);
                        // The filled GValue is copied bytewise into its slot; the wrapper still
                        // owns the contents, which is why wrappers are closed only after
                        // construction.
                        values.asSlice(gvSize * i, gvSize).copyFrom(gvExt.getSegment());
                        i++;
                    }
                }

                MemorySegment raw = GLibSupport.objectNewWithProperties(gType, count, names, values,
                        "glib.objectNewWithProperties()");
                // A NULL result is raised as an error naming the type, instead of returning a NULL
                // handle.
                if (raw == null || raw.equals(MemorySegment.NULL)) {
                    throw new aussomException("glib.objectNewWithProperties(): g_object_new_with_properties returned null for type '" + typeName + "'.");
                }

                // The handle is marked "owned", so unrefOwned and clearOwnedHandle accept it.
                return PanamaNativeHandle.wrap(env, raw, typeName + "*", "owned", false);
            } finally {
                // Close every wrapper GValue we allocated.
                for (GLibNativeValue gv : owned) {
                    // Closing runs after the native call has returned, because the values array
                    // holds shallow copies of these wrappers' contents.
                    gv.close(env, new ArrayList<>());
                }
            }
        }
    }

    /**
     * Returns the file's path without taking ownership of the string, or null when there is no
     * path; nothing is freed here.
     */
    public AussomType filePath(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment file = GLibSupport.requireHandleSegment(args.get(0), "glib.filePath()");
        String path = GLibSupport.filePeekPath(file, "glib.filePath()");
        return path == null ? new AussomNull() : new AussomString(path);
    }

    /**
     * Returns a path string that this method owns; it is copied into Java and then freed.
     */
    public AussomType fileOwnedPath(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment file = GLibSupport.requireHandleSegment(args.get(0), "glib.fileOwnedPath()");
        MemorySegment raw = GLibSupport.fileGetPath(file, "glib.fileOwnedPath()");
        if (raw == null || raw.equals(MemorySegment.NULL)) {
            return new AussomNull();
        }
        try {
            String out = PanamaSupport.readCString(raw);
            // The native string is freed both after a successful read and before rethrowing a read
            // failure, so neither path leaves it allocated.
            GLibSupport.gfree(raw, "glib.fileOwnedPath()");
            return new AussomString(out);
        } catch (aussomException e) {
            GLibSupport.gfree(raw, "glib.fileOwnedPath()");
            throw e;
        }
    }

    /**
     * Creates a GFile for a path; the arena holds the temporary C string for the path only during
     * the call.
     */
    public AussomType fileNewForPath(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomString)) {
            throw new aussomException("glib.fileNewForPath(): Expected string path.");
        }
        String path = ((AussomString) args.get(0)).getValue();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment raw = GLibSupport.fileNewForPath(path, arena, "glib.fileNewForPath()");
            if (raw == null || raw.equals(MemorySegment.NULL)) {
                throw new aussomException("glib.fileNewForPath(): g_file_new_for_path returned null.");
            }
            // The GFile is marked owned so that the owned-handle methods accept it.
            return PanamaNativeHandle.wrap(env, raw, "GFile*", "owned", false);
        }
    }

    /**
     * Frees native memory from any pointer-like value; Aussom null is a no-op, which makes it fit
     * for optional results.
     */
    public AussomType free(Environment env, ArrayList<AussomType> args) throws aussomException {
        AussomType v = args.get(0);
        if (v instanceof AussomNull) {
            return new AussomNull();
        }
        MemorySegment seg = GLibSupport.requirePointerSegment(v, "glib.free()", true);
        GLibSupport.gfree(seg, "glib.free()");
        return new AussomNull();
    }

    /**
     * Creates a cancellable and marks it owned; a NULL result is raised as an error instead of
     * being wrapped.
     */
    public AussomType cancellableNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment raw = GLibSupport.cancellableNew("glib.cancellableNew()");
        if (raw == null || raw.equals(MemorySegment.NULL)) {
            throw new aussomException("glib.cancellableNew(): g_cancellable_new returned null.");
        }
        return PanamaNativeHandle.wrap(env, raw, "GCancellable*", "owned", false);
    }

    /**
     * Cancels the cancellable; cancellableIsCancelled reports the state afterwards.
     */
    public AussomType cancellableCancel(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment seg = GLibSupport.requireHandleSegment(args.get(0), "glib.cancellableCancel()");
        GLibSupport.cancellableCancel(seg, "glib.cancellableCancel()");
        return new AussomNull();
    }

    public AussomType cancellableIsCancelled(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment seg = GLibSupport.requireHandleSegment(args.get(0), "glib.cancellableIsCancelled()");
        return new AussomBool(GLibSupport.cancellableIsCancelled(seg, "glib.cancellableIsCancelled()"));
    }

    public AussomType hashTableSize(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment seg = GLibSupport.requireHandleSegment(args.get(0), "glib.hashTableSize()");
        return new AussomInt(GLibSupport.hashTableSize(seg, "glib.hashTableSize()"));
    }

    /**
     * Looks up a key given as a raw pointer and wraps the result with wrapType (default
     * "pointer"), without marking it owned.
     */
    public AussomType hashTableLookup(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment table = GLibSupport.requireHandleSegment(args.get(0), "glib.hashTableLookup()");
        MemorySegment key = GLibSupport.requirePointerSegment(args.get(1), "glib.hashTableLookup()", true);
        String wrapType = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.hashTableLookup()");
        MemorySegment value = GLibSupport.hashTableLookup(table, key, "glib.hashTableLookup()");
        return PanamaNativeHandle.wrap(env, value, wrapType);
    }

    public AussomType hashTableKeys(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment table = GLibSupport.requireHandleSegment(args.get(0), "glib.hashTableKeys()");
        String wrapType = PanamaSupport.optionalStringArg(args, 1, "pointer", "glib.hashTableKeys()");
        // A NULL key list, as from an empty table, gives an empty Aussom list and makes no further
        // calls.
        MemorySegment keys = GLibSupport.hashTableGetKeys(table, "glib.hashTableKeys()");
        if (keys == null || keys.equals(MemorySegment.NULL)) {
            return new AussomList();
        }
        int len = GLibSupport.listLength(keys, "glib.hashTableKeys()");
        AussomList out = new AussomList();
        // Each key is fetched by index with listNth and wrapped with wrapType.
        for (int i = 0; i < len; i++) {
            MemorySegment ptr = GLibSupport.listNth(keys, i, "glib.hashTableKeys()");
            out.add(PanamaNativeHandle.wrap(env, ptr, wrapType));
        }
        // The key list is freed only after every key has been wrapped; the wrapped key pointers
        // themselves are not passed to listFree.
        GLibSupport.listFree(keys, "glib.hashTableKeys()");
        return out;
    }

    /**
     * Drops one reference to the hash table; the handle keeps its pointer afterwards.
     */
    public AussomType hashTableUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment seg = GLibSupport.requireHandleSegment(args.get(0), "glib.hashTableUnref()");
        GLibSupport.hashTableUnref(seg, "glib.hashTableUnref()");
        return new AussomNull();
    }

    public AussomType ptrArrayLength(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment seg = GLibSupport.requireHandleSegment(args.get(0), "glib.ptrArrayLength()");
        return new AussomInt(GLibSupport.ptrArrayLength(seg, "glib.ptrArrayLength()"));
    }

    public AussomType ptrArrayIndex(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment seg = GLibSupport.requireHandleSegment(args.get(0), "glib.ptrArrayIndex()");
        if (!(args.get(1) instanceof AussomInt)) {
            throw new aussomException("glib.ptrArrayIndex(): Expected int index.");
        }
        // The index is narrowed to an int and passed to GLibSupport without a bounds check here.
        int idx = (int) ((AussomInt) args.get(1)).getValue();
        String wrapType = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.ptrArrayIndex()");
        MemorySegment ptr = GLibSupport.ptrArrayIndex(seg, idx, "glib.ptrArrayIndex()");
        return PanamaNativeHandle.wrap(env, ptr, wrapType);
    }

    public AussomType ptrArrayUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment seg = GLibSupport.requireHandleSegment(args.get(0), "glib.ptrArrayUnref()");
        GLibSupport.ptrArrayUnref(seg, "glib.ptrArrayUnref()");
        return new AussomNull();
    }

    /**
     * Creates a themed icon from an icon name; the arena holds the name's C string only during the
     * call, and the icon is returned as an owned handle.
     */
    public AussomType themedIconNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomString)) {
            throw new aussomException("glib.themedIconNew(): Expected string icon name.");
        }
        String name = ((AussomString) args.get(0)).getValue();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment raw = GLibSupport.themedIconNew(name, arena, "glib.themedIconNew()");
            if (raw == null || raw.equals(MemorySegment.NULL)) {
                throw new aussomException("glib.themedIconNew(): g_themed_icon_new returned null.");
            }
            return PanamaNativeHandle.wrap(env, raw, "GThemedIcon*", "owned", false);
        }
    }

    /**
     * Wraps a GFile handle in a file icon and returns it as an owned handle; a NULL result is
     * raised as an error.
     */
    public AussomType fileIconNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment file = GLibSupport.requireHandleSegment(args.get(0), "glib.fileIconNew()");
        MemorySegment raw = GLibSupport.fileIconNew(file, "glib.fileIconNew()");
        if (raw == null || raw.equals(MemorySegment.NULL)) {
            throw new aussomException("glib.fileIconNew(): g_file_icon_new returned null.");
        }
        return PanamaNativeHandle.wrap(env, raw, "GFileIcon*", "owned", false);
    }

    /**
     * Accepts any Aussom object wrapping a PanamaNativeHandle whose segment is not NULL; the
     * handle's type name is not checked.
     */
    private MemorySegment requireVariantSegment(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomObject &&
                ((AussomObject) value).getExternObject() instanceof PanamaNativeHandle) {
            MemorySegment seg = ((PanamaNativeHandle) ((AussomObject) value).getExternObject()).getSegment();
            if (seg == null || seg.equals(MemorySegment.NULL)) {
                throw new aussomException(prefix + ": GVariant handle is null.");
            }
            return seg;
        }
        throw new aussomException(prefix + ": Expected NativeHandle (GVariant*).");
    }

    /**
     * Marks each GVariant it wraps as owned, so every variant produced by the methods above shares
     * one ownership rule.
     */
    private AussomType wrapVariant(Environment env, MemorySegment seg) throws aussomException {
        return PanamaNativeHandle.wrap(env, seg, "GVariant*", "owned", false);
    }

    /**
     * Narrows the Aussom long to an int; for example 4294967301 becomes 5, because only the low 32
     * bits are kept.
     */
    private int requireIntArg(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomInt)) {
            throw new aussomException(prefix + ": Expected int.");
        }
        return (int) ((AussomInt) value).getValue();
    }

    /**
     * Returns the full 64-bit value, which the int64 and uint64 variant constructors use to avoid
     * narrowing.
     */
    private long requireLongArg(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomInt)) {
            throw new aussomException(prefix + ": Expected int.");
        }
        return ((AussomInt) value).getValue();
    }

    /**
     * Requires an Aussom object that wraps a PanamaNativeCallback, whose native segment becomes
     * the callback pointer for a timeout or idle source.
     */
    private PanamaNativeCallback requireCallback(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomObject) ||
                !(((AussomObject) value).getExternObject() instanceof PanamaNativeCallback)) {
            throw new aussomException(prefix + ": Expected NativeCallback argument.");
        }
        return (PanamaNativeCallback) ((AussomObject) value).getExternObject();
    }

    // GValue helpers

    public AussomType valueNew(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The token names the GValue type, for example "string" or "object", and an empty token is
        // rejected before any GValue is created.
        String token = ((AussomString) args.get(0)).getValue();
        if (token == null || token.isEmpty()) {
            throw new aussomException("glib.valueNew(): Token must not be empty.");
        }
        return GLibNativeValue.wrap(env, token);
    }

    public AussomType valueCopyInto(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The destination may be any handle, but the source must be a NativeGValue; anything else,
        // or a missing source, falls through to the error.
        MemorySegment dest = GLibSupport.requireHandleSegment(args.get(0), "glib.valueCopyInto()");
        // Expect a NativeGValue for the source.
        if (args.size() >= 2 && args.get(1) instanceof AussomObject &&
                ((AussomObject) args.get(1)).getExternObject() instanceof GLibNativeValue) {
            MemorySegment src = ((GLibNativeValue) ((AussomObject) args.get(1)).getExternObject()).getSegment();
            GLibSupport.valueCopyInto(dest, src, "glib.valueCopyInto()");
            return new AussomNull();
        }
        throw new aussomException("glib.valueCopyInto(): Source must be a GValue (from glib.valueNew).");
    }

    public AussomType errorDomainName(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomInt)) {
            throw new aussomException("glib.errorDomainName(): Expected int domain quark.");
        }
        // The domain quark is passed as a long; a null result from GLibSupport becomes Aussom
        // null.
        long quark = ((AussomInt) args.get(0)).getValue();
        String name = GLibSupport.errorDomainName(quark, "glib.errorDomainName()");
        return name == null ? new AussomNull() : new AussomString(name);
    }

    public AussomType bytesToBuffer(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment bytes = GLibSupport.requireHandleSegment(args.get(0), "glib.bytesToBuffer()");
        // Converts a GBytes handle into an Aussom buffer in GLibSupport; the GBytes itself is not
        // unref'd here.
        return GLibSupport.bytesToBuffer(env, bytes, "glib.bytesToBuffer()");
    }

    public AussomType bytesUnref(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment bytes = GLibSupport.requireHandleSegment(args.get(0), "glib.bytesUnref()");
        GLibSupport.bytesUnref(bytes, "glib.bytesUnref()");
        return new AussomNull();
    }

    public AussomType listLength(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment list = GLibSupport.requireHandleSegment(args.get(0), "glib.listLength()");
        return new AussomInt(GLibSupport.listLength(list, "glib.listLength()"));
    }

    /**
     * The index goes through expectIntArg, and the element is wrapped with typeName (default
     * "pointer") without being marked owned.
     */
    public AussomType listNth(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment list = GLibSupport.requireHandleSegment(args.get(0), "glib.listNth()");
        int index = expectIntArg(args.get(1), "glib.listNth()");
        String typeName = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.listNth()");
        return PanamaNativeHandle.wrap(env, GLibSupport.listNth(list, index, "glib.listNth()"), typeName);
    }

    /**
     * Frees the list handle passed in; element pointers wrapped earlier through listNth still
     * refer to the elements themselves.
     */
    public AussomType listFree(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment list = GLibSupport.requireHandleSegment(args.get(0), "glib.listFree()");
        GLibSupport.listFree(list, "glib.listFree()");
        return new AussomNull();
    }

    public AussomType slistLength(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment list = GLibSupport.requireHandleSegment(args.get(0), "glib.slistLength()");
        return new AussomInt(GLibSupport.slistLength(list, "glib.slistLength()"));
    }

    public AussomType slistNth(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment list = GLibSupport.requireHandleSegment(args.get(0), "glib.slistNth()");
        int index = expectIntArg(args.get(1), "glib.slistNth()");
        String typeName = PanamaSupport.optionalStringArg(args, 2, "pointer", "glib.slistNth()");
        return PanamaNativeHandle.wrap(env, GLibSupport.slistNth(list, index, "glib.slistNth()"), typeName);
    }

    public AussomType slistFree(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment list = GLibSupport.requireHandleSegment(args.get(0), "glib.slistFree()");
        GLibSupport.slistFree(list, "glib.slistFree()");
        return new AussomNull();
    }

    /**
     * Builds a native list by appending each pointer in order; an empty Aussom list yields a
     * handle wrapping NULL, which is the empty list.
     */
    public AussomType listFromHandles(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("glib.listFromHandles(): Expected list.");
        }
        String wrapType = PanamaSupport.optionalStringArg(args, 1, "GList*", "glib.listFromHandles()");
        List<AussomType> items = ((AussomList) args.get(0)).getValue();
        MemorySegment list = MemorySegment.NULL;
        for (AussomType item : items) {
            MemorySegment data = GLibSupport.requirePointerSegment(item, "glib.listFromHandles()", true);
            // The result of each append is stored back, because appending to an empty (NULL) list
            // returns a new head.
            list = GLibSupport.listAppend(list, data, "glib.listFromHandles()");
        }
        return PanamaNativeHandle.wrap(env, list, wrapType);
    }

    /**
     * Frees a string array given as a raw pointer; the true flag is passed to
     * requirePointerSegment in the same way free uses it.
     */
    public AussomType strfreev(Environment env, ArrayList<AussomType> args) throws aussomException {
        MemorySegment arr = GLibSupport.requirePointerSegment(args.get(0), "glib.strfreev()", true);
        GLibSupport.strfreev(arr, "glib.strfreev()");
        return new AussomNull();
    }

    /**
     * Same as listFromHandles but for a singly linked list, with "GSList*" as the default wrap
     * type.
     */
    public AussomType slistFromHandles(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("glib.slistFromHandles(): Expected list.");
        }
        String wrapType = PanamaSupport.optionalStringArg(args, 1, "GSList*", "glib.slistFromHandles()");
        List<AussomType> items = ((AussomList) args.get(0)).getValue();
        MemorySegment list = MemorySegment.NULL;
        for (AussomType item : items) {
            MemorySegment data = GLibSupport.requirePointerSegment(item, "glib.slistFromHandles()", true);
            // As with listAppend, the returned head replaces list, which starts as NULL.
            list = GLibSupport.slistAppend(list, data, "glib.slistFromHandles()");
        }
        return PanamaNativeHandle.wrap(env, list, wrapType);
    }

    /**
     * Unwraps the out-slot object that gerror produces; any other value is rejected with this
     * method's prefix.
     */
    private GLibNativeGErrorOut expectGErrorOut(AussomType value, String prefix) throws aussomException {
        if (value instanceof AussomObject &&
                ((AussomObject) value).getExternObject() instanceof GLibNativeGErrorOut) {
            return (GLibNativeGErrorOut) ((AussomObject) value).getExternObject();
        }
        throw new aussomException(prefix + ": Expected NativeGErrorOut object.");
    }

    /**
     * Narrows to an int like requireIntArg, but its message says "Expected int argument."
     */
    private int expectIntArg(AussomType value, String prefix) throws aussomException {
        if (!(value instanceof AussomInt)) {
            throw new aussomException(prefix + ": Expected int argument.");
        }
        return (int) ((AussomInt) value).getValue();
    }
}
