/*
 * Turns one raw diagnostic line into source location, severity type, message ID, ordinal, API name
 * and message text, keeping "N/A" or -1 for any part the text does not yield. The project-aware
 * constructor then resolves the parsed file path against the project location and stores the
 * canonical path when that path names an existing file. Callers set the fixed, placeholder and
 * matched-message state after construction. getComparator sorts fixed entries first and then by
 * one chosen field.
 */
package com.intel.dpct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

public class MigrationMsg {

	public static final String MSG_NA = "N/A";

	private static class MigrationMsgComparator implements Comparator<MigrationMsg> {

		private MsgFieldType msgFieldType;

		public MigrationMsgComparator(MsgFieldType msgFieldType) {
			this.msgFieldType = msgFieldType;
		}

		@Override
		public int compare(MigrationMsg msg1, MigrationMsg msg2) {
			// Identical references compare equal before any field is read.
			if (msg1 == msg2) return 0;
			// Fixed entries are always sorted before unfixed entries.
			if (msg1.fixed && !msg2.fixed)
				return -1;
			else if (!msg1.fixed && msg2.fixed) return 1;
			// Compare two entries with the same fixed state
			int result;
			switch (msgFieldType) {
			case SRC_LOC:
				// Paths compare case-insensitively, and entries in the same file tie-break by
				// ordinal, so "a.cu" with ordinal 3 sorts before "A.cu" with ordinal 7.
				result = msg1.filePath.compareToIgnoreCase(msg2.filePath);
				if (result == 0) result = msg1.ordinal - msg2.ordinal;
				break;
			case TYPE:
				result = msg1.type.compareToIgnoreCase(msg2.type);
				break;
			case ID:
				result = msg1.id.compareToIgnoreCase(msg2.id);
				break;
			case MESSAGE:
				result = msg1.message.compareToIgnoreCase(msg2.message);
				break;
			// CU_SRC, ACTIONS and any other field make every same-state pair compare equal.
			default:
				result = 0;
			}
			return result;
		}
	}

	/**
	 * These defaults remain for any part that initFields cannot parse, so getSrcLocation then
	 * yields "N/A, Line -1".
	 */
	private String filePath = MSG_NA;
	private int lineIndex = -1;
	private int colIndex = -1;
	private String type = MSG_NA;
	private String id = MSG_NA;
	private String apiName = MSG_NA;
	private int ordinal = -1;
	private String message = MSG_NA;
	private String rawMsg;
	private boolean fixed = false;
	private String projectPath = MSG_NA;
	private String projectName = MSG_NA;
	private MigrationMsg matchedMsg = null;
	private boolean isPlaceHolder = false;

	public MigrationMsg(String rawMsg) {
		this.rawMsg = rawMsg;
		initFields();
	}

	public MigrationMsg(String rawMsg, IProject syProject) {
		this(rawMsg);
		if (syProject != null && syProject.exists()) {
			projectPath = syProject.getLocation().toOSString();
			projectName = syProject.getName();
		}
		// Relative paths, including the "N/A" default, are resolved against projectPath.
		File file = new File(filePath);
		if (!file.isAbsolute()) {
			file = Paths.get(projectPath, filePath).toFile();
		}
		if (file.isFile()) {
			try {
				filePath = file.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initFields() {

		// A null or empty message returns before the try, so the finally fallback does not run and
		// message stays "N/A".
		if (rawMsg == null || rawMsg.equals("")) return;

		String firstPartPattern = "/?([\\w\\s\\-\\.~/]+)\\.\\w+:\\d+:\\d+:[\\s\\w]+\\b";

		try {
			// Parse source location
			Pattern pattern = Pattern.compile(firstPartPattern);
			Matcher matcher = pattern.matcher(rawMsg);
			if (matcher.find()) {
				String firstPart = matcher.group();
				String[] firstSplits = firstPart.split(":");
				filePath = firstSplits[0].trim();
				try {
					lineIndex = Integer.valueOf(firstSplits[1].trim());
					colIndex = Integer.valueOf(firstSplits[2].trim());
				} catch (NumberFormatException e) {
					// The pattern admits only digit runs here, so this catches values too large
					// for an int; parsing then continues with -1.
					System.out.println(Messages.invalid_number);
					System.out.println(e.getStackTrace());
				}
				type = firstSplits[3].trim();
				// Parse warning id, error type, and warning message
				String remainingPart = rawMsg.substring(matcher.end() + 1);
				// With the limit of 3, colons inside the message text stay in parts[2].
				String[] parts = remainingPart.split(":", 3);

				// Extract message ID using regular expression
				matcher = Pattern.compile("\\bDPCT\\d+\\b").matcher(parts[0]);
				boolean dpctStdMsg = matcher.find();

				if (dpctStdMsg) {
					id = parts[0].trim();
					ordinal = Integer.valueOf(parts[1].trim());
					int index = parts[2].lastIndexOf(":");
					// Only DPCT1007 splits an API name off at the last colon, so " cudaFoo: not
					// supported" gives apiName "cudaFoo" and message "not supported".
					if (index >= 0 && id.equals("DPCT1007")) {
						apiName = parts[2].substring(0, index).trim();
						message = parts[2].substring(index + 1).trim();
					} else message = parts[2].trim();
				} else {
					id = MSG_NA;
					message = remainingPart.trim();
				}

			}
		} catch (Exception e) {
			System.out.println(e.getStackTrace());
		}
		finally {
			// When parsing fails part-way, the whole raw line becomes the message, so the message
			// is never left at "N/A" once parsing has started.
			if (message.equals(MSG_NA)) message = rawMsg;
		}
	}

	public static Comparator<MigrationMsg> getComparator(MsgFieldType msgFieldType, boolean ascending) {
		MigrationMsgComparator comparator = new MigrationMsgComparator(msgFieldType);
		if (ascending) return comparator;
		// Fixed entries stay first when the field order is reversed.
		else return Comparator.comparing((MigrationMsg msg) -> !msg.fixed).thenComparing(comparator.reversed());
	}

	@Override
	public String toString() {
		return rawMsg;
	}

	public String getSrcLocation() {
		return String.join(", ", filePath, "Line " + lineIndex);
	}

	public String getFilePath() {
		return filePath;
	}

	public int getLineIndex() {
		return lineIndex;
	}

	public int getColIndex() {
		return colIndex;
	}

	public String getType() {
		return type;
	}

	public String getID() {
		return id;
	}

	public boolean getFixed() {
		return fixed;
	}

	public String getMessage() {
		return message;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public MigrationMsg getMatchedMsg() {
		return matchedMsg;
	}

	public void setMatchedMsg(MigrationMsg matchedMsg) {
		this.matchedMsg = matchedMsg;
	}

	public boolean isPlaceHolder() {
		return isPlaceHolder;
	}

	public void setPlaceHolder(boolean isPlaceHolder) {
		this.isPlaceHolder = isPlaceHolder;
	}

	public String getProjectName() {
		return projectName;
	}
}
