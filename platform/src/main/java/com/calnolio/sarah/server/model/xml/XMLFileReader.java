package com.calnolio.sarah.server.model.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads one model part of a backup. {@link #load()} parses the part; the root element and the
 * version ID are then available, and {@link #getReader()} walks the elements in document order.
 */
public class XMLFileReader implements AutoCloseable {

	private final RestoreFile restoreFile;
	private final String subModelKey;
	private final byte[] content;
	private LNElement root;

	public XMLFileReader(@NotNull RestoreFile restoreFile, @NotNull String subModelKey) throws IOException {
		if (!restoreFile.containsSubModelKey(subModelKey)) {
			throw new IOException("no part " + subModelKey + " in " + restoreFile);
		}
		this.restoreFile = restoreFile;
		this.subModelKey = subModelKey;
		this.content = null;
	}

	/** A reader of a part held in memory (e.g. one just written to a backup). */
	XMLFileReader(@NotNull String subModelKey, @NotNull byte[] content) {
		this.restoreFile = null;
		this.subModelKey = subModelKey;
		this.content = content;
	}

	@NotNull
	public String getSubModelKey() {
		return subModelKey;
	}

	/** Parses the part; a second call does nothing. */
	public void load() throws IOException {
		if (root != null) {
			return;
		}
		InputStream in = content != null ? new ByteArrayInputStream(content) : restoreFile.openEntry(subModelKey);
		root = XMLUtil.createXMLDocumentGetRoot(in, true);
	}

	@NotNull
	public LNElement getRootElement() {
		if (root == null) {
			try {
				load();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return root;
	}

	@NotNull
	public LNElement getRootLNElement() {
		return getRootElement();
	}

	@NotNull
	public LNElement getLNRootElement() {
		return getRootElement();
	}

	/** The version ID the part was written with, null where it has none. */
	@Nullable
	public String getVersionID() {
		return getRootElement().getAttribute(XMLFileWriter.VERSION_ID_ATTRIBUTE);
	}

	public void setVersionID(@NotNull String versionID) {
		getRootElement().setAttribute(XMLFileWriter.VERSION_ID_ATTRIBUTE, versionID);
	}

	/** A reader that returns the root element first and then the elements below it in order. */
	@NotNull
	public XMLReader getReader() throws IOException {
		load();
		return new XMLReader(getRootElement());
	}

	/** Lets go of the parsed part. */
	@Override
	public void close() {
		root = null;
	}
}
