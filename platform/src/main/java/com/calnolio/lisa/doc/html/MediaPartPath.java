package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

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
