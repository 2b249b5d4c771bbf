/*
 * Wraps a text as copy-type clipboard content whose only flavor is the string flavor, which hands
 * back the text itself.
 */
package com.calnolio.lisa.util.clipboard;

import java.awt.datatransfer.DataFlavor;

import org.jetbrains.annotations.NotNull;

/**
 * A plain text on the clipboard.
 */
public class StringClipboardContent extends ClipboardContent {

	public StringClipboardContent(@NotNull String text) {
		super(TYPE_COPY, DataFlavor.stringFlavor, text);
	}
}
