/*
 * Holds the plugin's user-facing strings as public static fields, which Eclipse NLS fills from a
 * properties bundle named after this class when the class initializes. Each field name must match
 * a key in that bundle; NLS gives a field with no matching key a placeholder message instead of
 * the text. Callers read the fields directly and fill templates with NLS.bind.
 */
package com.intel.dpct;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	public static String action_fix;
	public static String action_help;
	public static String action_remove;

	public static String additional_options;
	public static String additional_options_prefs;

	public static String button_txt;
	public static String browse_button;

	public static String btn_select_all;
	public static String btn_deselect_all;
	public static String btn_split_editor;
	public static String btn_enable_api_mapping;
	public static String btn_auto_show_warnings;
	public static String btn_keep_original_code;
	public static String btn_process_all;
	public static String console_name;
	public static String creating_project;
	public static String config_setup;
	public static String confirm_migration_overwrite;

	public static String ct_name_unknown;

	public static String fail_to_fix;
	public static String file_not_exist;
	public static String filter_show_all;
	public static String filter_show_all_tip;
	public static String filter_show_fixed;
	public static String filter_show_fixed_tip;
	public static String fail_to_write_file;
	public static String fail_to_locate_ct;
	public static String fail_to_open_translog;
	public static String fail_to_intercept_build;

	public static String go_to;
	public static String goto_tool_tip;

	public static String invalid_macro_entry;
	public static String invalid_number;
	public static String invalid_file;
	public static String invalid_location;
	public static String invalid_directory;
	public static String intercept_all_make_targets;
	public static String invalid_inroot_path;

	/**
	 * Labels the 100-unit monitor that CompToolJob creates; the task titles below label its later
	 * splits.
	 */
	public static String job_started;
	public static String job_name;

	public static String loading_project;
	public static String location_label;
	public static String lbl_command_line;
	public static String lbl_select_fix;
	public static String lbl_proj_config;
	public static String lbl_available_cts;

	public static String name_label;
	public static String no_matched_warning;

	public static String open_failure;

	public static String page_title;
	public static String path_no_dpct;
	/**
	 * run_for_config and creating_project are templates whose single argument CompatibilityTool
	 * binds with NLS.bind.
	 */
	public static String run_for_config;
	public static String remove_statements;
	public static String remove_comma_exp;
	public static String replace_problematic_code;
	public static String dpct_dialog_title;

	public static String save_translog_failure;
	public static String save_translog_success;
	public static String specify_new_inroot;
	public static String specify_dpct_path;
	public static String tool_started;
	public static String task_title_migrating;
	public static String task_title_creating;
	public static String tool_finished;
	public static String tool_finished_with_error;
	public static String migration_cancelled;
	/**
	 * Shown both when migration fails and when every command reported nothing to migrate.
	 */
	public static String migration_fail_or_unnecessary;

	public static String title_auto_fix;
	public static String title_resource;
	public static String title_location;

	public static String update_compute_num;

	public static String unsupported_project_migration;

	public static String user_consent_GA;
	public static String user_refuse_GA;

	public static String view_column_headers;
	public static String var_not_defined;
	public static String wizard_title;
	public static String warning_overwrite_proj_files;

	static {
		// initialize resource bundle
		NLS.initializeMessages(Messages.class.getName(), Messages.class);
	}

	/**
	 * Private, so the class serves only as a holder for the static fields.
	 */
	private Messages() {
	}
}
