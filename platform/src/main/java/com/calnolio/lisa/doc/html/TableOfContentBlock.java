/*
 * Holds a table of contents: a headline turned into display text when the block is built, an
 * optional style id for it, at most one caption row and the entry rows in order. Rows are only
 * ever appended, and getRows returns a read-only view of them.
 */
package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of contents: a headline, optionally a caption row for its columns, and one row per entry.
 */
public class TableOfContentBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String headline;
	@Nullable
	private final String headlineStyleID;
	@Nullable
	private TableOfContentTopicBlock topicBlock;
	private final List<TableOfContentRowBlock> rows = new ArrayList<>();

	public TableOfContentBlock(@NotNull Data headline) {
		this(headline, null);
	}

	public TableOfContentBlock(@NotNull Data headline, @Nullable String headlineStyleID) {
		// The Data is converted to a display string once, here, and the block keeps only that
		// string.
		this.headline = DisplayDataFormatContextManager.toDisplayString(headline);
		this.headlineStyleID = headlineStyleID;
	}

	@NotNull
	public String getHeadline() {
		return headline;
	}

	@Nullable
	public String getHeadlineStyleID() {
		return headlineStyleID;
	}

	/** Sets the caption row of the columns. */
	public void addTopicBlock(@NotNull TableOfContentTopicBlock topicBlock) {
		// A second call replaces the first caption row, since only one is kept.
		this.topicBlock = topicBlock;
	}

	@Nullable
	public TableOfContentTopicBlock getTopicBlock() {
		return topicBlock;
	}

	public void addAllRows(@NotNull Iterable<TableOfContentRowBlock> newRows) {
		// The rows are appended after any already added, in the order the iterable yields them.
		for (TableOfContentRowBlock row : newRows) {
			rows.add(row);
		}
	}

	@NotNull
	public List<TableOfContentRowBlock> getRows() {
		return Collections.unmodifiableList(rows);
	}
}
