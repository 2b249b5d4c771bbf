package com.calnolio.common.ide.apps;

/**
 * The places a program can be deployed to; a program header lists those it fits.
 */
public enum AppDeploymentClass {
	GROUP_STATEMENT_APPLICATION,
	CONSOLIDATION_WIZARD,
	INSIDE_FIN_STATEMENTS,
	OUTSIDE_FIN_STATEMENTS,
	DIRECTORY_STRUCTURE,
	ACCOUNTING_AREA_DRILL_DOWN,
	DMS_DRILL_DOWN,
	FINANCIAL_WAREHOUSE_IMPORT_WIZARD,
	ACCOUNTING_AREA_IMPORT_WIZARD
}
