package com.calnolio.common.dom.script;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.script.xml.ScriptXMLStreamHandler;

/**
 * The configuration of the section that edits scripts.
 */
public class ScriptDesignerSectionConfig extends DOMSectionConfig {

	@NotNull
	@Override
	public DOMXMLStreamHandler createDOMXMLStreamHandler() {
		return new ScriptXMLStreamHandler();
	}

	@NotNull
	@Override
	public String getFileExtension() {
		return "lnscript";
	}
}
