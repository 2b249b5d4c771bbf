package com.calnolio.sarah.server.model.xml;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.calnolio.lisa.spi.VersionService;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A backup being written: a ZIP file with one XML file ("KEY.xml") per model part and the meta
 * information (see RestoreFile.META_INFO_ENTRY). The parts are kept until {@link #close()}
 * writes the file.
 */
public class BackupFile implements Closeable {

	private final Path path;
	private final Map<String, byte[]> entries = new LinkedHashMap<>();
	private boolean closed;

	public BackupFile(@NotNull Path path) {
		this.path = path;
	}

	@NotNull
	public Path getPath() {
		return path;
	}

	/** A writer for the model part with the key; its content is kept once the writer is closed. */
	@NotNull
	public XMLFileWriter getXMLFileWriter(@NotNull String subModelKey) {
		checkOpen();
		return new XMLFileWriter(this, subModelKey);
	}

	/** A reader of a part already written to this backup. */
	@NotNull
	public XMLFileReader getXMLFileReader(@NotNull String subModelKey) throws IOException {
		byte[] content = entries.get(subModelKey);
		if (content == null) {
			throw new IOException("no part " + subModelKey + " in backup " + path);
		}
		return new XMLFileReader(subModelKey, content);
	}

	public boolean containsSubModelKey(@NotNull String subModelKey) {
		return entries.containsKey(subModelKey);
	}

	/** Adds a part given as the XML a writer of this backup would have written. */
	public synchronized void storeXML(@NotNull String subModelKey, @NotNull byte[] xml) {
		checkOpen();
		entries.put(subModelKey, xml.clone());
	}

	void store(@NotNull String subModelKey, @NotNull LNElement root) throws IOException {
		checkOpen();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLUtil.flushDocument(root, out, true);
		// - the journals are written from several threads at once (JournalXMLSupport)
		synchronized (this) {
			entries.put(subModelKey, out.toByteArray());
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("backup closed: " + path);
		}
	}

	/** Writes the ZIP file with all parts and the meta information. */
	@Override
	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try (OutputStream file = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(file)) {
			LNElement meta = new LNElement("MetaInfo");
			meta.setAttribute("softwareVersion", VersionService.getSoftwareVersion().toPersistent());
			meta.setAttribute("created", XMLUtil.toString(System.currentTimeMillis()));
			zip.putNextEntry(new ZipEntry(RestoreFile.META_INFO_ENTRY));
			XMLUtil.flushDocument(meta, zip, false);
			zip.closeEntry();
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey() + RestoreFile.XML_SUFFIX));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
	}

	@Override
	public String toString() {
		return "BackupFile[" + path + "]";
	}
}
