package com.calnolio.lisa.doc.embedded;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * One version of an image of a media document: a name and the image file's bytes.
 */
public final class MediaDocumentImagePart implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final byte[] data;

	public MediaDocumentImagePart(@NotNull String name, @NotNull byte[] data) {
		this.name = name;
		this.data = data.clone();
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public byte[] getData() {
		return data.clone();
	}
}
