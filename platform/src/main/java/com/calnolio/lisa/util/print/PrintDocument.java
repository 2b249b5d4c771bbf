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

	private transient int linesPerPage;

	/** Lays the document out in pages of the given number of text lines. */
	public void initialize(int linesPerPage) {
		if (linesPerPage < 1) {
			throw new IllegalArgumentException("lines per page below 1: " + linesPerPage);
		}
		this.linesPerPage = linesPerPage;
	}

	/** The number of pages; 0 for an empty document. */
	public int getPageCount() {
		if (linesPerPage == 0) {
			throw new IllegalStateException("The document has not been laid out (initialize)");
		}
		if (content.isEmpty()) {
			return 0;
		}
		int lines = content.getText().split("\n", -1).length;
		return (lines + linesPerPage - 1) / linesPerPage;
	}

	public boolean isEmpty() {
		return content.isEmpty();
	}
}
