package com.calnolio.adam.shared;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

/**
 * A file of a help project (HTML template, index template or style sheet). A file stored on the
 * server has a model file name; a file still to be uploaded has none yet, only its original name
 * (its local path) and, once sent, its upload key.
 */
public class HelpProjectFileContainer implements Serializable {

	@Nullable
	private final String modelFileName;
	private final String originalName;
	private final long originalFileSize;
	@Nullable
	private Name mediaQuery;
	@Nullable
	private String uploadKey;

	public HelpProjectFileContainer(@Nullable String modelFileName, String originalName) {
		this(modelFileName, originalName, Name.NIL, 0);
	}

	public HelpProjectFileContainer(@Nullable String modelFileName, String originalName, long originalFileSize) {
		this(modelFileName, originalName, Name.NIL, originalFileSize);
	}

	/**
	 * @param mediaQuery the CSS media query a style sheet applies to, or NIL for all media
	 */
	public HelpProjectFileContainer(@Nullable String modelFileName, String originalName, @Nullable Name mediaQuery,
			long originalFileSize) {
		this.modelFileName = modelFileName;
		this.originalName = originalName;
		this.mediaQuery = mediaQuery;
		this.originalFileSize = originalFileSize;
	}

	@Nullable
	public String getModelFileName() {
		return modelFileName;
	}

	public String getOriginalFileName() {
		return originalName;
	}

	public long getOriginalFileSize() {
		return originalFileSize;
	}

	@Nullable
	public Name getMediaQuery() {
		return mediaQuery;
	}

	public void setMediaQuery(@Nullable Name mediaQuery) {
		this.mediaQuery = mediaQuery;
	}

	@Nullable
	public String getUploadKey() {
		return uploadKey;
	}

	public void setUploadKey(@Nullable String uploadKey) {
		this.uploadKey = uploadKey;
	}

	/** Whether the file is still to be uploaded (it has no model file yet). */
	public boolean isLocal() {
		return modelFileName == null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HelpProjectFileContainer)) {
			return false;
		}
		HelpProjectFileContainer other = (HelpProjectFileContainer) o;
		return Objects.equals(modelFileName, other.modelFileName) && Objects.equals(originalName, other.originalName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(modelFileName, originalName);
	}

	@Override
	public String toString() {
		return originalName;
	}
}
