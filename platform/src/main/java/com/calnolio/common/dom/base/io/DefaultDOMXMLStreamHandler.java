package com.calnolio.common.dom.base.io;

import java.io.IOException;
import java.io.InputStream;

import ln.xml.ImportParseRuntimeException;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes documents of any kind as plain XML: the root element of the file is the root
 * of the document.
 */
public class DefaultDOMXMLStreamHandler implements DOMXMLStreamHandler {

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
		return "document";
	}

	/**
	 * Reads the root element of the document in the stream.
	 *
	 * @param name         the name of the document (e.g. its file name), for messages
	 * @param closeStream  whether the stream is closed afterwards
	 * @throws IOException if the stream can't be read
	 * @throws ImportParseRuntimeException if the content is no XML document
	 */
	@NotNull
	public LNElement loadElementFromStream(@NotNull InputStream in, @NotNull String name, boolean closeStream) throws IOException {
		try {
			return read(in);
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ImportParseRuntimeException("'" + name + "' holds no readable document: " + e.getMessage());
		} finally {
			if (closeStream) {
				in.close();
			}
		}
	}
}
