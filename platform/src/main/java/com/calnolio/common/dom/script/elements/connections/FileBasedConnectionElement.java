package com.calnolio.common.dom.script.elements.connections;

import org.jetbrains.annotations.Nullable;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * A connection to a file, found at a location (property "location": a path or an address).
 */
public abstract class FileBasedConnectionElement extends ConnectionElement {

	public static final String LOCATION = "location";

	protected FileBasedConnectionElement() {
	}

	protected FileBasedConnectionElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	@Nullable
	public String getLocation() {
		return getProperty(LOCATION);
	}

	public void setLocation(@Nullable String location) {
		setProperty(LOCATION, location);
	}

	/** Opens the file for reading: the location is a path, or for a web connection an address. */
	public java.io.InputStream openInputStream() throws java.io.IOException {
		String location = getLocation();
		if (location == null || location.isEmpty()) {
			throw new java.io.FileNotFoundException("no location given");
		}
		return this instanceof FileConnectionElement ? java.nio.file.Files.newInputStream(java.nio.file.Path.of(location))
				: new java.net.URL(location).openStream();
	}
}
