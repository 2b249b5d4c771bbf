package com.calnolio.common.ide.apps;

/**
 * Where an app may be deployed, as declared in the header of its program file.
 */
public enum AppDeploymentClass {
	/** the app fills the consolidated (group) statement */
	GROUP_STATEMENT_APPLICATION
}
