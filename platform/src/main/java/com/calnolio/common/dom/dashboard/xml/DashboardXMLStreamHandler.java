package com.calnolio.common.dom.dashboard.xml;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.script.xml.ScriptXMLStreamHandler;

/**
 * Reads and writes dashboard documents (scripts with a user interface).
 */
public class DashboardXMLStreamHandler extends ScriptXMLStreamHandler {

	@NotNull
	@Override
	public String getDocumentType() {
		return "dashboard";
	}
}
