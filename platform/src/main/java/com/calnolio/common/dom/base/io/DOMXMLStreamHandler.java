package com.calnolio.common.dom.base.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Reads and writes the XML of one kind of document (script, dashboard, ...).
 */
public interface DOMXMLStreamHandler {

	/** The attribute of the root element holding the file version. */
	String VERSION = "version";

	/** The file version of the document read last by this handler; null where none was read or it names none. */
	@org.jetbrains.annotations.Nullable
	DOMVersion getLastLoadedVersion();

	/** The kind of document, e.g. "script". */
	@NotNull
	String getDocumentType();

	/** Reads the document and gives its root element; the stream stays open. */
	@NotNull
	default LNElement read(@NotNull InputStream in) throws IOException {
		return XMLUtil.createXMLDocumentGetRoot(in, false);
	}

	/** Writes the document with the root element; the stream stays open. */
	default void write(@NotNull LNElement root, @NotNull OutputStream out) throws IOException {
		XMLUtil.flushDocument(root, out, false);
	}
}
