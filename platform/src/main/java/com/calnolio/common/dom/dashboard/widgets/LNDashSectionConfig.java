/*
 * Configures the dashboard editing section on top of the script designer's configuration:
 * dashboard files are read and written by a DashboardXMLStreamHandler and carry the extension
 * lndb, and a new document starts as an empty Dashboard. The constructors only pass their
 * arguments on to the matching ScriptDesignerSectionConfig constructors.
 */
package com.calnolio.common.dom.dashboard.widgets;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.dashboard.xml.DashboardXMLStreamHandler;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of the section that edits dashboards (scripts with a user interface).
 */
public class LNDashSectionConfig extends ScriptDesignerSectionConfig {

	public LNDashSectionConfig() {
		super();
	}

	public LNDashSectionConfig(@NotNull Map<String, Object> executionProperties) {
		super(executionProperties);
	}

	public LNDashSectionConfig(@Nullable String id, @Nullable String name, long objectID, @NotNull Map<String, Object> executionProperties) {
		super(id, name, objectID, executionProperties);
	}

	@NotNull
	@Override
	public DOMXMLStreamHandler createDOMXMLStreamHandler() {
		// A new handler on each call, so each save or load gets one of its own.
		return new DashboardXMLStreamHandler();
	}

	@NotNull
	@Override
	public String getFileExtension() {
		return "lndb";
	}

	@NotNull
	@Override
	public com.calnolio.common.dom.dashboard.elements.Dashboard createEmptyDocument() {
		// Typed as Dashboard, so callers holding this class get a Dashboard without a cast.
		return new com.calnolio.common.dom.dashboard.elements.Dashboard();
	}
}
