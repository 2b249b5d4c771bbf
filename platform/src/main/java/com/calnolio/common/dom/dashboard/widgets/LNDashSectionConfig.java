package com.calnolio.common.dom.dashboard.widgets;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.dashboard.xml.DashboardXMLStreamHandler;

/**
 * The configuration of the section that edits dashboards.
 */
public class LNDashSectionConfig extends DOMSectionConfig {

	@NotNull
	@Override
	public DOMXMLStreamHandler createDOMXMLStreamHandler() {
		return new DashboardXMLStreamHandler();
	}

	@NotNull
	@Override
	public String getFileExtension() {
		return "lndb";
	}
}
