/* Stand-in for CDT: org.eclipse.cdt.managedbuilder.internal.core.Tool, a tool with its options. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IPath;

/** A tool: id, superclass id and options. */
public class Tool implements ITool {
    private final String id;
    private final String superClassId;
    private final List<Option> options;

    public Tool(String id, String superClassId, List<Option> options) {
        this.id = id;
        this.superClassId = superClassId;
        this.options = List.copyOf(options);
    }

    /** A copy with new ids whose superclass is this tool's superclass, or this tool when it has none. */
    Tool copy() {
        String base = superClassId != null ? superClassId : id;
        return new Tool(ManagedBuildManager.calculateChildId(base, null), base,
                options.stream().map(Option::copy).toList());
    }

    @Override
    public String getId() {
        return id;
    }

    public String getSuperClassId() {
        return superClassId;
    }

    public List<Option> getOptions() {
        return options;
    }

    @Override
    public IOption getOptionBySuperClassId(String optionId) {
        for (Option option : options) {
            if (optionId.equals(option.getId()) || optionId.equals(option.getSuperClassId())) {
                return option;
            }
        }
        return null;
    }

    /**
     * The stand-in knows no option commands: string values are answered as they are, symbol and include lists with
     * -D, -U, -I or -include before each value, other lists value by value; boolean and enumerated options give none.
     */
    @Override
    public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) {
        List<String> flags = new ArrayList<>();
        for (Option option : options) {
            if (option.getValue() instanceof String value && "string".equals(option.getValueType())) {
                if (!value.isEmpty()) {
                    flags.add(value);
                }
                continue;
            }
            String prefix = switch (option.getValueType()) {
            case "definedSymbols" -> "-D";
            case "undefDefinedSymbols" -> "-U";
            case "includePath" -> "-I";
            case "includeFiles" -> "-include ";
            default -> "";
            };
            for (String value : option.getListValue()) {
                flags.add(prefix + value);
            }
        }
        return flags.toArray(new String[0]);
    }
}
