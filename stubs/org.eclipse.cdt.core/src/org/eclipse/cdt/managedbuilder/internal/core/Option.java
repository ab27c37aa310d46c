/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.internal.core.Option, a tool option with its current value. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

/** An option: id, superclass id, CDT value type ({@code .cproject} spelling) and value. */
public class Option implements IOption {
    /** Value types whose value is a list (written as listOptionValue elements). */
    static final Set<String> LIST_TYPES = Set.of("stringList", "includePath", "definedSymbols", "libs", "userObjs",
            "libPaths", "libFiles", "includeFiles", "symbolFiles", "undefIncludePath", "undefDefinedSymbols",
            "undefLibPaths", "undefLibFiles", "undefIncludeFiles", "undefSymbolFiles");

    private final String id;
    private final String superClassId;
    private final String valueType;
    private Object value;

    public Option(String id, String superClassId, String valueType, Object value) {
        this.id = id;
        this.superClassId = superClassId;
        this.valueType = valueType;
        setValue(value);
    }

    /** A copy with a new id whose superclass is this option's superclass, or this option when it has none. */
    Option copy() {
        String base = superClassId != null ? superClassId : id;
        return new Option(ManagedBuildManager.calculateChildId(base, null), base, valueType, value);
    }

    public String getId() {
        return id;
    }

    public String getSuperClassId() {
        return superClassId;
    }

    public String getValueType() {
        return valueType;
    }

    public boolean isList() {
        return LIST_TYPES.contains(valueType);
    }

    @Override
    public Object getValue() {
        return value;
    }

    /** Takes a String, a Boolean, a String[] or a List of String; list options keep an ArrayList copy. */
    public void setValue(Object value) {
        if (value instanceof String[] values) {
            this.value = new ArrayList<>(Arrays.asList(values));
        } else if (value instanceof List<?> values) {
            this.value = new ArrayList<>(values);
        } else {
            this.value = value;
        }
    }

    /** The list values, empty for a list option without value or for a non-list option. */
    @SuppressWarnings("unchecked")
    public List<String> getListValue() {
        return value instanceof List ? (List<String>) value : List.of();
    }

    @Override
    public String[] getDefinedSymbols() throws BuildException {
        return listOf("definedSymbols");
    }

    @Override
    public String[] getIncludePaths() throws BuildException {
        return listOf("includePath");
    }

    private String[] listOf(String type) throws BuildException {
        if (!type.equals(valueType)) {
            throw new BuildException("option " + id + " is of type " + valueType + ", not " + type);
        }
        return getListValue().toArray(new String[0]);
    }
}
