package com.calnolio.common.ide.nodes.mainclasses;

import ln.base_data.i18n.UIName;

/**
 * The kinds of programs a program node can run.
 */
public enum ProgramType {
	APP("App"),
	ASSISTANT("Assistent"),
	CONSOLIDATION("Konsolidierung"),
	DATA_AREA("Datenbereich"),
	DATA_FILE("Datendatei"),
	PROGRAM("Programm"),
	SCRIPT("Skript"),
	SMART_ACCOUNTING("Smart Accounting"),
	OTHER("Sonstiges"),
	DASHBOARD("Dashboard");

	private final String name;

	ProgramType(String name) {
		this.name = name;
	}

	/** The name shown to the user. */
	public UIName getName() {
		return UIName.DE(name);
	}
}
