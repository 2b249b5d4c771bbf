package com.calnolio.lisa.doc.html;

import org.jetbrains.annotations.NotNull;

/**
 * The caption row of a table of contents: the captions of the entry column and the page column.
 */
public class TableOfContentTopicBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String topicCaption;
	@NotNull
	private final String pageCaption;

	public TableOfContentTopicBlock(@NotNull String topicCaption, @NotNull String pageCaption) {
		this.topicCaption = topicCaption;
		this.pageCaption = pageCaption;
	}

	@NotNull
	public String getTopicCaption() {
		return topicCaption;
	}

	@NotNull
	public String getPageCaption() {
		return pageCaption;
	}
}
