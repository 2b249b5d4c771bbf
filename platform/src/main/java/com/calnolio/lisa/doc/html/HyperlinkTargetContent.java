package com.calnolio.lisa.doc.html;

import org.jetbrains.annotations.NotNull;

/**
 * An invisible anchor in a paragraph that hyperlinks (e.g. table of contents rows) lead to by its ID.
 */
public class HyperlinkTargetContent extends MediaContent {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String targetID;

	public HyperlinkTargetContent(@NotNull String targetID) {
		this.targetID = targetID;
	}

	@NotNull
	public String getTargetID() {
		return targetID;
	}

	@Override
	public String toString() {
		return "";
	}
}
