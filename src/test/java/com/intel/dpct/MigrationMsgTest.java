package com.intel.dpct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/**
 * Parsing of the tool's output lines, and the order in which the view sorts the messages.
 */
public class MigrationMsgTest {

    @Test
    public void parsesToolLines() throws Exception {
        String raw = "/w/my proj/src/k.cu:12:5: warning: DPCT1003:7: Migrated API does not return error code: "
                + "(*, 0) is inserted.";
        MigrationMsg msg = new MigrationMsg(raw);
        assertEquals("/w/my proj/src/k.cu", msg.getFilePath());
        assertEquals(12, msg.getLineIndex());
        assertEquals(5, msg.getColIndex());
        assertEquals("warning", msg.getType());
        assertEquals("DPCT1003", msg.getID());
        assertEquals(7, msg.getOrdinal());
        assertEquals("Migrated API does not return error code: (*, 0) is inserted.", msg.getMessage());
        assertEquals(MigrationMsg.MSG_NA, msg.getApiName());
        assertEquals(raw, msg.toString());

        // DPCT1007: the text before the last colon names the API.
        MigrationMsg api = new MigrationMsg("src/k.cu:3:1: warning: DPCT1007:2: cudaGraphLaunch: Migration of "
                + "this API is not supported.");
        assertEquals("cudaGraphLaunch", api.getApiName());
        assertEquals("Migration of this API is not supported.", api.getMessage());

        // A located compiler message without a warning id.
        MigrationMsg error = new MigrationMsg("src/k.cu:4:2: error: unknown type name 'x'");
        assertEquals("error", error.getType());
        assertEquals(MigrationMsg.MSG_NA, error.getID());
        assertEquals("unknown type name 'x'", error.getMessage());

        // Not a tool message: the whole line is the message.
        String other = "Migration finished: 2 file(s) migrated, 3 warning(s).";
        MigrationMsg plain = new MigrationMsg(other);
        assertEquals(other, plain.getMessage());
        assertEquals(MigrationMsg.MSG_NA, plain.getID());
        assertEquals(MigrationMsg.MSG_NA, plain.getFilePath());
        assertEquals(-1, plain.getLineIndex());

        // A relative path is resolved against the migrated project when the file exists there.
        IProject project = TestProjects.createProject("MsgProj", "src/k.dp.cpp", "int k;\n");
        MigrationMsg relative = new MigrationMsg("src/k.dp.cpp:1:1: warning: DPCT1065:1: text", project);
        assertEquals(project.getFile("src/k.dp.cpp").getLocation().toFile().getCanonicalPath(),
                relative.getFilePath());
        assertEquals(project.getName(), relative.getProjectName());
    }

    @Test
    public void comparatorOrdersFixedFirstThenByField() {
        MigrationMsg b2 = new MigrationMsg("/p/b.cu:9:1: warning: DPCT1065:2: zeta");
        MigrationMsg b1 = new MigrationMsg("/p/b.cu:30:1: warning: DPCT1003:1: alpha");
        MigrationMsg a5 = new MigrationMsg("/p/A.cu:1:1: warning: DPCT1081:5: Mid");
        MigrationMsg fixed = new MigrationMsg("/p/z.cu:1:1: warning: DPCT1078:9: omega");
        fixed.setFixed(true);
        List<MigrationMsg> msgs = List.of(b2, b1, a5, fixed);

        // Source location: path ignoring case, then the ordinal within one file (not the line).
        assertEquals(List.of(fixed, a5, b1, b2), sorted(msgs, MsgFieldType.SRC_LOC, true));
        assertEquals(List.of(fixed, b1, b2, a5), sorted(msgs, MsgFieldType.ID, true));
        assertEquals(List.of(fixed, b1, a5, b2), sorted(msgs, MsgFieldType.MESSAGE, true));
        // Columns without a sort key keep the order, fixed entries first.
        assertEquals(List.of(fixed, b2, b1, a5), sorted(msgs, MsgFieldType.ACTIONS, true));

        // Descending reverses the field order.
        List<MigrationMsg> unfixed = List.of(b2, b1, a5);
        assertEquals(List.of(b2, b1, a5), sorted(unfixed, MsgFieldType.SRC_LOC, false));
        assertEquals(List.of(a5, b2, b1), sorted(unfixed, MsgFieldType.ID, false));
    }

    private static List<MigrationMsg> sorted(List<MigrationMsg> msgs, MsgFieldType field, boolean ascending) {
        MigrationMsg[] array = msgs.toArray(new MigrationMsg[0]);
        Arrays.sort(array, MigrationMsg.getComparator(field, ascending));
        return Arrays.stream(array).collect(Collectors.toList());
    }
}
