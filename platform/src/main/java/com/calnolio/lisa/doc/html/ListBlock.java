/*
 * Holds the bullets of a list in the order they were added, and whether the list is numbered.
 */
package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A list of bullets, numbered if ordered.
 */
public class ListBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	private final boolean ordered;
	private final List<ListBulletBlock> bullets = new ArrayList<>();

	public ListBlock(boolean ordered) {
		this.ordered = ordered;
	}

	public boolean isOrdered() {
		return ordered;
	}

	public void addBullet(@NotNull ListBulletBlock bullet) {
		bullets.add(bullet);
	}

	@NotNull
	/** The number of bullets. */
	public int getChildCount() {
		return bullets.size();
	}

	/**
	 * A read-only view of the bullets; MediaDocument walks and extracts text from a list's
	 * children through it.
	 */
	public List<ListBulletBlock> getBullets() {
		return Collections.unmodifiableList(bullets);
	}

	public boolean isEmpty() {
		return bullets.isEmpty();
	}
}
