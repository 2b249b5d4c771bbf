package com.calnolio.common.dom.stylesheet;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;

/**
 * The configuration of the section that edits style sheets.
 */
public class StyleSheetSectionConfig extends DOMSectionConfig {

	@NotNull
	@Override
	public DOMXMLStreamHandler createDOMXMLStreamHandler() {
		return new com.calnolio.common.dom.base.io.DefaultDOMXMLStreamHandler() {
			@NotNull
			@Override
			public String getDocumentType() {
				return "stylesheet";
			}
		};
	}

	@NotNull
	@Override
	public String getFileExtension() {
		return "lnss";
	}
}
