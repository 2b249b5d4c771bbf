package com.calnolio.lisa.doc.embedded;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file attached to a media document. Its data is either held by the object (read from a local
 * file) or stored as a model file of the server (then known by the file's name).
 */
public class MediaDocumentFile extends MediaDocumentObject {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String originalFileName;
	@Nullable
	private final String modelFileName;
	@Nullable
	private final byte[] data;
	private final boolean showAsIcon;
	/** The local file the object was attached from; null for loaded files. */
	@Nullable
	private transient File localFile;
	/** The data zipped for storing, and its check sum; null until set. */
	@Nullable
	private byte[] zippedData;
	@Nullable
	private String checkSum;

	/** A file attached from the local file system; its data is read now. */
	public MediaDocumentFile(int objectID, @NotNull File file, boolean showAsIcon) throws IOException {
		super(objectID);
		this.originalFileName = file.getName();
		this.modelFileName = null;
		this.data = Files.readAllBytes(file.toPath());
		this.showAsIcon = showAsIcon;
		this.localFile = file;
	}

	/** A file stored in the model file of the given name. */
	public MediaDocumentFile(int objectID, @NotNull String originalFileName, @NotNull String modelFileName, boolean showAsIcon) {
		super(objectID);
		this.originalFileName = originalFileName;
		this.modelFileName = modelFileName;
		this.data = null;
		this.showAsIcon = showAsIcon;
	}

	/** The name the file had when it was attached. */
	@NotNull
	public String getOriginalFileName() {
		return originalFileName;
	}

	/** The name of the model file holding the data; null where the object holds the data itself. */
	@Nullable
	public String getModelFileName() {
		return modelFileName;
	}

	/** The data the object holds itself; null where it is stored in a model file. */
	@Nullable
	public byte[] getData() {
		return data == null ? null : data.clone();
	}

	/** The local file the object was attached from; null for files loaded from the server. */
	@Nullable
	public File getLocalFile() {
		return localFile;
	}

	/** Sets the zipped data to be stored and its check sum (both null: none). */
	public void setZippedData(@Nullable byte[] zippedData, @Nullable String checkSum) {
		this.zippedData = zippedData == null ? null : zippedData.clone();
		this.checkSum = checkSum;
	}

	@Nullable
	public byte[] getZippedData() {
		return zippedData == null ? null : zippedData.clone();
	}

	@Nullable
	public String getCheckSum() {
		return checkSum;
	}

	/** A file attached locally whose zipped data has not been set yet. */
	@Override
	public boolean hasChanged() {
		return localFile != null && zippedData == null;
	}

	public boolean isShowAsIcon() {
		return showAsIcon;
	}

	@Override
	public String toString() {
		return "File[" + getObjectID() + ", " + originalFileName + "]";
	}
}
