package com.calnolio.lisa.util.print;

import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A document to print or preview: a title and its content.
 */
public final class PrintDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final MediaDocument content;

	public PrintDocument(@NotNull String title, @NotNull MediaDocument content) {
		this.title = title;
		this.content = content;
	}

	@NotNull
	public String getTitle() {
		return title;
	}

	@NotNull
	public MediaDocument getContent() {
		return content;
	}
}
