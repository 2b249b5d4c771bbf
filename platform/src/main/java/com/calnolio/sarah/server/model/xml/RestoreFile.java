package com.calnolio.sarah.server.model.xml;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.calnolio.lisa.util.SoftwareVersion;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A backup being restored: the ZIP file written by BackupFile, with one XML file per model part.
 */
public class RestoreFile implements Closeable {

	static final String META_INFO_ENTRY = "metaInfo.xml";
	static final String XML_SUFFIX = ".xml";

	/** What the backup tells of itself. */
	public static final class MetaInfo {

		private final SoftwareVersion softwareVersion;
		private final long created;

		MetaInfo(@NotNull SoftwareVersion softwareVersion, long created) {
			this.softwareVersion = softwareVersion;
			this.created = created;
		}

		/** The version of the software that wrote the backup. */
		@NotNull
		public SoftwareVersion getSoftwareVersion() {
			return softwareVersion;
		}

		/** When the backup was written (milliseconds since 1970, 0 where unknown). */
		public long getCreated() {
			return created;
		}
	}

	private final Path path;
	private final ZipFile zip;
	private MetaInfo metaInfo;

	public RestoreFile(@NotNull Path path) throws IOException {
		this.path = path;
		this.zip = new ZipFile(path.toFile());
	}

	@NotNull
	public Path getPath() {
		return path;
	}

	public boolean containsSubModelKey(@NotNull String subModelKey) {
		return zip.getEntry(subModelKey + XML_SUFFIX) != null;
	}

	/**
	 * A reader for the part with the key.
	 *
	 * @throws IOException if the backup has no such part or it can't be read
	 */
	@NotNull
	public XMLFileReader getXMLFileReader(@NotNull String subModelKey) throws IOException {
		return new XMLFileReader(this, subModelKey);
	}

	@NotNull
	InputStream openEntry(@NotNull String subModelKey) throws IOException {
		ZipEntry entry = zip.getEntry(subModelKey + XML_SUFFIX);
		if (entry == null) {
			throw new IOException("no part " + subModelKey + " in backup " + path);
		}
		return zip.getInputStream(entry);
	}

	/** The meta information; a backup without it counts as written by version 0.0.0. */
	@NotNull
	public synchronized MetaInfo getMetaInfo() throws IOException {
		if (metaInfo == null) {
			ZipEntry entry = zip.getEntry(META_INFO_ENTRY);
			if (entry == null) {
				metaInfo = new MetaInfo(SoftwareVersion.fromPersistent(null), 0);
			} else {
				LNElement meta = XMLUtil.createXMLDocumentGetRoot(zip.getInputStream(entry), true);
				metaInfo = new MetaInfo(SoftwareVersion.fromPersistent(meta.getAttribute("softwareVersion")),
						XMLUtil.getLong(meta, "created", 0));
			}
		}
		return metaInfo;
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}

	@Override
	public String toString() {
		return "RestoreFile[" + path + "]";
	}
}
