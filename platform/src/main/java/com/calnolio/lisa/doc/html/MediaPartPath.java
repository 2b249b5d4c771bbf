package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parts of a media document from a top block down to the part being visited.
 */
public final class MediaPartPath {

	private final List<MediaPart> parts;

	MediaPartPath(@NotNull List<MediaPart> parts) {
		this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
	}

	/** The part being visited. */
	@NotNull
	public MediaPart getLast() {
		return parts.get(parts.size() - 1);
	}

	/** The parent of the visited part; null where that is a top block (its parent is the document). */
	@Nullable
	public MediaPart getLastParent() {
		return getAncestor(2);
	}

	/**
	 * The part level - 1 steps above the visited one (1 the visited part, 2 its parent, ...); null
	 * where the path is shorter, i.e. that level is the document itself.
	 */
	@Nullable
	public MediaPart getAncestor(int level) {
		int index = parts.size() - level;
		return index >= 0 ? parts.get(index) : null;
	}

	/** The parts, the top block first. */
	@NotNull
	public List<MediaPart> getParts() {
		return parts;
	}

	@Override
	public String toString() {
		return parts.toString();
	}
}
