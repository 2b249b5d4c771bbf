package com.calnolio.lisa.util.clipboard;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;

import org.jetbrains.annotations.Nullable;

/**
 * Reads images from the clipboard.
 */
public final class ImageClipboardContent {

	private ImageClipboardContent() {
	}

	/** The image on the clipboard, or null if it holds none. */
	@Nullable
	public static Image imageFromClipboard() {
		return (Image) ClipboardContent.objectFromClipboard(DataFlavor.imageFlavor);
	}
}
