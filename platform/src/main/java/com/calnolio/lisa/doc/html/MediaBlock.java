package com.calnolio.lisa.doc.html;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A block of a media document (paragraph, list, table, ...).
 */
public abstract class MediaBlock extends MediaContent {

	private static final long serialVersionUID = 1L;

	/** The inline contents of the block; blocks other than paragraphs hold none. */
	@NotNull
	public List<MediaContent> getContentChildren() {
		return Collections.emptyList();
	}

	/**
	 * Puts the new content in the place of the old one.
	 *
	 * @throws IllegalArgumentException where the old content is no content of this block
	 */
	public void replaceContent(@NotNull MediaContent oldContent, @NotNull MediaContent newContent) {
		List<MediaPart> children = modifiableChildren();
		int index = children == null ? -1 : children.indexOf(oldContent);
		if (index < 0) {
			throw new IllegalArgumentException("no content of this block: " + oldContent);
		}
		children.set(index, newContent);
	}
}
