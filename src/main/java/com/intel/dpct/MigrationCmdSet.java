/*
 * Pairs the intercept-build command with the migration command templates. Both start as empty
 * lists, so a set built for a project without a Makefile has an empty intercept command.
 */
package com.intel.dpct;

import java.util.ArrayList;
import java.util.List;

public class MigrationCmdSet {
	private List<String> interceptBuildCmd = new ArrayList<>();
	private List<MigrationCmd> migrationCmds = new ArrayList<>();

	public List<String> getInterceptBuildCmd() {
		return interceptBuildCmd;
	}

	public void setInterceptBuildCmd(List<String> interceptBuildCmd) {
		this.interceptBuildCmd = interceptBuildCmd;
	}

	public List<MigrationCmd> getMigrationCmds() {
		return migrationCmds;
	}

	public void setMigrationCmds(List<MigrationCmd> migrationCmds) {
		this.migrationCmds = migrationCmds;
	}
}
