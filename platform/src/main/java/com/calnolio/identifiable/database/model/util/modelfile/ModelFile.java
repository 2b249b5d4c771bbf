package com.calnolio.identifiable.database.model.util.modelfile;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.sarah.database.model.ModelRoot;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A file stored with the model: the name it is stored under, the name it was uploaded with and
 * its size. The model file manager reads and writes the content.
 */
public final class ModelFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String modelFileName;
	private final String originalName;
	private final long originalFileSize;

	public ModelFile(@NotNull String modelFileName, @NotNull String originalName, long originalFileSize) {
		this.modelFileName = Objects.requireNonNull(modelFileName);
		this.originalName = Objects.requireNonNull(originalName);
		this.originalFileSize = originalFileSize;
	}

	/** Reads the element written by getXMLElement. */
	public ModelFile(@NotNull LNElement element) {
		this(XMLUtil.getString(element, "modelFileName"), XMLUtil.getString(element, "originalName"),
			XMLUtil.getLong(element, "originalFileSize", -1L));
	}

	/** The name the file is stored under in the model. */
	public String getModelFileName() {
		return modelFileName;
	}

	/** The name of the file as it was uploaded. */
	public String getOriginalName() {
		return originalName;
	}

	/** The size in bytes of the uploaded file, -1 where unknown. */
	public long getOriginalFileSize() {
		return originalFileSize;
	}

	/** Offers the file to the current session's client for download; returns the key. */
	@NotNull
	public String createDownloadKey() {
		return ModelRoot.current().getModelFileManager().createDownloadKey(this);
	}

	/** The content, read from the file store of the current model. */
	@NotNull
	public RByteTunnel readModelFile() {
		try {
			return ModelRoot.current().getModelFileManager().readModelFile(modelFileName);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("can't read model file " + modelFileName, e);
		}
	}

	public LNElement getXMLElement(@NotNull String tagName) {
		LNElement element = new LNElement(tagName);
		element.setAttribute("modelFileName", modelFileName);
		element.setAttribute("originalName", originalName);
		element.setAttribute("originalFileSize", XMLUtil.toString(originalFileSize));
		return element;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelFile && ((ModelFile) o).modelFileName.equals(modelFileName)
				&& ((ModelFile) o).originalName.equals(originalName) && ((ModelFile) o).originalFileSize == originalFileSize;
	}

	@Override
	public int hashCode() {
		return modelFileName.hashCode();
	}

	@Override
	public String toString() {
		return originalName + " (" + modelFileName + ")";
	}
}
