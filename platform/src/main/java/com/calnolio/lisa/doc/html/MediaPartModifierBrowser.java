package com.calnolio.lisa.doc.html;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A browser that may change the parts it visits; the document browses a copy of each child list,
 * so parts may be added or removed on the way. A null parent stands for the document's top level.
 */
public abstract class MediaPartModifierBrowser implements MediaPartBrowser {

	/** The document being browsed; set by {@link MediaDocument#browse}. */
	@Nullable
	MediaDocument document;

	/** Puts the new child in the place of the old one. */
	protected void replaceChild(@Nullable MediaPart parent, @NotNull MediaPart oldChild, @NotNull MediaPart newChild) {
		replaceChildren(parent, oldChild, java.util.Collections.singletonList(newChild));
	}

	/** Puts the new children, in order, in the place of the old child. */
	protected void replaceChildren(@Nullable MediaPart parent, @NotNull MediaPart oldChild,
			@NotNull List<? extends MediaPart> newChildren) {
		List<MediaPart> children = childrenOf(parent);
		int index = children.indexOf(oldChild);
		if (index < 0) {
			throw new IllegalArgumentException("no child of " + parent + ": " + oldChild);
		}
		for (MediaPart child : newChildren) {
			checkChild(parent, child);
		}
		children.remove(index);
		children.addAll(index, newChildren);
	}

	/** Removes the child. */
	protected void removeChild(@Nullable MediaPart parent, @NotNull MediaPart child) {
		if (!childrenOf(parent).remove(child)) {
			throw new IllegalArgumentException("no child of " + parent + ": " + child);
		}
	}

	@NotNull
	private List<MediaPart> childrenOf(@Nullable MediaPart parent) {
		List<MediaPart> children;
		if (parent == null) {
			if (document == null) {
				throw new IllegalStateException("not browsing a document");
			}
			children = document.modifiableBlocks();
		} else {
			children = parent.modifiableChildren();
		}
		if (children == null) {
			throw new IllegalArgumentException("part without children: " + parent);
		}
		return children;
	}

	/** A paragraph holds contents; the document and the other containers hold blocks. */
	private static void checkChild(@Nullable MediaPart parent, @NotNull MediaPart child) {
		boolean fits = parent instanceof ParagraphBlock ? child instanceof MediaContent && !(child instanceof MediaBlock) : child instanceof MediaBlock;
		if (!fits) {
			throw new IllegalArgumentException(child + " can't be a child of " + (parent == null ? "the document" : parent));
		}
	}
}
