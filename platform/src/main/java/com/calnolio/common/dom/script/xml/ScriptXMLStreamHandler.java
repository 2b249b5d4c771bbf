/*
 * Reads a script document with the interface's default reading and keeps the version label found
 * on its root element, which getLastLoadedVersion then reports.
 */
package com.calnolio.common.dom.script.xml;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;

/**
 * Reads and writes script documents.
 */
public class ScriptXMLStreamHandler implements DOMXMLStreamHandler {

	/**
	 * Volatile, so a version stored by the reading thread is seen by other threads; null until the
	 * first read.
	 */
	private volatile com.calnolio.common.dom.base.io.DOMVersion lastLoadedVersion;

	@Override
	public com.calnolio.common.dom.base.io.DOMVersion getLastLoadedVersion() {
		return lastLoadedVersion;
	}

	@NotNull
	@Override
	public ln.xml.LNElement read(@NotNull java.io.InputStream in) throws java.io.IOException {
		ln.xml.LNElement root = DOMXMLStreamHandler.super.read(in);
		lastLoadedVersion = com.calnolio.common.dom.base.io.DOMVersion.forLabel(root.getAttribute(VERSION));
		return root;
	}

	@NotNull
	@Override
	public String getDocumentType() {
		return "script";
	}
}
