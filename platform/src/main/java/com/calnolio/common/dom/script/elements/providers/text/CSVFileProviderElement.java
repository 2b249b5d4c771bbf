package com.calnolio.common.dom.script.elements.providers.text;

import org.jetbrains.annotations.Nullable;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.connections.FileBasedConnectionElement;

import ln.xml.LNElement;

/**
 * A task that reads rows from a CSV file. The file comes from a file connection, named by its
 * element ID in the property "fileSource".
 */
public class CSVFileProviderElement extends ScriptElement {

	public static final String FILE_SOURCE = "fileSource";

	/** The settings of the text file read. */
	public final class TextFileProviderContainer {

		private TextFileProviderContainer() {
		}

		/** The connection of the file read, or null where none is chosen. */
		@Nullable
		public FileBasedConnectionElement getFileSourceType() {
			ScriptElement source = resolveReference(FILE_SOURCE);
			return source instanceof FileBasedConnectionElement ? (FileBasedConnectionElement) source : null;
		}

		/** The file's encoding (property "encoding"), UTF-8 where none is given. */
		public String getEncoding() {
			String encoding = getProperty("encoding");
			return encoding != null ? encoding : "UTF-8";
		}
	}

	private final TextFileProviderContainer container = new TextFileProviderContainer();

	public CSVFileProviderElement() {
	}

	public CSVFileProviderElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	public TextFileProviderContainer getTextFileProviderContainer() {
		return container;
	}
}
