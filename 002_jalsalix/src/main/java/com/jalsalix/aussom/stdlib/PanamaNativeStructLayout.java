/*
 * Builds the C layout of a struct or union from script [name, type] pairs. It keeps each field's
 * type and byte offset so that NativeStruct and PanamaSupport.toAussomFieldValue can read fields
 * by name. define walks the pairs once, inserting explicit padding before each struct field and at
 * the end, so sizes and offsets follow C alignment. It then wraps the members in a struct or union
 * MemoryLayout. The layout, name and field list are filled only by define and are read through the
 * getters afterwards.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * The C layout of a struct or union (script class NativeStructLayout), with the fields laid out
 * and padded as the C compiler does.
 */
public class PanamaNativeStructLayout {
    private String name;
    private boolean union;
    private MemoryLayout layout;
    /**
     * Fields in declaration order, with padding excluded; each union field has offset 0.
     */
    private final List<PanamaSupport.FieldInfo> fields = new ArrayList<>();

    /**
     * Define a layout from a list of [fieldName, type] pairs; a type is a type name or another
     * NativeStructLayout.
     */
    public static AussomType define(Environment env, Linker linker, String name, AussomList fieldPairs, boolean union, String prefix) throws aussomException {
        // The script object is created first, and its extern object is then filled in.
        AussomObject obj = env.getEngine().instantiateObject("NativeStructLayout");
        PanamaNativeStructLayout sl = (PanamaNativeStructLayout) obj.getExternObject();
        sl.name = name;
        sl.union = union;
        List<MemoryLayout> members = new ArrayList<>();
        // offset is the struct size so far. maxAlign is the largest field alignment; it starts at
        // 1, so an empty field list gets no trailing padding.
        long offset = 0;
        long maxAlign = 1;
        for (AussomType pairValue : fieldPairs.getValue()) {
            // The type element is checked later by parseTypeSpec; only the shape and the name are
            // checked here.
            if (!(pairValue instanceof AussomList) || ((AussomList) pairValue).size() != 2
                    || !(((AussomList) pairValue).getValue().get(0) instanceof AussomString)) {
                throw new aussomException(prefix + ": Each field must be a [name, type] pair.");
            }
            String fieldName = ((AussomString) ((AussomList) pairValue).getValue().get(0)).getValue();
            PanamaSupport.TypeSpec spec = PanamaSupport.parseTypeSpec(linker, ((AussomList) pairValue).getValue().get(1), prefix);
            // Only void has no layout.
            if (spec.layout == null) {
                throw new aussomException(prefix + ": Field '" + fieldName + "' cannot be void.");
            }
            long align = spec.layout.byteAlignment();
            maxAlign = Math.max(maxAlign, align);
            long fieldOffset = 0;
            if (!union) {
                // Rounds up to the field's alignment, for example offset 5 and alignment 4 gives
                // (4 - 1) % 4 = 3. The outer % turns a full 4 into 0 when the offset is already
                // aligned.
                long pad = (align - offset % align) % align;
                if (pad > 0) {
                    // structLayout rejects misaligned members, so the gap must be an explicit
                    // padding member.
                    members.add(MemoryLayout.paddingLayout(pad));
                    offset += pad;
                }
                fieldOffset = offset;
                offset += spec.layout.byteSize();
            }
            // The member is named after the field, so the record layout carries field names.
            MemoryLayout member = spec.layout.withName(fieldName);
            members.add(member);
            sl.fields.add(new PanamaSupport.FieldInfo(fieldName, spec, member, fieldOffset));
        }
        if (union) {
            // A union's size is its largest member's size, and it is rounded up here to maxAlign.
            long unionSize = MemoryLayout.unionLayout(members.toArray(new MemoryLayout[0])).byteSize();
            long pad = (maxAlign - unionSize % maxAlign) % maxAlign;
            if (pad > 0) {
                // The padding member has the full rounded size, not just the gap, because every
                // union member starts at offset 0.
                members.add(MemoryLayout.paddingLayout(unionSize + pad));
            }
            sl.layout = MemoryLayout.unionLayout(members.toArray(new MemoryLayout[0])).withName(name);
        } else {
            // Trailing pad to maxAlign. For char, int, short with 4-byte int alignment, the fields
            // sit at 0, 4 and 8, the running size is 10, and 2 more bytes give 12.
            long pad = (maxAlign - offset % maxAlign) % maxAlign;
            if (pad > 0) {
                members.add(MemoryLayout.paddingLayout(pad));
            }
            sl.layout = MemoryLayout.structLayout(members.toArray(new MemoryLayout[0])).withName(name);
        }
        return obj;
    }

    public MemoryLayout getLayout() {
        return layout;
    }

    public String getName() {
        return name;
    }

    public boolean isUnion() {
        return union;
    }

    /**
     * Linear search, so with duplicate names the first field wins; null means the field is
     * unknown.
     */
    public PanamaSupport.FieldInfo getField(String fieldName) {
        for (PanamaSupport.FieldInfo f : fields) {
            if (f.name.equals(fieldName)) {
                return f;
            }
        }
        return null;
    }
}
