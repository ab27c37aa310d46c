/*
 * Kinds of migration input: CDT project, files, or Makefile project.
 */
package com.intel.dpct;

public enum MigrationType {
	CDTProjectMigration, FilesMigration, MakefileProjectMigration,
}
