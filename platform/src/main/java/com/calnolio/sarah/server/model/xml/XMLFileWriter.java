package com.calnolio.sarah.server.model.xml;

import com.calnolio.lisa.spi.VersionService;

import java.io.IOException;
import java.io.UncheckedIOException;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes one model part of a backup: the caller fills the root element (which names the software
 * version that wrote it) and closes the writer, which hands the part to the backup.
 */
public class XMLFileWriter implements AutoCloseable {

	public static final String VERSION_ID_ATTRIBUTE = "versionID";

	private final BackupFile backupFile;
	private final String subModelKey;
	private final LNElement root;
	private boolean closed;

	XMLFileWriter(@NotNull BackupFile backupFile, @NotNull String subModelKey) {
		this.backupFile = backupFile;
		this.subModelKey = subModelKey;
		this.root = new LNElement(subModelKey);
		root.setAttribute("softwareVersion", VersionService.getSoftwareVersion().toPersistent());
	}

	@NotNull
	public String getSubModelKey() {
		return subModelKey;
	}

	public void setVersionID(@NotNull String versionID) {
		root.setAttribute(VERSION_ID_ATTRIBUTE, versionID);
	}

	@Nullable
	public String getVersionID() {
		return root.getAttribute(VERSION_ID_ATTRIBUTE);
	}

	@NotNull
	public LNElement getRootElement() {
		return root;
	}

	@NotNull
	public LNElement getLNRootElement() {
		return root;
	}

	@NotNull
	public LNElement getRootLNElement() {
		return root;
	}

	/** Hands the written part to the backup; later calls do nothing. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			backupFile.store(subModelKey, root);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
