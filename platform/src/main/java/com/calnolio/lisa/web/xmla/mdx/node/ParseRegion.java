package com.calnolio.lisa.web.xmla.mdx.node;

import org.jetbrains.annotations.NotNull;

/**
 * Where a node stands in the statement it was parsed from: lines and columns count from 1, the
 * end column is inclusive.
 */
public final class ParseRegion {

	private final int startLine;
	private final int startColumn;
	private final int endLine;
	private final int endColumn;
	@NotNull
	private final String text;

	public ParseRegion(int startLine, int startColumn, int endLine, int endColumn, @NotNull String text) {
		this.startLine = startLine;
		this.startColumn = startColumn;
		this.endLine = endLine;
		this.endColumn = endColumn;
		this.text = text;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getStartColumn() {
		return startColumn;
	}

	public int getEndLine() {
		return endLine;
	}

	public int getEndColumn() {
		return endColumn;
	}

	/**
	 * The text of the statement in the region.
	 */
	@Override
	public String toString() {
		return text;
	}
}
