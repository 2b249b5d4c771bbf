package com.calnolio.user.shared.misc;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image as encoded bytes (e.g. PNG) with its size in pixels and, where known, the name of the
 * file it came from.
 */
public final class ImageContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private String fileName;
	@NotNull
	private byte[] imageData = new byte[0];
	private int width;
	private int height;

	private ImageContainer() {
	}

	/**
	 * A container without image (no bytes, size 0 x 0).
	 */
	@NotNull
	public static ImageContainer createEmpty() {
		return new ImageContainer();
	}

	public void setImage(@Nullable String fileName, @Nullable byte[] imageData, int width, int height) {
		this.fileName = fileName;
		this.imageData = imageData == null ? new byte[0] : imageData.clone();
		this.width = width;
		this.height = height;
	}

	@Nullable
	public String getFileName() {
		return fileName;
	}

	@NotNull
	public byte[] getImageData() {
		return imageData.clone();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isEmpty() {
		return imageData.length == 0;
	}
}
