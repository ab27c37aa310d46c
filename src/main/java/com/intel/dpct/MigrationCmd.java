/*
 * Holds one migration command template together with the files it targets, and expands the
 * template into concrete arguments. getRealCmdList handles each placeholder token: {0} becomes one
 * argument per file, {1} and {2} put the roots inside their options, and {3} splits the extra
 * options into several arguments. Any other token is copied unchanged.
 */
package com.intel.dpct;

import com.intel.dpct.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrationCmd {
	private boolean isForProj;
	private List<String> migrationCmdPattern;
	private List<String> files;
	
	public boolean isForProj() {
		return isForProj;
	}

	public MigrationCmd(List<String> migrationCmdPattern, List<String> files, boolean isForProj) {
		this.migrationCmdPattern = migrationCmdPattern;
		this.files = files;
		this.isForProj = isForProj;
	}
	
	public void setForProj(boolean isForProj) {
		this.isForProj = isForProj;
	}

	public List<String> getMigrationCmdPattern() {
		return migrationCmdPattern;
	}

	public void setMigrationCmdPattern(List<String> migrationCmdPattern) {
		this.migrationCmdPattern = migrationCmdPattern;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}

	public List<String> getRealCmdList(List<String> files, String inRoot, String outRoot, String additionalOpts,
			boolean toPreview) {
		List<String> cmdList = new ArrayList<>();
		for (String cmd : this.migrationCmdPattern) {
			// Only a single digit inside braces matches, so the first placeholder in a token
			// selects the case; a token such as {4} matches, falls to default and is dropped.
			Pattern pattern = Pattern.compile("(?<placeHolder>\\{\\d\\})");
			Matcher matcher = pattern.matcher(cmd);
			if (matcher.find()) {
				String placeHolder = matcher.group("placeHolder");
				switch (placeHolder) {
				case "{0}":
					for (String file : files) {
						cmdList.add(toPreview ? Utils.quoteString(file) : file);
					}
					break;
				case "{1}":
					cmdList.add(cmd.replace(placeHolder, toPreview ? Utils.quoteString(inRoot) : inRoot));
					break;
				case "{2}":
					cmdList.add(cmd.replace(placeHolder, toPreview ? Utils.quoteString(outRoot) : outRoot));
					break;
				case "{3}":
					for (String option : Utils.splitCommandLine(additionalOpts)) {
						cmdList.add(toPreview ? Utils.quoteOptionValue(option) : option);
					}
					break;
				default:
					break;
				}
			} else {
				cmdList.add(cmd);
			}
		}
		return cmdList;
	}
}
