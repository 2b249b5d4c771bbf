package com.calnolio.lisa.doc.html;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of a table of contents: its level (1 the topmost), its number, its title and the ID of
 * the hyperlink target it leads to.
 */
public class TableOfContentRowBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	private final int level;
	@Nullable
	private final String number;
	@NotNull
	private final String title;
	@NotNull
	private final String targetID;
	private boolean pageBreakAfter;

	public TableOfContentRowBlock(int level, @Nullable String number, @NotNull String title, @NotNull String targetID) {
		this.level = level;
		this.number = number;
		this.title = title;
		this.targetID = targetID;
	}

	public int getLevel() {
		return level;
	}

	@Nullable
	public String getNumber() {
		return number;
	}

	@NotNull
	public String getTitle() {
		return title;
	}

	@NotNull
	public String getTargetID() {
		return targetID;
	}

	public boolean isPageBreakAfter() {
		return pageBreakAfter;
	}

	public void setPageBreakAfter(boolean pageBreakAfter) {
		this.pageBreakAfter = pageBreakAfter;
	}

	@Override
	public String toString() {
		return (number == null ? "" : number + " ") + title;
	}
}
